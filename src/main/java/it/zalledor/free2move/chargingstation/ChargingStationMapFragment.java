/*
 * Shows charging stations as map markers, loading them for the area the camera shows.
 * SimplePoi.chargingStations.markers maps each station to its marker, and that map is used to turn
 * a tapped marker back into a station. onMapSetUp installs the listeners and then, depending on
 * the cached data, loads around the user, restores the saved camera or redraws the cached
 * stations. After that, each camera change at or above the minimum zoom cancels the previous
 * request and starts a MapPoiLoader for the visible bounds. Zooming out below the minimum clears
 * the markers. The camera is saved in the shared SimplePoi state.
 */
package it.zalledor.free2move.chargingstation;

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
import java.util.Map;

public final class ChargingStationMapFragment extends BaseMapFragment {

	/**
	 * The only tracked request; each new request replaces it after the camera listener cancels the
	 * previous one.
	 */
	private BoundsPoiRequest loadTask;
	/**
	 * Receives the station whose marker was tapped.
	 */
	ValueCallback<GenericGeoPOI> listener = null;
	/**
	 * -1 means no camera change has been seen since setup, so the first change only records the
	 * zoom.
	 */
	private float lastZoom = -1.0f;
	
	/**
	 * Adds a marker for each station, walking the list from last to first. The info window is
	 * opened for the station that is currently selected.
	 */
	private void addMarkers(ArrayList<GenericGeoPOI> result) {
		GenericGeoPOI poi = null;

		for (int i = result.size() - 1; i >= 0; i--) {
			poi = result.get(i);
			Marker m = map.addMarker(
					new MarkerOptions().position(poi.getLocation())
					.title(poi.name)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.charging_station_pushpin)));

			// A station that already has a marker gets the new one, and the old marker is handed
			// to remove(). The map stays one-to-one between station and marker.
			if (SimplePoi.getInstance().chargingStations.markers.containsKey(poi))
				SimplePoi.getInstance().chargingStations.markers.get(poi).remove();
			SimplePoi.getInstance().chargingStations.markers.put(poi, m);
			
