/*
 * Shows traffic sensors as markers on a map and reloads them as the camera moves. Markers are
 * tracked in SimplePoi.getInstance().trafficSensors.markers, keyed by sensor, so marker and
 * info-window taps can be mapped back to a sensor and duplicates can be skipped. The camera
 * position is also kept in that shared store across recreation. onMapSetUp installs the listeners
 * and either uses the cached list results or calls loadPoisNear around the user's position. After
 * that, the camera listener requests the visible region through MapPoiLoader whenever the zoom is
 * at or above the traffic sensor minimum.
 */
package it.zalledor.free2move.trafficsensor;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Map fragment for traffic sensors
 */
public final class TrafficSensorMapFragment extends BaseMapFragment {

	/**
	 * Told about the sensor whose marker is tapped; it may stay null.
	 */
	ValueCallback<GenericGeoPOI> poiListener = null;

	/**
	 * The latest marker request; the camera listener replaces it on each load, and onDestroy
	 * cancels it.
	 */
	private BoundsPoiRequest loadTask;
	
	/**
	 * The zoom seen by the previous camera change; -1 means none yet, so the first change after
	 * onMapSetUp only records the zoom.
	 */
	private float lastZoom = -1;
	
	private void addMarkers(ArrayList<GenericGeoPOI> pois) {
		// Iterates from the end, so if a sensor is listed twice, the marker for its later entry is
		// the one kept.
		for (int i = pois.size() - 1; i >= 0; i--) {
			GenericGeoPOI poi = pois.get(i);

			Marker tmp = map.addMarker(new MarkerOptions().position(poi.getLocation()).title(poi.name)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.traffic_sensor_pushpin)));
			
			// The first marker seen for each sensor is kept. A marker for a sensor that is already
			// mapped is passed to tmp.remove() instead of being stored, so the map holds one marker per
			// sensor.
			if (!SimplePoi.getInstance().trafficSensors.markers.containsKey(poi))
				SimplePoi.getInstance().trafficSensors.markers.put(poi, tmp);
			else
				tmp.remove();
			
