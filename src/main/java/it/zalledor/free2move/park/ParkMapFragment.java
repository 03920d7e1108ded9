/*
 * Shows parks and, when the current city offers a "ParkingMeterList" service, parking meters as
 * markers on a Google map. searchParks clears the map and the marker maps held in the shared
 * SimplePoi singleton, then starts background tasks whose results add one marker per POI. The
 * camera listener reruns the park search for the visible region at or above park__min_zoom_level,
 * and below it clears all markers. Marker and info-window clicks find the POI behind a marker by
 * scanning the SimplePoi marker maps and record it as selected. They then notify parkListener,
 * open ParkInfoDialog or open the meter's URL. SimplePoi also keeps the camera position, so a
 * recreated fragment can return to the same view.
 */
package it.zalledor.free2move.park;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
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
import it.zalledor.free2move.business.park.ParkListSearch;
import it.zalledor.free2move.business.park.ParkResources;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Mostra mappa con poli parcheggio ed eventualmente parcometri
 */
public final class ParkMapFragment extends BaseMapFragment {

	/**
	 * The latest park search; the camera listener cancels it before starting a new one, and
	 * onDestroy cancels it too.
	 */
	private ParkListSearch parkSearchTask;

	/**
	 * Set only when the city has a "ParkingMeterList" service, so it may stay null.
	 */
	private BoundsPoiRequest meterSearchTask;
	/**
	 * chiamante da parte del chiamante per la gestione della selezione di un
	 * oggetto di tipo Park
	 */
	ValueCallback<Park> parkListener = null;

	/**
	 * livello di zoom della precedente vista della mappa
	 */
	private float lastZoomLevel = -1;

