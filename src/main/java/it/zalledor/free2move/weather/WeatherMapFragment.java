/*
 * Shows weather POIs as map markers, with a rain icon when a POI's description holds a positive
 * rain value and a sun icon otherwise. Markers are kept in SimplePoi's weather marker map, keyed
 * by POI, which the marker and info-window click handlers search to set the shared selection.
 * loadPoisAround clears the map and starts a MapPoiReloadTask that also positions the camera. The
 * camera listener reloads the visible region with a WeatherLoadTask while the zoom is at least the
 * configured minimum, and clears the markers when it drops below. The camera position is kept in
 * SimplePoi so a recreated fragment can restore it.
 */
package it.zalledor.free2move.weather;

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

import org.json.JSONObject;

public final class WeatherMapFragment extends BaseMapFragment {
    /**
     * Called with the POI behind a tapped marker; may stay null.
     */
    ValueCallback<GenericGeoPOI> selectionListener = null;

    /**
     * Last started request; a new camera-driven load cancels it, and so does onDestroy.
     */
    private BoundsPoiRequest loadTask;
    /**
     * -1 means no camera change has been seen since the map was set up; the first change only
     * records its zoom.
     */
    private float lastZoom = -1;

    private void addMarkers(final ArrayList<GenericGeoPOI> points) {
        // Iterates from the end; a POI that already has a marker keeps it and the new duplicate
        // marker is removed, so each key maps to one marker on the map.
        for (int itemIndex = points.size() - 1; itemIndex >= 0; itemIndex--) {
            final GenericGeoPOI gPoint = points.get(itemIndex);

            int weatherState = R.drawable.weather_sun_pushpin;
            // The description is parsed as JSON with a string rain field; any failure, such as
            // text that is not JSON or a missing or non-numeric field, keeps the sun icon.
            // Example: rain "0" keeps the sun, "0.4" gives the rain icon.
            try {
                final Float block = Float.valueOf(new JSONObject(gPoint.description).getString("rain"));

                if (block > 0) {
                    weatherState = R.drawable.weather_rain_pushpin;
                }
            } catch (final Exception e) {
            }

            final Marker marker = map.addMarker(
                    new MarkerOptions().position(gPoint.getLocation())
                            .title(gPoint.name)
                            .icon(BitmapDescriptorFactory.fromResource(weatherState)));

            if (!SimplePoi.getInstance().weather.markers.containsKey(gPoint)) {
                SimplePoi.getInstance().weather.markers.put(gPoint, marker);
            } else {
                marker.remove();
            }

            // The selected POI's info window is reopened when its marker is drawn again.
            if (gPoint.equals(SimplePoi.getInstance().weather.selected) && SimplePoi.getInstance().weather.markers.containsKey(gPoint)) {
                SimplePoi.getInstance().weather.markers.get(gPoint).showInfoWindow();
            }
        }

    }


    public static WeatherMapFragment newInstance() {
        final WeatherMapFragment weatherDialog = new WeatherMapFragment();
        return weatherDialog;
    }

