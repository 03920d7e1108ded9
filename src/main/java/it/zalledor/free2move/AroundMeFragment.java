/*
 * Builds an expandable "around me" list with one PoiGroup for each point-of-interest category the
 * current city has a service for, such as stops, parks, cams, Vms, traffic, scheduled events,
 * train stations, bike sharing, weather, pollution, Wi-Fi and charging stations. The groups live
 * in the shared SimplePoi searchResults list, which the adapter wraps directly. On creation,
 * ActivityTracker rows set the group order when that list is empty, and each group's selected flag
 * and rank then decide whether its full list is fetched, redrawn or only counted. Each category
 * has a refresh method whose count task writes a number into rank, and a load method whose list
 * task fills the group's pois and then calls an on…Loaded method that expands the group, notifies
 * the RefreshBoundsListener and re-checks the current POI's row. Group clicks toggle selection and
 * may start a load; child clicks hand the POI to the PoiListener on two-pane layouts, or open a
 * dialog or activity otherwise.
 */
package it.zalledor.free2move;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.bikesharing.BikeSharingDetailsFragment;
import it.zalledor.free2move.business.BaseGeoPOI;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.CountTask;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.RefreshBoundsListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.TypedCountTask;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.cam.CamListTask;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.BoundsGeoRequest;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkListSearch;
import it.zalledor.free2move.business.park.TypedParkRequest;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.business.scheduledevent.ScheduledEventBoundsTask;
import it.zalledor.free2move.business.scheduledevent.ScheduledEventListTask;
import it.zalledor.free2move.business.stoppoint.StopListBoundsTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.free2move.business.traffic.TrafficBoundsRequest;
import it.zalledor.free2move.business.traffic.TrafficListRequest;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.business.vms.VmsListRequest;
import it.zalledor.free2move.cam.CamDialog;
import it.zalledor.free2move.chargingstation.ChargingStationDialogFactory;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.free2move.park.ParkInfoDialog;
import it.zalledor.free2move.park.ParkListFragment;
import it.zalledor.free2move.pollution.PollutionDialogFactory;
import it.zalledor.free2move.scheduledvent.ScheduledEventDialogFactory;
import it.zalledor.free2move.stoppoint.StopPointDialogFragment;
import it.zalledor.free2move.trainstation.DialogFactory;
import it.zalledor.free2move.vms.VmsDialog;
import it.zalledor.free2move.weather.WeatherDialog;
import it.zalledor.free2move.wifi.WiFiMapActivity;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment keeps no POI list of its own: groups, their loaded POIs and the per-category
 * selections are all read from and written to SimplePoi, and onActivityCreated treats a non-empty
 * searchResults as state to resume from rather than rebuild. listView and adapter are fields
 * inherited from BaseListFragment2.
 */
public class AroundMeFragment extends BaseListFragment2 {

    /**
     * Last non-null bounds passed to any load or refresh method. It starts null, and a null value
     * makes those methods compute a circle of the default radius around the current position,
     * clipped to the city bounds, without storing that circle here. Group clicks and
     * onActivityCreated pass this field back in.
     */
    protected LatLngBounds searchBounds = null;

    /**
     * Receives the tapped POI on layouts where R.bool.has_two_panes is true. It is set through
     * setPoiListener; while it is null, such taps only clear the selection.
     */
    protected PoiListener<BasePOI> poiSelectionListener = null;

    /**
     * Told which category's filter changed after a group finishes loading, or after a group tap
     * that starts no load. Null means no one is told. It is set through setRefreshListener.
     */
    protected RefreshBoundsListener expansionListener = null;

    /**
     * Each category has two task fields: a count task started by its refresh method, which writes
     * a number into the group's rank, and a list loader started by its load method, which fills
     * the group's pois. A refresh cancels the count task it replaces, and onDestroy cancels
     * whatever each field holds.
     */
    private CountTask stopTask;

    private StopListBoundsTask stopPoiLoader;

    private ParkListSearch parkPoiLoader;

    private CountTask parkTask;

    /**
     * Cams and Vms take their counts from TypedCountTask, where stops and parks use CountTask.
     */
    private TypedCountTask camTask;
    private TypedCountTask vmsTask;

    private CamListTask camLoader;
    private VmsListRequest vmsLoader;

    /**
     * Traffic counts come from a TrafficBoundsRequest, and the traffic list from a
     * TrafficListRequest.
     */
    private TrafficBoundsRequest trafficTypeTask;

    private TrafficListRequest trafficTypeLoader;

    /**
     * This field holds a TypedParkRequest, so that type is assignable to CountTask. The list
     * loader reuses ParkListSearch, the same class as parkPoiLoader, through a constructor with
     * one extra argument.
     */
    private CountTask bikeSharingTask;
    private ParkListSearch bikeSharingLoader;

    /**
     * Scheduled events have their own bounds task for the count and their own list task for the
     * POIs.
     */
    private ScheduledEventBoundsTask scheduledEventTask;

    private ScheduledEventListTask scheduledEventLoader;

    /**
     * Train stations, weather, pollution, Wi-Fi and charging stations all use BoundsGeoRequest for
     * counts and BoundsPoiRequest for lists. They are told apart by the service URL and by a
     * numeric argument (108, 139, 140, 118 or 125), which the refresh and the load method of a
     * category both pass.
     */
    private BoundsGeoRequest trainStationTask;

    private BoundsPoiRequest trainStationLoader;

    private BoundsGeoRequest weatherTask;

    private BoundsPoiRequest weatherLoader;

    private BoundsGeoRequest pollutionTask;

    private BoundsPoiRequest pollutionLoader;

    private BoundsGeoRequest wifiTask;

    private BoundsPoiRequest wifiLoader;

    private BoundsGeoRequest chargingStationTask;

    private BoundsPoiRequest chargingStationLoader;

