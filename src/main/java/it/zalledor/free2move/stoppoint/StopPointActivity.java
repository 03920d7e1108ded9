/*
 * A single-pane screen that shows one route's stop points as a map (viewMode 1) or a list
 * (viewMode 2) in the main pane. It is started with extras holding the line name, route id,
 * route name and line id, which LineHome puts in its intent. onCreate finishes at once on two-pane
 * layouts, where LineHome uses its details pane instead. refreshContent replaces the main fragment
 * according to viewMode. The options menu switches between the two views and rebuilds both the
 * fragment and the menu.
 */
package it.zalledor.free2move.stoppoint;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.freetomove.tiemme.R;

public class StopPointActivity extends SpeechActivity {

    private RouteStopPointListFragment stopPointListFragment;
    private RouteStopPointMapFragment routeListFragment;
    private String routeId;
    private String lineId;

    @Override
    protected final void refreshContent() {
        // Both ids are passed as arguments, so the new fragment receives the same route and line
        // that opened this screen.
        Bundle args = new Bundle();
        args.putString("ROUTE_ID", routeId);
        args.putString("LineId",lineId);
        // The old fragment is removed first so the main pane never holds two fragments.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
            getSupportFragmentManager().beginTransaction().remove(
                    getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
        }
        // Any viewMode other than 1 or 2 leaves the main pane empty after the removal.
        switch (viewMode){
            case 1:
                routeListFragment=RouteStopPointMapFragment.newInstance();
                routeListFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, routeListFragment).commit();
                break;
            case 2:
                stopPointListFragment = RouteStopPointListFragment.newInstance();
                stopPointListFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, stopPointListFragment).commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // On two-pane layouts the activity closes without setting a layout.
            if(getResources().getBoolean(R.bool.has_two_panes)){
                //this activity need to be shown only with one pane view, otherwise finish
                this.finish();
            }else{

                    // Extras must be present, and their keys must match the ones LineHome sets.
                    Bundle extras = getIntent().getExtras();
                    String line = extras.getString("Line");
                    routeId = extras.getString("ROUTE_ID");
                    String route = extras.getString("ROUTE");
                    lineId = extras.getString("LineId");
                    setContentView(R.layout.main_layout);

                    // ========== setup actionbar ==========
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    getSupportActionBar().setTitle(line);
                    getSupportActionBar().setSubtitle(route);
                    getSupportActionBar().setIcon(R.drawable.routes);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    // On first start the fragment is built. On recreation the field is pointed at
                    // the fragment already in the main pane, and when viewMode is 0 neither
                    // field is set.
                    if (savedInstanceState == null) {
                        refreshContent();
                    } else if (savedInstanceState != null && viewMode!=0) {
                        switch (viewMode) {
                            case 1:
                                routeListFragment = (RouteStopPointMapFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.main_layout__main);
                                break;
                            case 2:
                                stopPointListFragment = (RouteStopPointListFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.main_layout__main);
                                break;
                        }

                    }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addPreferencesItem(menu);
        addAboutItem(menu);
       if(getResources().getBoolean(R.bool.parameters__show_help)) {
           addHelpItem(menu);
       }
        if(AppSettings.getInstance(this).getCurrentCity().getService("VoiceRecognition") != null && AppUtils.isVoiceRecognitionAvailable(this)) {
            addSpeakItem(menu);
        }
        addBookmarksItem(menu);

        if(!hasTwoPanes && viewMode == 1) {
            addListViewItem(menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle args = new Bundle();
        args.putString("ROUTE_ID", routeId);
        args.putString("LineId",lineId);
        // Handle item selection
        switch (item.getItemId()) {
            case 2:
                viewMode=1;
                if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                    getSupportFragmentManager().beginTransaction().remove(
                            getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
                }
                routeListFragment=RouteStopPointMapFragment.newInstance();
                routeListFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, routeListFragment)
                        .addToBackStack(null)
                        .commit();
                // The menu is rebuilt because the details entry depends on viewMode.
                getSherlock().dispatchInvalidateOptionsMenu();

                break;
            case 3:
                viewMode=2;
                if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                    getSupportFragmentManager().beginTransaction().remove(
                            getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
                }
                stopPointListFragment = RouteStopPointListFragment.newInstance();
                stopPointListFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, stopPointListFragment)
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
}
