/*
 * Hosts a single-pane directions screen that shows either a route map or a trip-details list in
 * the main container, depending on the inherited viewMode (1 is the map, 2 is the details).
 * refreshContent rebuilds the container from viewMode, and the menu items, segment selection and
 * back handling each change viewMode first and then swap the fragment. The chosen trip and segment
 * are not passed in directly but read by the fragments from the shared SimplePoi singleton. The
 * path-map switch items and segment callbacks are enabled only when showPathPolygon is true.
 */
package it.zalledor.free2move.directions;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class DirectionsDetailsActivity extends SpeechActivity
    implements DirectionsFragment.OnSegmentSelectedListener {

  private DirectionsMapFragment selectionFragment;
  private TripDetailsFragment resultsFragment;
  /**
   * Becomes true when the current city has a journey-planner service; a "PathPoligon" parameter on
   * that service overrides it with its parsed boolean value.
   */
  private boolean showPathPolygon;

  @Override
  protected final void refreshContent(){
    // Clears the container first so that each call leaves exactly one fragment in it instead of
    // stacking a new one on top.
    if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
    }
    // Any viewMode other than 1 or 2 leaves the container empty.
    switch (viewMode) {
      case 1:
        selectionFragment = DirectionsMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
        .add(R.id.main_layout__main, selectionFragment).commit();
        break;
      case 2:
        resultsFragment = TripDetailsFragment.newInstance2();
        // Segment clicks in the details list reach onSegmentSelected only when this listener is
        // set, so without the path-polygon option the map cannot be opened from a segment.
        if(showPathPolygon)
          resultsFragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
        .add(R.id.main_layout__main, resultsFragment).commit();
        break;  
    }
  }
  
  @Override
  public final void onSegmentSelected(int position) {
    viewMode=1;
    // The map fragment built next reads the chosen segment from this shared field, so it must be
    // stored before newInstance runs.
    SimplePoi.getInstance().directions.selectedIndex=position;
    if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
    }
    selectionFragment = DirectionsMapFragment.newInstance();
    // Putting the map on the back stack lets onBackPressed detect that there is a view to return
    // to.
    getSupportFragmentManager().beginTransaction()
    .add(R.id.main_layout__main, selectionFragment).addToBackStack(null).commit();
    getSherlock().dispatchInvalidateOptionsMenu();
  }

  @Override
  public void onBackPressed() {      
    // With back-stack entries present, Back switches between map and details instead of leaving
    // the activity; only when the stack is empty does the default close run.
    if(getSupportFragmentManager().getBackStackEntryCount()>0){
      getSupportFragmentManager().popBackStack();
      // switch back between the path map and the trip details
      switch (viewMode){
      case 1:
        viewMode=2;
        break;
      case 2:
        viewMode=1;
        break;
      }
      refreshContent();
      getSherlock().dispatchInvalidateOptionsMenu();
    }
    else{
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.main_layout);
      
      // The same journey-planner lookup is repeated for each parameter read; a missing service
      // leaves the flag false and skips the parameter check.
      this.showPathPolygon = AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner )!=null;
      if (AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner )!=null){
        if (AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("PathPoligon")!=null)
          this.showPathPolygon = Boolean.parseBoolean(AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("PathPoligon").value);
      }
        
      getSupportActionBar().setDisplayShowTitleEnabled(true);
      getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);  
      getSupportActionBar().setSubtitle(R.string.directions__home_title);
      getSupportActionBar().setIcon(R.drawable.directions);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      refreshContent();
      
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    addPreferencesItem(menu);
    addAboutItem(menu);
    
    // In map mode it offers the trip-detail item and in details mode the path-detail item, so the
    // menu always points to the view not currently shown.
    if(showPathPolygon){
      switch (viewMode){
      case 1:
        addListViewItem(menu);
        break;
      case 2:
        addMapViewItem(menu);
        break;
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 6:
      DirectionsSettingsDialog newFragment = DirectionsSettingsDialog.newInstance();
      newFragment.show(getSupportFragmentManager(), DirectionsSettingsDialog.class.getName());
      break;
    case 2:
      viewMode=1;
      selectionFragment = DirectionsMapFragment.newInstance();
      // Clearing the selected step lets the map open without a previously highlighted step.
      SimplePoi.getInstance().directions.selectedIndex=-1;
      if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
        getSupportFragmentManager().beginTransaction()
            .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
      }
      getSupportFragmentManager().beginTransaction().addToBackStack(null)
      .add(R.id.main_layout__main, selectionFragment).commit();
      // Runs the queued transactions at once so that the fragment swap and the new viewMode are
      // both in place before the menu is rebuilt from viewMode.
      getSupportFragmentManager().executePendingTransactions();
      getSherlock().dispatchInvalidateOptionsMenu();
      break;
    case 3:
      viewMode=2;
      resultsFragment = TripDetailsFragment.newInstance2();
      if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
        getSupportFragmentManager().beginTransaction()
            .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
      }
      getSupportFragmentManager().beginTransaction().addToBackStack(null)
      .add(R.id.main_layout__main, resultsFragment).commit();
      if(showPathPolygon)
        resultsFragment.setListener(this);
      getSupportFragmentManager().executePendingTransactions();
      getSherlock().dispatchInvalidateOptionsMenu();
      break;
    }
    // Every item, including the handled ones, is still passed on to the superclass handler.
    return super.onOptionsItemSelected(item);
  }
}
