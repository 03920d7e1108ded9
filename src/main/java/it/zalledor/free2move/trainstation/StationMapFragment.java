/*
 * Shows train stations as markers on a map and reloads them as the camera moves. loadPoisAround
 * starts a BoundsPoiLoadTask for a radius around a point. The camera listener starts a plain
 * PoiLoadTask for the visible region when the zoom is at or above the configured minimum, and
 * clears every marker when the zoom drops below it. Markers, the selected station and the last
 * camera position live in the shared SimplePoi state, which onMapSetUp, onResume and
 * onSaveInstanceState use to restore the screen. Marker taps are mapped back to stations through
 * that shared marker map.
 */
package it.zalledor.free2move.trainstation;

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

/**
 * Implements the train station map screen, as a subclass of the base map fragment.
 * 
 */
public final class StationMapFragment extends BaseMapFragment {

    /**
     * The bounds request currently in flight; each new load replaces it, and the camera listener
     * cancels it first.
     */
    private BoundsPoiRequest poiLoadTask;
    ValueCallback<GenericGeoPOI> selectionListener = null;
    /**
     * Zoom at the previous camera change. -1 means none has been seen since the map was set up,
     * and the listener then only records the zoom.
     */
    private float previousZoom = -1;

    /**
     * Places one marker per station, working from the end of the list. A station that already has
     * a marker keeps its old one, and the new duplicate is passed to remove() straight after it is
     * added. The selected station's marker is passed to showInfoWindow().
     */
    private void addMarkers(final ArrayList<GenericGeoPOI> items) {
        for (int i = items.size() - 1; i >= 0; i--) {
            GenericGeoPOI p = items.get(i);

            final Marker marker = map.addMarker(new MarkerOptions().position(p.getLocation()).title(p.name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.train_station_pushpin)));

            if (!SimplePoi.getInstance().trainStations.markers.containsKey(p)) {
                SimplePoi.getInstance().trainStations.markers.put(p, marker);
            } else {
                marker.remove();
            }

            if (p.equals(SimplePoi.getInstance().trainStations.selected) && SimplePoi.getInstance().trainStations.markers.containsKey(p)) {
                SimplePoi.getInstance().trainStations.markers.get(p).showInfoWindow();
            }
        }
    }

    /**
     * Base request for stations inside a box. Its result adds markers or, when null, shows the
     * no-network dialog. BoundsPoiLoadTask extends it to also move the camera.
     */
    class PoiLoadTask extends BoundsPoiRequest {
        public PoiLoadTask(LatLngBounds b, String url, boolean usePost, String signature) {
            super(b, url, 108, usePost, signature);
        }

        protected void onPoisLoaded(final ArrayList<GenericGeoPOI> items) {

            if (items != null) {
                addMarkers(items);
            } else {
                runSearch();
            }
        }

        @Override
        protected void runSearch() {
            showNoNetworkDialog();
        }

        @Override
        protected void onPostExecute(Object result) {
            onPoisLoaded((ArrayList) result);
        }
    }

    public static StationMapFragment newInstance() {
        return new StationMapFragment();
    }

    final void loadPoisAround(final LatLng center, final boolean fromSave) {

        // Both the map and the marker map are cleared, so the duplicate check in addMarkers starts
        // empty.
        map.clear();
        SimplePoi.getInstance().trainStations.markers.clear();

        // The search box is a circle of the default radius around center, clipped to the current
        // city's bounds; the same box is later used to fit the camera.
        final LatLngBounds bounds = GeoUtils.clipCircleBounds(center,
                getResources().getInteger(R.integer.preferences__train_station_radius_default), AppSettings
                        .getInstance(getActivity()).getCurrentCity().bounds);

        // fromSave decides whether the task restores the saved zoom around center or fits the
        // camera to the box.
        poiLoadTask = new BoundsPoiLoadTask(this, bounds, AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.trainStationList).url,
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)), fromSave, center, bounds);
        poiLoadTask.execute();
    }

    @Override
    public void onMapSetUp() {
        // A new map holds none of the markers of an earlier one.
        SimplePoi.getInstance().trainStations.markers.clear();

        // Resetting the sentinel means the first camera change after setup only records the zoom,
        // without loading or clearing.
        previousZoom = -1;

        map.setOnCameraChangeListener(cameraChangeListener());

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(final Marker marker) {

                GenericGeoPOI poi = null;

                // Markers are keyed by station, so the station is found by scanning the entries
                // for the tapped marker.
                if (!SimplePoi.getInstance().trainStations.markers.isEmpty()
                        && SimplePoi.getInstance().trainStations.markers.containsValue(marker)) {

                    for (final Map.Entry<GenericGeoPOI, Marker> entry : SimplePoi.getInstance().trainStations.markers
                            .entrySet()) {

                        if (entry.getValue().equals(marker)) {
                            poi = entry.getKey();
                            break;
                        }
                    }
                }

                if (poi != null) {
                    SimplePoi.getInstance().trainStations.selected = poi;
                    if (selectionListener != null) {
                        selectionListener.onResult(poi);
                    }
                }

                // Returning false keeps the map's default marker behavior, which centers the
                // camera and opens the info window.
                return false;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(final Marker marker) {

                GenericGeoPOI poi = null;

                if (!SimplePoi.getInstance().trainStations.markers.isEmpty()
                        && SimplePoi.getInstance().trainStations.markers.containsValue(marker)) {

                    for (final Map.Entry<GenericGeoPOI, Marker> entry : SimplePoi.getInstance().trainStations.markers
                            .entrySet()) {

                        if (entry.getValue().equals(marker)) {
                            poi = entry.getKey();
                            break;
                        }
                    }
                }

                if (poi != null) {

                    // Any exception while showing the dialog is printed and not rethrown.
                    try {

                        final BaseDialogFragment dialogFragment = DialogFactory.newInstance();

                        SimplePoi.getInstance().trainStations.selected = poi;
                        dialogFragment.show(getFragmentManager(), "dialog");

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });

        setHasOptionsMenu(true);

        // With cached results and a saved camera, only the camera is moved, and no markers are
        // added on this path.
        if (SimplePoi.getInstance().trainStations.results != null
                && SimplePoi.getInstance().trainStations.results.second != null
                && SimplePoi.getInstance().trainStations.results.second.size() != 0) {

            if (SimplePoi.getInstance().cameraPosition != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
            } else {

                addMarkers(SimplePoi.getInstance().trainStations.results.second);

                // The listener is detached while the camera moves to the user's position at the
                // minimum zoom, and attached again afterwards.
                map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);

                SimplePoi.getInstance().cameraPosition = new CameraPosition(AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position,
                        getResources().getInteger(R.integer.train_station__min_zoom_level), 0, 0);

                map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));

                map.setOnCameraChangeListener(cameraChangeListener());
            }

        } else if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {

            final LatLng position = AppSettings.getInstance(getActivity()).currentPosition.position;

            // Without cached results, stations are loaded around the current position and the
            // camera is fitted to the search box.
            loadPoisAround(position, false);
            placeUserMarker();
        }
    }

    public GoogleMap.OnCameraChangeListener cameraChangeListener() {
        return new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(com.google.android.gms.maps.model.CameraPosition position) {

                // The user marker is placed again on every camera change, before the zoom checks.
                placeUserMarker();

                // At or above the minimum zoom, the previous request is cancelled and the visible
                // region is loaded. Markers are not cleared here; addMarkers drops duplicates of
                // stations already shown.
                if (previousZoom != -1 && position.zoom >= getResources().getInteger(R.integer.train_station__min_zoom_level)) {

                    if (poiLoadTask != null) {
                        poiLoadTask.cancel(true);
                    }
                    poiLoadTask = new PoiLoadTask(map.getProjection().getVisibleRegion().latLngBounds, AppSettings
                            .getInstance(getActivity()).getCurrentCity().getService(ListTypes.trainStationList).url,
                            getResources().getBoolean(R.bool.parameters__use_post_method),
                            SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
                    SimplePoi.getInstance().cameraPosition = position;

                    poiLoadTask.execute();

                } else if (previousZoom != -1 && position.zoom < getResources().getInteger(R.integer.train_station__min_zoom_level)) {
                    // Example with a minimum of 12: moving from 13 to 11 clears the markers and
                    // saves the camera at zoom 12. Panning while still at 11 changes nothing
                    // because the zoom is unchanged.
                    if (position.zoom != previousZoom) {
                        if (getResources().getBoolean(R.bool.parameters__show_zoom_level_reached)) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.global__service_not_available_zoom_level),
                                    Toast.LENGTH_LONG).show();
                        }

                        SimplePoi.getInstance().cameraPosition = new CameraPosition(position.target,
                                getResources().getInteger(R.integer.train_station__min_zoom_level), position.tilt, position.bearing);
                        map.clear();
                        SimplePoi.getInstance().trainStations.markers.clear();
                    }
                }
                previousZoom = position.zoom;
            }
        };
    }

    @Override
    public void onDestroy() {

        if (poiLoadTask != null) {
            poiLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (this.map != null) {
            // Reloads around the current position when the map exists but holds no markers, for
            // instance after the zoom-out branch cleared them.
            if (SimplePoi.getInstance().trainStations.markers.isEmpty()
                    && AppSettings.getInstance(getActivity()).currentPosition != null) {
                loadPoisAround(AppSettings.getInstance(getActivity()).currentPosition.position, false);
            }
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle inTragedyBundle) {
        super.onSaveInstanceState(inTragedyBundle);

        if (this.map != null) {
            // The camera is kept in shared state rather than in the Bundle; onMapSetUp and
            // BoundsPoiLoadTask read it back.
            SimplePoi.getInstance().cameraPosition = this.map.getCameraPosition();
        }
    }

}
