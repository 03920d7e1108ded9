/*
 * Shows points of interest from twelve categories (stops, parks, cams, VMS, traffic, train
 * stations, bike sharing, scheduled events, weather, pollution, Wi-Fi, charging stations) as
 * markers on a Google map around the user's position. Camera moves drive loading: above a zoom
 * threshold, CameraChangeHandler either starts an area request per category or passes the widened
 * bounds to an ExtendedBoundsListener, and below it the category is deselected and emptied. The
 * refresh methods turn each category's POIs, read from its PoiGroup in AppState.searchResults,
 * into markers kept in AppState's per-category marker maps. Marker and info-window taps map a
 * marker back to its POI to select it or open a dialog. AppState also holds the selection and a
 * cached camera position, and onMapSetUp must run first because it creates boundsBuilder, fixes
 * minZoom and attaches the handlers.
 */
package it.zalledor.free2move;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.BaseGeoPOI;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.ExtendedBoundsListener;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PagedResult;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.cam.CamListTask;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.park.ParkListSearch;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkResources;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.business.scheduledevent.ScheduledEventListTask;
import it.zalledor.free2move.business.stoppoint.StopListBoundsTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointIcons;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.free2move.business.traffic.TrafficListRequest;
import it.zalledor.free2move.business.traffic.TrafficTypeLabels;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.business.vms.VmsListRequest;
import it.zalledor.free2move.bikesharing.BikeSharingDetailsFragment;
import it.zalledor.free2move.cam.CamDialog;
import it.zalledor.free2move.chargingstation.ChargingStationDialogFactory;
import it.zalledor.free2move.park.ParkInfoDialog;
import it.zalledor.free2move.pollution.PollutionDialogFactory;
import it.zalledor.free2move.scheduledvent.ScheduledEventDialogFactory;
import it.zalledor.free2move.stoppoint.StopPointDialogFragment;
import it.zalledor.free2move.trainstation.DialogFactory;
import it.zalledor.free2move.vms.VmsDialog;
import it.zalledor.free2move.weather.WeatherDialog;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The map field and createMarkerOptions are not declared in this class and come from
 * BaseMapFragment; everything here assumes the map exists once onMapSetUp is called.
 */
public class MapFragment extends BaseMapFragment {

	// -------------------------------------------------------------------------
	// Listeners
	// -------------------------------------------------------------------------
	protected ExtendedBoundsListener listener2 = null;

	/**
	 * Collects the points the camera should frame: the user's position, added in onMapSetUp, then
	 * each POI a refresh method draws together with its reflection through that position. It stays
	 * null until onMapSetUp runs, and only onMapSetUp replaces it, so between set-ups it only
	 * grows.
	 */
	protected LatLngBounds.Builder boundsBuilder;

	/**
	 * Zoom at or above which camera moves start area searches, and the least zoom focusPoi shows a
	 * POI at. It starts at 17 and only decreases: onMapSetUp and every refresh method keep the
	 * smaller of it and a category's configured level, so levels 16 and 15 leave 15.
	 */
	protected int minZoom = 17;
	/**
	 * On single-pane layouts, true makes every qualifying camera move mark each category's group
	 * as selected, so its search starts on its own; two-pane layouts never read it.
	 */
	protected boolean autoLoad = true;

	/**
	 * The listener hears widened bounds for categories that are not selected or that fell below
	 * minZoom; every call site checks for null, so passing null turns these notifications off.
	 */
	public final void setListener(ExtendedBoundsListener listener) {
		listener2 = listener;
	}

