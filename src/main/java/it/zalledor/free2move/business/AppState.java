/*
 * Holds the app-wide map and search state in one lazily created shared instance: a paged result
 * holder per point-of-interest layer, the map camera position, search result groups, trip-planning
 * state and route state. Callers read and write the public fields directly. reset empties every
 * holder and drops the camera position, while clearSelection only forgets which item is selected
 * in each layer and leaves loaded results, favorites and markers in place. The two nested state
 * classes are inner classes, so each one is tied to the AppState that created it.
 */
package it.zalledor.free2move.business;

import com.google.android.gms.maps.model.CameraPosition;

import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.directions.BookmarksRequestInfo;
import it.zalledor.free2move.business.directions.DirectionsResult;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.directions.Trip;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.news.News;
import it.zalledor.free2move.business.news.Sources;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.RouteLine;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.TimeRange;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.free2move.business.vms.Vms;

import java.util.ArrayList;

/**
 * Class that contains all states used inside application
 */
public class AppState {
	public PagedResult<StopPoint> stopPoints = new PagedResult<StopPoint>();
	public PagedResult<Line> lines = new PagedResult<Line>();
	public PagedResult<Park> parks = new PagedResult<Park>();
	public PagedResult<Cam> cams = new PagedResult<Cam>();
	public PagedResult<Traffic> traffic = new PagedResult<Traffic>();
	public PagedResult<Vms> vmsData = new PagedResult<Vms>();
	public PagedResult<GenericGeoPOI> genericPois = new PagedResult<GenericGeoPOI>();
	public PagedResult<Sources> sources = new PagedResult<Sources>();
	public PagedResult<News> news = new PagedResult<News>();
	public PagedResult<Park> parkFavorites = new PagedResult<Park>();
	public PagedResult<GenericGeoPOI> genericFavorites = new PagedResult<GenericGeoPOI>();
	public PagedResult<ScheduledEvent> scheduledEvents = new PagedResult<ScheduledEvent>();
	public PagedResult<GenericGeoPOI> wayPoints = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> hazards = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> tollPoints = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> alerts = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> weather = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> cameraPois = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> trainStations = new PagedResult<GenericGeoPOI>();
	public PagedResult<Park> bikeSharing = new PagedResult<Park>();
	public PagedResult<GenericGeoPOI> pollution = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> wifi = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> chargingStations = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> electronicGates = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> trafficSensors = new PagedResult<GenericGeoPOI>();
	public PagedResult<GenericGeoPOI> parkingMeters = new PagedResult<GenericGeoPOI>();
	/**
	 * Null until a camera position is stored; reset sets it back to null.
	 */
	public CameraPosition cameraPosition = null;
	public TripState directions = new TripState();
	public ArrayList<PoiGroup> searchResults = new ArrayList<PoiGroup>();
	public RouteState route = new RouteState();

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AppState instance;

	/**
	 * Lazily initialized singleton.
	 */
	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}

		return instance;
	}

	/**
	 * Empties all 26 paged holders (page, selection, favorites and markers), the trip state and
	 * the search groups. The route fields are set to null rather than emptied, so code that reads
	 * route.routeLines after a reset must allow for null.
	 */
	public final void reset() {
		stopPoints.clear();
		lines.clear();
		parks.clear();
		cams.clear();
		traffic.clear();
		vmsData.clear();
		genericPois.clear();
		news.clear();
		sources.clear();
		cameraPosition = null;

		// TripState.clear leaves requestInfo alone, so the last request details survive a reset.
		directions.clear();
		searchResults.clear();
		parkFavorites.clear();
		genericFavorites.clear();
		scheduledEvents.clear();
		wayPoints.clear();
		hazards.clear();
		tollPoints.clear();
		route.routeLines = null;
		route.selectedStop = null;

		alerts.clear();
		weather.clear();
		cameraPois.clear();
		trainStations.clear();
		bikeSharing.clear();
		pollution.clear();
		wifi.clear();
		chargingStations.clear();
		electronicGates.clear();
		trafficSensors.clear();
		parkingMeters.clear();
	}

	/**
	 * Unlike reset, this keeps each layer's results, favorites and markers and only nulls the
	 * selected item of every holder. Trip and route selections are not touched.
	 */
	public final void clearSelection() {
		stopPoints.selected = null;
		lines.selected = null;
		parks.selected = null;
		cams.selected = null;
		traffic.selected = null;
		vmsData.selected = null;
		genericPois.selected = null;
		sources.selected = null;
		news.selected = null;
		parkFavorites.selected = null;
		genericFavorites.selected = null;
		scheduledEvents.selected = null;
		wayPoints.selected = null;
		hazards.selected = null;
		tollPoints.selected = null;
		alerts.selected = null;
		weather.selected = null;
		cameraPois.selected = null;
		trainStations.selected = null;
		bikeSharing.selected = null;
		pollution.selected = null;
		wifi.selected = null;
		chargingStations.selected = null;
		electronicGates.selected = null;
		trafficSensors.selected = null;
		parkingMeters.selected = null;
	}

	/**
	 * Route lines and the stop time range picked from them; reset nulls both fields instead of
	 * replacing the list.
	 */
	public final class RouteState {
		public ArrayList<RouteLine> routeLines = new ArrayList<RouteLine>();
		public TimeRange selectedStop;

		public RouteState() {
		}
	}

	/**
	 * Trip planning results, the chosen trip, and the saved bookmark and history requests.
	 */
	public final class TripState {
		public DirectionsResult directionsOptions = null;
		public Trip selectedTrip = null;
		/**
		 * -1 marks that no trip is selected; clear restores it.
		 */
		public int selectedIndex = -1;
		public RequestInfo requestInfo = null;
		public ArrayList<BookmarksRequestInfo> bookmarkRequests = new ArrayList<BookmarksRequestInfo>();
		public ArrayList<BookmarksRequestInfo> historyRequests = new ArrayList<BookmarksRequestInfo>();

		public TripState() {

		}

		/**
		 * Empties both request lists in place, so any other holder of those list references sees
		 * them empty too. requestInfo is left as it is.
		 */
		public final void clear() {
			directionsOptions = null;
			selectedTrip = null;
			selectedIndex = -1;

			bookmarkRequests.clear();
			historyRequests.clear();
		}
	}
}
