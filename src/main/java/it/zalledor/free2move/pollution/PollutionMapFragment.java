/*
 * Shows pollution points as map markers. Map setup registers marker and info-window click
 * listeners, then either restores cached results from AppState.hazards or loads points around the
 * current position. loadPoisAround clears the map and requests points inside bounds derived from
 * the target and the city. When they arrive it adds markers and positions the camera, with the
 * camera listener detached during the move. The camera listener reloads points for the visible
 * region at or above the minimum zoom and clears them below it, with markerColor holding the last
 * zoom seen. hazards.markers is shared state that maps each point to its marker so clicks can be
 * traced back.
 */
package it.zalledor.free2move.pollution;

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
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Map;

public final class PollutionMapFragment extends BaseMapFragment {
	/**
	 * A single slot for the pending request. The camera listener and onDestroy cancel it before it
	 * is replaced or abandoned.
	 */
	private BoundsPoiRequest loadTask;

	/** The selection listener */
	ValueCallback<GenericGeoPOI> selectionListener = null;

	/**
	 * Adds marker from the given poi list
	 * 
	 * @param pois
	 *        The list of POIs
	 */
	private void addMarkers(final ArrayList<GenericGeoPOI> pois) {

		// Every point gets a marker added first, and the check below decides whether that marker
		// is kept or removed.
		for (int index = pois.size() - 1; index >= 0; index--) {
			final GenericGeoPOI poi = pois.get(index);
			final Marker marker = map.addMarker(
					new MarkerOptions().position(poi.getLocation()).title(poi.name)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pollution_pushpin)));
			// A point already mapped keeps its earlier marker, and the duplicate just added goes
			// through marker.remove().
			if (!AppState.getInstance().hazards.markers.containsKey(poi)) {
				AppState.getInstance().hazards.markers.put(poi, marker);
			} else {
				marker.remove();
			}
			// Uses equals against the shared selection, so a null selection never matches.
			final Boolean selectedId = poi.equals(AppState.getInstance().hazards.selected);
			// The selected point's marker gets marker.showInfoWindow() so the selection stays marked after a
			// reload.
			if (selectedId && AppState.getInstance().hazards.markers.containsKey(poi)) {
				marker.showInfoWindow();
			}
		}
	}

	public static PollutionMapFragment newInstance() {
		final PollutionMapFragment pollutioMapFragment = new PollutionMapFragment();
		return pollutioMapFragment;
	}

	final void loadPoisAround(final LatLng target, final boolean restoreCamera) {
		// Removes everything drawn on the map, and clears the markers map alongside it so that it
		// holds no marker that is no longer on the map.
		map.clear();
		AppState.getInstance().hazards.markers.clear();

		// The request area comes from GeoUtils.clipCircleBounds, given the target, the default
		// pollution radius and the current city's bounds.
		final LatLngBounds bounds = GeoUtils.clipCircleBounds(target,
				getResources().getInteger(R.integer.preferences__pollution_radius_default),
				AppSettings.getInstance(getActivity()).getCurrentCity().bounds);

		loadTask = new PoiMarkerLoader(
				bounds,
				AppSettings.getInstance(getActivity()).getCurrentCity()
						.getService(ListTypes.pollutionList).url,
				getResources().getBoolean(R.bool.parameters__use_post_method),
				SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
			@Override
			protected void onPoisLoaded(final ArrayList<GenericGeoPOI> pois) {
				super.onPoisLoaded(pois);

				// Remove the listener otherwise we get a recursive loop
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);

				// Now update the camera bounds to take into account the change
				// of size of the visible region
				if (restoreCamera && AppState.getInstance().cameraPosition != null) {
					// restoreCamera keeps the saved zoom, tilt and bearing but recentres them on
					// the new target.
					map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
							target, AppState.getInstance().cameraPosition.zoom,
							AppState.getInstance().cameraPosition.tilt,
							AppState.getInstance().cameraPosition.bearing)));
				} else {
					// Otherwise the camera fits the request bounds with no padding.
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
				}

				// A fitted zoom below the minimum is raised to it and saved as the shared camera
				// position. For example, a fit at zoom 11 with a minimum of 14 moves the camera to
				// 14.
				if (map.getCameraPosition().zoom < PollutionMapFragment.this.getResources().
						getInteger(R.integer.pollution__min_zoom_level)) {
					AppState.getInstance().cameraPosition = new CameraPosition(
							map.getCameraPosition().target,
							PollutionMapFragment.this.getResources()
									.getInteger(R.integer.pollution__min_zoom_level),
							map.getCameraPosition().tilt, map.getCameraPosition().bearing);
					map.moveCamera(CameraUpdateFactory.newCameraPosition(
							AppState.getInstance().cameraPosition));
				}

				// Restore the zoom level change listener
				map.setOnCameraChangeListener(createCameraListener());
			}

			@Override
			protected void onPostExecute(final Object result) {
				// Casts the task's untyped result and passes it to onPoisLoaded, which handles
				// both success and null.
				onPoisLoaded((ArrayList<GenericGeoPOI>) result);
			}
		};
		loadTask.execute();
	}

	@Override
	public final void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		AppState.getInstance().hazards.markers.clear();
		// -1 means no zoom has been seen yet, so the first camera change neither reloads nor
		// clears; it only records the zoom.
		markerColor = (float) -1;
		map.setOnCameraChangeListener(createCameraListener());

		// Add a listener for clicks on map markers
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				GenericGeoPOI selectedPoi = null;
				// Finds the point by scanning the entries for the clicked marker. Returning false
				// keeps the map's default behaviour, which centres the camera and opens the info
				// window.
				if (!AppState.getInstance().hazards.markers.isEmpty()
						&& AppState.getInstance().hazards.markers.containsValue(marker)) {
					for (final Map.Entry<GenericGeoPOI, Marker> entry : AppState.getInstance().hazards.markers
							.entrySet()) {
						if (entry.getValue().equals(marker)) {
							selectedPoi = entry.getKey();
							break;
						}
					}
				}

				if (selectedPoi != null) {
					AppState.getInstance().hazards.selected = selectedPoi;
					if (selectionListener != null) {
						selectionListener.onResult(selectedPoi);
					}
				}
				return false;
			}
		});

		// Add a listener to open a dialog when the info box of the marker
		// is clicked
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(final Marker marker) {
				GenericGeoPOI selectedPoi = null;
				if (!AppState.getInstance().hazards.markers.isEmpty()
						&& AppState.getInstance().hazards.markers.containsValue(marker)) {
					for (final Map.Entry<GenericGeoPOI, Marker> entry : AppState.getInstance().hazards.markers
							.entrySet()) {
						if (entry.getValue().equals(marker)) {
							selectedPoi = entry.getKey();
							break;
						}
					}
				}

				if (selectedPoi != null) {
					// Any exception from creating or showing the dialog is caught and printed, so
					// the click handler never throws.
					try {
						final BaseDialogFragment dialog = PollutionDialogFactory
								.newInstance();
						AppState.getInstance().hazards.selected = selectedPoi;
						dialog.show(getFragmentManager(), "dialog");
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		setHasOptionsMenu(true);

		if ((AppState.getInstance().hazards.results != null)
				&& (AppState.getInstance().hazards.results.second != null)
				&& (AppState.getInstance().hazards.results.second.size() != 0)) {
			// With a saved camera position this branch only moves the camera and adds no markers.
			// Without one, it draws the cached results and centres on the current position at the
			// minimum zoom, with tilt and bearing at 0.
			if (AppState.getInstance().cameraPosition != null) {
				// restore state
				map.moveCamera(CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
			} else {
				// show the already loaded results
				addMarkers(AppState.getInstance().hazards.results.second);

				// Move the camera then restore listener
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);

				AppState.getInstance().cameraPosition = new CameraPosition(
						(AppSettings.getInstance(
								getActivity().getApplicationContext()).currentPosition).position,
						getResources().getInteger(R.integer.pollution__min_zoom_level), (float) 0, (float) 0);
				map.moveCamera(CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
				map.setOnCameraChangeListener(createCameraListener());
			}

		} else if (AppSettings.getInstance(
				getActivity().getApplicationContext()).currentPosition != null) {
			// With no cached results, loading starts around the current position with no camera
			// restore, and the user marker is placed.
			loadPoisAround(AppSettings.getInstance(
					getActivity()).currentPosition.position, false);
			placeUserMarker();
		}
	}

	public final GoogleMap.OnCameraChangeListener createCameraListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(final CameraPosition camera) {
				// aggiorno il pin della nuova posizione del centro della mappa
				placeUserMarker();

				// controllo quando vario lo zoom e aggiorno le informazioni
				// solo quando supero certi livelli
				if (markerColor != (float) -1
						&& camera.zoom >= getResources().getInteger(
								R.integer.pollution__min_zoom_level)) {
					{
						// Each qualifying camera change cancels the previous loader and requests
						// points for the visible region, so only the latest region is loaded.
						if (loadTask != null) {
							loadTask.cancel(true);
						}
						loadTask = new PoiMarkerLoader(
								map.getProjection().getVisibleRegion().latLngBounds,
								AppSettings.getInstance(getActivity())
										.getCurrentCity()
										.getService((ListTypes.pollutionList))
										.url,
								getResources().getBoolean(
										R.bool.parameters__use_post_method),
								SignatureUtils
										.computeTimeSignature(getString(R.string.parameters__authentication_password)));

						AppState.getInstance().cameraPosition = camera;
						loadTask.execute();
					}
				} else if (markerColor != (float) -1
						&& camera.zoom < getResources().getInteger(
								R.integer.pollution__min_zoom_level)
						&& camera.zoom != markerColor) {
					// This branch runs only when the zoom is below the minimum and differs from
					// the last one. For example, with a minimum of 14, going from 15 to 13 clears
					// the markers and may show the toast once, while panning at 13 repeats nothing
					// because the zoom equals markerColor.
					if (getResources().getBoolean(
							R.bool.parameters__show_zoom_level_reached)) {
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.global__service_not_available_zoom_level),
								Toast.LENGTH_LONG).show();
					}
					AppState.getInstance().cameraPosition = new CameraPosition(
							camera.target,
							getResources().getInteger(
									R.integer.pollution__min_zoom_level),
							camera.tilt, camera.bearing);
					map.clear();
					AppState.getInstance().hazards.markers.clear();
				}
				// Records this zoom for the comparison on the next camera change.
				markerColor = camera.zoom;
			}
		};
	}

	@Override
	public final void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public final void onResume() {
		// Reloads around the current position when the map exists but holds no markers.
		if (map != null && AppState.getInstance().hazards.markers.isEmpty()
				&& AppSettings.getInstance(getActivity()).currentPosition != null) {
			loadPoisAround(AppSettings.getInstance(
					getActivity()).currentPosition.position, false);
		}
		super.onResume();
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the camera in AppState rather than in the bundle, so it is available to
		// onMapSetUp the next time the map is set up.
		AppState.getInstance().cameraPosition = map.getCameraPosition();
	}

	/**
	 * Inner loader, so its addMarkers and showNoNetworkDialog calls act on this fragment's map. It
	 * passes the same fixed 140 to the request as the list does.
	 */
	class PoiMarkerLoader extends BoundsPoiRequest {
		public PoiMarkerLoader(
				final LatLngBounds bounds,
				final String endpoint,
				final boolean postRequest,
				final String signature) {
			super(bounds, endpoint,
					140,
					postRequest, signature);
		}

		@Override
		protected final void runSearch() {
			showNoNetworkDialog();
		}

		protected void onPoisLoaded(final ArrayList<GenericGeoPOI> pois) {
			// A null list means the request produced no data, and the no-network dialog is shown
			// instead of any markers.
			if (pois != null) {
				addMarkers(pois);
			} else {
				showNoNetworkDialog();
			}
		}

		@Override
		protected void onPostExecute(final Object result) {
			onPoisLoaded((ArrayList<GenericGeoPOI>) result);
		}
	}
}
