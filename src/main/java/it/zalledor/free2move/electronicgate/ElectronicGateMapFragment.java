/*
 * Shows electronic gates as map markers, loaded by bounding box and kept in the shared
 * SimplePoi.electronicGates cache along with the last camera position. onMapSetUp wires the
 * marker, info-window and camera listeners, then either loads gates around the current position or
 * restores them from the cache. A camera change at or above the minimum zoom reloads the visible
 * region, while zooming below it clears the markers. Camera moves made by the code itself detach
 * the camera listener first so they do not start loads.
 */
package it.zalledor.free2move.electronicgate;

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
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Map of electronic gates. Markers are kept in SimplePoi's markers map so they can be found from a
 * marker click and reused across recreation.
 */
public final class ElectronicGateMapFragment
extends BaseMapFragment {
    /**
     * Receives the POI of a clicked marker. May be null.
     */
    ValueCallback<GenericGeoPOI> listener = null;
    /**
     * Most recent bounds request. A camera-driven load cancels it before replacing it.
     */
    private BoundsPoiRequest loadTask;
    /**
     * Zoom of the previous camera event, or -1 when there has been none since setup.
     */
    private float lastZoom = -1.0f;

    @Override
    public final void onMapSetUp() {
        // A new map holds none of the markers of an earlier one.
        SimplePoi.getInstance().electronicGates.markers.clear();
        // With -1 here, the first camera event after setup only records its zoom and starts no
        // load.
        this.lastZoom = -1.0f;
        this.map.setOnCameraChangeListener(this.createCameraListener());
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

            @Override
            public final boolean onMarkerClick(Marker marker) {
                GenericGeoPOI poiLevy = null;
                // Reverse lookup from marker to POI by scanning the entries; a marker that is not
                // in markers clears the selection.
                if (!SimplePoi.getInstance().electronicGates.markers.isEmpty() && SimplePoi.getInstance().electronicGates.markers.containsValue(marker)) {
                    Iterator<Map.Entry<GenericGeoPOI, Marker>> iterator = SimplePoi.getInstance().electronicGates.markers.entrySet().iterator();
                    do {
                        if (!iterator.hasNext()) break;
                        Map.Entry<GenericGeoPOI, Marker> entry = iterator.next();
                        if (!entry.getValue().equals(marker)) continue;
                        poiLevy = entry.getKey();
                        break;
                    } while (true);
                }
                if (poiLevy != null) {
                    SimplePoi.getInstance().electronicGates.selected = poiLevy;
                    if (ElectronicGateMapFragment.this.listener != null) {
                        ElectronicGateMapFragment.this.listener.onResult(poiLevy);
                    }
                } else {
                    SimplePoi.getInstance().electronicGates.selected = null;
                }
                // Returning false keeps the map's default marker-click behavior, which centers the
                // camera on the marker and opens its info window.
                return false;
            }
        });
        this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

            @Override
            public final void onInfoWindowClick(Marker marker) {
                // Looks up the POI of the clicked info window's marker the same way as a marker
                // click, but leaves the selection unchanged when no POI is found.
                GenericGeoPOI poiLevy = null;
                if (!SimplePoi.getInstance().electronicGates.markers.isEmpty() && SimplePoi.getInstance().electronicGates.markers.containsValue(marker)) {
                    Iterator<Map.Entry<GenericGeoPOI, Marker>> iterator = SimplePoi.getInstance().electronicGates.markers.entrySet().iterator();
                    do {
                        if (!iterator.hasNext()) break;
                        Map.Entry<GenericGeoPOI, Marker> entry = iterator.next();
                        if (!entry.getValue().equals(marker)) continue;
                        poiLevy = entry.getKey();
                        break;
                    } while (true);
                }
                if (poiLevy != null) {
                    // Any exception from opening the dialog is printed, and the click is otherwise
                    // ignored.
                    try {
                        BaseDialogFragment dialog = ElectronicGateDetailsFragment.newInstance();
                        SimplePoi.getInstance().electronicGates.selected = poiLevy;
                        dialog.show(ElectronicGateMapFragment.this.getFragmentManager(), "dialog");
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });
        this.setHasOptionsMenu(true);
        if (SimplePoi.getInstance().electronicGates.results == null || SimplePoi.getInstance().electronicGates.results.second == null || SimplePoi.getInstance().electronicGates.results.second.size() == 0) {
            // Without a known position there is nothing to center on, so setup stops here.
            if (AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition == null) return;
            this.loadPoisAround(AppSettings.getInstance(this.getActivity()).currentPosition.position, false);
            this.placeUserMarker();
        } else {
            // A saved camera position is restored as it is, and setup ends without adding the
            // cached markers.
            if (SimplePoi.getInstance().cameraPosition != null) {
                this.map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
                return;
            }
            this.addMarkers(SimplePoi.getInstance().electronicGates.results.second);
            // Detaches the listener while the camera jumps to the current position at the minimum
            // zoom, so this move starts no load, then attaches it again.
            this.map.setOnCameraChangeListener(null);
            SimplePoi.getInstance().cameraPosition = new CameraPosition(AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition.position, this.getResources().getInteger(R.integer.electronic_gate__min_zoom_level), 0.0f, 0.0f);
            this.map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
            this.map.setOnCameraChangeListener(this.createCameraListener());
        }
    }

    private void addMarkers(ArrayList<GenericGeoPOI> arrayList) {
        // Walks the list from last to first, adding a new marker for every POI before the
        // duplicate check.
        int n = arrayList.size() - 1;
        while (n >= 0) {
            GenericGeoPOI poiCCGas = arrayList.get(n);
            Marker marker = this.map.addMarker(new MarkerOptions().position(poiCCGas.getLocation()).title(poiCCGas.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.electronic_gate_pushpin)));
            // A POI already in markers keeps its existing marker, and the duplicate marker just added
            // is passed to marker.remove().
            if (!SimplePoi.getInstance().electronicGates.markers.containsKey(poiCCGas)) {
                SimplePoi.getInstance().electronicGates.markers.put(poiCCGas, marker);
            } else {
                marker.remove();
            }
            // Opens the info window on the selected gate's marker when it is placed.
            if (poiCCGas.equals(SimplePoi.getInstance().electronicGates.selected) && SimplePoi.getInstance().electronicGates.markers.containsKey(poiCCGas)) {
                marker.showInfoWindow();
            }
            --n;
        }
    }

    public static ElectronicGateMapFragment newInstance() {
        return new ElectronicGateMapFragment();
    }

    final void loadPoisAround(final LatLng latLng, final boolean bl) {
        // Clears the map and the marker cache before the request, so only the new results remain.
        this.map.clear();
        SimplePoi.getInstance().electronicGates.markers.clear();
        // The area is a circle of the default radius around latLng, clipped to the current city's
        // bounds.
        final LatLngBounds latLngBounds = GeoUtils.clipCircleBounds(latLng, this.getResources().getInteger(R.integer.preferences__electronic_gate_radius_default), AppSettings.getInstance(this.getActivity()).getCurrentCity().bounds);
        this.loadTask = new PoiLoadTask(latLngBounds, AppSettings.getInstance(this.getActivity()).getCurrentCity().getService(ListTypes.electronicGateList).url, this.getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(this.getString(R.string.parameters__authentication_password))){

            @Override
            protected final void onPostExecute(Object arrayList) {
                // The superclass adds the markers, or shows the no-network dialog when there is no
                // result.
                super.onPostExecute(arrayList);
                ElectronicGateMapFragment.this.map.setOnCameraChangeListener(null);
                // With bl set and a saved camera, the camera keeps its zoom, tilt and bearing but
                // centers on latLng. Otherwise it fits the loaded bounds with no padding.
                if (bl && SimplePoi.getInstance().cameraPosition != null) {
                    ElectronicGateMapFragment.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, SimplePoi.getInstance().cameraPosition.zoom, SimplePoi.getInstance().cameraPosition.tilt, SimplePoi.getInstance().cameraPosition.bearing)));
                } else {
                    ElectronicGateMapFragment.this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                }
                // A fit that ends below the minimum zoom is raised to it at the same target, and
                // that position is saved. For example, zoom 12 with a minimum of 14 becomes 14.
                if (ElectronicGateMapFragment.this.map.getCameraPosition().zoom < ElectronicGateMapFragment.this.getResources().getInteger(R.integer.electronic_gate__min_zoom_level)) {
                    SimplePoi.getInstance().cameraPosition = new CameraPosition(ElectronicGateMapFragment.this.map.getCameraPosition().target, ElectronicGateMapFragment.this.getResources().getInteger(R.integer.electronic_gate__min_zoom_level), ElectronicGateMapFragment.this.map.getCameraPosition().tilt, ElectronicGateMapFragment.this.map.getCameraPosition().bearing);
                    ElectronicGateMapFragment.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
                }
                ElectronicGateMapFragment.this.map.setOnCameraChangeListener(ElectronicGateMapFragment.this.createCameraListener());
            }

        };
        this.loadTask.execute(new Void[0]);
    }

    public final GoogleMap.OnCameraChangeListener createCameraListener() {
        return new GoogleMap.OnCameraChangeListener(){

            @Override
            public final void onCameraChange(CameraPosition cameraPosition) {
                // The user marker is redrawn on every camera change.
                ElectronicGateMapFragment.this.placeUserMarker();
                // At or above the minimum zoom, the visible region is reloaded without clearing
                // the map. Gates already in the marker cache keep their markers because of
                // addMarkers' duplicate check.
                if (ElectronicGateMapFragment.this.lastZoom != -1.0f && cameraPosition.zoom >= ElectronicGateMapFragment.this.getResources().getInteger(R.integer.electronic_gate__min_zoom_level)) {
                    if (ElectronicGateMapFragment.this.loadTask != null) {
                        ElectronicGateMapFragment.this.loadTask.cancel(true);
                    }
                    ElectronicGateMapFragment.this.loadTask = new PoiLoadTask(ElectronicGateMapFragment.this.map.getProjection().getVisibleRegion().latLngBounds, AppSettings.getInstance(ElectronicGateMapFragment.this.getActivity()).getCurrentCity().getService(ListTypes.electronicGateList).url, ElectronicGateMapFragment.this.getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(ElectronicGateMapFragment.this.getString(R.string.parameters__authentication_password)));
                    SimplePoi.getInstance().cameraPosition = cameraPosition;
                    ElectronicGateMapFragment.this.loadTask.execute(new Void[0]);
                } else if (ElectronicGateMapFragment.this.lastZoom != -1.0f && cameraPosition.zoom < ElectronicGateMapFragment.this.getResources().getInteger(R.integer.electronic_gate__min_zoom_level) && cameraPosition.zoom != ElectronicGateMapFragment.this.lastZoom) {
                    if (ElectronicGateMapFragment.this.getResources().getBoolean(R.bool.parameters__show_zoom_level_reached)) {
                        Toast.makeText(ElectronicGateMapFragment.this.getActivity(), ElectronicGateMapFragment.this.getResources().getString(R.string.global__service_not_available_zoom_level), Toast.LENGTH_LONG).show();
                    }
                    SimplePoi.getInstance().cameraPosition = new CameraPosition(cameraPosition.target, ElectronicGateMapFragment.this.getResources().getInteger(R.integer.electronic_gate__min_zoom_level), cameraPosition.tilt, cameraPosition.bearing);
                    ElectronicGateMapFragment.this.map.clear();
                    SimplePoi.getInstance().electronicGates.markers.clear();
                }
                // Recorded after both branches, so the next event compares against this zoom.
                ElectronicGateMapFragment.this.lastZoom = cameraPosition.zoom;
            }

        };
    }

    @Override
    public final void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        // A resume with no markers reloads around the current position, when currentPosition
        // is set.
        if (this.map != null && SimplePoi.getInstance().electronicGates.markers.isEmpty() && AppSettings.getInstance(this.getActivity()).currentPosition != null) {
            this.loadPoisAround(AppSettings.getInstance(this.getActivity()).currentPosition.position, false);
        }
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in the singleton rather than in outState; onMapSetUp reads it back from there.
        SimplePoi.getInstance().cameraPosition = this.map.getCameraPosition();
    }

    /**
     * Bounds request that hands its results to addMarkers. Both runSearch and a null result show
     * the no-network dialog.
     */
    class PoiLoadTask
    extends BoundsPoiRequest {
        public PoiLoadTask(LatLngBounds latLngBounds, String string, boolean bl, String string2) {
            super(latLngBounds, string, 122, bl, string2);
        }

        @Override
        protected final void runSearch() {
            ElectronicGateMapFragment.this.showNoNetworkDialog();
        }

        protected void onPostExecute(Object arrayList) {
            if (arrayList != null) {
                ElectronicGateMapFragment.this.addMarkers((ArrayList<GenericGeoPOI>) arrayList);
                return;
            }
            ElectronicGateMapFragment.this.showNoNetworkDialog();
        }
    }

}
