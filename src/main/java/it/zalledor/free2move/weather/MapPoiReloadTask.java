/*
 * Loads weather POIs for a search area and then places the map camera; it is the map fragment's
 * WeatherLoadTask subclass, created by loadPoisAround. The inherited onPoisLoaded adds the markers
 * first. This override then either keeps the zoom, tilt and bearing saved in SimplePoi around the
 * given position or fits the given bounds. It then raises the zoom to the configured minimum when
 * needed, and the camera listener is detached during these moves.
 */
package it.zalledor.free2move.weather;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

final class MapPoiReloadTask extends WeatherMapFragment.WeatherLoadTask {
    final WeatherMapFragment fragment;
    /**
     * Camera target used only when keepZoom is true and SimplePoi holds a saved camera;
     * cameraBounds is fitted otherwise.
     */
    final LatLng position;
    final LatLngBounds cameraBounds;
    final boolean keepZoom;

    MapPoiReloadTask(final WeatherMapFragment fragment,
                     final LatLngBounds searchBounds, final String url,
                     final boolean usePostMethod, final String signature,
                     final boolean preserveCurrentZoom, final LatLng currentPosition, final LatLngBounds bounds) {
        // fragment.super binds the inner WeatherLoadTask to this fragment, so its addMarkers and
        // showNoNetworkDialog calls act on that fragment's map.
        fragment.super(searchBounds, url, usePostMethod, signature);

        this.fragment = fragment;
        this.keepZoom = preserveCurrentZoom;
        this.position = currentPosition;
        this.cameraBounds = bounds;
    }

    @Override
    protected void onPoisLoaded(final ArrayList<GenericGeoPOI> result) {
        super.onPoisLoaded(result);

        // The fragment's camera listener starts a new load or clears markers on camera changes; it
        // is removed here and restored at the end so the moves below run without it.
        fragment.map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);

        if (keepZoom && SimplePoi.getInstance().cameraPosition != null) {
            final CameraPosition preserveCamera = new CameraPosition(
                    position,
                    SimplePoi.getInstance().cameraPosition.zoom,
                    SimplePoi.getInstance().cameraPosition.tilt,
                    SimplePoi.getInstance().cameraPosition.bearing);

            fragment.map.moveCamera(CameraUpdateFactory
                    .newCameraPosition(preserveCamera));
        } else {
            fragment.map.moveCamera(CameraUpdateFactory
                    .newLatLngBounds(cameraBounds, 0));
        }

        // Example: if fitting the bounds gives zoom 10 and the configured minimum is 12, the
        // camera is moved again to zoom 12 on the same target, tilt and bearing, and that position
        // is saved in SimplePoi.
        if (fragment.map.getCameraPosition().zoom < fragment.getResources().getInteger(R.integer.weather__min_zoom_level)) {
            SimplePoi.getInstance().cameraPosition = new CameraPosition(
                    fragment.map.getCameraPosition().target, fragment
                    .getResources().getInteger(R.integer.weather__min_zoom_level),
                    fragment.map.getCameraPosition().tilt, fragment.map.getCameraPosition().bearing);

            fragment.map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
        }

        fragment.map.setOnCameraChangeListener(fragment.createCameraListener());
    }

    @Override
    protected void onPostExecute(final Object result) {
        // The base request's result is cast to a POI list; a null result reaches the inherited
        // onPoisLoaded, which reports it with the no-network dialog before the camera is still
        // placed.
        onPoisLoaded((ArrayList<GenericGeoPOI>) result);
    }
}