			// For the stored selection, the info window of tmp, the marker built in this pass, is
			// opened.
			if(poi.equals(SimplePoi.getInstance().trafficSensors.selected) && SimplePoi.getInstance().trafficSensors.markers.containsKey(poi))
				tmp.showInfoWindow();
		}
	}

	public static TrafficSensorMapFragment newInstance() {
		TrafficSensorMapFragment f = new TrafficSensorMapFragment();
		return f;
	}

	final void loadPoisNear(final LatLng pos, final boolean restorePosition) {

		// The map and the marker store are cleared together, so the store never refers to markers
		// that are no longer on the map.
		map.clear();
		SimplePoi.getInstance().trafficSensors.markers.clear();
		
		// The search area is computed by GeoUtils from a circle of the default radius around pos
		// and the current city's bounds.
		final LatLngBounds bounds = GeoUtils.clipCircleBounds(pos, getResources().getInteger(R.integer.preferences__charging_station_radius_default), 
				AppSettings.getInstance(getActivity()).getCurrentCity().bounds);

		loadTask = new MapPoiLoader(bounds, AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.trafficSensorList).url, 
				getResources().getBoolean(R.bool.parameters__use_post_method), 
				SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
			@Override
			protected void onPoisLoaded(ArrayList<GenericGeoPOI> pois) {

				super.onPoisLoaded(pois);

				// The camera listener is detached while the camera is placed, so these moves do
				// not trigger reloads; a new listener is attached at the end.
				map.setOnCameraChangeListener(null);

				// With restorePosition, the saved zoom, tilt and bearing are kept but centered on
				// pos; otherwise the camera fits the search bounds with no padding.
				if (restorePosition && SimplePoi.getInstance().cameraPosition != null) {

					CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(pos, SimplePoi.getInstance().cameraPosition.zoom, 
							SimplePoi.getInstance().cameraPosition.tilt, SimplePoi.getInstance().cameraPosition.bearing));

					map.moveCamera(update);
				}else
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

				// If the fit leaves the zoom below the charging-station minimum, it is raised to
				// that level and the new position is stored in the shared store.
				if(map.getCameraPosition().zoom < getResources().getInteger(R.integer.charging_station__min_zoom_level)){
					SimplePoi.getInstance().cameraPosition = new CameraPosition(map.getCameraPosition().target, getResources().getInteger(R.integer.charging_station__min_zoom_level), 
							map.getCameraPosition().tilt, map.getCameraPosition().bearing);
					map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
				}
				
					map.setOnCameraChangeListener(createCameraListener());
			}

			@Override
			protected void onPostExecute(Object result) {
				// The unchecked cast expects the request result to be a sensor list or null.
				onPoisLoaded((ArrayList<GenericGeoPOI>) result);
			}
		};

		loadTask.execute();
	}
	
	@Override
	public void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		SimplePoi.getInstance().trafficSensors.markers.clear();
		// Resetting lastZoom makes the first camera change after setup only record the zoom,
		// without loading.
		lastZoom = -1;
		map.setOnCameraChangeListener(createCameraListener());

		map
		.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {

				GenericGeoPOI selectedPoi = null;
				// The store maps sensors to markers, so the sensor is found by a linear search
				// over the entries for an equal marker.
				if (!SimplePoi.getInstance().trafficSensors.markers.isEmpty() && SimplePoi.getInstance().trafficSensors.markers.containsValue(marker)) {

					// Search for the marker POI
					Set<Entry<GenericGeoPOI, Marker>> tempSet = SimplePoi.getInstance().trafficSensors.markers.entrySet();
					Entry<GenericGeoPOI, Marker> currentEntry = null;

					for (Entry<GenericGeoPOI, Marker> entry : tempSet)
						if (entry.getValue().equals(marker)) {
							currentEntry = entry;
							break;
						}

					if (currentEntry != null)
						selectedPoi = currentEntry.getKey();
				}

				// A marker not found in the store clears the shared selection.
				if (selectedPoi != null){	
					SimplePoi.getInstance().trafficSensors.selected = selectedPoi;
					
					if (poiListener != null)
						poiListener.onResult(selectedPoi);
				}else
					SimplePoi.getInstance().trafficSensors.selected = null;

				// Returning false keeps the map's default behavior of moving the camera to the
				// marker and opening its info window.
				return false;
			}
		});
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {

				GenericGeoPOI value = null;
				if (!SimplePoi.getInstance().trafficSensors.markers.isEmpty() && SimplePoi.getInstance().trafficSensors.markers.containsValue(marker)) {
					// Search for the marker POI
					Set<Entry<GenericGeoPOI, Marker>> tempSet = SimplePoi.getInstance().trafficSensors.markers.entrySet();
					Entry<GenericGeoPOI, Marker> currentEntry = null;

					for (Entry<GenericGeoPOI, Marker> entry : tempSet)
						if (entry.getValue().equals(marker)) {
							currentEntry = entry;
							break;
						}

					if (currentEntry != null)
						value = currentEntry.getKey();
				}

				// The selection is stored before show() because the dialog is created without
				// arguments; any exception from showing it is only printed.
				if (value != null) {
					BaseDialogFragment dlg;
					try {
						dlg = TrafficSensorDialogs.newInstance();

						SimplePoi.getInstance().trafficSensors.selected = value;

						dlg.show(getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		});
		
		setHasOptionsMenu(true);	

		
		if (SimplePoi.getInstance().trafficSensors.results != null && SimplePoi.getInstance().trafficSensors.results.second != null && SimplePoi.getInstance().trafficSensors.results.second.size() != 0) {
			// With a saved camera position, only the camera is restored here; this branch adds no
			// markers.
			if (SimplePoi.getInstance().cameraPosition != null){
				map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
			}else{
				// The cached results are drawn, then the camera is centered on the user's position
				// at the traffic sensor minimum zoom while the listener is detached.
				addMarkers(SimplePoi.getInstance().trafficSensors.results.second);
				map.setOnCameraChangeListener(null);

				SimplePoi.getInstance().cameraPosition = new CameraPosition(AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position, getResources().getInteger(R.integer.traffic_sensor__min_zoom_level), 0, 0);
				map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));

				// Register the camera listener only when the initialization is done.
				map.setOnCameraChangeListener(createCameraListener());
			}
		} else {
			// Without cached results, sensors are loaded around the user's position, if one is
			// known.
			if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
				loadPoisNear(AppSettings.getInstance(getActivity()).currentPosition.position, false);
				placeUserMarker();
			}
		}
	}
	
	public OnCameraChangeListener createCameraListener(){
		return new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				
				// The user's marker is placed again on every camera change.
				placeUserMarker();
				
				// Requests the visible region when the zoom is at or above the traffic sensor
				// minimum. This branch is tested first, so it wins where both zoom thresholds
				// would match. E.g. with lastZoom 14 and a new zoom at the minimum, a load starts
				// and the camera is saved.
				if (lastZoom != -1 && (cameraPosition.zoom >= getResources().getInteger(R.integer.traffic_sensor__min_zoom_level))){
					loadTask = new MapPoiLoader(map.getProjection().getVisibleRegion().latLngBounds, AppSettings.getInstance(getActivity())
							.getCurrentCity().getService(ListTypes.trafficSensorList).url, getResources().getBoolean(R.bool.parameters__use_post_method), 
							SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
					SimplePoi.getInstance().cameraPosition = cameraPosition;
					loadTask.execute();
				}
				else if((lastZoom != -1 && cameraPosition.zoom < getResources().getInteger(R.integer.charging_station__min_zoom_level) && 
						cameraPosition.zoom != lastZoom)){
					// Below the charging-station minimum, and only when the zoom actually changed,
					// this shows the optional toast, gives the stored camera the minimum zoom and
					// clears all markers; the map camera itself is not moved.
					if (getResources().getBoolean(R.bool.parameters__show_zoom_level_reached)){
						Toast.makeText(getActivity(), getResources().
								getString(R.string.global__service_not_available_zoom_level), Toast.LENGTH_LONG).show();}
					
					SimplePoi.getInstance().cameraPosition = new CameraPosition(cameraPosition.target, 
							getResources().getInteger(R.integer.charging_station__min_zoom_level), cameraPosition.tilt, cameraPosition.bearing);
					
					map.clear();
					SimplePoi.getInstance().trafficSensors.markers.clear();
					
				}
				
				// Recorded on every change, including changes that match neither branch.
				lastZoom = cameraPosition.zoom;
				
			}
		};
	}
	
	@Override
	public void onDestroy() {
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}


	/*
	 * Reload the markers when the map is ready but none are shown.
	 */
	@Override
	public void onResume() {

		// restorePosition is false, so the camera fits the search area around the user's position.
		if (map != null && SimplePoi.getInstance().trafficSensors.markers.isEmpty()
				&& AppSettings.getInstance(getActivity()).currentPosition != null)
			loadPoisNear(AppSettings.getInstance(getActivity()).currentPosition.position, false);

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The camera is kept in the shared store rather than in outState; onMapSetUp and
		// loadPoisNear read it back from there.
		if (map != null)
			SimplePoi.getInstance().cameraPosition = map.getCameraPosition();
	}

	class MapPoiLoader extends BoundsPoiRequest {

		/**
		 * Each request passes the fixed value 138 and a bounds area; callers pass the service URL
		 * as pointsOfInterestType.
		 */
		public MapPoiLoader(LatLngBounds bounds, String pointsOfInterestType, boolean usePostMethod, String signature) {
			super(bounds, pointsOfInterestType, 138, usePostMethod, signature);	
		}

		@Override
		protected void runSearch() {
			showNoNetworkDialog();
		}

		protected void onPoisLoaded(ArrayList<GenericGeoPOI> pois) {

			// A null list is treated as a network failure and shown as the no-network dialog.
			if (pois != null)				
				addMarkers(pois);
			else
				showNoNetworkDialog();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onPoisLoaded((ArrayList<GenericGeoPOI>) result);
		}
	}
}