	/**
	 * Adds a marker for each park and stores it in SimplePoi under that park; the list is walked
	 * from its end. When two entries are equal, the one with the higher index keeps its marker.
	 * For example, with [A, A2] where A equals A2, A2 is stored first and A's new marker is
	 * removed at once.
	 */
	private void addParkMarkers(ArrayList<Park> list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			Park park = list.get(i);
			BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(
					ParkResources.pushpinDrawableRes(park.type, park.status));
			Marker pop = this.map.addMarker((new MarkerOptions()).position(park.getLocation())
					.title(park.name).icon(icon));

			if (!SimplePoi
					.getInstance()
					.parks.markers
					.containsKey(park)) {
				SimplePoi
						.getInstance()
						.parks.markers
						.put(park, pop);
			} else {
				pop.remove();
			}
			// ritrova il pop up se per esempio proveniamo dalla schermata lista
			// parcheggi.
			if (park
					.equals(SimplePoi
							.getInstance()
							.parks.selected)
					&& SimplePoi
							.getInstance()
							.parks.markers
							.containsKey(park)) {
				SimplePoi
						.getInstance()
						.parks.markers
						.get(park).showInfoWindow();
			}
		}

	}

	public static ParkMapFragment newInstance() {
		return new ParkMapFragment();
	}

	/**
	 * Cerca poi di tipo park entro un certo raggio dal centro della mappa
	 */
	final void searchParks(final LatLng center, final boolean restoreCamera) {

		// map.clear removes every marker, so both SimplePoi marker maps are emptied too; otherwise
		// they would point at markers no longer on the map.
		this.map.clear();
		SimplePoi.getInstance().parks.markers.clear();
		SimplePoi.getInstance().parkingMeters.markers.clear();

		// The search area is a circle of the default park radius around center, clipped to the
		// current city's bounds.
		final LatLngBounds bounds = GeoUtils.clipCircleBounds(center, this
				.getResources().getInteger(R.integer.preferences__park_radius_default),
				AppSettings.getInstance(this.getActivity()).getCurrentCity().bounds);

		// start the search task
		this.parkSearchTask = new ParkSearchTask(bounds, AppSettings
				.getInstance(this.getActivity())
				.getCurrentCity()
				.getService(ListTypes.parkList).url,
				this.getResources()
						.getBoolean(R.bool.parameters__use_post_method),
				SignatureUtils.computeTimeSignature(this
						.getString(R.string.parameters__authentication_password))) {

			@Override
			protected final void handleResults(ArrayList<Park> list) {
				super.handleResults(list);
				// The camera listener is detached while the camera moves here, so these moves do
				// not start another search; it is reattached at the end.
				map.setOnCameraChangeListener(null);
				// Without restoreCamera or a saved position the map fits the search bounds with no
				// padding; otherwise it centres on center with the saved zoom, tilt and bearing.
				if (!restoreCamera
						|| SimplePoi
								.getInstance()
								.cameraPosition == null)
					map.moveCamera(CameraUpdateFactory
							.newLatLngBounds(bounds, 0));
				else {
					map.moveCamera(CameraUpdateFactory
							.newCameraPosition((new CameraPosition(center, SimplePoi
									.getInstance()
									.cameraPosition.zoom,
									SimplePoi
											.getInstance()
											.cameraPosition.tilt,
									SimplePoi
											.getInstance()
											.cameraPosition.bearing))));
				}

				// A zoom below park__min_zoom_level is raised to that level, and the new position
				// is saved in SimplePoi as well.
				if (map
						.getCameraPosition().zoom < ParkMapFragment.this
						.getResources().getInteger(R.integer.park__min_zoom_level)) {
					SimplePoi
							.getInstance()
							.cameraPosition = (new CameraPosition(map
									.getCameraPosition().target,
							 ParkMapFragment.this.getResources()
							.getInteger(R.integer.park__min_zoom_level), map
									.getCameraPosition().tilt, map.getCameraPosition().bearing));

					map.moveCamera(CameraUpdateFactory
							.newCameraPosition(SimplePoi
									.getInstance()
									.cameraPosition));
				}
				map.setOnCameraChangeListener(createCameraListener());
			}

			@Override
			protected final void onPostExecute(Object arraylist) {
				// Both result paths go through handleResults, so the camera handling above runs
				// after the markers are added.
				handleResults((ArrayList<Park>) arraylist);
			}
		};
		this.parkSearchTask.execute(new Void[0]);

		// Meters are searched in the same bounds, and only when the city defines the service.
		if (AppSettings.getInstance(this.getActivity()).getCurrentCity()
				.getService("ParkingMeterList") != null) {
			this.meterSearchTask = new ParkingMeterSearchTask(bounds,
					AppSettings.getInstance(this.getActivity())
							.getCurrentCity()
							.getService("ParkingMeterList").url,
					AppSettings.getInstance(this.getActivity())
							.currentPosition.position,
					ParkMapFragment.this.getResources()
							.getInteger(R.integer.parameters__parking_meter_search_max_results),
					ParkMapFragment.this.getResources()
							.getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils
							.computeTimeSignature(ParkMapFragment.this
									.getString(R.string.parameters__authentication_password)));
			meterSearchTask.execute(new Void[0]);
		}
	}

	@Override
	public final void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		SimplePoi.getInstance().parks.markers.clear();
		SimplePoi.getInstance().parkingMeters.markers.clear();

		// With -1 the first camera change only records the zoom, so it neither searches nor shows
		// the zoom notice.
		this.lastZoomLevel = -1;
		map.setOnCameraChangeListener(createCameraListener());

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public final boolean onMarkerClick(Marker marker) {
				Park selectedUser = null;
				GenericGeoPOI disabledPoi = null;

				// The map is keyed by park, so the park is found by scanning the entries for this
				// marker.
				if (!SimplePoi
						.getInstance()
						.parks.markers.isEmpty()
						&& SimplePoi
								.getInstance()
								.parks.markers
								.containsValue(marker)) {
					Iterator<Map.Entry<Park, Marker>> entries = SimplePoi
							.getInstance()
							.parks.markers
							.entrySet().iterator();
					while (entries.hasNext()) {
						Map.Entry<Park, Marker> entry = entries.next();
						if (entry.getValue().equals(marker)) {
							selectedUser = entry.getKey();
							break;
						}
					}
				}
				// Selecting a park clears any selected meter, and selecting a meter clears the
				// park, so at most one of the two is selected.
				if (selectedUser != null) {
					SimplePoi
							.getInstance()
							.parks.selected = selectedUser;
					SimplePoi
							.getInstance()
							.parkingMeters.selected = null;
					if (parkListener != null)
						ParkMapFragment.this.parkListener.onResult(selectedUser);
				} else {
					if (!SimplePoi
							.getInstance()
							.parkingMeters.markers.isEmpty()
							&& SimplePoi
									.getInstance()
									.parkingMeters.markers.containsValue(marker)) {
						Iterator<Map.Entry<GenericGeoPOI, Marker>> entries = SimplePoi
								.getInstance().parkingMeters.markers
								.entrySet().iterator();
						while (entries.hasNext()) {
							Map.Entry<GenericGeoPOI, Marker> entry = entries.next();
							if (entry.getValue().equals(marker)) {
								disabledPoi = entry.getKey();
								break;
							}
						}
					}
					if (disabledPoi != null) {
						SimplePoi
								.getInstance()
								.parkingMeters.selected = disabledPoi;
						SimplePoi
								.getInstance()
								.parks.selected = null;
					}
				}

				// Returning false lets the map run its default marker behaviour, such as showing
				// the info window.
				return false;
			}
		});

		/**
		 * Listener per l'informazione
		 */
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public final void onInfoWindowClick(Marker marker) {
				Park selectedUser = null;
				if (!SimplePoi
						.getInstance()
						.parks.markers.isEmpty()
						&& SimplePoi
								.getInstance()
								.parks.markers
								.containsValue(marker)) {
					Iterator<Map.Entry<Park, Marker>> entries = SimplePoi
							.getInstance()
							.parks.markers
							.entrySet().iterator();
					while (entries.hasNext()) {
						Map.Entry<Park, Marker> entry = entries.next();
						if (entry.getValue().equals(marker)) {
							selectedUser = entry.getKey();
							break;
						}
					}
				}
				// The park is stored as selected in SimplePoi before ParkInfoDialog is shown;
				// exceptions from showing it are only printed.
				if (selectedUser != null)
					try {
						BaseDialogFragment dialog = ParkInfoDialog
								.newInstance();
						SimplePoi
								.getInstance()
								.parks.selected = selectedUser;
						dialog.show(ParkMapFragment.this
								.getFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}

				GenericGeoPOI disabledPoi = null;
				if (!SimplePoi
						.getInstance()
						.parkingMeters.markers.isEmpty()
						&& SimplePoi
								.getInstance()
								.parkingMeters.markers.containsValue(marker)) {
					Iterator<Map.Entry<GenericGeoPOI, Marker>> entries = SimplePoi
							.getInstance()
							.parkingMeters.markers
							.entrySet().iterator();
					while (entries.hasNext()) {
						Map.Entry<GenericGeoPOI, Marker> entry = entries.next();
						if (entry.getValue().equals(marker)) {
							disabledPoi = entry.getKey();
							break;
						}
					}
				}
				// The meter's url is opened with a VIEW intent, so the handling app is chosen by
				// the system.
				if (disabledPoi != null) {
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(disabledPoi.url));
					startActivity(intent);
				}
			}
		});

		this.setHasOptionsMenu(true);

		// With no stored park results, a fresh search runs if a current position is known. With a
		// saved camera position the map only moves there. Otherwise the stored results are drawn
		// and the camera is placed at the minimum zoom.
		if (SimplePoi
				.getInstance()
				.parks.results == null
				|| SimplePoi
						.getInstance()
						.parks.results.second == null
				|| SimplePoi
						.getInstance()
						.parks.results.second
						.size() == 0) {
			if (AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition != null) {
				searchParks(AppSettings.getInstance(this.getActivity())
						.currentPosition.position, false);
				this.placeUserMarker();
			}
		}

		// torna a vedere il mapFragment
		else if (SimplePoi
				.getInstance()
				.cameraPosition != null) {
			map.moveCamera(CameraUpdateFactory
					.newCameraPosition(SimplePoi
							.getInstance()
							.cameraPosition));

		} else {
			addParkMarkers(SimplePoi
					.getInstance()
					.parks.results.second);

			map.setOnCameraChangeListener(null);
			// When results.first equals 1, the camera centres on the first stored park; otherwise
			// it centres on the current position.
			if (SimplePoi
					.getInstance()
					.parks.results.first == 1)

				SimplePoi
						.getInstance()
						.cameraPosition = new CameraPosition(SimplePoi
						.getInstance()
						.parks.results.second
						.get(0).getLocation(),
						 ParkMapFragment.this.getResources().getInteger(R.integer.park__min_zoom_level), 0, 0);
			else
				SimplePoi
						.getInstance()
						.cameraPosition = new CameraPosition(AppSettings
						.getInstance(this.getActivity().getApplicationContext()).currentPosition.position,
						 ParkMapFragment.this.getResources().getInteger(R.integer.park__min_zoom_level), 0, 0);
			map.moveCamera(CameraUpdateFactory
					.newCameraPosition(SimplePoi
							.getInstance()
							.cameraPosition));

			map.setOnCameraChangeListener(createCameraListener());

		}

	}

	public final GoogleMap.OnCameraChangeListener createCameraListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public final void onCameraChange(CameraPosition cameraPosition) {
				// Refreshes the user marker at every camera change.
				placeUserMarker();
				/*
				 * Consente il caricamento degli oggetti park
				 */
				if ((ParkMapFragment.this.lastZoomLevel != -1)
						&& (cameraPosition.zoom >= ParkMapFragment.this
								.getResources().getInteger(R.integer.park__min_zoom_level))) {

					// cancel(true) on the previous task keeps its results from being drawn, so
					// only the latest visible region is searched.
					if (parkSearchTask != null)
						parkSearchTask.cancel(true);
					parkSearchTask = new ParkSearchTask(map.getProjection()
							.getVisibleRegion().latLngBounds,
							AppSettings.getInstance(
									ParkMapFragment.this.getActivity())
									.getCurrentCity().getService(ListTypes.parkList).url,
							 ParkMapFragment.this
					.getResources().getBoolean(R.bool.parameters__use_post_method),
							SignatureUtils.computeTimeSignature(ParkMapFragment.this
						 			.getString(R.string.parameters__authentication_password)));

					// The camera of each accepted search is saved so it can be restored later.
					SimplePoi
							.getInstance()
							.cameraPosition = cameraPosition;

					parkSearchTask.execute(new Void[0]);
				}

				/*
				 * Notifica all'utente di aver raggiunto il livello di zoom
				 * minimo
				 */
				else if (lastZoomLevel != -1
						&& (cameraPosition.zoom < ParkMapFragment.this
								.getResources().getInteger(R.integer.park__min_zoom_level))
						&& cameraPosition.zoom != lastZoomLevel) {
					if (getResources()
							.getBoolean(
									R.bool.parameters__show_zoom_level_reached))
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.global__service_not_available_zoom_level),
								Toast.LENGTH_LONG).show();
					// The saved position keeps target, tilt and bearing but uses the minimum zoom,
					// so a restored view is one where searches run.
					SimplePoi
							.getInstance()
							.cameraPosition = new CameraPosition(
							cameraPosition.target, ParkMapFragment.this.getResources()
									.getInteger(R.integer.park__min_zoom_level),
							cameraPosition.tilt,
							cameraPosition.bearing);
					map.clear();
					SimplePoi.getInstance().parks.markers.clear();
					SimplePoi.getInstance().parkingMeters.markers.clear();
				}
				// Updated on every call, whichever branch ran.
				lastZoomLevel = cameraPosition.zoom;

			}
		};
	}

	@Override
	public final void onDestroy() {
		// Both tasks are cancelled so their results are not drawn on a map that is going away.
		if (meterSearchTask != null)
			meterSearchTask.cancel(true);
		if (parkSearchTask != null)
			parkSearchTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		// A search is repeated on resume only when the map exists, no park markers are stored and
		// a current position is known.
		if (map != null && SimplePoi
				.getInstance()
				.parks.markers.isEmpty()
				&& AppSettings.getInstance(this.getActivity()).currentPosition != null)
			searchParks(AppSettings.getInstance(this.getActivity()).currentPosition.position,
					false);
		super.onResume();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera is kept in the SimplePoi singleton, not in outState.
		if (this.map != null && this.map.getCameraPosition() != null) {
			SimplePoi
					.getInstance()
					.cameraPosition = this.map.getCameraPosition();
		}
	}

	/**
	 * Searches parking meters in the given bounds, passing the position, the result count and the
	 * constant 124 to BoundsPoiRequest.
	 */
	private final class ParkingMeterSearchTask extends BoundsPoiRequest {

		public ParkingMeterSearchTask(LatLngBounds b, String url, LatLng pos,
				int count, boolean usePost, String pwd) {
			super(b, url, pos, count, 124, usePost, pwd);
		}

		@Override
		protected final void runSearch() {
			ParkMapFragment.this.showNoNetworkDialog();
		}

		@Override
		protected final void onPostExecute(Object arraylist) {
			// A null list is treated as a failed request and shows the no-network dialog; meters
			// are deduplicated by equality, as parks are in addParkMarkers.
			ArrayList<GenericGeoPOI> list = (ArrayList<GenericGeoPOI>) arraylist;
			if (list != null) {
				for (int i = list.size() - 1; i >= 0; i--) {
					GenericGeoPOI geoPOI = (GenericGeoPOI) list.get(i);
					Marker pop = map.addMarker((new MarkerOptions())
							.position(geoPOI.getLocation()).title(geoPOI.name).snippet(getString(R.string.global__more_info)).icon(BitmapDescriptorFactory
							.fromResource(R.drawable.parking_meter)));
					if (!SimplePoi
							.getInstance()
							.parkingMeters.markers
							.containsKey(geoPOI)) {
						SimplePoi
								.getInstance()
								.parkingMeters.markers
								.put(geoPOI, pop);
					} else {
						pop.remove();
					}

					// ritorna al poi non parcheggio attivo se per esempio
					// proveniamo dalla schermata delle caratteristiche del
					// parcometro
					if (geoPOI
							.equals(SimplePoi
									.getInstance()
									.parkingMeters.selected)
							&& SimplePoi
									.getInstance()
									.parkingMeters.markers
									.containsKey(geoPOI)) {
						// Unlike addParkMarkers, this opens the window on the new marker, which
						// was kept because it is the one stored.
						pop.showInfoWindow();

					}
				}
			} else {
				ParkMapFragment.this.showNoNetworkDialog();
			}

		}
	}

	/**
	 * Park search whose handleResults adds markers or, on a null list, shows the no-network
	 * dialog; searchParks overrides handleResults to also place the camera.
	 */
	class ParkSearchTask extends ParkListSearch {

		public ParkSearchTask(LatLngBounds b, String url, boolean usePost,
				String pwd) {
			super(b, url, usePost, pwd);
		}

		@Override
		protected final void runSearch() {
			// In this subclass runSearch only shows the fragment's no-network dialog.
			ParkMapFragment.this.showNoNetworkDialog();
		}

		@Override
		protected void onPostExecute(Object arraylist) {
			this.handleResults((ArrayList<Park>) arraylist);
		}

		protected void handleResults(ArrayList<Park> list) {
			if (list != null)
				addParkMarkers(list);
			else {
				ParkMapFragment.this.showNoNetworkDialog();
			}
		}
	}

}