			if (poi.equals(SimplePoi.getInstance().chargingStations.selected) && SimplePoi.getInstance().chargingStations.markers.containsKey(poi)) {
					m.showInfoWindow();
		
				}
		
		}
	}

	public static ChargingStationMapFragment newInstance() {
		return new ChargingStationMapFragment();
	}

	/**
	 * Resets the marker map and lastZoom before anything is drawn, since the map may be a new
	 * instance.
	 */
	@Override
	public void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		SimplePoi.getInstance().chargingStations.markers.clear();
		lastZoom = -1.0f;
		map.setOnCameraChangeListener(createCameraListener());
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Finds the station for the marker by scanning the map's entries. A marker not in
				// the map, such as the user marker, clears the selection.
				GenericGeoPOI selectedPoi = null;
				if (!SimplePoi.getInstance().chargingStations.markers.isEmpty()
						&& SimplePoi.getInstance().chargingStations.markers.containsValue(marker))
					for (Map.Entry<GenericGeoPOI, Marker> entry : SimplePoi.getInstance().chargingStations.markers
							.entrySet()) {
						if (entry.getValue().equals(marker)) {
							selectedPoi = entry.getKey();

							break;
						}

					}
				// controlliamo la risposta
				if (selectedPoi != null) {
					SimplePoi.getInstance().chargingStations.selected = selectedPoi;
					if (listener != null)
						listener.onResult(selectedPoi);
				} else
					SimplePoi.getInstance().chargingStations.selected = null;

				// Returning false keeps the default Maps behaviour of centring on the marker and
				// opening its info window.
				return false;
			}
		});
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Uses the same reverse lookup as the marker click. The detail dialog opens only
				// for a known station, and any exception while showing it is printed and
				// swallowed.
				GenericGeoPOI selectedPoi = null;
				if (!SimplePoi.getInstance().chargingStations.markers.isEmpty()
						&& SimplePoi.getInstance().chargingStations.markers.containsValue(marker))
					for (Map.Entry<GenericGeoPOI, Marker> entry : SimplePoi.getInstance().chargingStations.markers
							.entrySet()) {
						if (entry.getValue().equals(marker)) {
							selectedPoi = entry.getKey();

							break;
						}

					}
				if (selectedPoi != null)
					try {
						BaseDialogFragment poiDetail = ChargingStationDialogFactory
								.newInstance();
						SimplePoi.getInstance().chargingStations.selected = selectedPoi;
						poiDetail.show(getFragmentManager(),
								"dialog");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			}
		});

		setHasOptionsMenu(true);
		
		if (SimplePoi.getInstance().chargingStations.results == null
				|| SimplePoi.getInstance().chargingStations.results.second == null
				|| SimplePoi.getInstance().chargingStations.results.second.size() == 0) {
			// Without a known position, no request is made and no camera is set.
			if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
				// Inizio la chiamata al webservice per reperire le prime
				// stazioni di ricarica partendo dalla posizione corrente
				// effettuato invocando l'inserimento di una task asincrona
				// contenente la chiamata
				LatLng currentLocation = AppSettings
						.getInstance(getActivity()).currentPosition.position;
				// false lets loadPois fit the camera to the search bounds once results arrive.
				loadPois(currentLocation, false);
				placeUserMarker();
			}

		}
		else if (SimplePoi.getInstance().cameraPosition != null) {
			map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
		} else {
			addMarkers(SimplePoi.getInstance().chargingStations.results.second);
			map.setOnCameraChangeListener(null); // elimino il vecchio listener
			// The default camera is the current position at the minimum charging-station zoom,
			// with no tilt or bearing.
			SimplePoi.getInstance().cameraPosition = new CameraPosition(AppSettings
					.getInstance(getActivity().getApplicationContext()).currentPosition.position,
					getResources().getInteger(R.integer.charging_station__min_zoom_level),
					0f, 0f);
			map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
			map.setOnCameraChangeListener(createCameraListener());
		}

	}
	@Override
	public void onResume(){
		if (map != null) {
			// Stations are reloaded only when there are no markers and the current position is
			// known.
			if (SimplePoi.getInstance().chargingStations.markers.isEmpty()
					&& AppSettings.getInstance(getActivity()).currentPosition != null)
				loadPois(
						AppSettings.getInstance(getActivity())
								.currentPosition.position, false);
		}
		super.onResume();
		}

	@Override
	public void onDestroy() {
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}
	/** Save camera position when the instance state is saved. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the camera in the singleton so onMapSetUp can restore it later; map must already
		// be set.
		SimplePoi.getInstance().cameraPosition = map.getCameraPosition();
	}


	/**
	 * Bounds-based request whose result is drawn as markers; the fixed 125 is passed through to
	 * BoundsPoiRequest.
	 */
	class MapPoiLoader extends BoundsPoiRequest {

		public MapPoiLoader(LatLngBounds bds, String query,
				boolean usePOSTMethod, String hash) {


			super(bds, query, 125, usePOSTMethod, hash);
		}

		@Override
		protected final void runSearch() {
			showNoNetworkDialog();
		}

		/**
		 * A null result means the request failed and shows the no-network dialog; an empty list
		 * just adds nothing.
		 */
		protected void handleResult(ArrayList<GenericGeoPOI> result) {
			if (result != null) {

				addMarkers(result);

			} else
				showNoNetworkDialog();
		}

		@Override
		protected void onPostExecute(Object obj) {
			handleResult((ArrayList<GenericGeoPOI>) obj);
		}
	}

	/**
	 * Builds a new listener each time; all of them share lastZoom. For example, with a minimum of
	 * 12, moving at zoom 13 loads the visible bounds, while dropping from 12 to 11 clears the
	 * markers and may show the toast.
	 */
	public GoogleMap.OnCameraChangeListener createCameraListener() {

		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				placeUserMarker();
				if (lastZoom != -1 && // discriminare la cancellazione
										// dell'emissione del listener in modo
										// che non lo faccia partire nella
										// prima occasione
						position.zoom >= getResources().getInteger(
								R.integer.charging_station__min_zoom_level)) {
					// Each qualifying camera change starts a new request for the visible bounds.
					// The earlier request is cancelled here.
					if (loadTask != null)
						loadTask.cancel(true);
					loadTask = new MapPoiLoader(map.getProjection()
							.getVisibleRegion().latLngBounds, AppSettings
							.getInstance(getActivity()).getCurrentCity()
							.getService(ListTypes.chargingStationList).url,
							getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils
							.computeTimeSignature(getString(R.string.parameters__authentication_password)));
					// Saving the position here lets onMapSetUp restore the camera.
					SimplePoi.getInstance().cameraPosition = position;
					loadTask.execute();
				} else {
					// Below the minimum zoom the stored camera is moved up to the minimum, the markers
					// are cleared, and the toast appears only when the zoom actually changed.
					if (lastZoom != -1
							&& position.zoom < getResources().getInteger(
									R.integer.charging_station__min_zoom_level)
							&& position.zoom != lastZoom ) {
						if (getResources().getBoolean(
								R.bool.parameters__show_zoom_level_reached))
						Toast.makeText(getActivity(),
								getResources().getString(
										R.string.global__service_not_available_zoom_level),
								Toast.LENGTH_LONG).show();
						SimplePoi.getInstance().cameraPosition = new CameraPosition(position.target, getResources().getInteger(
								R.integer.charging_station__min_zoom_level), position.tilt, position.bearing);
						// map.clear removes every marker on the map, so the station-to-marker map
						// is emptied as well to stay in step.
						map.clear();
						SimplePoi.getInstance().chargingStations.markers.clear();
					}
				}
				// Updated on every change, so the toast appears again only when the zoom changes.
				lastZoom = position.zoom;
			}
		};
	}

	/**
	 * Loads stations inside a circle around userLocation clipped to the city bounds. Once they
	 * arrive, it moves the camera either to userLocation with the saved zoom, tilt and bearing, or
	 * to fit the bounds, and then raises it to the minimum zoom if needed.
	 */
	void loadPois(final LatLng userLocation, final boolean refreshCamera) {
		// Removes every marker before the new request; the marker map itself is not cleared here.
		map.clear();
		
		final LatLngBounds bounds = GeoUtils.clipCircleBounds(
				userLocation,getResources().getInteger(
						R.integer.preferences__charging_station_radius_default), AppSettings
						.getInstance(getActivity()).getCurrentCity().bounds);
		loadTask = new MapPoiLoader(bounds, 
				AppSettings.getInstance(getActivity()).getCurrentCity()
						.getService(ListTypes.chargingStationList).url, 
						getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils
						.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
			@Override
			protected void handleResult(ArrayList<GenericGeoPOI> result) {
				super.handleResult(result);
				map.setOnCameraChangeListener(null);
				if (refreshCamera && SimplePoi.getInstance().cameraPosition != null)
					map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
						userLocation, SimplePoi.getInstance().cameraPosition.zoom,
						SimplePoi.getInstance().cameraPosition.tilt,
						SimplePoi.getInstance().cameraPosition.bearing)));
				else
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
				// Fitting the bounds may zoom out below the minimum; in that case the camera is
				// moved back in to the minimum zoom on the same target.
				if (map.getCameraPosition().zoom < getResources()
						.getInteger(R.integer.charging_station__min_zoom_level)) {
					SimplePoi.getInstance().cameraPosition = new CameraPosition(
							map.getCameraPosition().target,
							getResources()
									.getInteger(
											R.integer.charging_station__min_zoom_level),
							map.getCameraPosition().tilt,
							map.getCameraPosition().bearing);
					map.moveCamera(CameraUpdateFactory
							.newCameraPosition(SimplePoi.getInstance().cameraPosition));
				}
				map.setOnCameraChangeListener(createCameraListener());
			};

			@Override
			protected void onPostExecute(Object obj) {
				handleResult((ArrayList<GenericGeoPOI>) obj);
			}
		};
		loadTask.execute();

	}
}
