/*
 * Loads train stations inside a given box for the map screen and then places the camera. It reuses
 * StationMapFragment.PoiLoadTask, which adds the markers or shows the no-network dialog when the
 * result is null. It then restores the saved zoom, tilt and bearing around the given center, or
 * fits the camera to the box. If the zoom ends up below the configured minimum, it raises it to
 * that minimum and writes the resulting position to the shared SimplePoi state.
 */
package it.zalledor.free2move.trainstation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

final class BoundsPoiLoadTask extends StationMapFragment.PoiLoadTask {
    final StationMapFragment mapFragment;
    final boolean restoreCamera;
    final LatLng center;
    final LatLngBounds fitBounds;

    BoundsPoiLoadTask(StationMapFragment mapFragment, LatLngBounds b, String url, boolean usePost, String signature, boolean restoreCamera,
            LatLng center, LatLngBounds fitBounds) {
        // PoiLoadTask is an inner class of StationMapFragment, so its constructor needs an
        // enclosing instance; the qualified super call supplies mapFragment as that instance.
        mapFragment.super(b, url, usePost, signature);
        this.mapFragment = mapFragment;
        this.restoreCamera = restoreCamera;
        this.center = center;
        this.fitBounds = fitBounds;
    }

    @Override
    protected void onPoisLoaded(final ArrayList<GenericGeoPOI> items) {

        super.onPoisLoaded(items);

        // The camera listener is removed while this method moves the camera and is set again as
        // the last step, so these moves don't run the listener's reload or marker-clearing
        // branches.
        this.mapFragment.map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);

        // Restoring needs a saved position: only its zoom, tilt and bearing are used, and the
        // target is replaced by this task's center.
        if (restoreCamera && SimplePoi.getInstance().cameraPosition != null) {
            this.mapFragment.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, SimplePoi.getInstance().cameraPosition.zoom,
                            SimplePoi.getInstance().cameraPosition.tilt, SimplePoi.getInstance().cameraPosition.bearing)));
        } else {
            // With nothing to restore, the whole search box is fitted with no padding.
            mapFragment.map.moveCamera(CameraUpdateFactory.newLatLngBounds(fitBounds, 0));
        }
        
        // Example with a minimum of 12: if fitting a wide box leaves zoom 10, the camera is moved
        // to zoom 12 on the same target, and that position is saved.
        if (mapFragment.map.getCameraPosition().zoom < mapFragment.getResources().getInteger(
                R.integer.train_station__min_zoom_level)) {
            SimplePoi.getInstance().cameraPosition = new CameraPosition(mapFragment.map.getCameraPosition().target, mapFragment.getResources().getInteger(
                    R.integer.train_station__min_zoom_level), mapFragment.map.getCameraPosition().tilt, mapFragment.map.getCameraPosition().bearing);
            mapFragment.map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
        }

        mapFragment.map.setOnCameraChangeListener(mapFragment.cameraChangeListener());
    }

    @Override
    protected void onPostExecute(Object result) {
        onPoisLoaded((ArrayList) result);
    }
}
