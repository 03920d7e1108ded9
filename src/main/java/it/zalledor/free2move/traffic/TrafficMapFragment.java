/*
 * Shows traffic events for the current city as pushpin markers on a Google map, fetched by
 * TrafficLoadTask requests for a geographic area. The shared AppState holds the Traffic-to-Marker
 * registry, the selected event, cached results and the saved camera, so marker and info-window
 * clicks can map a Marker back to its Traffic. onMapSetUp wires the listeners and then does one of
 * three things: restores the saved camera, redraws cached results, or loads around the user's
 * position. After that, the camera listener reloads the visible region whenever the zoom is at or
 * above the minimum traffic zoom. An info-window click opens TrafficQodFragment, and onJsonResult
 * reports the feedback outcome.
 */
package it.zalledor.free2move.traffic;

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
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.free2move.business.traffic.TrafficListRequest;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficMapFragment extends BaseMapFragment implements JsonCallback {
	/** The load task. */
	private TrafficListRequest loadTask;
	/** The traffic listener. */
	ValueCallback<Traffic> trafficListener = null;
	/**
	 * -1 means no camera change has been seen yet, so the camera listener neither reloads nor
	 * clears until one callback has recorded a zoom.
	 */
	private float lastZoomLevel = -1;

	/**
	 * Walks the list from last to first and always adds a marker. A Traffic equal to one already
	 * registered has its new marker removed again, so the first marker drawn for that event is the
	 * one kept.
	 */
	private void addMarkers(ArrayList<Traffic> trafficData) {
		for (int j = trafficData.size() - 1; j >= 0; j--) {
			Traffic traffic = trafficData.get(j);
			Marker m = map.addMarker(new MarkerOptions()
					.position(traffic.getLocation()).title(traffic.description)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.traffic_pushpin)));
			if (!AppState.getInstance().traffic.markers.containsKey(traffic)) {
				AppState.getInstance().traffic.markers.put(traffic, m);
			} else {
				m.remove();
			}
			// Re-opens the info window when this event is the one stored as selected in AppState.
			if (traffic.equals(AppState.getInstance().traffic.selected)
					&& AppState.getInstance().traffic.markers
							.containsKey(traffic)) {
				m.showInfoWindow();
			}
		}

	}

	/**
	 * Creates a new traffic map fragment.
	 * 
	 * @return the traffic map fragment
	 */
	public static TrafficMapFragment newInstance() {
		TrafficMapFragment result = new TrafficMapFragment();
		return result;
	}

	/**
	 * Load traffic at.
	 * 
	 * @param loc
	 *            the location
	 * @param load
	 *            the load
	 */
	final void loadTrafficAt(final LatLng loc, final boolean load) {
		// The map and the marker registry are cleared together so the registry does not point at
		// markers that are no longer drawn.
		map.clear();
		AppState.getInstance().traffic.markers.clear();
		// The search area comes from GeoUtils.clipCircleBounds, using the location, the default
		// traffic radius resource and the current city's bounds.
		final LatLngBounds bounds = GeoUtils.clipCircleBounds(
				loc,
				getResources().getInteger(
						R.integer.preferences__traffic_radius_default),
				AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
		loadTask = new TrafficLoadTask(
				bounds,
				AppSettings
						.getInstance(getActivity())
						.getCurrentCity()
						.getService(ListTypes.trafficSearch).url,
				getResources().getBoolean(R.bool.parameters__use_post_method),
				SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
			@Override
			protected void onTrafficLoaded(ArrayList<Traffic> result) {
				super.onTrafficLoaded(result);
				// The camera listener is detached while the camera is moved in code, so these
				// moves do not run the reload or clear logic in createCameraListener; it is
				// reattached at the end.
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
				// keep the saved zoom when centering on the location, otherwise fit the search area
				if (load && AppState.getInstance().cameraPosition != null) {
					map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(loc,
							AppState.getInstance().cameraPosition.zoom,
							AppState.getInstance().cameraPosition.tilt,
							AppState.getInstance().cameraPosition.bearing)));
				} else {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
				}
				// A fitted view that is too far out is raised to the minimum zoom and saved. For
				// example, fitted bounds giving zoom 11 with a minimum of 13 end at zoom 13.
				if (map.getCameraPosition().zoom < getResources().getInteger(R.integer.traffic__min_zoom_level)) {
					AppState.getInstance().cameraPosition = new CameraPosition(
							map.getCameraPosition().target,
							getResources().getInteger(R.integer.traffic__min_zoom_level),
							map.getCameraPosition().tilt, map.getCameraPosition().bearing);
					map.moveCamera(CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
				}
				map.setOnCameraChangeListener(createCameraListener());
			}
		};
		loadTask.execute();
	}

	@Override
	public void onJsonResult(final JSONObject json) {
		// Toast has to be shown on the UI thread, so the result is posted there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null json or a false flag shows the not-sent message. A missing key throws
					// JSONException, which is only logged, and no toast appears.
					String message = json != null && json.getBoolean("SendTmdataFeedbackResult")
							? getString(R.string.global__feedback_sent)
							: getString(R.string.global__feedback_not_sent);
					Toast.makeText(getActivity(), message,
							Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		AppState.getInstance().traffic.markers.clear();
		this.lastZoomLevel = -1;

		// The registry is emptied just above, and lastZoomLevel is reset so the first camera
		// callback only records the zoom.
		map.setOnCameraChangeListener(createCameraListener());

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Traffic traffic = null;
				// The registry is keyed by Traffic, so finding the event for a marker needs a
				// linear scan over the entries.
				if (!AppState.getInstance().traffic.markers.isEmpty()
						&& AppState.getInstance().traffic.markers
								.containsValue(marker)) {
					for (Map.Entry<Traffic, Marker> entry : AppState
							.getInstance().traffic.markers.entrySet()) {
						if (entry.getValue().equals(marker)) {
							traffic = entry.getKey();
							break;
						}
					}
				}
				if (traffic != null) {
					AppState.getInstance().traffic.selected = traffic;
					if (trafficListener != null) {
						trafficListener.onResult(traffic);
					}
				}
				// Returning false lets the map apply its default click behaviour, which centres
				// the marker and opens its info window.
				return false;
			}
		});
		// enable the menu in the action bar
		setHasOptionsMenu(true);
		map.setInfoWindowAdapter(new TextInfoWindowAdapter(getActivity()));

		// The feedback click handler is installed only when the current city offers the
		// "TrafficQualityFeedback" service.
		if (AppSettings
				.getInstance(getActivity())
				.getCurrentCity()
				.getService("TrafficQualityFeedback") != null) {
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					Traffic traffic = null;
					if (!AppState.getInstance().traffic.markers.isEmpty()
							&& AppState.getInstance().traffic.markers
									.containsValue(marker)) {
						for (Map.Entry<Traffic, Marker> entry : AppState
								.getInstance().traffic.markers.entrySet()) {
							if (entry.getValue().equals(marker)) {
								traffic = entry.getKey();
								break;
							}
						}
					}
					if (traffic != null) {
						TrafficQodFragment f;
						try {
							f = TrafficQodFragment.newInstance();
							Bundle bundle = new Bundle();
							// The event's POI id is handed to the dialog under the
							// "CALLING_ACTIVITY" key.
							bundle.putString(
									"CALLING_ACTIVITY",
									traffic.getPoiId());
							f.setArguments(bundle);
							// This fragment, a JsonCallback, is registered as the dialog's
							// listener.
							f.listener = TrafficMapFragment.this;
							f.show(TrafficMapFragment.this.getActivity()
									.getSupportFragmentManager(),
									TrafficQodFragment.class.getName());
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}

			});
		}
		// Cached results count only when they exist and are non-empty.
		if (AppState.getInstance().traffic.results != null
				&& AppState.getInstance().traffic.results.second != null
				&& AppState.getInstance().traffic.results.second.size() != 0) {
			// With a saved camera, only the view is restored; the cached markers are not drawn
			// here.
			if (AppState.getInstance().cameraPosition != null) {
				map.moveCamera(CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
			} else {
				// Without a saved camera, the cached results are drawn and the view is centred on
				// the user's position at the minimum zoom, with tilt and bearing 0.
				addMarkers(AppState.getInstance().traffic.results.second);
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
				AppState.getInstance().cameraPosition = new CameraPosition(
						AppSettings
								.getInstance(getActivity().getApplicationContext()).currentPosition.position,
						getResources().getInteger(
								R.integer.traffic__min_zoom_level), 0, 0);

				map.moveCamera(CameraUpdateFactory
						.newCameraPosition(AppState.getInstance().cameraPosition));
				map.setOnCameraChangeListener(createCameraListener());
			}
		} else if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
			loadTrafficAt(AppSettings
					.getInstance(getActivity()).currentPosition.position, false);
			placeUserMarker();

		}

	}

	public GoogleMap.OnCameraChangeListener createCameraListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				placeUserMarker();

				// The visible region is reloaded only from the second callback onward and only at
				// or above the minimum zoom; the camera position is saved at the same time.
				if (lastZoomLevel != -1
						&& position.zoom >= getResources().getInteger(
								R.integer.traffic__min_zoom_level)) {
					loadTask = new TrafficLoadTask(
							map.getProjection().getVisibleRegion().latLngBounds,
							AppSettings
									.getInstance(getActivity())
									.getCurrentCity()
									.getService(ListTypes.trafficSearch).url,
							getResources().getBoolean(
									R.bool.parameters__use_post_method),
							SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
					AppState.getInstance().cameraPosition = position;
					loadTask.execute();
				} else if (lastZoomLevel != -1
						&& position.zoom < getResources().getInteger(
								R.integer.traffic__min_zoom_level)
						&& position.zoom != lastZoomLevel) {
					// Below the minimum zoom, and only when the zoom actually changed, this branch
					// does three things: it shows an optional toast, saves the camera clamped to
					// the minimum zoom, and removes all markers.
					if (getResources().getBoolean(
							R.bool.parameters__show_zoom_level_reached)) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.global__service_not_available_zoom_level),
								Toast.LENGTH_LONG).show();
					}
					AppState.getInstance().cameraPosition = new CameraPosition(
							position.target, getResources().getInteger(
									R.integer.traffic__min_zoom_level),
							position.tilt, position.bearing);
					map.clear();
					AppState.getInstance().traffic.markers.clear();
				}
				// Panning at an unchanged low zoom leaves position.zoom equal to lastZoomLevel.
				// For example, zoom 10 with a minimum of 13 gives no repeated toast or clear.
				lastZoomLevel = position.zoom;

			}
		};
	}

	@Override
	public void onDestroy() {
		// Any in-flight request is cancelled before the fragment goes away.
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Reloads only when the map exists, no markers are registered and a user position is
		// known.
		if (map != null && AppState.getInstance().traffic.markers.isEmpty()
				&& AppSettings.getInstance(getActivity()).currentPosition != null) {
			loadTrafficAt(
					AppSettings
							.getInstance(getActivity()).currentPosition.position,
					false);
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the camera into AppState, which onMapSetUp reads back to restore the view.
		AppState.getInstance().cameraPosition = map.getCameraPosition();
	}

	class TrafficLoadTask extends TrafficListRequest {
		public TrafficLoadTask(LatLngBounds bounds, String baseurl,
				boolean usePost, String signature) {
			super(bounds, baseurl, usePost, signature);
		}

		@Override
		protected void runSearch() {
			showNoNetworkDialog();
			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object value) {
			onTrafficLoaded((ArrayList<Traffic>) value);

		}

		/**
		 * The anonymous subclass in loadTrafficAt calls this first and then adjusts the camera. A
		 * null result shows the no-network dialog instead of markers.
		 */
		protected void onTrafficLoaded(ArrayList<Traffic> result) {
			if (result != null) {
				addMarkers(result);
			} else {
				showNoNetworkDialog();
			}

		}

	};

}
