/*
 * Entry screen for directions results: a trip list always fills the main container, and on
 * dual-pane layouts the selected trip is also shown in a details container as a map (viewMode 1)
 * or a details list (viewMode 2). On single-pane layouts a trip click starts
 * DirectionsDetailsActivity instead. The list, the page callbacks and the segment callbacks all
 * talk through the SimplePoi singleton: the selected trip and segment are written there before a
 * fragment is built that reads them. The menu adds directions settings, map/details switching,
 * bookmarks, feedback and paging, and the showPathPolygon flag controls whether the map/details
 * switch is offered.
 */
package it.zalledor.free2move.directions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.InstanceFactory;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ToggleListener;
import it.zalledor.free2move.business.directions.Trip;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class DirectionsHome extends SpeechActivity
implements PageListener<Trip>, ToggleListener, DirectionsFragment.OnSegmentSelectedListener,
TripListFragment.TripClickListener {

  private DirectionsMapFragment selectionFragment;
  private TripListFragment homeFragment;
  private TripDetailsFragment resultsFragment;
  private boolean showPathPolygon;

  @Override
  protected final void refreshContent() {
    // Makes sure the main container is shown before the list is put in it.
    findViewById(R.id.main_layout__main).setVisibility(View.VISIBLE);
    if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
    }
    homeFragment = TripListFragment.newInstance();
    // The list reports trip clicks to onTripClick, and through the selection listener (the
    // PageListener) reports loaded pages to onPageLoaded.
    homeFragment.tripClickListener = this;
    homeFragment.setSelectionListener(this);
    // Intent extras reach the list only when they carry a CALLING_ACTIVITY key, as the one
    // DirectionsDialog sets when it starts this activity.
    if(getIntent().getExtras() != null) {
      if(getIntent().getExtras().containsKey("CALLING_ACTIVITY")){
        homeFragment.setArguments(getIntent().getExtras());
      }
    }
    
    getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, homeFragment).commit();
  }

  @Override
  public final void onSegmentSelected(int position) {
    viewMode=1;
    SimplePoi.getInstance().directions.selectedIndex=position;
    // Unlike the details activity, this works on the details container, so the trip list in the
    // main container stays visible.
    if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
    }
    selectionFragment = DirectionsMapFragment.newInstance();
    getSupportFragmentManager().beginTransaction().addToBackStack(null)
    .add(R.id.main_layout__details, selectionFragment).commit();
  }

  @Override
  public final void onPageLoaded(int page, ArrayList<Trip> list, int total) {
    if(hasTwoPanes){
      // Uses the page number as an index into the loaded list, so page must be a valid position in
      // list; for example, page 0 selects the first trip. Single-pane layouts ignore this and wait
      // for an explicit click.
      SimplePoi.getInstance().directions.selectedTrip=list.get(page);
      list.get(page);
      onTripClick();
    }
  }

  @Override
  public final void onToggled(final boolean success) {
    // Posts the toast to the UI thread, so this callback may be called from any thread.
    runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        String msg;      
        if (success) {
          msg = getString(R.string.global__feedback_sent);
        } else {
          msg = getString(R.string.global__feedback_not_sent);
        }
        Toast.makeText(DirectionsHome.this, msg, Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public final void onTripClick() {
    // On tablets the details container is rebuilt from viewMode; on phones the separate details
    // activity is started, and it reads the same selected trip from SimplePoi.
    if(hasTwoPanes){
      if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
        getSupportFragmentManager().beginTransaction()
            .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
      }
      switch (viewMode) {
        case 1:
          selectionFragment = DirectionsMapFragment.newInstance();
          getSupportFragmentManager().beginTransaction()
          .add(R.id.main_layout__details, selectionFragment).commit();
          break;
        case 2:        
          resultsFragment = TripDetailsFragment.newInstance2();
          if(showPathPolygon)
            resultsFragment.setListener(this);
          getSupportFragmentManager().beginTransaction()
          .add(R.id.main_layout__details, resultsFragment).commit();
          break;
      }
    }
    else{
      startActivity(new Intent(this, DirectionsDetailsActivity.class));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main_layout);

    this.showPathPolygon = AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner )!=null;
    if (AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner )!=null){
      if (AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("PathPoligon")!=null)
        this.showPathPolygon = Boolean.parseBoolean(AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("PathPoligon").value);
    }

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);  
    getSupportActionBar().setSubtitle(getString(R.string.directions__home_title));
    getSupportActionBar().setIcon(R.drawable.directions);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Runs only on first creation, so a recreated activity (for example after rotation) neither
    // counts the usage again nor resets viewMode.
    if (savedInstanceState == null) {
      // track the usage of this service
      ActivityTracker vat = new ActivityTracker(this);
      vat.incrementServiceCount(6);
      // On dual-pane layouts a first launch opens the details list instead of the map.
      if(hasTwoPanes)
        viewMode=2;
    }

    // Called on every creation, including recreation, and it replaces whatever list fragment is
    // already in the main container.
    refreshContent();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.onCreateOptionsMenu(menu);
    // Removes items 6 and 9 that the superclass menu adds; this screen offers its own settings
    // entry with id 12 below.
    menu.removeItem(6);
    menu.removeItem(9);
    
    // The map/details switch is offered only on dual-pane layouts, since on single pane there is
    // no details container here to switch.
    if(showPathPolygon && hasTwoPanes){
      switch (viewMode){
        case 1:
          addListViewItem(menu);
          break;
        case 2:
          addMapViewItem(menu);
          break;
      }
    }
    
    menu.add(Menu.NONE, 12,
        12, R.string.menu_directions)
        .setIcon(R.drawable.ic_menu_directions)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    
    // The feedback item is added only when the current city has a QoSFeedback service.
    if(AppSettings.getInstance(this).getCurrentCity().getService("QoSFeedback") != null) {
      SpeechActivity.addFeedbackItem(menu);
    }
    
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 12:
      DirectionsSettingsDialog newFragment = DirectionsSettingsDialog.newInstance();
      newFragment.show(getSupportFragmentManager(), DirectionsSettingsDialog.class.getName());
      break;
    case 2:
      viewMode=1;
      selectionFragment = DirectionsMapFragment.newInstance();
      SimplePoi.getInstance().directions.selectedIndex=-1;
      // viewMode and the selected step change even on single pane, so a later onTripClick uses the
      // mode chosen here, but only dual pane replaces a fragment now.
      if(hasTwoPanes){
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
          getSupportFragmentManager().beginTransaction()
              .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
        }
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
        .add(R.id.main_layout__details, selectionFragment).commit();
      }
      // Runs the queued transactions at once so the swap and the new viewMode are in place before
      // the menu is rebuilt.
      getSupportFragmentManager().executePendingTransactions();
      getSherlock().dispatchInvalidateOptionsMenu();
      break;
    case 3:
      viewMode=2;
      resultsFragment = TripDetailsFragment.newInstance2();
      if(hasTwoPanes){
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
          getSupportFragmentManager().beginTransaction()
              .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
        }
        if(showPathPolygon)
          resultsFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
        .add(R.id.main_layout__details, resultsFragment).commit();
      }
      getSupportFragmentManager().executePendingTransactions();
      getSherlock().dispatchInvalidateOptionsMenu();
      break;
    case 7:
      // Empties every cached result collection on the shared singleton before opening bookmarks,
      // so that screen starts without the lists loaded here.
      SimplePoi.getInstance().clearSelection();
      SimplePoi.getInstance().stopPoints.clear();
      SimplePoi.getInstance().lines.clear();
      SimplePoi.getInstance().parks.clear();
      SimplePoi.getInstance().bikeSharing.clear();
      SimplePoi.getInstance().genericPois.clear();
      SimplePoi.getInstance().scheduledEvents.clear();
      SimplePoi.getInstance().traffic.clear();
      startActivity(new Intent(this, BookmarksHome.class));
      break;
    case 13:
      InstanceFactory dialog = InstanceFactory.create();
      dialog.show(getSupportFragmentManager(), InstanceFactory.class.getName());
      // Registers this activity as the dialog's feedback listener and tags the dialog with
      // CALLING_ACTIVITY "JPQoS"; these are set on the dialog object after show has been called.
      dialog.resultListener = this;
      Bundle args = new Bundle();
      args.putString("CALLING_ACTIVITY", "JPQoS");
      dialog.setArguments(args);
      break;
    case 102:
      openPreferences();  
      return true;
    case 103:
      openAbout();
      return true;  
    case android.R.id.home:
      startHomeActivity(this);
      return true;
    }

    // Handled items that break out of the switch, and unknown ids, both return false here instead
    // of going to the superclass.
    return false;
  }
}
