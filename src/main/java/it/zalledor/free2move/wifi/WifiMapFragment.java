/*
 * Shows wifi points of interest as markers on a Google map and keeps them in step with the camera.
 * State shared across calls lives in the SimplePoi singleton: the POI-to-marker map, the selected
 * POI, cached results and the saved camera position. onMapSetUp installs the camera and
 * marker-click listeners, then either restores cached results or calls loadPois. loadPois clears
 * the map, fetches POIs for an area around a position, adds markers and then positions the camera.
 * After that, camera moves either clear the markers below the service's minimum zoom or fetch POIs
 * for the visible region.
 */
package it.zalledor.free2move.wifi;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.TextInfoWindowAdapter;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Map;

public final class WifiMapFragment extends BaseMapFragment {
	
	/**
	 * Receives the POI whose marker was clicked; while null, clicks only update the selection.
	 */
	ValueCallback<GenericGeoPOI> poiListener = null;
	
	/**
	 * Zoom seen at the previous camera change; -1 means none since onMapSetUp, so the first change
	 * after setup is only recorded and neither clears nor reloads.
	 */
	private float lastZoom = -1;
	
	/**
	 * Crea i marker nella mappa
	 */
	private void addMarkers(ArrayList<GenericGeoPOI> listOfWifiPOI) {
		// Walking the list from the end means that, for a POI listed twice, the later entry's
		// marker is the one recorded. Only the first marker seen for a POI is kept in markers,
		// which onMarkerClick relies on to map a marker back to its POI.
		for(int i= listOfWifiPOI.size()-1; i >= 0; i--) {
			GenericGeoPOI currPoi = listOfWifiPOI.get(i);
			MarkerOptions data = new MarkerOptions()
				.position(currPoi.getLocation())
				.title(currPoi.name)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.wifi_pushpin));
			// The marker is added before the duplicate check, so a POI that already owns a marker
			// gets its new one removed right away; matching uses GenericGeoPOI equality.
			Marker newMarker = map.addMarker(data);
			if(!SimplePoi.getInstance().wifi.markers.containsKey(currPoi)) {
				SimplePoi.getInstance().wifi.markers.put(currPoi, newMarker);
			}
			else {
				newMarker.remove();
			}
			// The stored marker of the currently selected POI gets showInfoWindow().
			if(currPoi.equals(SimplePoi.getInstance().wifi.selected)) {
				if(SimplePoi.getInstance().wifi.markers.containsKey(currPoi))
					SimplePoi.getInstance().wifi.markers.get(currPoi).showInfoWindow();
			}
		}
	}

	public static WifiMapFragment newInstance() {
		return new WifiMapFragment();
	}

	class WifiPoiTask extends BoundsPoiRequest {

		public WifiPoiTask(LatLngBounds mapLatLngBounds,
				String requestTypeVal, boolean usePost,
				String password) {
			super(mapLatLngBounds, requestTypeVal, 118, usePost, password);
		}

		@Override
		protected final void runSearch() {
			showNoNetworkDialog();
		}
		
		protected void onPoisLoaded(ArrayList<GenericGeoPOI> listOfSimplePOI) {
			// A null result shows the no-network dialog, while an empty list simply adds no
			// markers.
			if(listOfSimplePOI!=null) {
				addMarkers(listOfSimplePOI);
			} else {
				showNoNetworkDialog();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is cast unchecked, so the task must deliver an ArrayList of GenericGeoPOI
			// or null.
			onPoisLoaded((ArrayList<GenericGeoPOI>) result);
		}
	}
	
	private BoundsPoiRequest currentTask;
	
	/**
	 * Removes everything drawn on the map and empties the marker map before the request starts, so
	 * markers from any earlier area are gone even if the new request fails; map must already be
	 * set.
	 */
	final void loadPois(final LatLng location, boolean keepZoom) {
		map.clear();
		SimplePoi.getInstance().wifi.markers.clear();
			// Circle of the default wifi radius around location, clipped to the current city's
			// bounds; the camera is later fitted to these same bounds when the zoom is not kept.
			final LatLngBounds bounds = GeoUtils.clipCircleBounds(location, getResources().getInteger(R.integer.preferences__wifi_radius_default), 
					AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
			// Copied into a final local so the anonymous subclass below can capture it.
			final boolean keepCurrentZoom = keepZoom;
			currentTask = new WifiPoiTask(bounds, AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.wifiList).url,
					getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(
							getString(R.string.parameters__authentication_password))) {
				@Override
				protected final void onPoisLoaded(ArrayList<GenericGeoPOI> listOfSimplePOI) {
					// Adds the markers, or shows the no-network dialog on a null result, before
					// the camera is moved.
					super.onPoisLoaded(listOfSimplePOI);
					// The camera listener is detached for the moves below and replaced at the end
					// by a fresh one; lastZoom is a field, so it carries over to the new listener.
					map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener)null);
					// With keepZoom and a saved camera, the view centres on location at the saved
					// zoom, tilt and bearing; otherwise it fits the bounds with zero padding.
					if(keepCurrentZoom && SimplePoi.getInstance().cameraPosition != null) {
						map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, 
								SimplePoi.getInstance().cameraPosition.zoom, 
								SimplePoi.getInstance().cameraPosition.tilt, 
								SimplePoi.getInstance().cameraPosition.bearing)));
					}
					else
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
					// never stay below the minimum zoom level of the service
					if(map.getCameraPosition().zoom < getResources().getInteger(R.integer.wifi__min_zoom_level)) {
						// For example, with a minimum of 14 and a fitted zoom of 12, the camera is
						// moved to zoom 14 on the same target, and that position is also saved.
						SimplePoi.getInstance().cameraPosition=
							new CameraPosition(map.getCameraPosition().target, getResources().getInteger(R.integer.wifi__min_zoom_level), map.getCameraPosition().tilt, map.getCameraPosition().bearing);
						map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
					}
					map.setOnCameraChangeListener(createCameraListener());
				}	
				
				@Override
				protected final void onPostExecute(Object result) {
					onPoisLoaded((ArrayList<GenericGeoPOI>) result);
				}
			};
			currentTask.execute();
	}
	
	public final GoogleMap.OnCameraChangeListener createCameraListener() {
			return new GoogleMap.OnCameraChangeListener() {
				@Override public final void onCameraChange(CameraPosition pos) {
						placeUserMarker();
						// The inner test reduces to pos.zoom != lastZoom, so with a minimum of 14,
						// going from 15 to 13 shows the toast and clears the markers, while
						// panning at 13 does nothing.
						if(lastZoom != -1 && pos.zoom < getResources().getInteger(R.integer.wifi__min_zoom_level)) {
							if(!(pos.zoom < getResources().getInteger(R.integer.wifi__min_zoom_level) && pos.zoom == lastZoom)) {
								if(getResources().getBoolean(R.bool.parameters__show_zoom_level_reached)) {
									Toast.makeText(getActivity(), getResources().getString(R.string.global__service_not_available_zoom_level), Toast.LENGTH_LONG).show();
								}
								// Only the saved position is raised to the minimum zoom; the
								// camera itself stays where the user put it.
								SimplePoi.getInstance().cameraPosition = new CameraPosition(pos.target, getResources().getInteger(R.integer.wifi__min_zoom_level), pos.tilt, pos.bearing);
								map.clear();
								SimplePoi.getInstance().wifi.markers.clear();
							}
						}
						else if(lastZoom != -1 && pos.zoom >= getResources().getInteger(R.integer.wifi__min_zoom_level)) {
								// reload the POIs of the visible area
								if (currentTask != null)
									currentTask.cancel(true);
								// Uses the visible region rather than a radius, and the map is not
								// cleared first, so markers accumulate across pans and addMarkers
								// skips POIs that already have a marker.
								currentTask = new WifiPoiTask(map.getProjection().getVisibleRegion().latLngBounds, 
										AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.wifiList).url,
										getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(
												getString(R.string.parameters__authentication_password)));
								SimplePoi.getInstance().cameraPosition = pos;
								currentTask.execute();
						}
						// Updated on every change, including the first one after setup.
						lastZoom = pos.zoom;
				}
				
			};
		}

	@Override
	public final void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		SimplePoi.getInstance().wifi.markers.clear();
		// Forces the first camera change on the new map to be treated as a baseline.
		lastZoom = -1;
		map.setOnCameraChangeListener(createCameraListener());
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override public final boolean onMarkerClick(Marker marker) {
				// find the POI that owns the clicked marker
				GenericGeoPOI poi = null;
				// Reverse lookup by linear scan over the entries; a click on a marker not in the
				// map leaves the selection unchanged.
				if(!SimplePoi.getInstance().wifi.markers.isEmpty() && SimplePoi.getInstance().wifi.markers.containsValue(marker)) {
					for(Map.Entry<GenericGeoPOI, Marker> currEntry : SimplePoi.getInstance().wifi.markers.entrySet()) {
						if(currEntry.getValue().equals(marker)) {
							poi = currEntry.getKey();
							break;
						}
					}
				}
				if (null != poi) {
					// Stored so that addMarkers reopens this POI's info window after later
					// reloads.
					SimplePoi.getInstance().wifi.selected = poi;
					if(poiListener != null) {
						poiListener.onResult(poi);
					}
				}
				// Returning false lets the map apply its default click behaviour of showing the
				// info window and centring the marker.
				return false;
			}
		});
		setHasOptionsMenu(true);
		map.setInfoWindowAdapter(new TextInfoWindowAdapter(getActivity()));
		
		// Cached results exist: with a saved camera only the camera is restored; without one, the
		// cached list is drawn and the camera is placed on the user's position at the minimum
		// zoom.
		if(SimplePoi.getInstance().wifi.results != null && SimplePoi.getInstance().wifi.results.second != null &&
				SimplePoi.getInstance().wifi.results.second.size() != 0) {
			if(SimplePoi.getInstance().cameraPosition != null)
				map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
			else {
				addMarkers(SimplePoi.getInstance().wifi.results.second);
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener)null);
				SimplePoi.getInstance().cameraPosition = new CameraPosition(AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position, getResources().getInteger(R.integer.wifi__min_zoom_level), 0, 0);
				map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
				map.setOnCameraChangeListener(createCameraListener());
			}
			
		}
		else if(AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
			loadPois(AppSettings.getInstance(getActivity()).currentPosition.position, false);
			placeUserMarker();
		}
	}

	@Override
	public final void onDestroy() {
		// Stops an in-flight request once the fragment is being destroyed.
		if (currentTask != null)
			currentTask.cancel(true);
		super.onDestroy();
	}

	@Override
    public final void onResume() {
		// An empty marker map, for example after zooming out below the minimum, triggers a fresh
		// load around the current position when the fragment resumes.
		if(map != null && SimplePoi.getInstance().wifi.markers.isEmpty()) {
			loadPois(AppSettings.getInstance(getActivity()).currentPosition.position, false);
		}
		super.onResume();
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saved to the SimplePoi singleton rather than the Bundle; onMapSetUp and loadPois read it
		// back.
		if (map != null)
			SimplePoi.getInstance().cameraPosition = map.getCameraPosition();
	}
}