    /**
     * Builds or resumes the group list, starts whatever work each group's state calls for, and
     * finally attaches the adapter. It runs after onCreateView has produced listView, which the
     * refresh and loaded methods called below touch.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment contribute to the options menu; this class overrides none of the menu
        // callbacks itself.
        setHasOptionsMenu(true);

        // The tracker sets the order only when the shared list is empty. A list left from earlier
        // is reused as it is, and the fixed-order pass below only appends the categories it lacks.
        if (SimplePoi.getInstance().searchResults.isEmpty()) {
            // The tracker is opened inside the try, and its helper is closed in the finally block,
            // so every exit path releases the database.
            ActivityTracker tracker = new ActivityTracker(getActivity());

            Cursor retrievedActivities = null;
            try {
                tracker.open();
                retrievedActivities = tracker.query();

                // With no rows the cursor is already after its last row, so the loop body never
                // runs and the fixed-order pass alone builds the list.
                retrievedActivities.moveToFirst();

                while (!retrievedActivities.isAfterLast()) {
                    // Each row's _id picks one category, so rows become groups in cursor order. An
                    // _id not listed here, such as 2 or 6, adds nothing. A repeated _id adds a
                    // repeated group, because addCountGroupIfAvailable does not check for
                    // duplicates, and later indexOf lookups see only the first copy.
                    switch (retrievedActivities.getInt(retrievedActivities.getColumnIndex("_id"))) {
                        case 0: {
                            addCountGroupIfAvailable("PagedStops", ListTypes.stopList, "StopCount");
                            break;
                        }
                        case 1: {
                            addCountGroupIfAvailable("PagedParks", ListTypes.parkList, "ParkCount");
                            break;
                        }
                        case 3: {
                            addCountGroupIfAvailable("PagedCams", ListTypes.camList, "CamCount");
                            break;
                        }
                        case 5: {
                            addCountGroupIfAvailable("PagedVms", ListTypes.vmsList, "VmsCount");
                            break;
                        }
                        case 4: {
                            addCountGroupIfAvailable("PagedTraffics", ListTypes.trafficSearch, "TrafficTypeCount");
                            break;
                        }
                        // 256, 108, 139, 140, 118 and 125 are matched exactly as stored. The last
                        // five are also the numeric arguments passed by the matching
                        // train-station, weather, pollution, Wi-Fi and charging-station requests.
                        case 256: {
                            addCountGroupIfAvailable("PagedScheduledEvents", ListTypes.scheduledEvents, "ScheduledEventCount");
                            break;
                        }
                        case 108: {
                            addCountGroupIfAvailable("PagedTrainStation", ListTypes.trainStationList, "TrainStationCount");
                            break;
                        }
                        case 8: {
                            addCountGroupIfAvailable("PagedBikeSharing", ListTypes.bikeSharingList, "BikeSharingCount");
                            break;
                        }
                        case 139: {
                            addCountGroupIfAvailable("PagedWeather", ListTypes.weatherList, "WeatherCount");
                            break;
                        }
                        case 140: {
                            addCountGroupIfAvailable("PagedPollution", ListTypes.pollutionList, "PollutionCount");
                            break;
                        }
                        case 118: {
                            addCountGroupIfAvailable("PagedWiFi", ListTypes.wifiList, "WiFiCount");
                            break;
                        }
                        case 125: {
                            addCountGroupIfAvailable("PagedChargingStation", ListTypes.chargingStationList, "ChargingStationCount");
                            break;
                        }
                    }
                    // This check runs after every row. The first available category to be added is
                    // briefly the only group, so it is marked selected and later loaded in full,
                    // while groups added after it only get counts. Example: rows with _id 4 then
                    // 0, both services present, give [TrafficTypeCount selected, StopCount].
                    if (SimplePoi.getInstance().searchResults.size() == 1) {
                        SimplePoi.getInstance().searchResults.get(0).selected = true;
                    }

                    retrievedActivities.moveToNext();
                }

            } catch (Exception e) {
                // Any exception while opening, querying or reading is printed and swallowed.
                // Groups already added stay, and the fixed-order pass below fills in the rest.
                e.printStackTrace();
            } finally {
                // The cursor is still null when open or query threw, hence the check. The helper
                // is closed in either case.
                if (retrievedActivities != null) {
                    retrievedActivities.close();
                }
                tracker.dbHelper.close();
            }
        }

        // Appends each available category not already present, in this fixed order and at rank
        // -76. After the tracker pass, this adds only the categories the rows did not mention.
        // When nothing was added before, it builds the whole list and marks the first group it
        // adds as selected.
        addCountGroup("PagedStops", ListTypes.stopList, "StopCount");
        addCountGroup("PagedParks", ListTypes.parkList, "ParkCount");
        addCountGroup("PagedCams", ListTypes.camList, "CamCount");
        addCountGroup("PagedVms", ListTypes.vmsList, "VmsCount");
        addCountGroup("PagedTraffics", ListTypes.trafficSearch, "TrafficTypeCount");
        addCountGroup("PagedTrainStation", ListTypes.trainStationList, "TrainStationCount");
        addCountGroup("PagedBikeSharing", ListTypes.bikeSharingList, "BikeSharingCount");
        addCountGroup("PagedScheduledEvents", ListTypes.scheduledEvents, "ScheduledEventCount");
        addCountGroup("PagedWeather", ListTypes.weatherList, "WeatherCount");
        addCountGroup("PagedPollution", ListTypes.pollutionList, "PollutionCount");
        addCountGroup("PagedWiFi", ListTypes.wifiList, "WiFiCount");
        addCountGroup("PagedChargingStation", ListTypes.chargingStationList, "ChargingStationCount");

        // -76 marks a group whose POIs have not been loaded yet
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("StopCount"))) {
            PoiGroup stopGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount")));
            // A group present in the list falls into one of three cases. Selected and never loaded
            // (-76): its full list is fetched. Selected with a positive rank: it is redrawn
            // without any request. Unselected and never loaded: only its count is fetched. Any
            // other state, such as -68, -1, 0, or an unselected group with a count, starts nothing
            // here.
            if (stopGroup.selected && stopGroup.rank == -76) {
                // searchBounds is still the field value here. It is null unless an earlier call
                // stored bounds, in which case the load falls back to the clipped default-radius
                // circle.
                loadStops(searchBounds);
            } else if (stopGroup.selected && stopGroup.rank > 0) {
                // No request is made. onStopsLoaded redraws, expands the selected group, tells the
                // listener and re-checks the current POI using the POIs the group already holds,
                // which may be none.
                onStopsLoaded();
            } else if (!stopGroup.selected && stopGroup.rank == -76) {
                // Only the count is fetched. The group keeps -76 and shows the loading text until
                // the count task writes its result into rank.
                refreshStops(searchBounds);
            }
        }
        // Parks follow the same three cases as stops, and their loaded callback likewise expands
        // the group only when it is selected.
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("ParkCount"))) {
            PoiGroup parkGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount")));
            if (parkGroup.selected && parkGroup.rank == -76) {
                loadParks(searchBounds);
            } else if (parkGroup.selected && parkGroup.rank > 0) {
                onParksLoaded();
            } else if (!parkGroup.selected && parkGroup.rank == -76) {
                refreshParks(searchBounds);
            }
        }
        // Cams follow the same three cases, but onCamsLoaded expands the group and sets its
        // selected flag unconditionally.
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("CamCount"))) {
            PoiGroup camGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount")));
            if (camGroup.selected && camGroup.rank == -76) {
                loadCams(searchBounds);
            } else if (camGroup.selected && camGroup.rank > 0) {
                onCamsLoaded();
            } else if (!camGroup.selected && camGroup.rank == -76) {
                refreshCams(searchBounds);
            }
        }

        // Vms follow the same three cases, and onVmsLoaded also expands the group unconditionally.
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("VmsCount"))) {
            PoiGroup vmsGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount")));
            if (vmsGroup.selected && vmsGroup.rank == -76) {
                loadVms(searchBounds);
            } else if (vmsGroup.selected && vmsGroup.rank > 0) {
                onVmsLoaded();
            } else if (!vmsGroup.selected && vmsGroup.rank == -76) {
                refreshVms(searchBounds);
            }
        }

        // Traffic uses TrafficListRequest for the list branch and TrafficBoundsRequest for the
        // count branch.
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("TrafficTypeCount"))) {
            PoiGroup trafficTypesGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount")));
            if (trafficTypesGroup.selected && trafficTypesGroup.rank == -76) {
                loadTrafficTypes(searchBounds);
            } else if (trafficTypesGroup.selected && trafficTypesGroup.rank > 0) {
                onTrafficTypesLoaded();
            } else if (!trafficTypesGroup.selected && trafficTypesGroup.rank == -76) {
                refreshTrafficTypes(searchBounds);
            }
        }

        // Train stations go through BoundsPoiRequest or BoundsGeoRequest with 108 as the numeric
        // argument.
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("TrainStationCount"))) {
            PoiGroup trainStationsGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount")));
            if (trainStationsGroup.selected && trainStationsGroup.rank == -76) {
                loadTrainStations(searchBounds);
            } else if (trainStationsGroup.selected && trainStationsGroup.rank > 0) {
                onTrainStationsLoaded();
            } else if (!trainStationsGroup.selected && trainStationsGroup.rank == -76) {
                refreshTrainStations(searchBounds);
            }
        }

        // Bike sharing, like stops and parks, expands only when selected, and its current POI is
        // kept in SimplePoi.parkFavorites rather than in a field named after the category.
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("BikeSharingCount"))) {
            PoiGroup bikeSharingGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount")));
            if (bikeSharingGroup.selected && bikeSharingGroup.rank == -76) {
                loadBikeSharing(searchBounds);
            } else if (bikeSharingGroup.selected && bikeSharingGroup.rank > 0) {
                onBikeSharingLoaded();
            } else if (!bikeSharingGroup.selected && bikeSharingGroup.rank == -76) {
                refreshBikeSharing(searchBounds);
            }
        }

        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("ScheduledEventCount"))) {
            PoiGroup scheduledEventGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount")));
            if (scheduledEventGroup.selected && scheduledEventGroup.rank == -76) {
                loadScheduledEvents(searchBounds);
            } else if (scheduledEventGroup.selected && scheduledEventGroup.rank > 0) {
                onScheduledEventsLoaded();
            } else if (!scheduledEventGroup.selected && scheduledEventGroup.rank == -76) {
                refreshScheduledEvents(searchBounds);
            }
        }

        // Weather, pollution, Wi-Fi and charging stations follow the same dispatch through the
        // generic requests, each with its own numeric argument.
        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("WeatherCount"))) {
            PoiGroup weatherGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount")));
            if (weatherGroup.selected && weatherGroup.rank == -76) {
                loadWeather(searchBounds);
            } else if (weatherGroup.selected && weatherGroup.rank > 0) {
                onWeatherLoaded();
            } else if (!weatherGroup.selected && weatherGroup.rank == -76) {
                refreshWeather(searchBounds);
            }
        }

        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("PollutionCount"))) {
            PoiGroup pollutionGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount")));
            if (pollutionGroup.selected && pollutionGroup.rank == -76) {
                loadPollution(searchBounds);
            } else if (pollutionGroup.selected && pollutionGroup.rank > 0) {
                onPollutionLoaded();
            } else if (!pollutionGroup.selected && pollutionGroup.rank == -76) {
                refreshPollution(searchBounds);
            }
        }

        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("WiFiCount"))) {
            PoiGroup wifiGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount")));
            if (wifiGroup.selected && wifiGroup.rank == -76) {
                loadWifi(searchBounds);
            } else if (wifiGroup.selected && wifiGroup.rank > 0) {
                onWifiLoaded();
            } else if (!wifiGroup.selected && wifiGroup.rank == -76) {
                refreshWifi(searchBounds);
            }
        }

        if (SimplePoi.getInstance().searchResults.contains(new PoiGroup("ChargingStationCount"))) {
            PoiGroup chargingStationGroup = SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount")));
            if (chargingStationGroup.selected && chargingStationGroup.rank == -76) {
                loadChargingStations(searchBounds);
            } else if (chargingStationGroup.selected && chargingStationGroup.rank > 0) {
                onChargingStationsLoaded();
            } else if (!chargingStationGroup.selected && chargingStationGroup.rank == -76) {
                refreshChargingStations(searchBounds);
            }
        }

        // The refresh methods and the loaded callbacks attach the adapter themselves. This call
        // covers the case where no branch above reached either of them, for example when only load
        // requests were started, whose callbacks run later. When the adapter is already set, this
        // is a no-op.
        attachAdapter();
    }

    private void attachAdapter() {
        // The adapter is created only once per list view. Later changes to SimplePoi.searchResults reach
        // it through notifyDataSetChanged, because it wraps that same list.
        if (listView.getAdapter() == null) {
            // The Pair carries the list's size at this moment together with the list itself.
            adapter = new ExpandableAdapter(new Pair<>(SimplePoi.getInstance().searchResults.size(),
                    SimplePoi.getInstance().searchResults));
            listView.setAdapter(adapter);
        }
    }

    @TargetApi(11)
    private void selectPoi(BasePOI poi, String key) {
        if (poi != null) {
            if (SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance()
                    .searchResults.indexOf(new PoiGroup(key))).rank == 0)
                listView.setItemChecked(-1, true);
            else if (SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance()
                    .searchResults.indexOf(new PoiGroup(key))).pois.indexOf(poi) == -1)
                listView.setItemChecked(-1, true);
        }
    }

    /**
     * The superclass inflates the layout and sets listView, after which the two click handlers
     * defined below are attached. The root view is returned unchanged.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        listView.setOnGroupClickListener(new GroupClickListener());
        listView.setOnChildClickListener(new ChildClickListener());

        return root;
    }

    /**
     * Adds a group when the current city has a service under either the paged key (for example
     * "PagedStops") or the list query key, and no group with that keyword exists yet. New groups
     * start at -76, so the dispatch in onActivityCreated will either load them or count them. A
     * group that lands in an empty list is marked selected.
     */
    private void addCountGroup(final String key, final String query, final String keyword) {
        if ((AppSettings.getInstance(getActivity())
                .getCurrentCity().getService(key) != null ||
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService(query) != null)) {
            if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup(keyword))) {
                SimplePoi.getInstance().searchResults.add(new PoiGroup(-76, keyword));
                if (SimplePoi.getInstance().searchResults.size() == 1) {
                    SimplePoi.getInstance().searchResults.get(0).selected = true;
                }
            }
        }
    }

    /**
     * Uses the same availability test as addCountGroup, but appends without checking for an
     * existing group and without selecting anything; the tracker loop does the selection after
     * each row.
     */
    private void addCountGroupIfAvailable(final String key, final String query, final String keyword) {
        if ((AppSettings.getInstance(getActivity())
                .getCurrentCity().getService(key) != null
                || AppSettings.getInstance(getActivity())
                .getCurrentCity().getService(query) != null)) {
            SimplePoi.getInstance().searchResults.add(new PoiGroup(-76, keyword));
        }
    }

    /**
     * Fetches the full stop list inside the bounds and stores it in the StopCount group. The
     * request uses the city's ListTypes.stopList service URL, the current position, the stop
     * result cap, the POST-method flag, and the value SignatureUtils.computeTimeSignature returns
     * for the configured password. Success goes to onStopsLoaded; a null result marks the group as
     * failed.
     */
    final void loadStops(final LatLngBounds bounds) {
        // The local shadows the field, so the circle computed for null bounds never reaches
        // this.searchBounds. Only bounds passed in are remembered.
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            // The circle is centred on AppSettings.currentPosition, uses the radius from
            // R.integer.preferences__around_me_radius_default, and is clipped to the current
            // city's bounds by GeoUtils.clipCircleBounds.
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        stopPoiLoader = new StopListBoundsTask(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.stopList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__stop_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            // runSearch is overridden to show the no-network dialog whenever the task calls it; no
            // search logic is supplied here.
            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                // The cast is unchecked. A null result, not an empty list, is what signals
                // failure.
                ArrayList<StopPoint> pois = (ArrayList<StopPoint>) result;
                // The index is looked up when the task finishes rather than when it starts, so it
                // matches the list as it is then. The group must still be present, because the
                // index is used without a -1 check.
                int stopIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount"));

                if (pois != null) {
                    // The POIs are replaced rather than appended, so a reload never duplicates
                    // entries. rank becomes the number of POIs received; an empty list gives rank
                    // 0, which hides the header arrow and shows a count of 0.
                    SimplePoi.getInstance().searchResults.get(stopIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(stopIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(stopIndex).rank = pois.size();
                    onStopsLoaded();
                } else {
                    // -1 makes the header show the retrieve-error text once notified. The group
                    // keeps any POIs from an earlier load, and because rank is not 0, a later tap
                    // on an empty group retries the load.
                    SimplePoi.getInstance().searchResults.get(stopIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        // The field keeps only the newest loader, which is the one onDestroy cancels.
        stopPoiLoader.execute();
    }

    /**
     * Same flow as loadStops for the ParkCount group, using the ListTypes.parkList service and the
     * park result cap. On success onParksLoaded runs; on a null result the group's rank becomes -1
     * and the no-network dialog is shown.
     */
    final void loadParks(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        // The fully qualified name refers to the imported ParkListSearch; loadBikeSharing builds
        // the same class through another constructor.
        parkPoiLoader = new it.zalledor.free2move.business.park.ParkListSearch(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.parkList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__park_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<Park> pois = (ArrayList<Park>) result;
                int parkIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = pois.size();
                    onParksLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        parkPoiLoader.execute();
    }

    /**
     * Checks and scrolls to the row of the POI currently selected in SimplePoi. Categories are
     * tested in a fixed order and each later non-null selection overwrites the earlier one, so
     * when several are set the charging-station one wins. Nothing happens if that category's group
     * is missing or its pois do not contain the POI, as before its list is loaded.
     */
    private void selectCurrentPoi() {
        int base = -1;
        int index = -1;
        BasePOI currentPoi = null;
        int append;

        if (SimplePoi.getInstance().stopPoints.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount"));
            currentPoi = SimplePoi.getInstance().stopPoints.selected;
        }

        if (SimplePoi.getInstance().parks.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"));
            currentPoi = SimplePoi.getInstance().parks.selected;
        }

        // Bike-sharing selections are kept in parkFavorites, which the child click handler also
        // writes for the BikeSharingCount group.
        if (SimplePoi.getInstance().parkFavorites.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"));
            currentPoi = SimplePoi.getInstance().parkFavorites.selected;
        }

        if (SimplePoi.getInstance().cams.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount"));
            currentPoi = SimplePoi.getInstance().cams.selected;
        }

        if (SimplePoi.getInstance().traffic.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"));
            currentPoi = SimplePoi.getInstance().traffic.selected;
        }

        if (SimplePoi.getInstance().trainStations.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"));
            currentPoi = SimplePoi.getInstance().trainStations.selected;
        }

        if (SimplePoi.getInstance().scheduledEvents.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"));
            currentPoi = SimplePoi.getInstance().scheduledEvents.selected;
        }

        if (SimplePoi.getInstance().vmsData.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"));
            currentPoi = SimplePoi.getInstance().vmsData.selected;
        }

        if (SimplePoi.getInstance().weather.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"));
            currentPoi = SimplePoi.getInstance().weather.selected;
        }

        if (SimplePoi.getInstance().hazards.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"));
            currentPoi = SimplePoi.getInstance().hazards.selected;
        }

        if (SimplePoi.getInstance().wifi.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"));
            currentPoi = SimplePoi.getInstance().wifi.selected;
        }

        if (SimplePoi.getInstance().chargingStations.selected != null) {
            base = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"));
            currentPoi = SimplePoi.getInstance().chargingStations.selected;
        }

        // index starts as the POI's position inside its own group and is then turned into a
        // position in the flattened list of headers and visible children.
        if (base != -1 && currentPoi != null) {
            index = SimplePoi.getInstance().searchResults.get(base).pois.indexOf(currentPoi);
            if (index != -1) {
                // flat list position: one row per preceding group plus its visible children
                for (int j = 0; j < base; j++) {
                    append = 1;
                    if (listView.isGroupExpanded(j)) {
                        append += adapter.getChildrenCount(j);
                    }
                    index += append;
                }
                // The +1 accounts for the header row of the POI's own group, which the loop does
                // not count. Example: group 0 expanded with 3 children, group 1 collapsed, POI at
                // position 4 of group 2 gives index 4 + 4 + 1 = 9, and row 10 is checked. The
                // arithmetic assumes the POI's own group is expanded, which the loaded callbacks
                // arrange before calling here, except stops, parks and bike sharing when
                // unselected.
                listView.setItemChecked(index + 1, true);
                // setSelection scrolls that row into view; the checked state is set by the line
                // above.
                listView.setSelection(index + 1);
            }
        }
    }

    /**
     * Loads the cam list into the CamCount group with the ListTypes.camList service and the cam
     * result cap. Bounds and failure handling match loadStops, and success goes to onCamsLoaded,
     * which also marks the group selected.
     */
    final void loadCams(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        camLoader = new CamListTask(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.camList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__cam_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<Cam> pois = (ArrayList<Cam>) result;
                int parkIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = pois.size();
                    onCamsLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        camLoader.execute();
    }

    /**
     * Loads the Vms list into the VmsCount group with the ListTypes.vmsList service and the Vms
     * result cap. Bounds handling, the -1 failure path and the no-network dialog match loadStops.
     */
    final void loadVms(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        vmsLoader = new VmsListRequest(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.vmsList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__vms_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<Vms> pois = (ArrayList<Vms>) result;
                int parkIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = pois.size();
                    onVmsLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        vmsLoader.execute();
    }

    /**
     * Loads traffic items into the TrafficTypeCount group through TrafficListRequest, using the
     * ListTypes.trafficSearch service and the traffic result cap. The items carry a description,
     * which buildChildView shows instead of a name.
     */
    final void loadTrafficTypes(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        trafficTypeLoader = new TrafficListRequest(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.trafficSearch).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__traffic_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<Traffic> pois = (ArrayList<Traffic>) result;
                int trafficTypeIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"));
                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(trafficTypeIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(trafficTypeIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(trafficTypeIndex).rank = pois.size();
                    onTrafficTypesLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(trafficTypeIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        trafficTypeLoader.execute();
    }

    /**
     * Loads scheduled events into the ScheduledEventCount group with the ListTypes.scheduledEvents
     * service and its own result cap. Success calls onScheduledEventsLoaded, which expands the
     * group and marks it selected.
     */
    final void loadScheduledEvents(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        scheduledEventLoader = new ScheduledEventListTask(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.scheduledEvents).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__scheduled_event_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<ScheduledEvent> pois = (ArrayList<ScheduledEvent>) result;
                int parkIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = pois.size();
                    onScheduledEventsLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        scheduledEventLoader.execute();
    }

    /**
     * Loads train stations with the generic BoundsPoiRequest, passing 108 as its extra numeric
     * argument, the same value refreshTrainStations gives BoundsGeoRequest. The results are
     * GenericGeoPOI items stored under TrainStationCount.
     */
    final void loadTrainStations(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        trainStationLoader = new BoundsPoiRequest(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.trainStationList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__train_search_max_results),
                108,
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                // Generic POIs are stored as GenericGeoPOI, and buildChildView reads their name
                // field for the row text.
                ArrayList<GenericGeoPOI> pois = (ArrayList<GenericGeoPOI>) result;
                int stationIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = pois.size();
                    onTrainStationsLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        trainStationLoader.execute();
    }

    /**
     * Loads bike sharing through the ParkListSearch constructor that takes one more argument than
     * the one loadParks uses, here (byte) 0. The results are Park items stored under
     * BikeSharingCount and selected through parkFavorites.
     */
    final void loadBikeSharing(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        bikeSharingLoader = new it.zalledor.free2move.business.park.ParkListSearch(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.bikeSharingList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__bike_sharing_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)), (byte) 0) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<Park> pois = (ArrayList<Park>) result;
                int parkIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(parkIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = pois.size();
                    onBikeSharingLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(parkIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        bikeSharingLoader.execute();
    }

    /**
     * Loads weather points through BoundsPoiRequest with 139 as the numeric argument and the
     * ListTypes.weatherList service. Handling of null bounds and null results matches loadStops.
     */
    final void loadWeather(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        weatherLoader = new BoundsPoiRequest(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.weatherList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__weather_search_max_results),
                139,
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<GenericGeoPOI> pois = (ArrayList<GenericGeoPOI>) result;
                int stationIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = pois.size();
                    onWeatherLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        weatherLoader.execute();
    }

    /**
     * Loads pollution points through BoundsPoiRequest with 140 as the numeric argument and the
     * ListTypes.pollutionList service. Their current selection is kept in SimplePoi.hazards.
     */
    final void loadPollution(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        pollutionLoader = new BoundsPoiRequest(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.pollutionList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__pollution_search_max_results),
                140,
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<GenericGeoPOI> pois = (ArrayList<GenericGeoPOI>) result;
                int stationIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = pois.size();
                    onPollutionLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        pollutionLoader.execute();
    }

    /**
     * Loads Wi-Fi points through BoundsPoiRequest with 118 as the numeric argument and the
     * ListTypes.wifiList service. Tapping one of them opens WiFiMapActivity rather than a dialog.
     */
    final void loadWifi(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        wifiLoader = new BoundsPoiRequest(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.wifiList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__wifi_search_max_results),
                118,
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<GenericGeoPOI> pois = (ArrayList<GenericGeoPOI>) result;
                int stationIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = pois.size();
                    onWifiLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        wifiLoader.execute();
    }

    /**
     * Loads charging stations through BoundsPoiRequest with 125 as the numeric argument and the
     * ListTypes.chargingStationList service. This group comes last in the fixed group order and in
     * selectCurrentPoi's precedence.
     */
    final void loadChargingStations(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        chargingStationLoader = new BoundsPoiRequest(searchBounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                        .getService(ListTypes.chargingStationList).url,
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__charging_station_search_max_results),
                125,
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void runSearch() {
                showNoNetworkDialog();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<GenericGeoPOI> pois = (ArrayList<GenericGeoPOI>) result;
                int stationIndex = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"));

                if (pois != null) {
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.clear();
                    SimplePoi.getInstance().searchResults.get(stationIndex).pois.addAll(pois);
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = pois.size();
                    onChargingStationsLoaded();
                } else {
                    SimplePoi.getInstance().searchResults.get(stationIndex).rank = -1;
                    adapter.notifyDataSetChanged();
                    showNoNetworkDialog();
                }
            }
        };
        chargingStationLoader.execute();
    }

    /**
     * Requests only the number of stops in the bounds and writes it into the StopCount group's
     * rank, leaving its POIs untouched. Bounds are resolved as in loadStops. The count uses the
     * city's service under the "StopCount" key, not the list service.
     */
    public final void refreshStops(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        // The adapter is attached first because the count callback calls notifyDataSetChanged on
        // it.
        attachAdapter();
        // The group is collapsed before counting, so its old children stay hidden until a load
        // brings new ones.
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount")));

        // -68 marks a group whose count is still being calculated
        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("StopCount"))) {
            // A new group starts at -68. An existing group keeps whatever rank it has, including
            // -76, until the count arrives.
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "StopCount"));
        }

        // The previous count task, if any, is cancelled with interruption allowed before being
        // replaced, so the field only ever references the newest one.
        if (stopTask != null) {
            stopTask.cancel(true);
            stopTask = null;
        }
        stopTask = new CountTask(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("StopCount").url, "StopCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__stop_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                // The result is unboxed to an int, so a null result throws here. Example: a count
                // of 12 sets rank to 12, and the header formats R.string.around_me__stop_number
                // with 12.
                int index = (Integer) result;
                // indexOf matches the existing group the same way the name-only probes elsewhere
                // do, so the rank given to this probe does not select a different group.
                PoiGroup stopGroup = new PoiGroup(index, "StopCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(stopGroup);

                // If the group is no longer in the list, only the redraw happens.
                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                // notifyDataSetChanged lets the header replace the loading text with the count.
                adapter.notifyDataSetChanged();
            }
        };
        stopTask.execute();
    }

    /**
     * Plain factory with no arguments bundle; the fragment is configured through the two setters
     * and the shared SimplePoi and AppSettings state.
     */
    public static AroundMeFragment newInstance() {
        return new AroundMeFragment();
    }

    /**
     * Replaces any earlier listener. Passing null stops the two-pane deliveries made by
     * ChildClickListener.
     */
    public final void setPoiListener(
            final PoiListener<BasePOI> listener) {
        poiSelectionListener = listener;
    }

    /**
     * Replaces any earlier listener. The loaded callbacks and GroupClickListener check it for null
     * before calling it.
     */
    public final void setRefreshListener(final RefreshBoundsListener listener) {
        expansionListener = listener;
    }

    /**
     * Counts parks with CountTask against the "ParkCount" service and the park result cap.
     * Everything else matches refreshStops: the collapse, the -68 placeholder, and cancelling the
     * previous parkTask.
     */
    final void refreshParks(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(
                            getActivity()).currentPosition.position, getResources()
                    .getInteger(R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("ParkCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "ParkCount"));
        }

        if (parkTask != null) {
            parkTask.cancel(true);
            parkTask = null;
        }
        parkTask = new CountTask(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("ParkCount").url, "ParkCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__park_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup parkGroup = new PoiGroup(index, "ParkCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(parkGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        parkTask.execute();
    }

    /**
     * Redraws the list after the StopCount group's POIs change, or when it is resumed with a
     * positive rank, then expands the group if it is selected, tells the listener and re-checks
     * the current POI. notifyDataSetChanged comes before expandGroup so the list knows the new
     * children, and selectCurrentPoi comes last because its row arithmetic reads which groups are
     * expanded.
     */
    public final void onStopsLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().stopPoints.selected, "StopCount");
        adapter.notifyDataSetChanged();

        // A deselected stop group stays collapsed even with its POIs loaded; every category except
        // stops, parks and bike sharing instead forces its group open.
        if (SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).selected)
            listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("StopCount")));

        if (expansionListener != null) {
            expansionListener.onStopsFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Like refreshStops, but the count comes from a TypedCountTask against the "CamCount" service
     * with the cam result cap.
     */
    public final void refreshCams(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("CamCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "CamCount"));
        }

        if (camTask != null) {
            camTask.cancel(true);
            camTask = null;
        }
        camTask = new TypedCountTask(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("CamCount").url, "CamCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__cam_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup parkGroup = new PoiGroup(index, "CamCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(parkGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        camTask.execute();
    }

    /**
     * Same sequence as onStopsLoaded for ParkCount. It passes SimplePoi.parks.selected to
     * selectPoi, expands only a selected group, and reports onParksFilterChanged.
     */
    public final void onParksLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().parks.selected, "ParkCount");
        adapter.notifyDataSetChanged();

        if (SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).selected)
            listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount")));

        if (expansionListener != null) {
            expansionListener.onParksFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts Vms with a TypedCountTask against the "VmsCount" service, cancelling any earlier
     * vmsTask first; the -68 placeholder and collapse follow refreshStops.
     */
    public final void refreshVms(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("VmsCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "VmsCount"));
        }

        if (vmsTask != null) {
            vmsTask.cancel(true);
            vmsTask = null;
        }
        vmsTask = new TypedCountTask(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("VmsCount").url, "VmsCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__vms_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup parkGroup = new PoiGroup(index, "VmsCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(parkGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        vmsTask.execute();
    }

    /**
     * Counts traffic items with a TrafficBoundsRequest that receives "TrafficTypeCount" both as
     * the service key and as an explicit argument. The result is written into rank like the other
     * counts.
     */
    public final void refreshTrafficTypes(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("TrafficTypeCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "TrafficTypeCount"));
        }

        if (trafficTypeTask != null) {
            trafficTypeTask.cancel(true);
            trafficTypeTask = null;
        }
        trafficTypeTask = new TrafficBoundsRequest(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("TrafficTypeCount").url,
                "TrafficTypeCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__traffic_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup trafficTypeGroup = new PoiGroup(index, "TrafficTypeCount");
                int itemIndex = SimplePoi.getInstance().searchResults.indexOf(trafficTypeGroup);

                if (itemIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(itemIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        trafficTypeTask.execute();
    }

    /**
     * Unlike the stop and park callbacks, this expands the CamCount group unconditionally and then
     * sets its selected flag to true, so a cam list that finishes loading is shown open and counts
     * as selected.
     */
    public final void onCamsLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().cams.selected, "CamCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount")));
        // Because selected is now true, the next onActivityCreated takes the redraw branch for
        // this group as long as its rank is positive.
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onCamerasFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Same unconditional expand-and-select sequence as onCamsLoaded, for the VmsCount group,
     * reporting onVmsFilterChanged.
     */
    public final void onVmsLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().vmsData.selected, "VmsCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onVmsFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts scheduled events with a ScheduledEventBoundsTask that also takes the
     * "ScheduledEventCount" key as an argument; the previous scheduledEventTask is cancelled
     * first.
     */
    public final void refreshScheduledEvents(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("ScheduledEventCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68,
                            "ScheduledEventCount"));
        }

        if (scheduledEventTask != null) {
            scheduledEventTask.cancel(true);
            scheduledEventTask = null;
        }
        scheduledEventTask = new ScheduledEventBoundsTask(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("ScheduledEventCount").url,
                "ScheduledEventCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__scheduled_event_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup scheduledEventGroup = new PoiGroup(index, "ScheduledEventCount");
                int itemIndex = SimplePoi.getInstance().searchResults.indexOf(scheduledEventGroup);

                if (itemIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(itemIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        scheduledEventTask.execute();
    }

    /**
     * Expands TrafficTypeCount unconditionally, marks it selected, and reports
     * onTrafficTypesFilterChanged before re-checking the current POI.
     */
    public final void onTrafficTypesLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().traffic.selected, "TrafficTypeCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onTrafficTypesFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts train stations with BoundsGeoRequest, passing 108 like loadTrainStations does; the
     * result becomes the TrainStationCount rank.
     */
    public final void refreshTrainStations(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("TrainStationCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68,
                            "TrainStationCount"));
        }

        if (trainStationTask != null) {
            trainStationTask.cancel(true);
            trainStationTask = null;
        }
        trainStationTask = new BoundsGeoRequest(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("TrainStationCount").url,
                "TrainStationCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__train_search_max_results),
                108, getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup trainStationGroup = new PoiGroup(index, "TrainStationCount");
                int itemIndex = SimplePoi.getInstance().searchResults.indexOf(trainStationGroup);

                if (itemIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(itemIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        trainStationTask.execute();
    }

    /**
     * Expands ScheduledEventCount unconditionally and marks it selected; the current POI checked
     * here is SimplePoi.scheduledEvents.selected.
     */
    public final void onScheduledEventsLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().scheduledEvents.selected, "ScheduledEventCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onScheduledEventsFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts bike sharing with a TypedParkRequest against the "BikeSharingCount" service. It is
     * stored in the CountTask-typed bikeSharingTask field, so it is cancelled along with the other
     * count tasks.
     */
    final void refreshBikeSharing(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("BikeSharingCount"))) {
            SimplePoi.getInstance().searchResults.add(new PoiGroup(-68, "BikeSharingCount"));
        }

        if (bikeSharingTask != null) {
            bikeSharingTask.cancel(true);
            bikeSharingTask = null;
        }
        bikeSharingTask = new TypedParkRequest(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("BikeSharingCount").url, "BikeSharingCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__bike_sharing_search_max_results),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup parkGroup = new PoiGroup(index, "BikeSharingCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(parkGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        bikeSharingTask.execute();
    }

    /**
     * Expands TrainStationCount unconditionally, marks it selected, and reports
     * onTrainStationsFilterChanged.
     */
    public final void onTrainStationsLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().trainStations.selected, "TrainStationCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onTrainStationsFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts weather points with BoundsGeoRequest and 139, cancelling the previous weatherTask
     * before starting a new one.
     */
    public final void refreshWeather(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    getResources().getInteger(
                            R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("WeatherCount"))) {
            SimplePoi.getInstance().searchResults.add(new PoiGroup(-68, "WeatherCount"));
        }

        if (weatherTask != null) {
            weatherTask.cancel(true);
            weatherTask = null;
        }
        weatherTask = new BoundsGeoRequest(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("WeatherCount").url, "WeatherCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__weather_search_max_results),
                139, getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup weatherGroup = new PoiGroup(index, "WeatherCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(weatherGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        weatherTask.execute();
    }

    /**
     * Bike sharing reads its current POI from parkFavorites and, like stops and parks, expands
     * only when the group is already selected.
     */
    public final void onBikeSharingLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().parkFavorites.selected, "BikeSharingCount");
        adapter.notifyDataSetChanged();

        if (SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).selected)
            listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount")));

        if (expansionListener != null) {
            expansionListener.onBikeSharingFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts pollution points with BoundsGeoRequest and 140; the count lands in the PollutionCount
     * group's rank.
     */
    public final void refreshPollution(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position, getResources()
                    .getInteger(R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("PollutionCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "PollutionCount"));
        }

        if (pollutionTask != null) {
            pollutionTask.cancel(true);
            pollutionTask = null;
        }
        pollutionTask = new BoundsGeoRequest(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("PollutionCount").url,
                "PollutionCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__pollution_search_max_results),
                140, getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup pollutionGroup = new PoiGroup(index, "PollutionCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(pollutionGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        pollutionTask.execute();
    }

    /**
     * Expands WeatherCount unconditionally, marks it selected, and reports onWeatherFilterChanged.
     */
    public final void onWeatherLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().weather.selected, "WeatherCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onWeatherFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts Wi-Fi points with BoundsGeoRequest and 118, under the "WiFiCount" service key.
     */
    public final void refreshWifi(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position, getResources()
                    .getInteger(R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("WiFiCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "WiFiCount"));
        }

        if (wifiTask != null) {
            wifiTask.cancel(true);
            wifiTask = null;
        }
        wifiTask = new BoundsGeoRequest(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("WiFiCount").url,
                "WiFiCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__wifi_search_max_results),
                118, getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup pollutionGroup = new PoiGroup(index, "WiFiCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(pollutionGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        wifiTask.execute();
    }

    /**
     * The pollution group's current POI is kept in SimplePoi.hazards. The group is expanded and
     * marked selected unconditionally.
     */
    public final void onPollutionLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().hazards.selected, "PollutionCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onPollutionFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Counts charging stations with BoundsGeoRequest and 125, under the "ChargingStationCount"
     * service key.
     */
    public final void refreshChargingStations(final LatLngBounds bounds) {
        LatLngBounds searchBounds = bounds;
        if (bounds == null) {
            searchBounds = GeoUtils.clipCircleBounds(
                    AppSettings.getInstance(getActivity()).currentPosition.position, getResources()
                    .getInteger(R.integer.preferences__around_me_radius_default),
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        } else {
            this.searchBounds = searchBounds;
        }
        attachAdapter();
        listView.collapseGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount")));

        if (!SimplePoi.getInstance().searchResults.contains(new PoiGroup("ChargingStationCount"))) {
            SimplePoi.getInstance().searchResults.add(
                    new PoiGroup(-68, "ChargingStationCount"));
        }

        if (chargingStationTask != null) {
            chargingStationTask.cancel(true);
            chargingStationTask = null;
        }
        chargingStationTask = new BoundsGeoRequest(searchBounds,
                AppSettings.getInstance(getActivity())
                        .getCurrentCity().getService("ChargingStationCount").url, "ChargingStationCount",
                AppSettings.getInstance(getActivity()).currentPosition.position,
                getResources().getInteger(R.integer.parameters__charging_station_search_max_results),
                125, getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

            @Override
            protected final void onPostExecute(final Object result) {
                int index = (Integer) result;
                PoiGroup pollutionGroup = new PoiGroup(index, "ChargingStationCount");
                int groupIndex = SimplePoi.getInstance().searchResults.indexOf(pollutionGroup);

                if (groupIndex != -1) {
                    SimplePoi.getInstance().searchResults.get(groupIndex).rank = index;
                }
                adapter.notifyDataSetChanged();
            }
        };
        chargingStationTask.execute();
    }

    /**
     * Expands WiFiCount unconditionally, marks it selected, and reports onWifiFilterChanged.
     */
    public final void onWifiLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().wifi.selected, "WiFiCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onWifiFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Expands ChargingStationCount unconditionally, marks it selected, and reports
     * onChargingStationsFilterChanged before re-checking the current POI.
     */
    public final void onChargingStationsLoaded() {
        attachAdapter();
        selectPoi(SimplePoi.getInstance().chargingStations.selected, "ChargingStationCount");
        adapter.notifyDataSetChanged();
        listView.expandGroup(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount")));
        SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).selected = true;
        if (expansionListener != null) {
            expansionListener.onChargingStationsFilterChanged();
        }
        selectCurrentPoi();
    }

    /**
     * Exposes each PoiGroup as a group row and its pois as child rows, over the list handed in by
     * attachAdapter. Header views are built from a group's name and rank, and child views from the
     * POI's concrete type as picked by the group name.
     */
    protected final class ExpandableAdapter extends
            BaseListFragment2.ListBackedExpandableAdapter<PoiGroup> {
        public ExpandableAdapter(final Pair<Integer, ArrayList<PoiGroup>> aValues) {
            super(aValues);
        }

        @Override
        public final Object getChild(final int groupPosition,
                                     final int childPosition) {
            // With an empty backing list, a child lookup returns the Integer 0 instead of a POI.
            if (items.size() > 0) {
                return items.get(groupPosition).pois.get(childPosition);
            } else {
                return 0;
            }
        }

        @Override
        public final int getChildrenCount(final int groupPosition) {
            // The child count is the size of the group's pois, not its rank, so a group that has
            // only a count shows no children when expanded. Example: rank 12 from a count task
            // with no list load yields 0 children.
            if (items.size() > 0) {
                return items.get(groupPosition).pois.size();
            } else {
                return 0;
            }
        }

        /**
         * The override does nothing, so collapsing changes no group state; selection is toggled
         * only in GroupClickListener.
         */
        @Override
        public final void onGroupCollapsed(final int group) {
        }

        /**
         * Fills one child row. The main text comes from the POI's name or description according to
         * the group's name; an extra line with capacity appears for parks only; a distance line
         * appears when the POI's distance is non-zero. Every child is cast to BaseGeoPOI for the
         * distance, so each group's pois must hold BaseGeoPOI instances.
         */
        @Override
        public final View buildChildView(final int groupPosition, final int childPosition,
                                       final View aView) {
            BasePOI poi = (BasePOI) getChild(groupPosition, childPosition);
            PoiGroup group = (PoiGroup) getItemAt(groupPosition);

            View view = aView;
            // A recycled row is reused; otherwise the child layout is inflated without a parent.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(
                        R.layout.aroundme_expandable_list_child_view, null);
            }
            TextView tv = (TextView) view
                    .findViewById(R.id.aroundme_expandable_list_child_view__text);
            // The right-hand icon is cleared first because a recycled row may come from a park,
            // the only branch that sets one.
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            String subtext;

            TextView extra = (TextView) view
                    .findViewById(R.id.aroundme_expandable_list_child_view__extra);
            // These are independent ifs, but the group names differ, so at most one runs for a
            // row.
            if (group.name.equals("StopCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((StopPoint) poi).name);
            }
            if (group.name.equals("ParkCount")) {
                tv.setText(((Park) poi).name);
                // The short capacity format, which takes the rating and the id, is used only when
                // the city has a DynamicParking service and the park's rating is not -1. Otherwise
                // the no-realtime format takes just the id.
                if (AppSettings.getInstance(getActivity().getApplicationContext())
                        .getCurrentCity().getService("DynamicParking") != null &&
                        ((Park) poi).rating != -1) {
                    subtext = String.format(
                            getString(R.string.park__capacity_short),
                            ((Park) poi).rating, ((Park) poi).id);
                } else {
                    subtext = String.format(getString(R.string.park__capacity_no_realtime), ((Park) poi).id);
                }
                // ParkListFragment.getParkIcon supplies the right-hand icon from the park and the
                // application context.
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ParkListFragment.getParkIcon((Park) poi, getActivity().getApplicationContext()), null);

                // Parks are the only group that makes the extra line visible; every other branch
                // hides it.
                extra.setVisibility(View.VISIBLE);
                extra.setText(subtext);
            }
            if (group.name.equals("CamCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((Cam) poi).name);
            }

            if (group.name.equals("VmsCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((Vms) poi).name);
            }

            if (group.name.equals("TrafficTypeCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((Traffic) poi).description);
            }

            if (group.name.equals("TrainStationCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((GenericGeoPOI) poi).name);
            }

            if (group.name.equals("BikeSharingCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((Park) poi).name);
            }

            if (group.name.equals("ScheduledEventCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((ScheduledEvent) poi).description);
            }

            if (group.name.equals("WeatherCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((GenericGeoPOI) poi).name);
            }

            if (group.name.equals("PollutionCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((GenericGeoPOI) poi).name);
            }

            if (group.name.equals("WiFiCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((GenericGeoPOI) poi).name);
            }

            if (group.name.equals("ChargingStationCount")) {
                extra.setVisibility(View.GONE);
                tv.setText(((GenericGeoPOI) poi).name);
            }

            TextView distance = (TextView) view
                    .findViewById(R.id.aroundme_expandable_list_child_view__description);
            // A distance of exactly 0 skips this block, leaving the distance view as the layout or
            // the recycled row had it.
            if (((BaseGeoPOI) poi).getDistance() != 0) {
                distance.setVisibility(View.VISIBLE);
                // The integer part is compared, so values up to 1000.99 stay in meters. Example:
                // 2345.0 is shown as 2345.0 / 1000 = 2.345 through the decimal pattern with the
                // kilometer unit, and 850.7 is shown as 850 with the meter unit.
                if (((int) ((BaseGeoPOI) poi).getDistance()) > 1000) {
                    NumberFormat noFormat = NumberFormat.getNumberInstance(Locale
                            .getDefault());
                    DecimalFormat dFormat = (DecimalFormat) noFormat;
                    // The default locale's number format is cast to DecimalFormat and given the
                    // pattern from R.string.parameters__decimal_pattern. Separators follow the
                    // locale, and the digit layout follows the pattern.
                    dFormat.applyPattern(getString(R.string.parameters__decimal_pattern));

                    distance.setText(String.format(
                            getString(R.string.global__list_poi_distance),
                            dFormat.format(((BaseGeoPOI) poi).getDistance() / 1000),
                            getString(R.string.preferences__decimal_system_kilometers)));
                } else {
                    // The int cast truncates meters rather than rounding them.
                    distance.setText(String.format(
                            getString(R.string.global__list_poi_distance),
                            (int) ((BaseGeoPOI) poi).getDistance(),
                            getString(R.string.preferences__decimal_system_meters)));
                }
            }
            return view;
        }

        /**
         * Sets a group header's text, icon and progress bar from the group's rank. buildGroupView
         * picks iconId and descId for the category.
         */
        private void bindEndlessItem(final View root, final int position,
                                     final int iconId, final int descId) {
            TextView text = (TextView) root
                    .findViewById(R.id.aroundme_expandable_endless_item__text);
            ImageView icon = (ImageView) root
                    .findViewById(R.id.aroundme_expandable_endless_item__icon);
            ImageView arrow = (ImageView) root
                    .findViewById(R.id.aroundme_expandable_endless_item__arrow);

            // -1: loading failed; -68 and -76: still loading
            if (((PoiGroup) getItemAt(position)).rank == -1) {
                // On failure the arrow is hidden too, overriding what buildGroupView set for a
                // non-zero rank, and the progress bar is hidden.
                text.setText(R.string.global__retrive_data_error);
                icon.setImageResource(iconId);
                icon.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.GONE);
                final ProgressBar progress = (ProgressBar) root
                        .findViewById(R.id.aroundme_expandable_endless_item__progress);
                progress.setVisibility(View.GONE);
            } else if (((PoiGroup) getItemAt(position)).rank == -68
                    || ((PoiGroup) getItemAt(position)).rank == -76) {
                // While loading, only the text changes; the icon and progress bar keep their state
                // from the freshly inflated layout.
                text.setText(getString(R.string.global__loading));
            } else {
                // Any other rank is shown as a count. Example: rank 7 in the StopCount group
                // formats R.string.around_me__stop_number with 7. Rank 0 also lands here and shows
                // 0.
                text.setText(String.format(getString(descId),
                        ((PoiGroup) getItemAt(position)).rank));
                icon.setImageResource(iconId);
                icon.setVisibility(View.VISIBLE);
                final ProgressBar progress = (ProgressBar) root
                        .findViewById(R.id.aroundme_expandable_endless_item__progress);
                progress.setVisibility(View.GONE);
            }
        }

        /**
         * Builds a group header from a freshly inflated layout on every call, without using the
         * recycled view. It then sets the arrow from the rank and the expansion state, and hands
         * text and icon to bindEndlessItem according to the group's name.
         */
        @Override
        public final View buildGroupView(final int groupPosition,
                                       final boolean isExpanded, final View aView) {
            View view = getActivity().getLayoutInflater().inflate(
                    R.layout.aroundme_expandable_endless_item, null);

            // Rank 0 means there is nothing to expand, so the arrow is hidden. Every other rank,
            // including the pending and failure codes, shows it, and bindEndlessItem hides it
            // again for -1.
            if (((PoiGroup) getItemAt(groupPosition)).rank == 0) {
                ((ImageView) view
                        .findViewById(R.id.aroundme_expandable_endless_item__arrow))
                        .setVisibility(View.GONE);
            } else {
                ((ImageView) view
                        .findViewById(R.id.aroundme_expandable_endless_item__arrow))
                        .setVisibility(View.VISIBLE);
                // An expanded group shows the collapse image and a collapsed one the expand image.
                if (isExpanded) {
                    ((ImageView) view
                            .findViewById(R.id.aroundme_expandable_endless_item__arrow))
                            .setImageResource(R.drawable.collapse_arrow);
                } else {
                    ((ImageView) view
                            .findViewById(R.id.aroundme_expandable_endless_item__arrow))
                            .setImageResource(R.drawable.expand_arrow);
                }
            }

            // Each category pairs one drawable with one count string. A name with no branch here
            // gets a header with the layout's default text and icon.
            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("StopCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.stop_point,
                        R.string.around_me__stop_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("ParkCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.park,
                        R.string.around_me__park_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("CamCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.cam,
                        R.string.around_me__cam_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("VmsCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.vms,
                        R.string.around_me__vms_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("TrafficTypeCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.traffic,
                        R.string.around_me__traffic_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("TrainStationCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.train_station,
                        R.string.around_me__train_station_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("BikeSharingCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.bike_sharing,
                        R.string.around_me__bike_sharing_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("ScheduledEventCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.scheduled_event,
                        R.string.around_me__scheduled_event_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("WeatherCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.weather,
                        R.string.around_me__weather_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("PollutionCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.pollution,
                        R.string.around_me__pollution_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("WiFiCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.wifi,
                        R.string.around_me__wifi_number);
            }

            if (((PoiGroup) getItemAt(groupPosition)).name
                    .equals("ChargingStationCount")) {
                bindEndlessItem(view, groupPosition, R.drawable.charging_station,
                        R.string.around_me__charging_station_number);
            }

            return view;
        }
    }

    /**
     * Handles taps on a group header. It toggles the group's selected flag, then either starts the
     * full list load or, when there is nothing to load, tells the listener that the category's
     * filter changed. Returning false lets ExpandableListView carry out its usual expand or
     * collapse.
     */
    protected final class GroupClickListener implements
            ExpandableListView.OnGroupClickListener {
        @Override
        public final boolean onGroupClick(final ExpandableListView av, final View v,
                                          final int groupPosition, final long id) {
            // The toggle happens before the load decision, and the load starts whether the group
            // was just selected or deselected. Example: a StopCount group with rank 12 and no POIs
            // becomes selected and loadStops runs; tapping again after the POIs have arrived
            // deselects it and only notifies the listener.
            SimplePoi.getInstance().searchResults.get(groupPosition).selected = !SimplePoi.getInstance().searchResults.get(groupPosition).selected;

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name
                    .equals("StopCount")) {
                // A rank of 0 means the count found nothing, so no request is made. A rank of -1,
                // -68 or -76 with no POIs still triggers a load, which is how a failed load gets
                // retried.
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    // The field searchBounds is passed, so while it is null the load uses the
                    // default-radius circle around the current position.
                    loadStops(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onStopsFilterChanged();
                    }
                }
            }
            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("ParkCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadParks(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onParksFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("CamCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadCams(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onCamerasFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("VmsCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadVms(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onVmsFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("TrafficTypeCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadTrafficTypes(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onTrafficTypesFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("ScheduledEventCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadScheduledEvents(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onScheduledEventsFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("TrainStationCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadTrainStations(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onTrainStationsFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("BikeSharingCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadBikeSharing(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onBikeSharingFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("WeatherCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadWeather(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onWeatherFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("PollutionCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadPollution(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onPollutionFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("WiFiCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadWifi(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onWifiFilterChanged();
                    }
                }
            }

            if (SimplePoi.getInstance().searchResults.get(groupPosition).name.equals("ChargingStationCount")) {
                if (SimplePoi.getInstance().searchResults.get(groupPosition).rank != 0
                        && SimplePoi.getInstance().searchResults.get(groupPosition).pois
                        .isEmpty()) {
                    loadChargingStations(searchBounds);
                } else {
                    if (expansionListener != null) {
                        expansionListener.onChargingStationsFilterChanged();
                    }
                }
            }
            // false leaves the expand or collapse to ExpandableListView, so the group opens at
            // once with whatever POIs it holds, and the loaded callback redraws it later.
            return false;
        }

    }

    /**
     * Handles taps on a POI row. For the matching category it calls SimplePoi.clearSelection. On
     * two-pane layouts it then passes the POI to poiSelectionListener; otherwise it records the
     * POI as that category's selection and opens the category's detail dialog, or for traffic and
     * Wi-Fi an activity.
     */
    protected final class ChildClickListener implements
            ExpandableListView.OnChildClickListener {
        @Override
        public final boolean onChildClick(final ExpandableListView parent, final View v,
                                          final int groupPosition, final int childPosition, final long id) {
            // The category is taken from the adapter's group at that position, and the child is
            // cast to that category's type, so each group's pois must hold the matching type.
            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("StopCount")) {
                // clearSelection runs before the new selection is stored, so it cannot undo the
                // assignment made below.
                SimplePoi.getInstance().clearSelection();
                StopPoint poi = (StopPoint) adapter.getChild(groupPosition,
                        childPosition);

                // In two-pane mode no category selection field is set here; the listener receives
                // the POI directly, and a null listener drops it.
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = StopPointDialogFragment
                            .newInstance();
                    // The dialog is created without arguments, and the POI is stored in
                    // SimplePoi.stopPoints.selected before the dialog is shown under the "dialog"
                    // tag.
                    SimplePoi.getInstance().stopPoints.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }
            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("ParkCount")) {
                SimplePoi.getInstance().clearSelection();
                Park poi = (Park) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = ParkInfoDialog
                            .newInstance();
                    // Parks use ParkInfoDialog, and their selection goes to SimplePoi.parks, the
                    // field selectCurrentPoi maps back to ParkCount.
                    SimplePoi.getInstance().parks.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }
            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("CamCount")) {
                SimplePoi.getInstance().clearSelection();
                Cam poi = (Cam) adapter.getChild(groupPosition, childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = CamDialog.newInstance();
                    SimplePoi.getInstance().cams.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("VmsCount")) {
                SimplePoi.getInstance().clearSelection();
                Vms poi = (Vms) adapter.getChild(groupPosition, childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = VmsDialog.newInstance();
                    SimplePoi.getInstance().vmsData.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("TrafficTypeCount")) {
                SimplePoi.getInstance().clearSelection();
                Traffic poi = (Traffic) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    // Traffic opens an activity instead of a dialog. The shared AppSettings
                    // current position is replaced by a labeled point at the item's location and
                    // description before the activity starts. This fragment's null-bounds searches
                    // read that position, so they are affected afterwards. Any exception is
                    // printed and the tap otherwise ignored.
                    try {
                        AppSettings.getInstance(
                                getActivity()).currentPosition = new LabeledPoint(
                                poi.getLocation(), poi.description);

                        SimplePoi.getInstance().traffic.selected = poi;
                        Intent intent = new Intent(getActivity(),
                                it.zalledor.free2move.traffic.TrafficActivity.class);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("ScheduledEventCount")) {
                SimplePoi.getInstance().clearSelection();
                ScheduledEvent poi = (ScheduledEvent) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = ScheduledEventDialogFactory
                            .newInstance();
                    SimplePoi.getInstance().scheduledEvents.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("TrainStationCount")) {
                SimplePoi.getInstance().clearSelection();
                GenericGeoPOI poi = (GenericGeoPOI) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = DialogFactory
                            .newInstance();
                    SimplePoi.getInstance().trainStations.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("BikeSharingCount")) {
                SimplePoi.getInstance().clearSelection();
                Park poi = (Park) adapter.getChild(groupPosition, childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = BikeSharingDetailsFragment
                            .newInstance();
                    // Bike-sharing POIs are Park objects but are stored in parkFavorites, the
                    // field selectCurrentPoi maps back to BikeSharingCount.
                    SimplePoi.getInstance().parkFavorites.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("WeatherCount")) {
                SimplePoi.getInstance().clearSelection();
                GenericGeoPOI poi = (GenericGeoPOI) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = WeatherDialog.newInstance();
                    SimplePoi.getInstance().weather.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("PollutionCount")) {
                SimplePoi.getInstance().clearSelection();
                GenericGeoPOI poi = (GenericGeoPOI) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    final BaseDialogFragment dialog = PollutionDialogFactory.newInstance();
                    SimplePoi.getInstance().hazards.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("WiFiCount")) {
                SimplePoi.getInstance().clearSelection();
                GenericGeoPOI poi = (GenericGeoPOI) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    // Wi-Fi follows the traffic pattern: it labels the new current position with
                    // the POI's name, stores the selection in SimplePoi.wifi and opens
                    // WiFiMapActivity, printing any exception.
                    try {
                        AppSettings.getInstance(
                                getActivity()).currentPosition = new LabeledPoint(
                                poi.getLocation(), poi.name);

                        SimplePoi.getInstance().wifi.selected = poi;
                        Intent intent = new Intent(getActivity(),
                                WiFiMapActivity.class);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (((PoiGroup) adapter.getGroup(groupPosition)).name
                    .equals("ChargingStationCount")) {
                SimplePoi.getInstance().clearSelection();
                GenericGeoPOI poi = (GenericGeoPOI) adapter.getChild(groupPosition,
                        childPosition);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (poiSelectionListener != null) {
                        poiSelectionListener.onPoiLoaded(poi);
                    }
                } else {
                    // Charging stations open the dialog from ChargingStationDialogFactory after
                    // storing the POI in SimplePoi.chargingStations.
                    final BaseDialogFragment dialog = ChargingStationDialogFactory.newInstance();
                    SimplePoi.getInstance().chargingStations.selected = poi;
                    dialog.show(getSherlockActivity()
                            .getSupportFragmentManager(), "dialog");
                }
            }
            // Returning false reports the click to ExpandableListView as not consumed.
            return false;
        }
    }

    /**
     * Requests cancellation, with interruption allowed, of each count task and list loader
     * currently held in a field, then lets the superclass finish. Fields never assigned are still
     * null and are skipped.
     */
    @Override
    public void onDestroy() {
        if (stopTask != null)
            stopTask.cancel(true);
        if (stopPoiLoader != null)
            stopPoiLoader.cancel(true);
        if (parkTask != null)
            parkTask.cancel(true);
        if (parkPoiLoader != null)
            parkPoiLoader.cancel(true);
        if (camTask != null)
            camTask.cancel(true);
        if (camLoader != null)
            camLoader.cancel(true);
        if (vmsTask != null)
            vmsTask.cancel(true);
        if (vmsLoader != null)
            vmsLoader.cancel(true);
        if (trafficTypeTask != null)
            trafficTypeTask.cancel(true);
        if (trafficTypeLoader != null)
            trafficTypeLoader.cancel(true);
        if (scheduledEventTask != null)
            scheduledEventTask.cancel(true);
        if (scheduledEventLoader != null)
            scheduledEventLoader.cancel(true);
        if (trainStationTask != null)
            trainStationTask.cancel(true);
        if (trainStationLoader != null)
            trainStationLoader.cancel(true);
        if (bikeSharingTask != null)
            bikeSharingTask.cancel(true);
        if (bikeSharingLoader != null)
            bikeSharingLoader.cancel(true);
        if (weatherTask != null)
            weatherTask.cancel(true);
        if (weatherLoader != null)
            weatherLoader.cancel(true);
        if (pollutionTask != null)
            pollutionTask.cancel(true);
        if (pollutionLoader != null)
            pollutionLoader.cancel(true);
        if (wifiTask != null)
            wifiTask.cancel(true);
        if (wifiLoader != null)
            wifiLoader.cancel(true);
        if (chargingStationTask != null)
            chargingStationTask.cancel(true);
        if (chargingStationLoader != null)
            chargingStationLoader.cancel(true);
        super.onDestroy();
    }
}
