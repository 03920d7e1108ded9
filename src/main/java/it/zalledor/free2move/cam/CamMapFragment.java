/*
 * Shows cams as map markers and keeps them in step with the camera. loadCamsNear clears the map
 * and the shared marker table, fetches cams in a radius around a point clipped to the city bounds,
 * adds their markers and then positions the camera. Camera changes at or above the minimum zoom
 * reload cams for the visible region, and zooming below it clears the markers. The shared store
 * maps each cam to its marker, and marker and info-window clicks look the cam up there to set the
 * shared selection, then notify the listener or open a cam dialog. The camera listener is detached
 * during the code's own camera moves and attached again afterwards.
 */
package it.zalledor.free2move.cam;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.cam.CamListTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class CamMapFragment extends BaseMapFragment {

    /**
     * Cam list task whose result is turned into markers. A null result and runSearch both lead to
     * the no-network dialog.
     */
    class CamLoadTask extends CamListTask {

        public CamLoadTask(LatLngBounds bounds, String url, boolean usePost,
                String signature) {
            super(bounds, url, usePost, signature);

        }

        @Override
        protected final void runSearch() {

            showNoNetworkDialog();
        }

        protected void onCamsLoaded(ArrayList<Cam> cams) {
            if (cams != null) {
                addMarkers(cams);
                return;
            }
            showNoNetworkDialog();
        }

        @Override
        protected void onPostExecute(Object result) {
            onCamsLoaded((ArrayList) result);
        }
    }

    /**
     * Latest cam request, cancelled with interruption in onDestroy.
     */
    private CamListTask loader;
    /**
     * Notified with the cam whose marker was clicked, when set.
     */
    ValueCallback<Cam> listener;
    /**
     * -1 means no camera change has been seen since the map was set up. The first change after
     * that only records its zoom and never reloads or clears.
     */
    private float lastZoom = -1.0F;

    public CamMapFragment() {
        this.loader = null;
        this.listener = null;
    }

    private void addMarkers(ArrayList<Cam> cams) {
        // Walks from the last cam to the first. When two list entries are equal cams, the later
        // one in the list keeps its marker.
        int i = cams.size() - 1;
        while (i >= 0) {
            Cam cam = (Cam) cams.get(i);
            // The marker is added to the map before the duplicate check below decides whether it
            // stays.
            Marker marker = this.map.addMarker(new MarkerOptions().position(cam.getLocation())
                    .title(cam.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.cam_pushpin)));
            // A cam that already has a marker keeps it; the new one is dropped again.
            if (!SimplePoi.getInstance().cams.markers.containsKey(cam)) {
                SimplePoi.getInstance().cams.markers.put(cam, marker);
            } else {
                marker.remove();
            }
            // The selected cam's marker gets the showInfoWindow() call only when that cam has a stored marker.
            if (cam.equals(SimplePoi.getInstance().cams.selected)
                    && SimplePoi.getInstance().cams.markers.containsKey(cam)) {
                marker.showInfoWindow();
            }
            i -= 1;
        }
    }

    public static CamMapFragment newInstance() {
        return new CamMapFragment();
    }

    /**
     * With restoreCamera and a saved position, the camera keeps the saved zoom, tilt and bearing
     * but is centered on center. Otherwise it fits the search bounds.
     */
    final void loadCamsNear(final LatLng center, final boolean restoreCamera) {
        this.map.clear();
        SimplePoi.getInstance().cams.markers.clear();
        // Search area: a circle of the default cam radius around center, clipped by GeoUtils to
        // the current city's bounds.
        final LatLngBounds bounds = GeoUtils.clipCircleBounds(center, getResources().getInteger(R.integer.preferences__cam_radius_default),
                AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
        // Subclassed so that the camera is positioned only after the markers have been added.
        this.loader = new CamLoadTask(bounds, AppSettings.getInstance(getActivity())
                .getCurrentCity().getService(ListTypes.camList).url, getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
            @Override
            protected final void onCamsLoaded(ArrayList<Cam> cams) {
                super.onCamsLoaded(cams);
                // The camera listener is removed while the camera is moved here. These moves
                // therefore cannot trigger a reload or clear in cameraChangeListener.
                CamMapFragment.this.map.setOnCameraChangeListener(null);
                if ((restoreCamera) && (SimplePoi.getInstance().cameraPosition != null)) {
                    CamMapFragment.this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition(center,
                            SimplePoi.getInstance().cameraPosition.zoom, SimplePoi.getInstance().cameraPosition.tilt,
                            SimplePoi.getInstance().cameraPosition.bearing)));
                }

                else {
                    // Fits the whole search bounds with no padding.
                    CamMapFragment.this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 0));
                }
                // Never stay below the minimum zoom level at which cams are shown.
                if (CamMapFragment.this.map.getCameraPosition().zoom < CamMapFragment.this.getResources().getInteger(R.integer.cam__min_zoom_level)) {
                    // Raises the zoom to the minimum and saves that position, keeping target, tilt
                    // and bearing. For example, zoom 11 with a minimum of 14 moves the camera to
                    // zoom 14.
                    SimplePoi.getInstance().cameraPosition = new CameraPosition(
                        CamMapFragment.this.map.getCameraPosition().target,
                                        CamMapFragment.this.getResources().getInteger(R.integer.cam__min_zoom_level),
                                        CamMapFragment.this.map.getCameraPosition().tilt,
                                        CamMapFragment.this.map.getCameraPosition().bearing);
                    CamMapFragment.this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
                }
                // The listener is attached again only after all camera moves for this load.
                CamMapFragment.this.map.setOnCameraChangeListener(CamMapFragment.this.cameraChangeListener());
            }

            @Override
            protected final void onPostExecute(Object result) {
                onCamsLoaded((ArrayList) result);
            }
        };
        this.loader.execute(new Void[0]);
    }

    @Override
    public final void onMapSetUp() {
        // A new map holds none of the markers of an earlier one.
        SimplePoi.getInstance().cams.markers.clear();
        // Resets lastZoom so that the first camera change after setup is only recorded.
        this.lastZoom = -1.0F;
        this.map.setOnCameraChangeListener(cameraChangeListener());
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public final boolean onMarkerClick(Marker marker) {
                Cam cam1;
                // Look up the cam bound to the clicked marker.
                if ((!SimplePoi.getInstance().cams.markers.isEmpty()) && (SimplePoi.getInstance().cams.markers.containsValue(marker)))
                {
                    // The loop leaves entry null unless an entry's marker equals the clicked
                    // one.
                    Iterator entries = SimplePoi.getInstance().cams.markers
                    .entrySet().iterator();
                    Object entry = null;

                    while (entries.hasNext()) {
                        entry = (Map.Entry) entries.next();
                        if (((Marker) ((Map.Entry) entry).getValue()).equals(marker)) {
                            break;
                        }
                        entry = null;
                    }

                    cam1 = null;
                    if (entry != null) {
                        cam1 = (Cam) ((Map.Entry) entry).getKey();
                    }

                }

                else {
                    cam1 = null;
                }

                // A click on a marker with no cam in the table changes nothing.
                if (cam1 != null) {
                    SimplePoi.getInstance().cams.selected = cam1;
                    if (listener != null) {
                        listener.onResult(cam1);
                    }
                }

                // Returning false lets the map apply its default marker click behaviour as well.
                return false;
            }
        });
        this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public final void onInfoWindowClick(Marker marker) {
                Cam cam;
                // Look up the cam bound to the clicked marker.
                if ((!SimplePoi.getInstance().cams.markers.isEmpty()) && (SimplePoi.getInstance().cams.markers.containsValue(marker)))
                {
                    Iterator entries = SimplePoi.getInstance().cams.markers
                    .entrySet().iterator();
                    Object entry = null;

                    while (entries.hasNext()) {
                        entry = (Map.Entry) entries.next();
                        if (((Marker) ((Map.Entry) entry).getValue()).equals(marker)) {
                            break;
                        }
                        entry = null;
                    }

                    cam = null;
                    if (entry != null) {
                        cam = (Cam) ((Map.Entry) entry).getKey();
                    }

                }

                else {
                    cam = null;
                }

                if (cam != null) {

                    // Any exception while showing the dialog is printed, and the click is
                    // otherwise ignored.
                    try {

                        BaseDialogFragment dialog = CamDialog
                                                                     .newInstance();
                        // The selection is set before the dialog is shown.
                        SimplePoi.getInstance().cams.selected = cam;
                        dialog.show(getFragmentManager(),
                                                     "dialog");

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        setHasOptionsMenu(true);
        // With no shared cams and a current position, cams are loaded around that position. This
        // branch is also the only place here where the info window adapter is set before the first
        // camera change.
        if ((SimplePoi.getInstance().cams.results == null) || (SimplePoi.getInstance().cams.results.second == null)
                || (SimplePoi.getInstance().cams.results.second.size() == 0)) {
            if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
                loadCamsNear(
                    AppSettings.getInstance(getActivity()).currentPosition.position,
                    false);
                this.map.setInfoWindowAdapter(new it.zalledor.free2move.TitleInfoWindowAdapter(getActivity()));
            }
        }

        else {
            // A saved camera position is restored on its own and the method returns without adding
            // markers from the shared results.
            if (SimplePoi.getInstance().cameraPosition != null) {
                this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
                return;
            }
            // Without a saved position, the stored cams get markers and the camera moves to the
            // current position at the minimum zoom, with the listener detached during the move.
            addMarkers(SimplePoi.getInstance().cams.results.second);
            this.map.setOnCameraChangeListener(null);
            SimplePoi.getInstance().cameraPosition = new CameraPosition(
                AppSettings.getInstance(getActivity()
                                                  .getApplicationContext())
                 .currentPosition.position,
                getResources()
                .getInteger(R.integer.cam__min_zoom_level), 0.0F,
                0.0F);
            this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
            this.map.setOnCameraChangeListener(cameraChangeListener());
        }
    }

    public final GoogleMap.OnCameraChangeListener cameraChangeListener() {
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public final void onCameraChange(CameraPosition cameraposition) {
                // A new title info window adapter is set on every camera change.
                CamMapFragment.this.map.setInfoWindowAdapter(new it.zalledor.free2move.TitleInfoWindowAdapter(getActivity()));
                // Cams are reloaded for the visible area only at or above the minimum zoom level.
                if (lastZoom != -1.0F && cameraposition.zoom >= getResources()
                        .getInteger(R.integer.cam__min_zoom_level)) {
                    // Reloads cams for the visible region and saves this camera position. Markers
                    // are added on top of the existing ones, and addMarkers drops any duplicates.
                    loader = new CamLoadTask(CamMapFragment.this.map.getProjection().getVisibleRegion().latLngBounds, AppSettings
                            .getInstance(getActivity()).getCurrentCity()
                            .getService(ListTypes.camList).url, getResources()
                            .getBoolean(R.bool.parameters__use_post_method),
                            SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
                    SimplePoi.getInstance().cameraPosition = cameraposition;
                    loader.execute(new Void[0]);

                } else {
                    // Zooming below the minimum, with a zoom that differs from the last one,
                    // optionally shows a toast. It then saves the position raised to the minimum
                    // zoom and clears both the map and the marker table.
                    if (lastZoom != -1.0F && cameraposition.zoom < getResources()
                            .getInteger(R.integer.cam__min_zoom_level) &&
                            cameraposition.zoom != lastZoom) {
                        if (getResources().getBoolean
                                (R.bool.parameters__show_zoom_level_reached)) {
                            String s = getResources().getString
                                       (R.string.global__service_not_available_zoom_level);
                            Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                        }
                        SimplePoi.getInstance().cameraPosition = new CameraPosition(
                            cameraposition.target, getResources()
                            .getInteger(R.integer.cam__min_zoom_level),
                            cameraposition.tilt, cameraposition.bearing);
                        map.clear();
                        SimplePoi.getInstance().cams.markers.clear();
                    }
                }

                // Recorded after every change, including the first one after setup.
                lastZoom = cameraposition.zoom;
            }
        };
    }

    @Override
    public final void onDestroy() {
        // Cancels the latest cam request, with interruption.
        if (this.loader != null) {
            this.loader.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * If the markers were lost, they are reloaded on resume when a current position is set.
     */
    @Override
    public final void onResume() {
        if ((this.map != null) && (SimplePoi.getInstance().cams.markers.isEmpty())
                && (AppSettings.getInstance(getActivity()).currentPosition != null)) {
            loadCamsNear(
                AppSettings.getInstance(getActivity()).currentPosition.position,
                false);
        }
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera so that onMapSetUp can restore it when the fragment is set up again.
        SimplePoi.getInstance().cameraPosition = this.map.getCameraPosition();
    }

}