    final void loadPoisAround(final LatLng position, final boolean preserveCurrentZoom) {
        // Both the map and the marker map are emptied, since addMarkers drops any new marker whose
        // POI is already a key.
        map.clear();
        SimplePoi.getInstance().weather.markers.clear();

        // Search area from GeoUtils.clipCircleBounds on the position, the default weather radius
        // and the city bounds; the same bounds object serves both the request and the camera fit.
        final LatLngBounds bounds = GeoUtils.clipCircleBounds(position, getResources()
                .getInteger(R.integer.preferences__weather_radius_default), AppSettings.getInstance(
                getActivity()).getCurrentCity().bounds);

        loadTask = new MapPoiReloadTask(this, bounds,
                AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.weatherList).url, getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)), preserveCurrentZoom,
                position, bounds);

        loadTask.execute();
    }


    @Override
    public void onMapSetUp() {
        // A new map holds none of the markers of an earlier one.
        SimplePoi.getInstance().weather.markers.clear();
        // Resets the first-event state, so the camera listener of the new map again only records
        // the zoom of its first change.
        lastZoom = -1;

        map.setOnCameraChangeListener(createCameraListener());

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {

                GenericGeoPOI correspGPoi = null;
                // Linear search over the marker map for the POI of the tapped marker; a marker not
                // in the map clears the selection.
                if (!SimplePoi.getInstance().weather.markers.isEmpty() && SimplePoi.getInstance().weather.markers.containsValue(marker)) {
                    for (final Map.Entry<GenericGeoPOI, Marker> entry : SimplePoi.getInstance().weather.markers.entrySet()) {
                        if (entry.getValue().equals(marker)) {
                            correspGPoi = entry.getKey();

                            break;
                        }
                    }
                }
                if (correspGPoi != null) {
                    SimplePoi.getInstance().weather.selected = correspGPoi;
                    if (selectionListener != null) {
                        selectionListener.onResult(correspGPoi);
                    }
                } else {
                    SimplePoi.getInstance().weather.selected = null;
                }
                // Returning false keeps the map's default marker click behavior, which centers the
                // marker and opens its info window.
                return false;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(final Marker marker) {
                GenericGeoPOI correspGPoi = null;
                if (!SimplePoi.getInstance().weather.markers.isEmpty() && SimplePoi.getInstance().weather.markers.containsValue(marker)) {
                    for (final Map.Entry<GenericGeoPOI, Marker> entry : SimplePoi.getInstance().weather.markers.entrySet()) {
                        if (entry.getValue().equals(marker)) {
                            correspGPoi = entry.getKey();

                            break;
                        }
                    }
                }
                if (correspGPoi != null) {
                    // Errors while showing the dialog are only printed, and the selection stays
                    // set.
                    try {
                        final BaseDialogFragment newDialogFragment = WeatherDialog.newInstance();
                        SimplePoi.getInstance().weather.selected = correspGPoi;

                        newDialogFragment.show(getFragmentManager(), "dialog");
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        setHasOptionsMenu(true);

        // Without cached results, a known position starts a fresh load around it; with cached
        // results, a saved camera is restored, or else the cached markers are drawn and the camera
        // is centered on the user at the minimum zoom.
        if (SimplePoi.getInstance().weather.results == null || SimplePoi.getInstance().weather.results.second == null || SimplePoi.getInstance().weather.results.second.size() == 0) {
            if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
                final LatLng currentPosition =
                        AppSettings.getInstance(getActivity())
                                .currentPosition.position;

                loadPoisAround(currentPosition, false);

                placeUserMarker();
            }
        } else {
            if (SimplePoi.getInstance().cameraPosition != null) {
                // Markers are not drawn from the cache in this branch.
                map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
            } else {
                addMarkers(SimplePoi.getInstance().weather.results.second);

                // The listener is detached while the camera is moved so this move runs without it,
                // then set again.
                map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);

                SimplePoi.getInstance().cameraPosition = new CameraPosition(
                        AppSettings.getInstance(
                                getActivity().getApplicationContext())
                                .currentPosition.position,
                        getResources().getInteger(R.integer.weather__min_zoom_level), 0, 0);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
                map.setOnCameraChangeListener(createCameraListener());

            }
        }
    }


    public GoogleMap.OnCameraChangeListener createCameraListener() {
        return new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(final CameraPosition position) {
                placeUserMarker();

                // Example with a minimum of 12: the first event only records the zoom; going from
                // 13 to 11 gives the optional toast, saves a camera at zoom 12 on the same target
                // and clears the markers; panning at 11 does nothing; any event at 12 or more
                // cancels the last request and loads the visible region.
                if (lastZoom == -1 || position.zoom < getResources().getInteger(R.integer.weather__min_zoom_level)) {
                    if (lastZoom != -1) {
                        if (position.zoom != lastZoom) {
                            if (getResources().getBoolean(R.bool.parameters__show_zoom_level_reached)) {
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.global__service_not_available_zoom_level),
                                        Toast.LENGTH_LONG).show();
                            }
                            SimplePoi.getInstance().cameraPosition = new CameraPosition(position.target, getResources()
                                    .getInteger(R.integer.weather__min_zoom_level), position.tilt, position.bearing);

                            map.clear();
                            SimplePoi.getInstance().weather.markers.clear();
                        }
                    }
                } else {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new WeatherLoadTask(
                            map.getProjection().getVisibleRegion().latLngBounds,
                            AppSettings.getInstance(
                                    getActivity()).getCurrentCity()
                                    .getService(ListTypes.weatherList).url,
                            getResources().getBoolean(R.bool.parameters__use_post_method),
                            SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));

                    // The position is saved when its load starts, so onMapSetUp of a recreated
                    // fragment restores this view.
                    SimplePoi.getInstance().cameraPosition = position;

                    loadTask.execute();
                }

                // Recorded after every event, so the next event compares its zoom to this one.
                lastZoom = position.zoom;
            }
        };
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        // Reloads around the user when a map exists but has no markers, for example after they
        // were cleared below the minimum zoom.
        if (map != null && SimplePoi.getInstance().weather.markers.isEmpty()
                && AppSettings.getInstance(getActivity()).currentPosition != null) {
            loadPoisAround(AppSettings.getInstance(getActivity()).currentPosition.position, false);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept in SimplePoi rather than the Bundle; onMapSetUp reads it back.
        SimplePoi.getInstance().cameraPosition = map.getCameraPosition();
    }

    class WeatherLoadTask extends BoundsPoiRequest {
        public WeatherLoadTask(final LatLngBounds bounds, final String directory, final boolean usePostMethod, final String suffix) {
            // Inner class, so its callbacks use this fragment's map, addMarkers and
            // showNoNetworkDialog.
            super(bounds, directory, 139, usePostMethod, suffix);
        }

        @Override
        protected void runSearch() {
            showNoNetworkDialog();
        }

        protected void onPoisLoaded(final ArrayList<GenericGeoPOI> result) {
            if (result != null) {
                addMarkers(result);
            } else {
                // A null result is treated as a network failure.
                showNoNetworkDialog();
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The untyped base result is cast to a POI list and passed to onPoisLoaded, which
            // MapPoiReloadTask overrides to also place the camera.
            onPoisLoaded((ArrayList<GenericGeoPOI>) result);
        }
    }
}