	/** The list that shows what this map loads, told when a category is loaded. */
	protected AroundMeFragment searchListener = null;

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	/** Moves the camera so that every point gathered on the map is in view. */
	public final void fitToMarkers() {
		// Padding is 0 and no view size is given, so the Maps API needs the map view to have been
		// laid out already; boundsBuilder must also exist, which only onMapSetUp guarantees.
		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 0));
	}

	/** Takes a category's markers off the map. */
	private static void clearMarkers(PagedResult<?> category) {
		// Removes every marker from the map first, then empties the POI-to-marker map so
		// findPoiByMarker and focusPoi no longer find them. Other state of the category, such as
		// its selected item, is left as it is.
		for (Marker marker : category.markers.values())
			marker.remove();
		category.markers.clear();
	}

	/**
	 * Each clear method below applies clearMarkers to one AppState category; the POI lists in
	 * searchResults stay untouched.
	 */
	public final void clearStops() {
		clearMarkers(AppState.getInstance().stopPoints);
	}

	public final void clearParks() {
		clearMarkers(AppState.getInstance().parks);
	}

	public final void clearCams() {
		clearMarkers(AppState.getInstance().cams);
	}

	public final void clearVms() {
		clearMarkers(AppState.getInstance().vmsData);
	}

	public final void clearTraffic() {
		clearMarkers(AppState.getInstance().traffic);
	}

	public final void clearScheduled() {
		clearMarkers(AppState.getInstance().scheduledEvents);
	}

	public final void clearTrainStations() {
		clearMarkers(AppState.getInstance().trainStations);
	}

	public final void clearBikeSharing() {
		clearMarkers(AppState.getInstance().bikeSharing);
	}

	public final void clearWeather() {
		clearMarkers(AppState.getInstance().weather);
	}

	public final void clearPollution() {
		clearMarkers(AppState.getInstance().pollution);
	}

	public final void clearWifi() {
		clearMarkers(AppState.getInstance().wifi);
	}

	public final void clearChargingStations() {
		clearMarkers(AppState.getInstance().chargingStations);
	}

	// -------------------------------------------------------------------------
	// Handlers
	// -------------------------------------------------------------------------

	protected final class CameraChangeHandler implements GoogleMap.OnCameraChangeListener {
		
		/**
		 * Reloads categories for the new visible area. Each of the twelve blocks below follows the
		 * same pattern: it needs the city to offer the category's paged or list service, a
		 * non-empty searchResults and a PoiGroup for the category's key, then either searches,
		 * reports bounds to listener2, or clears, depending on zoom and selection.
		 */
		@Override
		public final void onCameraChange(CameraPosition position) {
			
			// Nothing happens until some camera position is cached, nor when the new position
			// equals the cached one; CameraPosition equality covers target, zoom, tilt and
			// bearing. The handler itself never stores the new position, so the comparison stays
			// against the last one cached, for example by selectPoi, focusPoi or
			// onSaveInstanceState.
			if (AppState.getInstance().cameraPosition != null && !AppState.getInstance().cameraPosition.equals(position))
			{
				
				// Clearing removes every marker from the map at once, including those still held
				// in AppState's category marker maps; the user's own marker from
				// createMarkerOptions is put back right away.
				map.clear();
				map.addMarker(createMarkerOptions());

				// Stop block. It runs when either the PagedStops service or the stop list service
				// is configured, but the request below always reads its URL from the stop list
				// service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedStops") != null || AppSettings
						.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService(ListTypes.stopList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					// A new PoiGroup with the key serves only as the indexOf probe; -1 means stops
					// are not among the search results and the whole block is skipped.
					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"StopCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							
							// On a phone layout with autoLoad on, the group is set selected on
							// every qualifying move, whatever its flag was before.
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("StopCount")))
										.selected = true;
							}

							// The selected flag decides between loading stops here and handing the
							// area to listener2 instead.
							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("StopCount"))).selected) {

								// The previous stop request, if any, is cancelled before the field
								// is overwritten, since afterwards neither a later move nor
								// onDestroy could reach it.
								if (stopSearchTask != null) {
									stopSearchTask.cancel(true);
								}
								// Arguments: this fragment, the visible region widened by the
								// city's radius through GeoUtils.boundsWithRadius, the stop list
								// URL, the user's current position, the configured result cap,
								// whether to use POST, and a time-based signature SignatureUtils
								// computes from the authentication password resource.
								stopSearchTask = new StopSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.stopList).url,
										AppSettings
												.getInstance(
														MapFragment.this.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__stop_search_max_results),
										getResources().getBoolean(
												R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								stopSearchTask
										.execute();

							}
							else {
								// With the group not selected nothing is requested here;
								// listener2, when set, gets the same widened bounds so it can
								// decide what to load.
								if(listener2 != null) {
									listener2.onStopsBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Below minZoom the group is deselected and its POI list emptied; the
							// markers themselves already went with map.clear() at the top of the
							// handler.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("StopCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("StopCount"))).pois.clear();
							
							// listener2 is told about the new bounds in this branch too, so it
							// sees zoom-outs as well as searches.
							if(listener2 != null) {
								listener2.onStopsBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}

				// Park block, the same steps as for stops, keyed by ParkCount, gated by the
				// PagedParks or park list service, and reporting through onParksBoundsChanged.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedParks") != null || AppSettings
						.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService(ListTypes.parkList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"ParkCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							// Phone layouts with autoLoad force the park group on whenever the
							// zoom qualifies.
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("ParkCount")))
										.selected = true;
							}

							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("ParkCount")))
									.selected) {

								// Drops the earlier park request so parkSearchTask always holds
								// the latest one for onDestroy.
								if (parkSearchTask != null) {
									parkSearchTask.cancel(true);
								}
								// Same bounds and signature as the stop request; the URL comes
								// from the park list service and the cap from
								// parameters__park_search_max_results.
								parkSearchTask = new ParkSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity()).getCurrentCity()
												.getService(ListTypes.parkList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__park_search_max_results),
										getResources()
												.getBoolean(
														R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								parkSearchTask
										.execute();

							}
							else {
								// An unselected park group gets no request; its widened bounds go
								// to onParksBoundsChanged.
								if(listener2 != null) {
									listener2.onParksBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Zoomed out too far for parks: deselect, drop the POIs, then still
							// notify listener2.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("ParkCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("ParkCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onParksBoundsChanged(GeoUtils.boundsWithRadius(
									map.getProjection().getVisibleRegion().latLngBounds,
									AppSettings.getInstance(
											MapFragment.this
													.getActivity())
											.getCurrentCity().radius));
							}
						}
					}
				}

				// Camera block, keyed by CamCount and gated by the PagedCams or cam list service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedCams") != null || AppSettings
						.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService(ListTypes.camList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"CamCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							// Auto-selects the cam group on single-pane layouts when autoLoad is
							// on.
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("CamCount")))
										.selected = true;
							}

							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("CamCount")))
									.selected) {

								if (camSearchTask != null) {
									camSearchTask.cancel(true);
								}
								// Cam request over the widened visible region, using the cam list
								// URL and parameters__cam_search_max_results as the cap.
								camSearchTask = new CamSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.camList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__cam_search_max_results),
										getResources()
												.getBoolean(
														R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								camSearchTask
										.execute();

							}
							else {
								// Not selected: the area goes to onCamsBoundsChanged instead of a
								// request.
								if(listener2 != null) {
									listener2.onCamsBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Below minZoom the cam group is deselected and emptied before
							// listener2 hears the bounds.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("CamCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("CamCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onCamsBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}

				// VMS block, keyed by VmsCount, gated by the PagedVms or VMS list service, and
				// reusing vmsSearchTask across moves.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedVms") != null || AppSettings
						.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService(ListTypes.vmsList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"VmsCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							if (!getResources().getBoolean(R.bool.has_two_panes)
									&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("VmsCount")))
										.selected = true;
							}

							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("VmsCount")))
									.selected) {

								if (vmsSearchTask != null) {
									vmsSearchTask.cancel(true);
								}
								// VMS request with the VMS list URL and
								// parameters__vms_search_max_results; the previous one was
								// cancelled just above.
								vmsSearchTask = new VmsSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.vmsList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__vms_search_max_results),
										getResources()
												.getBoolean(
														R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								vmsSearchTask
										.execute();

							}

							else {
								// With VMS not selected, onVmsBoundsChanged receives the widened
								// bounds.
								if(listener2 != null) {
									listener2.onVmsBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}

						} else {
							// Zoomed out: VMS deselected and emptied, then reported to listener2.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("VmsCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("VmsCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onVmsBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}

				// Traffic block, keyed by TrafficTypeCount and gated by the PagedTraffics or
				// traffic search service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedTraffics") != null || AppSettings
						.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService(ListTypes.trafficSearch) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults
							.indexOf(new PoiGroup("TrafficTypeCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							if (!getResources().getBoolean(R.bool.has_two_panes)
									&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("TrafficTypeCount")))
										.selected = true;
							}

							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("TrafficTypeCount")))
									.selected) {

								if (trafficSearchTask != null) {
									trafficSearchTask.cancel(true);
								}
								// Traffic request built from the traffic search URL and
								// parameters__traffic_search_max_results.
								trafficSearchTask = new TrafficSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.trafficSearch).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__traffic_search_max_results),
										getResources()
												.getBoolean(
														R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								trafficSearchTask
										.execute();

							}
							else {
								// Unselected traffic group: bounds go to onTrafficBoundsChanged.
								if(listener2 != null) {
									listener2.onTrafficBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Below minZoom the traffic group is deselected and emptied.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("TrafficTypeCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("TrafficTypeCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onTrafficBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}

				// Train station block, keyed by TrainStationCount and gated by the
				// PagedTrainStation or train station list service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedTrainStation") != null || AppSettings
							.getInstance(MapFragment.this.getActivity())
							.getCurrentCity().getService(ListTypes.trainStationList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults
							.indexOf(new PoiGroup("TrainStationCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							if (!getResources().getBoolean(R.bool.has_two_panes)
									&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("TrainStationCount")))
										.selected = true;
							}

							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("TrainStationCount")))
									.selected) {
								if (trainSearchTask != null) {
									trainSearchTask.cancel(true);
								}
								// Train station request with the train station list URL and
								// parameters__train_search_max_results, held in trainSearchTask.
								trainSearchTask = new TrainStationSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.trainStationList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__train_search_max_results),
										getResources()
												.getBoolean(
														R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								trainSearchTask
										.execute();
							}
							else {
								// Unselected train stations: onTrainStationsBoundsChanged gets the
								// widened area.
								if(listener2 != null) {
									listener2.onTrainStationsBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Zoomed out: train station group deselected, its POIs dropped,
							// listener2 notified.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("TrainStationCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("TrainStationCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onTrainStationsBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}

				// Bike sharing block, keyed by BikeSharingCount and gated by the PagedBikeSharing
				// or bike sharing list service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedBikeSharing") != null || AppSettings
							.getInstance(MapFragment.this.getActivity())
							.getCurrentCity().getService(ListTypes.bikeSharingList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"BikeSharingCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
										new PoiGroup("BikeSharingCount"))).selected = true;
							}

							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("BikeSharingCount"))).selected) {
								if (bikeSearchTask != null) {
									bikeSearchTask.cancel(true);
								}
								// Bike sharing request with the bike sharing list URL and
								// parameters__bike_sharing_search_max_results, stored in
								// bikeSearchTask.
								bikeSearchTask = new BikeSharingSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.bikeSharingList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__bike_sharing_search_max_results),
													getResources()
													.getBoolean(
													R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								bikeSearchTask.execute();
							}
							else {
								// Unselected bike sharing: onBikeSharingBoundsChanged receives the
								// bounds.
								if(listener2 != null) {
									listener2.onBikeSharingBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Below minZoom bike sharing is deselected and emptied, then reported.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("BikeSharingCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("BikeSharingCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onBikeSharingBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}
				
				// Scheduled events block, keyed by ScheduledEventCount and gated by the
				// PagedScheduledEvents or scheduled events service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedScheduledEvents") != null || AppSettings
							.getInstance(MapFragment.this.getActivity())
							.getCurrentCity().getService(ListTypes.scheduledEvents) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"ScheduledEventCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
										new PoiGroup("ScheduledEventCount"))).selected = true;
							}

							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("ScheduledEventCount"))).selected) {
								if (scheduledEventSearchTask != null) {
									scheduledEventSearchTask.cancel(true);
								}
								// Scheduled event request with the scheduled events URL and
								// parameters__scheduled_event_search_max_results.
								scheduledEventSearchTask = new ScheduledEventSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.scheduledEvents).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__scheduled_event_search_max_results),
													getResources()
													.getBoolean(
													R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								scheduledEventSearchTask.execute();
							}
							else {
								// Unselected scheduled events: bounds go to
								// onScheduledEventsBoundsChanged.
								if(listener2 != null) {
									listener2.onScheduledEventsBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Zoomed out: scheduled events deselected and emptied before notifying
							// listener2.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("ScheduledEventCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("ScheduledEventCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onScheduledEventsBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}
				
				// Weather block, keyed by WeatherCount and gated by the PagedWeather or weather
				// list service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedWeather") != null || AppSettings
							.getInstance(MapFragment.this.getActivity())
							.getCurrentCity().getService(ListTypes.weatherList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"WeatherCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
										new PoiGroup("WeatherCount"))).selected = true;
							}
							
							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("WeatherCount"))).selected) {
								if (weatherSearchTask != null) {
									weatherSearchTask.cancel(true);
								}
								// Weather request with the weather list URL and
								// parameters__weather_search_max_results.
								weatherSearchTask = new WeatherSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.weatherList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__weather_search_max_results),
													getResources()
													.getBoolean(
													R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								weatherSearchTask.execute();

							}
							else {
								// Unselected weather: onWeatherBoundsChanged receives the widened
								// area.
								if(listener2 != null) {
									listener2.onWeatherBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Below minZoom weather is deselected and its POIs cleared.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("WeatherCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("WeatherCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onWeatherBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}
				
				// Pollution block, keyed by PollutionCount and gated by the PagedPollution or
				// pollution list service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedPollution") != null || AppSettings
							.getInstance(MapFragment.this.getActivity())
							.getCurrentCity().getService(ListTypes.pollutionList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"PollutionCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("PollutionCount")))
										.selected = true;
							}
							
							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("PollutionCount"))).selected) {
								if (pollutionSearchTask != null) {
									pollutionSearchTask.cancel(true);
								}
								// Pollution request with the pollution list URL and
								// parameters__pollution_search_max_results.
								pollutionSearchTask = new PollutionSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.pollutionList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__pollution_search_max_results),
													getResources()
													.getBoolean(
													R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								pollutionSearchTask.execute();

							}
							else {
								// Unselected pollution: bounds go to onPollutionBoundsChanged.
								if(listener2 != null) {
									listener2.onPollutionBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Zoomed out: pollution group deselected and emptied, then reported.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("PollutionCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("PollutionCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onPollutionBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}
				
				// Wi-Fi block, keyed by WiFiCount and gated by the PagedWiFi or Wi-Fi list
				// service.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedWiFi") != null || AppSettings
							.getInstance(MapFragment.this.getActivity())
							.getCurrentCity().getService(ListTypes.wifiList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"WiFiCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("WiFiCount")))
										.selected = true;
							}
							
							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("WiFiCount"))).selected) {
								if (wifiSearchTask != null) {
									wifiSearchTask.cancel(true);
								}
								// Wi-Fi request with the Wi-Fi list URL and
								// parameters__wifi_search_max_results.
								wifiSearchTask = new WifiSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.wifiList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__wifi_search_max_results),
													getResources()
													.getBoolean(
													R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								wifiSearchTask.execute();

							}
							else {
								// Unselected Wi-Fi: onWifiBoundsChanged receives the bounds.
								if(listener2 != null) {
									listener2.onWifiBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Below minZoom the Wi-Fi group is deselected and emptied.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("WiFiCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("WiFiCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onWifiBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}	
				
				// Charging station block, keyed by ChargingStationCount and gated by the
				// PagedChargingStation or charging station list service; it is the last of the
				// twelve.
				if ((AppSettings.getInstance(MapFragment.this.getActivity())
						.getCurrentCity().getService("PagedChargingStation") != null || AppSettings
							.getInstance(MapFragment.this.getActivity())
							.getCurrentCity().getService(ListTypes.chargingStationList) != null)
						&& AppState.getInstance().searchResults.size() > 0) {

					if (AppState.getInstance().searchResults.indexOf(new PoiGroup(
							"ChargingStationCount")) != -1) {
						// -----------------------------------------------------
						// Auto-start search on map zoom/move
						// -----------------------------------------------------
						if (position.zoom >= minZoom) {
							
							if (!getResources().getBoolean(R.bool.has_two_panes)
							&& autoLoad) { // Phone
								AppState.getInstance().searchResults.get(
										AppState.getInstance().searchResults.indexOf(
												new PoiGroup("ChargingStationCount")))
										.selected = true;
							}
							
							if (AppState.getInstance().searchResults.get(
									AppState.getInstance().searchResults.indexOf(
											new PoiGroup("ChargingStationCount"))).selected) {
								if (chargingSearchTask != null) {
									chargingSearchTask.cancel(true);
								}
								// Charging station request with the charging station list URL and
								// parameters__charging_station_search_max_results.
								chargingSearchTask = new ChargingStationSearchTask(
										MapFragment.this,
										GeoUtils.boundsWithRadius(
												map.getProjection().getVisibleRegion().latLngBounds,
												AppSettings.getInstance(
														MapFragment.this
																.getActivity())
														.getCurrentCity().radius),
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.getCurrentCity()
												.getService(ListTypes.chargingStationList).url,
										AppSettings
												.getInstance(
														MapFragment.this
																.getActivity())
												.currentPosition.position,
										getResources()
												.getInteger(
														R.integer.parameters__charging_station_search_max_results),
													getResources()
													.getBoolean(
													R.bool.parameters__use_post_method),
										SignatureUtils
												.computeTimeSignature(getString(R.string.parameters__authentication_password)));
								chargingSearchTask.execute();

							}
							else {
								// Unselected charging stations: onChargingStationsBoundsChanged
								// gets the widened area.
								if(listener2 != null) {
									listener2.onChargingStationsBoundsChanged(GeoUtils.boundsWithRadius(
											map.getProjection().getVisibleRegion().latLngBounds,
											AppSettings.getInstance(
													MapFragment.this
															.getActivity())
													.getCurrentCity().radius));
								}
							}
						} else {
							// Zoomed out: charging stations deselected and emptied, then listener2
							// is told.
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("ChargingStationCount"))).selected = false;
							AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
									new PoiGroup("ChargingStationCount"))).pois.clear();
							
							if(listener2 != null) {
								listener2.onChargingStationsBoundsChanged(GeoUtils.boundsWithRadius(
										map.getProjection().getVisibleRegion().latLngBounds,
										AppSettings.getInstance(
												MapFragment.this
														.getActivity())
												.getCurrentCity().radius));
							}
						}
					}
				}
				
			}

		}
	}

	/**
	 * Maps a tapped marker to its POI and selects it, searching the categories in a fixed order
	 * and stopping at the first match.
	 */
	protected final class MarkerClickHandler implements GoogleMap.OnMarkerClickListener {
		
		
		@Override
		public final boolean onMarkerClick(Marker marker) {

			// Order: stops, parks, cams, VMS, traffic, train stations, bike sharing, scheduled
			// events, weather, pollution, Wi-Fi, charging stations. A marker not found in any
			// category is ignored; the casts are safe because a miss yields null.
			StopPoint stopPoint = (StopPoint) findPoiByMarker(marker,
					AppState.getInstance().stopPoints);
			if (stopPoint != null) {
				selectPoi(stopPoint);
			} else {

				Park park = (Park) findPoiByMarker(marker,
						AppState.getInstance().parks);
				if (park != null) {
					selectPoi(park);
				} else {
					Cam cam = (Cam) findPoiByMarker(marker,
							AppState.getInstance().cams);
					if (cam != null) {
						selectPoi(cam);
					} else {

						Vms vms = (Vms) findPoiByMarker(marker,
								AppState.getInstance().vmsData);
						if (vms != null) {
							selectPoi(vms);
						} else {
							Traffic traffic = (Traffic) findPoiByMarker(marker,
									AppState.getInstance().traffic);
							if (traffic != null) {
								selectPoi(traffic);
							} else {

								GenericGeoPOI train = (GenericGeoPOI) findPoiByMarker(
										marker, AppState.getInstance().trainStations);
								if (train != null) {
									selectPoi(train);
								} else {
									// Bike sharing entries are Park objects, so selectPoi routes
									// them by park type rather than by category.
									Park park2 = (Park) findPoiByMarker(marker,
											AppState.getInstance().bikeSharing);
									if (park2 != null) {
										selectPoi(park2);
									} else {
										ScheduledEvent scheduledEvent = (ScheduledEvent) findPoiByMarker(marker, AppState.getInstance().scheduledEvents);
										if (scheduledEvent != null) {
											selectPoi(scheduledEvent);
										} else {
											GenericGeoPOI weather = (GenericGeoPOI) findPoiByMarker(marker, AppState.getInstance().weather);
											if (weather != null) {
												selectPoi(weather);
											} else {
												GenericGeoPOI pollution = (GenericGeoPOI) findPoiByMarker(marker, AppState.getInstance().pollution);
												if (pollution != null) {
													selectPoi(pollution);
												} else {
													GenericGeoPOI wifi = (GenericGeoPOI) findPoiByMarker(marker, AppState.getInstance().wifi);
													if (wifi != null) {
														selectPoi(wifi);
													} else {
														GenericGeoPOI chargingStation = (GenericGeoPOI) findPoiByMarker(marker, AppState.getInstance().chargingStations);
														if (chargingStation != null) {
															selectPoi(chargingStation);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Returning false keeps the map's default tap behaviour, which centers the marker and
			// opens its info window.
			return false;
		}
	}
	
	/**
	 * Opens the detail dialog for the POI behind a tapped info window. Each category is checked on
	 * its own rather than in an else chain, and every dialog is shown under the tag "dialog".
	 */
	protected final class InfoWindowClickHandler implements GoogleMap.OnInfoWindowClickListener {
		
		
		  @Override
		  public final void onInfoWindowClick(Marker marker) {
			  
			  // The POI reaches the dialog only through AppState's selected field, set before
			  // show; the Bundle attached as arguments stays empty.
			  StopPoint stop = (StopPoint) findPoiByMarker(marker, AppState.getInstance().stopPoints);
				if (stop != null) {
					// Any exception while creating or showing the dialog is printed and swallowed,
					// so the checks for the other categories still run.
					try {
						BaseDialogFragment dialog = StopPointDialogFragment.newInstance();
						Bundle bundle = new Bundle();
						AppState.getInstance().stopPoints.selected = stop;
						dialog.setArguments(bundle);
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				
				// Parks are matched against parks.markers only, so bike sharing Parks fall through
				// to their own check below.
				Park park = (Park) findPoiByMarker(marker, AppState.getInstance().parks);
				if (park != null) {
					try {
						BaseDialogFragment dialog = ParkInfoDialog.newInstance();
						AppState.getInstance().parks.selected = park;

						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Cam cam = (Cam) findPoiByMarker(marker, AppState.getInstance().cams);
				if (cam != null) {
					try {
						BaseDialogFragment dialog = CamDialog.newInstance();
						AppState.getInstance().cams.selected = cam;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				GenericGeoPOI train = (GenericGeoPOI) findPoiByMarker(marker,
						AppState.getInstance().trainStations);
				if (train != null) {
					try {
						BaseDialogFragment dialog = DialogFactory.newInstance();
						AppState.getInstance().trainStations.selected = train;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Park park2 = (Park) findPoiByMarker(marker,
						AppState.getInstance().bikeSharing);
				if (park2 != null) {
					try {
						BaseDialogFragment dialog = BikeSharingDetailsFragment
								.newInstance();
						// A bike sharing POI is stored in parkFavorites.selected, the field
						// selectPoi uses for parks of type 4096 and refreshBikeSharing compares
						// against.
						AppState.getInstance().parkFavorites.selected = park2;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				ScheduledEvent scheduledEvent = (ScheduledEvent) findPoiByMarker(marker, AppState.getInstance().scheduledEvents);
				if (scheduledEvent != null) {
					try {
						BaseDialogFragment dialog = ScheduledEventDialogFactory.newInstance();
						AppState.getInstance().scheduledEvents.selected = scheduledEvent;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Vms vms = (Vms) findPoiByMarker(marker, AppState.getInstance().vmsData);
				if (vms != null) {
					try {
						BaseDialogFragment dialog = VmsDialog.newInstance();
						AppState.getInstance().vmsData.selected = vms;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				GenericGeoPOI weather = (GenericGeoPOI) findPoiByMarker(marker,
						AppState.getInstance().weather);
				if (weather != null) {
					try {
						BaseDialogFragment dialog = WeatherDialog.newInstance();
						AppState.getInstance().weather.selected = weather;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				GenericGeoPOI pollution = (GenericGeoPOI) findPoiByMarker(marker,
						AppState.getInstance().pollution);
				if (pollution != null) {
					try {
						BaseDialogFragment dialog = PollutionDialogFactory.newInstance();
						// Pollution POIs are stored in hazards.selected, matching selectPoi's type
						// 140 branch and the check in refreshPollution.
						AppState.getInstance().hazards.selected = pollution;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				GenericGeoPOI chargingStation = (GenericGeoPOI) findPoiByMarker(marker,
						AppState.getInstance().chargingStations);
				if (chargingStation != null) {
					try {
						BaseDialogFragment dialog = ChargingStationDialogFactory.newInstance();
						AppState.getInstance().chargingStations.selected = chargingStation;
						dialog.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
		  }
		}
	
	
	// -------------------------------------------------------------------------
	// Select POI
	// -------------------------------------------------------------------------

	protected final void selectPoi(BasePOI poi) {
		// Earlier selections are cleared through AppState first, so afterwards at most the POI's
		// own group has one set here.
		AppState.getInstance().clearSelection();
			if (poi instanceof StopPoint) {
				AppState.getInstance().stopPoints.selected = (StopPoint) poi;
			} else if (poi instanceof Park) {
				// Parks of type 4096 are kept in parkFavorites, every other park type in parks.
				if (((Park) poi).type == 4096) {
					AppState.getInstance().parkFavorites.selected = (Park) poi;
				} else {
					AppState.getInstance().parks.selected = (Park) poi;
				}
			} else if (poi instanceof Cam) {
				AppState.getInstance().cams.selected = (Cam) poi;
			} else if (poi instanceof Vms) {
				AppState.getInstance().vmsData.selected = (Vms) poi;
			} else if (poi instanceof Traffic) {
				AppState.getInstance().traffic.selected = (Traffic) poi;
			} else if (poi instanceof GenericGeoPOI) {
				// GenericGeoPOI is routed by type to one of five groups. Any other code leaves
				// no group selected, although the camera is still moved.
				if(((GenericGeoPOI) poi).type == 108)
				{
					AppState.getInstance().trainStations.selected = (GenericGeoPOI) poi;
				}
				else if(((GenericGeoPOI) poi).type == 139)
				{
					AppState.getInstance().weather.selected = (GenericGeoPOI) poi;
				}
				else if(((GenericGeoPOI) poi).type == 140)
				{
					AppState.getInstance().hazards.selected = (GenericGeoPOI) poi;
				}
				else if(((GenericGeoPOI) poi).type == 118)
				{
					AppState.getInstance().wifi.selected = (GenericGeoPOI) poi;
				}
				else if(((GenericGeoPOI) poi).type == 125)
				{
					AppState.getInstance().chargingStations.selected = (GenericGeoPOI) poi;
				}
			} else if (poi instanceof ScheduledEvent) {
				AppState.getInstance().scheduledEvents.selected = (ScheduledEvent) poi;
			}
			// A camera centered on the POI, keeping the current zoom, tilt and bearing, is only
			// cached here; the map is not moved. The cast requires every POI passed in to be a
			// BaseGeoPOI.
			CameraPosition cp = new CameraPosition(((BaseGeoPOI) poi).getLocation(),
					map.getCameraPosition().zoom,
					map.getCameraPosition().tilt,
					map.getCameraPosition().bearing);
			AppState.getInstance().cameraPosition = cp;
	}

	// -------------------------------------------------------------------------
	// POI std focus
	// -------------------------------------------------------------------------

	public final void focusPoi(BasePOI poi) {
		
		// Unlike selectPoi, zoom is raised to at least minZoom: at zoom 12 with minZoom 15 the
		// camera ends at 15, at 18 it stays at 18. Earlier selections are not cleared.
		CameraPosition cp = new CameraPosition(((BaseGeoPOI) poi).getLocation(),
											Math.max(map.getCameraPosition().zoom, minZoom),
											map.getCameraPosition().tilt,
											map.getCameraPosition().bearing);

		// Each branch expects the POI's marker to be in the named marker map, since a null from
		// markers.get would throw on showInfoWindow; call this only for POIs currently drawn.
		if (poi instanceof StopPoint) {
			AppState.getInstance().stopPoints.selected = (StopPoint) poi;
			AppState.getInstance().stopPoints.markers.get(poi).showInfoWindow();
		} else if (poi instanceof Park) {
			if (((Park) poi).type == 4096) {
				AppState.getInstance().parkFavorites.selected = (Park) poi;
				// Type 4096 parks are selected in parkFavorites, but their marker is looked up in
				// bikeSharing.markers.
				AppState.getInstance().bikeSharing.markers.get(poi).showInfoWindow();
			} else {
				AppState.getInstance().parks.selected = (Park) poi;
				AppState.getInstance().parks.markers.get(poi).showInfoWindow();
			}
		} else if (poi instanceof Cam) {
			AppState.getInstance().cams.selected = (Cam) poi;
			AppState.getInstance().cams.markers.get(poi).showInfoWindow();
		} else if (poi instanceof Vms) {
			AppState.getInstance().vmsData.selected = (Vms) poi;
			AppState.getInstance().vmsData.markers.get(poi).showInfoWindow();

		} else if (poi instanceof Traffic) {
			AppState.getInstance().traffic.selected = (Traffic) poi;
			AppState.getInstance().traffic.markers.get(poi).showInfoWindow();
		} else if (poi instanceof GenericGeoPOI) {
			// GenericGeoPOI types 108, 139, 140, 118 and 125 select train stations, weather,
			// hazards, Wi-Fi and charging stations; any other type selects nothing and opens no
			// info window, but the camera still moves.
			if(((GenericGeoPOI) poi).type == 108)
			{
				AppState.getInstance().trainStations.selected = (GenericGeoPOI) poi;
				AppState.getInstance().trainStations.markers.get(poi).showInfoWindow();
			}
			else if(((GenericGeoPOI) poi).type == 139)
			{
				AppState.getInstance().weather.selected = (GenericGeoPOI) poi;
				AppState.getInstance().weather.markers.get(poi).showInfoWindow();
			}
			else if(((GenericGeoPOI) poi).type == 140)
			{
				AppState.getInstance().hazards.selected = (GenericGeoPOI) poi;
				// Type 140 is selected in hazards while its marker is read from pollution.markers.
				AppState.getInstance().pollution.markers.get(poi).showInfoWindow();
			}
			else if(((GenericGeoPOI) poi).type == 118)
			{
				AppState.getInstance().wifi.selected = (GenericGeoPOI) poi;
				AppState.getInstance().wifi.markers.get(poi).showInfoWindow();
			}
			else if(((GenericGeoPOI) poi).type == 125)
			{
				AppState.getInstance().chargingStations.selected = (GenericGeoPOI) poi;
				AppState.getInstance().chargingStations.markers.get(poi).showInfoWindow();
			}
		} else if (poi instanceof ScheduledEvent) {
			AppState.getInstance().scheduledEvents.selected = (ScheduledEvent) poi;
			AppState.getInstance().scheduledEvents.markers.get(poi).showInfoWindow();
		}
		
		// Caching the position before moving means that when the camera-change callback reports
		// this same position, its equality check skips the reload.
		AppState.getInstance().cameraPosition = cp;
		
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
	}

	// -------------------------------------------------------------------------
	// Handlers
	// -------------------------------------------------------------------------

	protected static BasePOI findPoiByMarker(Marker marker,
			PagedResult<? extends BasePOI> results) {

		// containsValue acts as a quick reject before the scan that recovers the key; both are
		// linear in the number of markers. Matching uses Marker equality and returns the first
		// entry found, or null for an empty or non-matching map.
		if (!results.markers.isEmpty() && results.markers.containsValue(marker)) {
			for (Map.Entry<? extends BasePOI, Marker> entry : results.markers
					.entrySet()) {
				if (entry.getValue().equals(marker)) {
					return entry.getKey();
				}
			}
		}

		return null;
	}

	// -------------------------------------------------------------------------
	// Init
	// -------------------------------------------------------------------------

	@Override
	public final void onMapSetUp() {

		// Tap handlers are attached before any markers exist; the camera-change handler is
		// attached only near the end, once the initial view and markers are in place.
		map.setOnMarkerClickListener(new MarkerClickHandler());
		map.setOnInfoWindowClickListener(new InfoWindowClickHandler());
		setHasOptionsMenu(true);
		// The map starts empty here; the AppState marker maps are refilled only by the refresh
		// calls further down.
		map.clear();

		// A fresh builder seeded with the user's position, so it holds at least one point when
		// setDefaultCamera or fitToMarkers builds it.
		boundsBuilder = new LatLngBounds.Builder();
		map.addMarker(createMarkerOptions());
		boundsBuilder.include(AppSettings.getInstance(getActivity())
				.currentPosition.position);

		// minZoom becomes the smallest of its current value and the twelve category minimum
		// levels; for example 17 with levels of 16 and 14 among them yields 14, so camera moves
		// start searches once any category can load.
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.stop_point__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.park__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.bike_sharing__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.cam__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.traffic__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.vms__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.train_station__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.scheduled_event__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.weather__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.pollution__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.wifi__min_zoom_level));
		minZoom = Math.min(minZoom, getResources().getInteger(
				R.integer.charging_station__min_zoom_level));

		// The width and height in this layout's params are subtracted from the display size below
		// to get the area given to the camera fit.
		FrameLayout mainLayout = (FrameLayout) getActivity().findViewById(
				R.id.main_layout__main);
				
		// The stop pushpin is measured only for padding: twice its smaller side, so a 40 by 60 pin
		// gives 80 pixels of padding.
		final BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.stop_point_pushpin);
		final Bitmap bitmap = bitmapDrawable.getBitmap();
		final int bitmapHeight = bitmap.getHeight();
		final int bitmapWidht = bitmap.getWidth();

		// Initial view: a circle of the default around-me radius around the user's position,
		// clipped by GeoUtils to the city's bounds, fitted into the display minus the main
		// layout's size; a 1080 pixel wide display with a 360 pixel layout width leaves 720.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(GeoUtils
				.clipCircleBounds(
						AppSettings.getInstance(getActivity())
								.currentPosition.position,
						getResources().getInteger(
								R.integer.preferences__around_me_radius_default),
						AppSettings.getInstance(getActivity())
								.getCurrentCity().bounds), getActivity().getWindowManager()
				.getDefaultDisplay().getWidth()
				- mainLayout.getLayoutParams().width, getActivity()
				.getWindowManager().getDefaultDisplay().getHeight()
				- mainLayout.getLayoutParams().height, Math.min(bitmapHeight,
				bitmapWidht) * 2));

		// Restores stop markers without a new request when a stop service exists, searchResults is
		// not empty, and the stop group already holds POIs and is selected.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedStops") != null || AppSettings
				.getInstance(getActivity()).getCurrentCity()
				.getService(ListTypes.stopList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("StopCount"))).pois.isEmpty() && AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
								new PoiGroup("StopCount"))).selected) {
			refreshStops();
		}
				
		// Same restore check for parks, using the ParkCount group.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedParks") != null || AppSettings
				.getInstance(getActivity())
				.getCurrentCity().getService(ListTypes.parkList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("ParkCount"))).pois.isEmpty() && AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("ParkCount"))).selected)  {
			refreshParks();
		}

		// Restores cam markers under the same conditions, keyed by CamCount.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedCams") != null || AppSettings
				.getInstance(getActivity())
				.getCurrentCity().getService(ListTypes.camList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("CamCount"))).pois.isEmpty() && AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("CamCount"))).selected) {
			refreshCams();
		}

		// Restores VMS markers when the VmsCount group has POIs and is selected.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedVms") != null || AppSettings
				.getInstance(getActivity())
				.getCurrentCity().getService(ListTypes.vmsList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("VmsCount"))).pois.isEmpty() && 
						AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("VmsCount"))).selected) {
			refreshVms();
		}

		// Restores train station markers from the TrainStationCount group.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedTrainStation") != null || AppSettings
				.getInstance(getActivity()).getCurrentCity()
				.getService(ListTypes.trainStationList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("TrainStationCount"))).pois.isEmpty() && AppState.getInstance().searchResults.get(AppState.getInstance().searchResults
								.indexOf(new PoiGroup("TrainStationCount"))).selected) {
			refreshTrainStations();
		}

		// Restores traffic markers from the TrafficTypeCount group.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedTraffics") != null || AppSettings
				.getInstance(getActivity())
				.getCurrentCity().getService(ListTypes.trafficSearch) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("TrafficTypeCount"))).pois.isEmpty() 
						&& AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
								new PoiGroup("TrafficTypeCount"))).selected) {
			refreshTraffics();
		}
		
		// Restores bike sharing markers from the BikeSharingCount group.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedBikeSharing") != null || AppSettings
							.getInstance(getActivity()).getCurrentCity()
							.getService(ListTypes.bikeSharingList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("BikeSharingCount"))).pois.isEmpty() 
						&& AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
								new PoiGroup("BikeSharingCount"))).selected) {
			refreshBikeSharing();
		}
		
		// Restores scheduled event markers from the ScheduledEventCount group.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedScheduledEvents") != null || AppSettings
							.getInstance(getActivity()).getCurrentCity()
							.getService(ListTypes.scheduledEvents) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("ScheduledEventCount"))).pois.isEmpty() 
						&& AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
								new PoiGroup("ScheduledEventCount"))).selected) {
			refreshScheduledEvents();
		}
		
		// Restores weather markers; refreshWeather catches its own exceptions.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedWeather") != null || AppSettings
							.getInstance(getActivity()).getCurrentCity()
							.getService(ListTypes.weatherList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("WeatherCount"))).pois.isEmpty() && AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
								new PoiGroup("WeatherCount"))).selected) {
			refreshWeather();
		}
		
		// Restores pollution markers from the PollutionCount group.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedPollution") != null || AppSettings
							.getInstance(getActivity()).getCurrentCity()
							.getService(ListTypes.pollutionList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("PollutionCount"))).pois.isEmpty() && AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
								new PoiGroup("PollutionCount"))).selected) {
			refreshPollution();
		}
		
		// Restores Wi-Fi markers from the WiFiCount group.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedWiFi") != null || AppSettings
							.getInstance(getActivity()).getCurrentCity()
							.getService(ListTypes.wifiList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("WiFiCount"))).pois.isEmpty() && AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
								new PoiGroup("WiFiCount"))).selected) {
			refreshWifi();
		}
		
		// Restores charging station markers, the last category checked.
		if ((AppSettings.getInstance(getActivity()).getCurrentCity()
				.getService("PagedChargingStation") != null || AppSettings
							.getInstance(getActivity()).getCurrentCity()
							.getService(ListTypes.chargingStationList) != null)
				&& !AppState.getInstance().searchResults.isEmpty()
				&& !AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
						new PoiGroup("ChargingStationCount"))).pois.isEmpty()
						&& AppState.getInstance().searchResults.get(
								AppState.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount")))
								.selected) {
			refreshChargingStations();
		}
		

		// From here on, camera moves trigger the per-category searches.
		map.setOnCameraChangeListener(new CameraChangeHandler());
			
			// A cached position, such as one saved by onSaveInstanceState or set by a selection,
			// takes precedence over the fitted initial view.
			if (AppState.getInstance().cameraPosition != null)
			{
				map.moveCamera(CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
			}

		// With nothing cached, the fitted view becomes the reference the camera-change handler
		// compares against.
		if(AppState.getInstance().cameraPosition == null)
		{
			AppState.getInstance().cameraPosition = map.getCameraPosition();
		}
		
		// Single-pane layouts also run setDefaultCamera, which moves the camera only while no
		// position is cached.
		if (!getResources().getBoolean(R.bool.has_two_panes)) {
			setDefaultCamera();

		}
		
		// When the city has a traffic segments service, the map's native traffic layer is on by
		// default; a UseNativeTrafficLayer parameter overrides it through Boolean.parseBoolean, so
		// "TRUE" turns it on and any other text, such as "yes", turns it off.
		if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.trafficSegments) != null) {
			boolean useNativeTrafficLayer = true; 
			if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.trafficSegments).findParam("UseNativeTrafficLayer") != null)
			{
				useNativeTrafficLayer = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.trafficSegments).findParam("UseNativeTrafficLayer").value);
			}
			map.setTrafficEnabled(useNativeTrafficLayer);
		}
		

	}

	/**
	 * Fits the camera to everything in boundsBuilder, using the same size and padding rules as
	 * onMapSetUp, and caches the result so later calls leave the view alone. It does nothing once
	 * a position is cached and needs onMapSetUp to have created boundsBuilder.
	 */
	public final void setDefaultCamera() {
		FrameLayout mainLayout = (FrameLayout) getActivity().findViewById(
				R.id.main_layout__main);

		if (AppState.getInstance().cameraPosition == null) {

			final BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources()
					.getDrawable(R.drawable.stop_point_pushpin);
			final Bitmap bitmap = bitmapDrawable.getBitmap();
			final int bitmapHeight = bitmap.getHeight();
			final int bitmapWidht = bitmap.getWidth();

			// build the cam.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder
					.build(), getActivity().getWindowManager()
							.getDefaultDisplay().getWidth()
							- mainLayout.getLayoutParams().width,
							getActivity().getWindowManager()
							.getDefaultDisplay().getHeight()
							- mainLayout.getLayoutParams().height,
							Math.min(bitmapHeight, bitmapWidht) * 2));

			AppState.getInstance().cameraPosition = map.getCameraPosition();
		}

	}

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	private static LatLng mirrorPoint(LatLng mirrorCenter, LatLng point) {
		// Reflects point through mirrorCenter on both axes: center (45.0, 9.0) and point (45.2,
		// 9.5) give (44.8, 8.5). Adding each POI together with its reflection keeps boundsBuilder
		// symmetric around the user, so a fitted camera stays centered on the user's position.
		LatLng mirrorPoint = new LatLng(mirrorCenter.latitude
				- (point.latitude - mirrorCenter.latitude), mirrorCenter.longitude
				- (point.longitude - mirrorCenter.longitude));

		return mirrorPoint;
	}

	/**
	 * Brings stop markers in line with the StopCount group: when selected, draws a marker per POI
	 * and grows boundsBuilder; otherwise removes the group's markers and empties its POI list. The
	 * group must exist, since get with index -1 throws.
	 */
	public final void refreshStops() {
		// The raw list is the group's own pois list, not a copy, so clearing it below empties the
		// group in searchResults.
		ArrayList stops = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("StopCount"))).selected) {
			// Lowers the shared zoom threshold to the stop level if that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.stop_point__min_zoom_level));

			for (int i = stops.size() - 1; i >= 0; i--) {
				StopPoint poi = (StopPoint) stops.get(i);

				Marker marker = null;

				// The icon depends on the stop's type through StopPointIcons; the title is the
				// stop name.
				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(StopPointIcons
												.getStopPointPushpinIcon(poi.type))));

				// Markers are keyed by POI, so a POI equal to one already in the map takes over
				// its entry.
				AppState.getInstance().stopPoints.markers.put(poi, marker);
				// Reopens the info window of the selected stop; right after put, containsKey is
				// true, so the equality test alone decides.
				if (poi.equals(AppState.getInstance().stopPoints.selected)
						&& AppState.getInstance().stopPoints.markers.containsKey(poi)) {
					AppState.getInstance().stopPoints.markers.get(poi).showInfoWindow();
				}

				// The POI and its reflection through the user's position both go into the bounds,
				// which setDefaultCamera and fitToMarkers later frame.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}
			// The map holds one info window adapter, so whichever refresh runs last decides how
			// every marker's window is drawn.
			TitleInfoWindowAdapter adp1 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp1);
		} else {
			// Expects every POI in the list to have a marker in stopPoints.markers; a missing one
			// makes get return null and remove throw.
			for (int i = stops.size() - 1; i >= 0; i--) {
				AppState.getInstance().stopPoints.markers.get(stops.get(i)).remove();
				AppState.getInstance().stopPoints.markers.remove(stops.get(i));
			}

			// Emptying the list keeps a later call from trying to remove the same markers again.
			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("StopCount"))).pois.clear();

		}

	}

	/**
	 * Park counterpart of refreshStops, reading the ParkCount group and filling parks.markers.
	 */
	public final void refreshParks() {
		ArrayList parks = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("ParkCount"))).selected) {
			// Lowers minZoom to the park level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.park__min_zoom_level));

			for (int i = parks.size() - 1; i >= 0; i--) {
				Park poi = (Park) parks.get(i);

				Marker marker = null;

				// The pushpin depends on both the park's type and its status through
				// ParkResources.pushpinDrawableRes.
				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(ParkResources
												.pushpinDrawableRes(
														poi.type,
														poi.status))));

				AppState.getInstance().parks.markers.put(poi, marker);
				// Reopens the info window when this park is the one selected in parks.
				if (poi.equals(AppState.getInstance().parks.selected)
						&& AppState.getInstance().parks.markers.containsKey(poi)) {
					AppState.getInstance().parks.markers.get(poi).showInfoWindow();
				}

				// Park location and its mirror extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}
			TitleInfoWindowAdapter adp = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp);
		} else {
			// Removal assumes each listed park still has a marker in parks.markers.
			for (int i = parks.size() - 1; i >= 0; i--) {
				AppState.getInstance().parks.markers.get(parks.get(i)).remove();
				AppState.getInstance().parks.markers.remove(parks.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("ParkCount"))).pois.clear();

		}

	}

	/**
	 * Camera counterpart of refreshStops, drawing every cam with the same pushpin.
	 */
	public final void refreshCams() {

		ArrayList cams = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("CamCount"))).selected) {
			// Lowers minZoom to the cam level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
							R.integer.cam__min_zoom_level));

			for (int i = cams.size() - 1; i >= 0; i--) {
				Cam poi = (Cam) cams.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.cam_pushpin)));

				// Stores each cam's marker in cams.markers so taps can be mapped back by
				// findPoiByMarker.
				AppState.getInstance().cams.markers.put(poi, marker);
				if (poi.equals(AppState.getInstance().cams.selected)
						&& AppState.getInstance().cams.markers.containsKey(poi)) {
					AppState.getInstance().cams.markers.get(poi).showInfoWindow();
				}

				// Cam location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			TitleInfoWindowAdapter adp2 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp2);

		} else {
			// Removes cam markers one by one, then empties the CamCount group below.
			for (int i = cams.size() - 1; i >= 0; i--) {
				AppState.getInstance().cams.markers.get(cams.get(i)).remove();
				AppState.getInstance().cams.markers.remove(cams.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("CamCount"))).pois.clear();

		}

	}

	/**
	 * VMS counterpart of refreshStops, reading the VmsCount group into vmsData.markers.
	 */
	public final void refreshVms() {

		ArrayList vms = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("VmsCount"))).selected) {
			// Lowers minZoom to the VMS level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.vms__min_zoom_level));

			for (int i = vms.size() - 1; i >= 0; i--) {
				Vms poi = (Vms) vms.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.vms_pushpin)));

				// Each VMS marker is stored in vmsData.markers, the map the tap handlers search.
				AppState.getInstance().vmsData.markers.put(poi, marker);
				if (poi.equals(AppState.getInstance().vmsData.selected)
						&& AppState.getInstance().vmsData.markers.containsKey(poi)) {
					AppState.getInstance().vmsData.markers.get(poi).showInfoWindow();
				}

				// VMS location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			TitleInfoWindowAdapter adp4 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp4);

		} else {
			// Removal expects each listed VMS to still have a marker.
			for (int i = vms.size() - 1; i >= 0; i--) {
				AppState.getInstance().vmsData.markers
						.get(vms.get(i)).remove();
				AppState.getInstance().vmsData.markers.remove(vms
						.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("VmsCount"))).pois.clear();

		}

	}

	/**
	 * Traffic counterpart of refreshStops; markers are titled with the event description instead
	 * of a name.
	 */
	public final void refreshTraffics() {

		ArrayList traffics = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("TrafficTypeCount"))).selected) {
			// Lowers minZoom to the traffic level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.traffic__min_zoom_level));
			

			for (int i = traffics.size() - 1; i >= 0; i--) {
				Traffic poi = (Traffic) traffics.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.description)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.traffic_pushpin)));

				// Stores the marker so traffic taps can be resolved by findPoiByMarker.
				AppState.getInstance().traffic.markers.put(poi, marker);

				if (poi.equals(AppState.getInstance().traffic.selected)
						&& AppState.getInstance().traffic.markers.containsKey(poi)) {
					AppState.getInstance().traffic.markers.get(poi).showInfoWindow();
				}

				// Traffic location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			// Traffic uses TextInfoWindowAdapter rather than the title adapter; as the map keeps
			// one adapter, this holds only until another refresh sets its own.
			TextInfoWindowAdapter adp5 = new TextInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp5);

		} else {
			// Removes traffic markers, which must exist for every listed item.
			for (int i = traffics.size() - 1; i >= 0; i--) {
				AppState.getInstance().traffic.markers
						.get(traffics.get(i)).remove();
				AppState.getInstance().traffic.markers.remove(traffics
						.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("TrafficTypeCount"))).pois.clear();

		}

	}

	/**
	 * Train station counterpart of refreshStops, reading TrainStationCount into
	 * trainStations.markers.
	 */
	public final void refreshTrainStations() {

		ArrayList trains = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("TrainStationCount"))).selected) {
			// Lowers minZoom to the train station level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.train_station__min_zoom_level));

			for (int i = trains.size() - 1; i >= 0; i--) {
				GenericGeoPOI poi = (GenericGeoPOI) trains.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.train_station_pushpin)));

				// Stores the marker under the station POI for later tap lookups.
				AppState.getInstance().trainStations.markers.put(poi, marker);
				if (poi.equals(AppState.getInstance().trainStations.selected)
						&& AppState.getInstance().trainStations.markers.containsKey(poi)) {
					AppState.getInstance().trainStations.markers.get(poi).showInfoWindow();
				}

				// Station location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			TitleInfoWindowAdapter adp3 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp3);

		} else {
			// Removal expects each listed station to have a marker.
			for (int i = trains.size() - 1; i >= 0; i--) {
				AppState.getInstance().trainStations.markers.get(trains.get(i)).remove();
				AppState.getInstance().trainStations.markers.remove(trains.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("TrainStationCount"))).pois.clear();

		}

	}
	
	/**
	 * Bike sharing counterpart of refreshStops; the entries are Park objects drawn with the bike
	 * sharing pushpin.
	 */
	public final void refreshBikeSharing() {

		ArrayList bs = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("BikeSharingCount"))).selected) {
			// Lowers minZoom to the bike sharing level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.bike_sharing__min_zoom_level));

			for (int i = bs.size() - 1; i >= 0; i--) {
				Park poi = (Park) bs.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.bike_sharing_pushpin)));

				AppState.getInstance().bikeSharing.markers.put(poi, marker);
				// The selection is read from parkFavorites, where selectPoi and the info window
				// handler put bike sharing parks.
				if (poi.equals(AppState.getInstance().parkFavorites.selected)
						&& AppState.getInstance().bikeSharing.markers.containsKey(poi)) {
					AppState.getInstance().bikeSharing.markers.get(poi).showInfoWindow();
				}

				// Bike sharing location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			TitleInfoWindowAdapter adp17 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp17);

		} else {
			// Removal expects each listed bike sharing entry to have a marker in
			// bikeSharing.markers.
			for (int i = bs.size() - 1; i >= 0; i--) {
				AppState.getInstance().bikeSharing.markers.get(bs.get(i)).remove();
				AppState.getInstance().bikeSharing.markers.remove(bs.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("BikeSharingCount"))).pois.clear();

		}

	}
	
	
	/**
	 * Scheduled event counterpart of refreshStops, reading ScheduledEventCount into
	 * scheduledEvents.markers.
	 */
	public final void refreshScheduledEvents() {

		ArrayList scheduledEvents = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("ScheduledEventCount"))).selected) {
			// Lowers minZoom to the scheduled event level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.scheduled_event__min_zoom_level));

			for (int i = scheduledEvents.size() - 1; i >= 0; i--) {
				ScheduledEvent poi = (ScheduledEvent) scheduledEvents.get(i);

				Marker marker = null;

				// Title is the event name, " - ", then the string resource TrafficTypeLabels gives
				// for the event's type.
				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name
										+ " - "
										+ getString(TrafficTypeLabels
												.typeLabel(poi.type)))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.scheduled_event_pushpin)));

				// Stores the marker for later tap lookups and selection display.
				AppState.getInstance().scheduledEvents.markers.put(poi, marker);
				if (poi.equals(AppState.getInstance().scheduledEvents.selected)
						&& AppState.getInstance().scheduledEvents.markers.containsKey(poi)) {
					AppState.getInstance().scheduledEvents.markers.get(poi).showInfoWindow();
				}

				// Event location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			TitleInfoWindowAdapter adp3 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp3);

		} else {
			// Removal expects each listed event to have a marker.
			for (int i = scheduledEvents.size() - 1; i >= 0; i--) {
				AppState.getInstance().scheduledEvents.markers.get(scheduledEvents.get(i)).remove();
				AppState.getInstance().scheduledEvents.markers.remove(scheduledEvents.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("ScheduledEventCount"))).pois.clear();

		}

	}
	

	
	/**
	 * Weather counterpart of refreshStops whose icon is chosen per POI from the rain value in its
	 * description.
	 */
	public final void refreshWeather() {
		// The whole body sits in one try, so any exception, such as a missing WeatherCount group
		// making get(-1) throw, is printed and ends the method, possibly after only some markers
		// were added.
		try {
		ArrayList weather = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("WeatherCount"))).selected) {
			// Lowers minZoom to the weather level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.weather__min_zoom_level));

			for (int i = weather.size() - 1; i >= 0; i--) {
				GenericGeoPOI poi = (GenericGeoPOI) weather.get(i);

				Marker marker = null;
				
				int markerIcon;
				markerIcon = R.drawable.weather_sun_pushpin;
				
				// The description holds a JSON forecast; any rain switches the icon
				try {
					
					// A description that is not valid JSON, lacks "rain", or holds a non-numeric
					// value falls into the catch and keeps the sun icon.
					JSONObject forecast = new JSONObject(poi.description);
					
					String rains = forecast.getString("rain");

					
					// Strictly positive rain picks the rain icon: "0.4" gives rain, "0" or "-1"
					// give sun.
					markerIcon = Float.valueOf(rains) > 0 ? R.drawable.weather_rain_pushpin : R.drawable.weather_sun_pushpin;
					
				} catch (Exception e) {
					e.printStackTrace();
					markerIcon = R.drawable.weather_sun_pushpin;
				}

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(markerIcon)));

				
				// Stores the weather marker for later tap lookups.
				AppState.getInstance().weather.markers.put(poi, marker);
				if (poi.equals(AppState.getInstance().weather.selected)
						&& AppState.getInstance().weather.markers.containsKey(poi)) {
					AppState.getInstance().weather.markers.get(poi).showInfoWindow();
				}

				// Weather location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			TitleInfoWindowAdapter adp3 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp3);

		} else {
			// Removal expects each listed weather item to have a marker.
			for (int i = weather.size() - 1; i >= 0; i--) {
				AppState.getInstance().weather.markers.get(weather.get(i)).remove();
				AppState.getInstance().weather.markers.remove(weather.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("WeatherCount"))).pois.clear();

		}

		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels every category's last request before the fragment is torn down; these fields are the
	 * only references the fragment keeps to them.
	 */
	@Override
	public void onDestroy() {
		if (stopSearchTask != null) {
			stopSearchTask.cancel(true);
		}
		if (parkSearchTask != null) {
			parkSearchTask.cancel(true);
		}
		if (camSearchTask != null) {
			camSearchTask.cancel(true);
		}
		if (vmsSearchTask != null) {
			vmsSearchTask.cancel(true);
		}

		if (trafficSearchTask != null) {
			trafficSearchTask.cancel(true);
		}

		if (trainSearchTask != null) {
			trainSearchTask.cancel(true);
		}
		
		if (bikeSearchTask != null) {
			bikeSearchTask.cancel(true);
		}
		
		if (scheduledEventSearchTask != null) {
			scheduledEventSearchTask.cancel(true);
		}
		
		if (weatherSearchTask != null) {
			weatherSearchTask.cancel(true);
		}
		
		if (pollutionSearchTask != null) {
			pollutionSearchTask.cancel(true);
		}
		
		if (wifiSearchTask != null) {
			wifiSearchTask.cancel(true);
		}
		
		if (chargingSearchTask != null) {
			chargingSearchTask.cancel(true);
		}		
		super.onDestroy();
	}
	

	/**
	 * Caches the current camera so the next onMapSetUp can restore it; the null check covers a
	 * fragment whose map was never set up.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (map != null) {
			AppState.getInstance().cameraPosition = map.getCameraPosition();
		}
	}

	/**
	 * Each field holds the last request the camera handler started for one category, so the next
	 * qualifying move and onDestroy can cancel it; null means none was started yet.
	 */
	private StopListBoundsTask stopSearchTask = null;
	private ParkListSearch parkSearchTask = null;
	private CamListTask camSearchTask = null;
	private TrafficListRequest trafficSearchTask = null;
	private VmsListRequest vmsSearchTask = null;
	private BoundsPoiRequest trainSearchTask = null;
	/**
	 * Bike sharing requests share the ParkListSearch type with park requests but use a separate
	 * field, so each can be cancelled on its own.
	 */
	private ParkListSearch bikeSearchTask = null;
	private ScheduledEventListTask scheduledEventSearchTask = null;
	/**
	 * Weather, pollution, Wi-Fi and charging station requests, like train stations, all share the
	 * BoundsPoiRequest type.
	 */
	private BoundsPoiRequest weatherSearchTask = null;
	private BoundsPoiRequest pollutionSearchTask = null;
	private BoundsPoiRequest wifiSearchTask = null;
	private BoundsPoiRequest chargingSearchTask = null;

	/**
	 * Pollution counterpart of refreshStops, reading PollutionCount into pollution.markers.
	 */
	public final void refreshPollution() {
		ArrayList pollution = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("PollutionCount"))).selected) {
			// Lowers minZoom to the pollution level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.pollution__min_zoom_level));

			for (int i = pollution.size() - 1; i >= 0; i--) {
				GenericGeoPOI poi = (GenericGeoPOI) pollution.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.pollution_pushpin)));

				
				AppState.getInstance().pollution.markers.put(poi, marker);
				// The selection is compared against hazards, the field selectPoi sets for type
				// 140, while the marker lives in pollution.markers.
				if (poi.equals(AppState.getInstance().hazards.selected)
						&& AppState.getInstance().pollution.markers.containsKey(poi)) {
					AppState.getInstance().pollution.markers.get(poi).showInfoWindow();
				}

				// Pollution location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			TitleInfoWindowAdapter adp3 = new TitleInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp3);

		} else {
			// Removal expects each listed pollution item to have a marker.
			for (int i = pollution.size() - 1; i >= 0; i--) {
				AppState.getInstance().pollution.markers.get(pollution.get(i)).remove();
				AppState.getInstance().pollution.markers.remove(pollution.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("PollutionCount"))).pois.clear();

		}

	}

	/**
	 * Wi-Fi counterpart of refreshStops, reading WiFiCount into wifi.markers.
	 */
	public final void refreshWifi() {
		
		ArrayList wifi = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("WiFiCount"))).selected) {
			// Lowers minZoom to the Wi-Fi level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.wifi__min_zoom_level));

			for (int i = wifi.size() - 1; i >= 0; i--) {
				GenericGeoPOI poi = (GenericGeoPOI) wifi.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.wifi_pushpin)));

				
				AppState.getInstance().wifi.markers.put(poi, marker);
				
				// Reopens the info window if this hotspot is the one selected in wifi.
				if (poi.equals(AppState.getInstance().wifi.selected)
						&& AppState.getInstance().wifi.markers.containsKey(poi)) {
					AppState.getInstance().wifi.markers.get(poi).showInfoWindow();
				}

				// Hotspot location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			// Wi-Fi sets TextInfoWindowAdapter, replacing whatever adapter an earlier refresh
			// installed.
			TextInfoWindowAdapter adp3 = new TextInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp3);

		} else {
			// Removal expects each listed hotspot to have a marker.
			for (int i = wifi.size() - 1; i >= 0; i--) {
				AppState.getInstance().wifi.markers.get(wifi.get(i)).remove();
				AppState.getInstance().wifi.markers.remove(wifi.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("WiFiCount"))).pois.clear();

		}
		
	}
	
	/**
	 * Charging station counterpart of refreshStops, reading ChargingStationCount into
	 * chargingStations.markers.
	 */
	public final void refreshChargingStations() {
		
		ArrayList chargingStations = AppState.getInstance().searchResults
				.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).pois;

		if (AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
				new PoiGroup("ChargingStationCount"))).selected) {
			// Lowers minZoom to the charging station level when that is smaller.
			minZoom = Math.min(minZoom, getResources().getInteger(
					R.integer.charging_station__min_zoom_level));

			for (int i = chargingStations.size() - 1; i >= 0; i--) {
				GenericGeoPOI poi = (GenericGeoPOI) chargingStations.get(i);

				Marker marker = null;

				marker = map
						.addMarker(new MarkerOptions()
								.position(poi.getLocation())
								.title(poi.name)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.charging_station_pushpin)));
								
				AppState.getInstance().chargingStations.markers.put(poi, marker);
				
				// Reopens the info window if this station is the one selected in chargingStations.
				if (poi.equals(AppState.getInstance().chargingStations.selected)
						&& AppState.getInstance().chargingStations.markers.containsKey(poi)) {
					AppState.getInstance().chargingStations.markers.get(poi).showInfoWindow();
				}

				// Station location and mirror point extend the framing bounds.
				boundsBuilder.include(poi.getLocation());
				boundsBuilder.include(mirrorPoint(AppSettings.getInstance(
						getActivity()).currentPosition.position,
						((BaseGeoPOI) poi).getLocation()));
			}

			// Also sets TextInfoWindowAdapter; onMapSetUp restores charging stations last, so when
			// their group is selected this adapter is the one left on the map.
			TextInfoWindowAdapter adp3 = new TextInfoWindowAdapter(
					MapFragment.this.getActivity());
			map.setInfoWindowAdapter(adp3);

		} else {
			// Removal expects each listed station to have a marker before the group is emptied
			// below.
			for (int i = chargingStations.size() - 1; i >= 0; i--) {
				AppState.getInstance().chargingStations.markers.get(chargingStations.get(i)).remove();
				AppState.getInstance().chargingStations.markers.remove(chargingStations.get(i));
			}

			AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(
					new PoiGroup("ChargingStationCount"))).pois.clear();

		}
		
	}
		
}
