/*
 * Shows a list of lines and, once a route of a line is picked, that route's stop points either in
 * a details pane beside the list or in a separate StopPointActivity. refreshContent puts a
 * StopPointFragment in the main pane and registers this activity as its line callback and route
 * listener, so the fragment reports picks through onPageLoaded and finished loads through
 * onPageLoaded. In two-pane layouts both paths replace whatever is in the details pane with a map
 * fragment when viewMode is 1 or a list fragment when it is 2. Each of these fragments gets the
 * route id, route name and line id as arguments. selectedRouteId and selectedLineId are shared
 * with the options menu handler and kept across recreation through the saved state.
 */
package it.zalledor.free2move.stoppoint;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment2.OnPageLoadedListener;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * hasTwoPanes and viewMode are not declared here and are read and set as inherited fields.
 */
public class LineHome extends MenuActivity implements PageListener<Line>, OnPageLoadedListener {

    /**
     * A new list fragment is created on every refreshContent rather than reused.
     */
    private StopPointFragment lineListFragment;
    private RouteStopPointListFragment stopPointListFragment;
    private RouteStopPointMapFragment routeListFragment;
    /**
     * Id of the route currently shown. It is set by onPageLoaded(int, Object), onPageLoaded or restored
     * state, and read when the options menu rebuilds the detail fragment.
     */
    private String selectedRouteId;
    /**
     * It is set by onPageLoaded(int, Object), onPageLoaded or restored state.
     */
    private String selectedLineId;

