/*
 * Runs the main screen: a list fragment and a map fragment, with POI category events passed
 * between them. refreshContent either builds both panes side by side or builds one pane chosen by
 * viewMode, replacing whatever fragment each container already holds. Each show…InBounds callback
 * decides whether the list shows every item of a category or only the items inside the given map
 * bounds. It reads that group's selected flag from the shared SimplePoi app state. Each
 * on…FilterChanged callback clears that category from the map and refits the map when the group is
 * selected and has a positive rank. onResume rebuilds everything when the stored dirty flag is
 * set.
 */
package it.zalledor.free2move;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.ExtendedBoundsListener;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.RefreshBoundsListener;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

/**
 * hasTwoPanes and viewMode come from AbstractBaseActivity. The POI and bounds callbacks are final,
 * so every subclass handles each category the same way.
 */
public abstract class BaseMainActivity extends AbstractBaseActivity
implements PoiListener<BasePOI>, RefreshBoundsListener, ExtendedBoundsListener
{
  /**
   * A new instance is created by each refreshContent call and by each list-mode menu swap. The
   * show…InBounds callbacks dereference it, so they depend on a list fragment having been created
   * first.
   */
  protected AroundMeFragment listFragment;
  /**
   * A new instance is created by refreshContent and by the map-mode menu swap. It receives loaded
   * POIs in onPoiLoaded and category clears and refits in the on…FilterChanged callbacks.
   */
  protected MapFragment detailFragment;

  /**
   * Both containers are rebuilt from scratch on every call, so any fragment state not kept
   * elsewhere, such as in SimplePoi's app state, is lost. onCreate calls this method on a restore
   * or POI search, and onResume calls it when the dirty flag is set.
   */
  @Override
  protected final void refreshContent() {
    if (hasTwoPanes) {
      // handle dual pane layout
      if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null ) {
        // The existing fragment is removed first so that a restored or earlier fragment does not
        // stay in the container under the newly added one.
        getSupportFragmentManager()
        .beginTransaction()
        .remove(
            getSupportFragmentManager()
            .findFragmentById(R.id.main_layout__main)
            ).commit();
      }

      listFragment = AroundMeFragment.newInstance();
      // Only in the two-pane layout does the list report POI loads and refresh requests back to
      // this activity. The single-pane branch registers neither listener.
      listFragment.setPoiListener(this);
      listFragment.setRefreshListener(this);
      getSupportFragmentManager()
      .beginTransaction()
      .add(R.id.main_layout__main, listFragment)
      .commit();
      // detail fragment
      if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
        getSupportFragmentManager()
        .beginTransaction()
        .remove(
            getSupportFragmentManager()
            .findFragmentById(R.id.main_layout__details)
            ).commit();
      }
      detailFragment = MapFragment.newInstance();
      // The map's listener is this activity, which covers the RefreshBoundsListener and
      // ExtendedBoundsListener callbacks defined below.
      detailFragment.setListener(this);
      detailFragment.searchListener = listFragment;
      // commit only schedules a transaction. The executePendingTransactions call that follows
      // applies the removes and adds at once, so both fragments are attached when this branch
      // returns.
      getSupportFragmentManager()
      .beginTransaction()
      .add(R.id.main_layout__details, detailFragment)
      .commit();

      // execute pending transactions right away
      getSupportFragmentManager().executePendingTransactions();

    } else {
      // handle a single main-pane layout
      if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null){
        getSupportFragmentManager()
        .beginTransaction()
        .remove(
            getSupportFragmentManager()
            .findFragmentById(R.id.main_layout__main)
            ).commit();
      }
      // viewMode 1 puts the map in the main container and 2 puts the list there. Any other value
      // leaves the container empty after the removal above. This branch never executes pending
      // transactions, so the add takes effect later.
      switch(viewMode) {
      case 1:
        // map mode
        detailFragment = MapFragment.newInstance();
        getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.main_layout__main, detailFragment)
        .commit();
        break;
      case 2:
        // list mode
        listFragment = AroundMeFragment.newInstance();
        getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.main_layout__main, listFragment)
        .commit();
        break;
      }
    }
  }

  /**
   * The list's refresh listener is detached around the update, so refresh notifications raised
   * while the list repopulates are not delivered back to this activity. It is restored afterwards.
   */
  @Override
  public final void onStopsBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    // The group is found with indexOf on a new PoiGroup built from the key, so the lookup depends
    // on PoiGroup equality matching that key. When selected is true, the whole category is listed
    // and curBounds is ignored.
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).selected)
      listFragment.loadStops(null);
    else
      listFragment.refreshStops(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Hands a POI loaded by the list straight to the map fragment, so detailFragment must exist when
   * the list fires this.
   */
  @Override
  public final void onPoiLoaded(BasePOI poi)
  {
    detailFragment.focusPoi(poi);
  }

  @Override
  public final void onStopsFilterChanged() {

    // The map is updated only when something occupies the details container, which happens only in
    // the two-pane layout. In single-pane mode a filter change does nothing here.
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      // The cast requires the fragment in the details container to be a SupportMapFragment. A null
      // getMap means the map is not ready yet, and the update is skipped.
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearStops();
        // The map is refit only when the group is both selected and ranked above zero. For
        // example, if selected is true and rank is 0, the stop markers are cleared and the camera
        // stays where it is.
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same detach, choose and restore sequence as showStopsInBounds, keyed on the "ParkCount" group.
   */
  @Override
  public final void onParksBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).selected)
      listFragment.loadParks(null);
    else
      listFragment.refreshParks(curBounds);
    listFragment.setRefreshListener(this);
  }

  @Override
  public final void onParksFilterChanged() {

    // Same guarded clear and conditional refit as onStopsFilterChanged, applied to parks.
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearParks();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Camera counterpart of showStopsInBounds, keyed on "CamCount".
   */
  @Override
  public final void onCamsBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).selected)
      listFragment.loadCams(null);
    else
      listFragment.refreshCams(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Camera counterpart of onStopsFilterChanged, keyed on "CamCount".
   */
  @Override
  public final void onCamerasFilterChanged() {

    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearCams();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "VmsCount".
   */
  @Override
  public final void onVmsBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).selected)
      listFragment.loadVms(null);
    else
      listFragment.refreshVms(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the Vms markers and refits only when "VmsCount" is selected with a positive rank.
   */
  @Override
  public final void onVmsFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearVms();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "TrafficTypeCount".
   */
  @Override
  public final void onTrafficBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).selected)
      listFragment.loadTrafficTypes(null);
    else
      listFragment.refreshTrafficTypes(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the traffic markers and refits only when "TrafficTypeCount" is selected with a positive
   * rank.
   */
  @Override
  public final void onTrafficTypesFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearTraffic();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "ScheduledEventCount".
   */
  @Override
  public final void onScheduledEventsBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).selected)
      listFragment.loadScheduledEvents(null);
    else
      listFragment.refreshScheduledEvents(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the scheduled-event markers and refits only when "ScheduledEventCount" is selected with
   * a positive rank.
   */
  @Override
  public final void onScheduledEventsFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearScheduled();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "TrainStationCount".
   */
  @Override
  public final void onTrainStationsBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).selected)
      listFragment.loadTrainStations(null);
    else
      listFragment.refreshTrainStations(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the train-station markers and refits only when "TrainStationCount" is selected with a
   * positive rank.
   */
  @Override
  public final void onTrainStationsFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearTrainStations();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "BikeSharingCount".
   */
  @Override
  public final void onBikeSharingBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).selected)
      listFragment.loadBikeSharing(null);
    else
      listFragment.refreshBikeSharing(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the bike-sharing markers and refits only when "BikeSharingCount" is selected with a
   * positive rank.
   */
  @Override
  public final void onBikeSharingFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearBikeSharing();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "WeatherCount".
   */
  @Override
  public final void onWeatherBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).selected)
      listFragment.loadWeather(null);
    else
      listFragment.refreshWeather(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the weather markers and refits only when "WeatherCount" is selected with a positive
   * rank.
   */
  @Override
  public final void onWeatherFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearWeather();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "PollutionCount".
   */
  @Override
  public final void onPollutionBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).selected)
      listFragment.loadPollution(null);
    else
      listFragment.refreshPollution(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the pollution markers and refits only when "PollutionCount" is selected with a positive
   * rank.
   */
  @Override
  public final void onPollutionFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearPollution();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "WiFiCount".
   */
  @Override
  public final void onWifiBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).selected)
      listFragment.loadWifi(null);
    else
      listFragment.refreshWifi(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the Wifi markers and refits only when "WiFiCount" is selected with a positive rank.
   */
  @Override
  public final void onWifiFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearWifi();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * Same pattern, keyed on "ChargingStationCount".
   */
  @Override
  public final void onChargingStationsBoundsChanged(LatLngBounds curBounds) {
    listFragment.setRefreshListener(null);
    if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).selected)
      listFragment.loadChargingStations(null);
    else
      listFragment.refreshChargingStations(curBounds);
    listFragment.setRefreshListener(this);
  }

  /**
   * Clears the charging-station markers and refits only when "ChargingStationCount" is selected
   * with a positive rank.
   */
  @Override
  public final void onChargingStationsFilterChanged() {
    if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null ){
      if ( (
          (SupportMapFragment)getSupportFragmentManager()
          .findFragmentById(R.id.main_layout__details)).getMap() != null
          ) {
        detailFragment.clearChargingStations();
        if ( SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).selected
            && SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).rank > 0 )
          detailFragment.fitToMarkers();
      }
    }
  }

  /**
   * The layout must be set before refreshContent runs, because the fragment transactions target
   * containers inside main_layout.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_layout);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    // The title comes from the current city in AppSettings, so that setting must be available when
    // the activity is created.
    getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
    getSupportActionBar().setSubtitle(getString(R.string.around_me__title));
    getSupportActionBar().setIcon(R.drawable.icon);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // check whether a POI to search for was passed in
    boolean poiToSearchFor =
        (getIntent().getExtras() != null) ?
            (getIntent().getExtras().getBoolean("POI_TO_SEARCH_FOR", false)) :
              false;

        // On a fresh start without a POI search, the pane mode is set to list and a location
        // request is issued instead of building fragments here. A restore or a POI search builds
        // the fragments immediately.
        if ( savedInstanceState == null && !poiToSearchFor){
          // start in list mode
          viewMode = 2;
          requestLocation();
        }
        else
          refreshContent();   

  }

  /**
   * Adds the my-position entry, and on one pane the switch to the map or the list, before the
   * superclass adds its own menu items.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    addMyPositionItem(menu);
    if (!hasTwoPanes && viewMode == 1)
      addListViewItem(menu);
    else if (!hasTwoPanes)
      addMapViewItem(menu);
     return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the three item ids below change state. Every item, handled or not, is still passed to
    // the superclass at the end.
    switch (item.getItemId()) {

    case 6:
      requestLocation();
      break;

    case 2:
      // Switches the single main pane to the map. The new map fragment gets no listener, unlike
      // the one built for the two-pane layout.
      viewMode = 1;
      if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null ){
        getSupportFragmentManager()
        .beginTransaction()
        .remove(
            getSupportFragmentManager()
            .findFragmentById(R.id.main_layout__main)
            ).commit();
      }
      detailFragment = MapFragment.newInstance();
      // Only this add goes on the back stack. The removal above is committed as its own
      // transaction.
      getSupportFragmentManager()
      .beginTransaction()
      .addToBackStack(null)
      .add(R.id.main_layout__main, detailFragment)
      .commit();
      break;

    case 3:
      // Switches the main pane back to a fresh list fragment, with the same separate remove and
      // back-stacked add as the map case.
      viewMode = 2;
      if ( getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null ){
        getSupportFragmentManager()
        .beginTransaction()
        .remove(
            getSupportFragmentManager()
            .findFragmentById(R.id.main_layout__main)
            ).commit();
      }
      listFragment = AroundMeFragment.newInstance();
      // The new list fragment registers no POI or refresh listener here.
      getSupportFragmentManager()
      .beginTransaction()
      .addToBackStack(null)
      .add(R.id.main_layout__main, listFragment)
      .commit();
      break;

    default: break;
    }
    // The superclass result is returned even for items handled above, so it decides what the
    // caller sees.
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onResume() {
    // The stored flag defaults to true, so a missing preference also counts as dirty and triggers
    // the reset.
    super.onResume();
    // reset isDirty flag if enabled 
    if ( AppSettings.getInstance(this).preferences.getBoolean("PREF_KEY__IS_DIRTY", true) ) {
      {
        // The flag is cleared before the rebuild, so the next resume skips the reset until
        // something sets the flag again.
        SharedPreferences.Editor editor = AppSettings.getInstance(this).preferences.edit();
        editor.putBoolean("PREF_KEY__IS_DIRTY", false);
        editor.commit();
      }

      // clear the app state
      SimplePoi.getInstance().reset();
      
      // The rebuild runs after clearAll, so the new fragments start from an empty app state.
      refreshContent();
      
    }
  }

}
