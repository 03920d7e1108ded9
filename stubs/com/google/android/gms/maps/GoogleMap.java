/* Stand-in for the Google Maps Android API v2 (not runnable here): the map. It draws nothing; it keeps its
 * camera, markers, lines and listeners in memory, so a run can read them. A camera move calls the camera
 * listener at once; a marker tap (click) does what the real map does: the click listener may take it, else
 * the camera centres on the marker and its info window shows. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	/** The whole window's view for a marker. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/** Width of the visible area in degrees at zoom 0, for a phone-sized view. */
	private static final double SPAN_AT_ZOOM_0 = 540;

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	public int mapType = 1;
	public boolean trafficEnabled;
	public OnCameraChangeListener cameraListener;
	public OnMarkerClickListener markerClickListener;
	public OnInfoWindowClickListener infoWindowClickListener;
	public OnMapClickListener mapClickListener;
	public InfoWindowAdapter infoWindowAdapter;

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.position != null)
			camera = update.position;
		else {
			LatLngBounds r = update.bounds;
			double span = Math.max(r.northeast.longitude - r.southwest.longitude,
					r.northeast.latitude - r.southwest.latitude);
			float zoom = span <= 0 ? 15 : (float) Math.floor(Math.log(SPAN_AT_ZOOM_0 / span) / Math.log(2));
			camera = new CameraPosition(new LatLng((r.northeast.latitude + r.southwest.latitude) / 2,
					(r.northeast.longitude + r.southwest.longitude) / 2), Math.min(zoom, 21), 0, 0);
		}
		if (cameraListener != null)
			cameraListener.onCameraChange(camera);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, markers);
		markers.add(m);
		return m;
	}

	public Object addPolyline(PolylineOptions options) {
		polylines.add(options);
		return options;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public Projection getProjection() {
		double lonSpan = SPAN_AT_ZOOM_0 / Math.pow(2, camera.zoom) / 2;
		double latSpan = lonSpan * 1.5 * Math.cos(Math.toRadians(camera.target.latitude));
		LatLng t = camera.target;
		return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - latSpan, t.longitude - lonSpan),
				new LatLng(t.latitude + latSpan, t.longitude + lonSpan))));
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		mapClickListener = l;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener l) {
		cameraListener = l;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerClickListener = l;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
		infoWindowClickListener = l;
	}

	/** A tap on a marker, as the user makes it. */
	public void click(Marker m) {
		boolean taken = markerClickListener != null && markerClickListener.onMarkerClick(m);
		if (!taken) {
			moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(m.getPosition(), camera.zoom, 0, 0)));
			m.showInfoWindow();
		}
	}

	/** A tap on the info window of a marker. */
	public void clickInfoWindow(Marker m) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(m);
	}
}