    @Override
    protected final void refreshContent() {
        // Removing the current main fragment first means only one list fragment occupies the main
        // pane after the add below.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
            getSupportFragmentManager().beginTransaction().remove(
                    getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
        }
        lineListFragment = StopPointFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, lineListFragment).commit();
        // commit only schedules the transaction, so setting both callbacks right after it still
        // happens before the fragment runs.
        lineListFragment.setLineCallback(this);
        lineListFragment.setRouteListener(this);
    }
    @Override
    public final void onPageLoaded(int page, Object object) {
        Line line = (Line) object;
        // Clears the stop-point selection held in the shared SimplePoi singleton, so the newly
        // chosen route starts without a selected stop.
        SimplePoi.getInstance().stopPoints.clear();
        selectedRouteId= line.routes.get(page).getPoiId();
        selectedLineId= line.getPoiId();
        if (hasTwoPanes) {
            Bundle args = new Bundle();
            args.putString("ROUTE_ID", selectedRouteId);
            args.putString("ROUTE",line.routes.get(page).name);
            args.putString("LineId",selectedLineId);
            // The old detail fragment is removed first, so the add below never stacks two
            // fragments in the details pane.
            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                getSupportFragmentManager().beginTransaction().remove(
                        getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
            }
            // A viewMode other than 1 or 2 adds nothing, which leaves the details pane empty
            // after the removal above.
            switch (viewMode) {
                case 1:
                    routeListFragment=RouteStopPointMapFragment.newInstance();
                    routeListFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details,
                            routeListFragment).commit();
                    break;
                case 2:
                    stopPointListFragment = RouteStopPointListFragment.newInstance();
                    stopPointListFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details,
                            stopPointListFragment).commit();
                    break;
            }
        } else {
            // On a single pane the route opens in StopPointActivity, which also receives the line
            // name for its title. The extra keys must match the ones that activity reads.
            Intent intent = new Intent(LineHome.this, StopPointActivity.class);
            intent.putExtra("ROUTE_ID", line.routes.get(page).getPoiId());
            intent.putExtra("ROUTE", line.routes.get(page).name);
            intent.putExtra("Line", line.name);
            intent.putExtra("LineId",line.getPoiId());
            startActivity(intent);
        }

    }
    @Override
    public final void onPageLoaded(int page, ArrayList<Line> list, int totalPages) {
        // A null or empty page changes nothing.
        if (list!=null && list.size()>0){
            Bundle args = new Bundle();

            selectedRouteId= list.get(page).routes.get(0).getPoiId();
            selectedLineId= list.get(page).getPoiId();
            args.putString("ROUTE_ID", selectedRouteId);
            args.putString("ROUTE",list.get(page).routes.get(0).name);
            args.putString("LineId",list.get(page).getPoiId());
            // In single-pane mode only selectedRouteId is updated and no activity is started.
            if (hasTwoPanes) {
                 if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                    getSupportFragmentManager().beginTransaction().remove(
                            getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
                }
                switch (viewMode){
                    case 1:
                        routeListFragment=RouteStopPointMapFragment.newInstance();
                        routeListFragment.setArguments(args);
                        getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details,
                                routeListFragment).commit();
                        break;
                    case 2:
                        stopPointListFragment = RouteStopPointListFragment.newInstance();
                        stopPointListFragment.setArguments(args);
                        getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details,
                                stopPointListFragment).commit();
                        break;
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // ========== setup actionbar ==========
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(AppSettings.getInstance(this)
                .getCurrentCity().name);
        getSupportActionBar().setSubtitle(getString(R.string.line__title));
        getSupportActionBar().setIcon(R.drawable.routes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // On first start the lines are loaded unless the shared line cache in SimplePoi holds them.
        if(savedInstanceState == null) {
            if(SimplePoi.getInstance().lines.isEmpty()) {
                refreshContent();
            } else {
                refreshContent();
            }
        } else if(savedInstanceState != null && savedInstanceState.getString("ROUTE_ID") != null) {
            selectedRouteId= savedInstanceState.getString("ROUTE_ID");
            selectedLineId= savedInstanceState.getString("LineId");
            refreshContent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addPreferencesItem(menu);
        addAboutItem(menu);
        if(getResources().getBoolean(R.bool.parameters__show_help)) {
            addHelpItem(menu);
        }
        // The details entry is offered only in two-pane layouts while the map view (viewMode 1)
        // is shown. The voice and feedback entries depend on features of the current city.
        if(hasTwoPanes && viewMode == 1){
            addListViewItem(menu);
        }
        if(AppSettings.getInstance(this).getCurrentCity().getService("VoiceRecognition") != null && AppUtils.isVoiceRecognitionAvailable(this)) {
            addSpeakItem(menu);
        }
        addBookmarksItem(menu);
        if (AppSettings.getInstance(this).getCurrentCity().getService("QoSFeedback") != null ||
                AppSettings.getInstance(this).getCurrentCity().getService("VehicleOccupancyFeedback") != null) {
            MenuActivity.addFeedbackItem(menu);
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle args = new Bundle();
        args.putString("ROUTE_ID", selectedRouteId);
        args.putString("LineId",selectedLineId);
        // Handle item selection
        switch (item.getItemId()) {
            case 2:
                viewMode=1;
                if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                    getSupportFragmentManager().beginTransaction().remove(
                            getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
                }
                routeListFragment=RouteStopPointMapFragment.newInstance();
                routeListFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, routeListFragment)
                        .addToBackStack(null)
                        .commit();
                // The menu is rebuilt so that onCreateOptionsMenu checks the details entry again
                // against the new viewMode.
                getSherlock().dispatchInvalidateOptionsMenu();

                break;
            case 3:
                viewMode=2;
                if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                    getSupportFragmentManager().beginTransaction().remove(
                            getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
                }
                stopPointListFragment = RouteStopPointListFragment.newInstance();
                stopPointListFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, stopPointListFragment)
                        .addToBackStack(null)
                        .commit();
                getSherlock().dispatchInvalidateOptionsMenu();
                break;
            default:
                break;
        }
        // Every item is also passed to the superclass, whether or not it was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same keys that onCreate reads back to restore the selection.
        outState.putString("ROUTE_ID", selectedRouteId);
        outState.putString("LineId",selectedLineId);
    }
}
