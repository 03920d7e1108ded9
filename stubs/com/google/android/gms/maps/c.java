/* Stand-in for the Google Maps Android API v2 (not runnable here): the map under its obfuscated name. It draws
 * nothing; it keeps its camera, markers, lines and listeners in memory, so a run can read them. A camera move
 * calls the camera listener at once; a marker tap (click) does what the real map does: the click listener may
 * take it, else the camera centres on the marker and its info window shows. */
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

public class c {
	/** InfoWindowAdapter: the whole window's view for a marker. */
	public interface a {
		default View a(com.google.android.gms.maps.model.c marker) {
			return null;
		}

		default View a(Marker marker) {
			return a((com.google.android.gms.maps.model.c) marker);
		}

		default View getInfoWindow(Marker marker) {
			return a(marker);
		}
	}

	/** OnCameraChangeListener. */
	public interface b {
		void a(CameraPosition position);
	}

	/** OnMarkerClickListener. */
	public interface e {
		default boolean a(com.google.android.gms.maps.model.c marker) {
			return false;
		}

		default boolean a(Marker marker) {
			return a((com.google.android.gms.maps.model.c) marker);
		}
	}

	/** OnInfoWindowClickListener. */
	public interface c_2 {
		default void a(com.google.android.gms.maps.model.c marker) {
		}

		default void a(Marker marker) {
			a((com.google.android.gms.maps.model.c) marker);
		}
	}

	/** Width of the visible area in degrees at zoom 0, for a phone-sized view. */
	private static final double SPAN_AT_ZOOM_0 = 540;

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	public int mapType = 1;
	public boolean trafficEnabled;
	public Object cameraListener, markerClickListener, infoWindowClickListener, mapClickListener;
	public a infoWindowAdapter;

	public CameraPosition a() {
		return camera;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void a(CameraUpdate update) {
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
		if (cameraListener instanceof b)
			((b) cameraListener).a(camera);
		else if (cameraListener != null)
			((GoogleMap.OnCameraChangeListener) cameraListener).onCameraChange(camera);
	}

	public void moveCamera(CameraUpdate update) {
		a(update);
	}

	public Marker a(MarkerOptions options) {
		Marker m = new Marker(options, markers);
		markers.add(m);
		return m;
	}

	public Marker addMarker(MarkerOptions options) {
		return a(options);
	}

	public Object a(PolylineOptions options) {
		polylines.add(options);
		return options;
	}

	public Object addPolyline(PolylineOptions options) {
		return a(options);
	}

	public void b() {
		markers.clear();
		polylines.clear();
	}

	public void clear() {
		b();
	}

	public Projection c() {
		double lonSpan = SPAN_AT_ZOOM_0 / Math.pow(2, camera.zoom) / 2;
		double latSpan = lonSpan * 1.5 * Math.cos(Math.toRadians(camera.target.latitude));
		LatLng t = camera.target;
		return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - latSpan, t.longitude - lonSpan),
				new LatLng(t.latitude + latSpan, t.longitude + lonSpan))));
	}

	public Projection getProjection() {
		return c();
	}

	public void a(int type) {
		mapType = type;
	}

	public void a(boolean enabled) {
		trafficEnabled = enabled;
	}

	public void setMapType(int type) {
		a(type);
	}

	public void setTrafficEnabled(boolean enabled) {
		a(enabled);
	}

	public void a(GoogleMap.d l) {
		mapClickListener = l;
	}

	public void setOnMapClickListener(GoogleMap.OnMapClickListener l) {
		mapClickListener = l;
	}

	public void a(a adapter) {
		infoWindowAdapter = adapter;
	}

	public void setInfoWindowAdapter(a adapter) {
		infoWindowAdapter = adapter;
	}

	public void a(b l) {
		cameraListener = l;
	}

	public void a(GoogleMap.OnCameraChangeListener l) {
		cameraListener = l;
	}

	public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener l) {
		cameraListener = l;
	}

	public void a(e l) {
		markerClickListener = l;
	}

	public void a(GoogleMap.OnMarkerClickListener l) {
		markerClickListener = l;
	}

	public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener l) {
		markerClickListener = l;
	}

	public void a(c_2 l) {
		infoWindowClickListener = l;
	}

	public void a(GoogleMap.OnInfoWindowClickListener l) {
		infoWindowClickListener = l;
	}

	public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener l) {
		infoWindowClickListener = l;
	}

	/** A tap on a marker, as the user makes it. */
	public void click(Marker m) {
		boolean taken = markerClickListener instanceof e ? ((e) markerClickListener).a(m)
				: markerClickListener != null && ((GoogleMap.OnMarkerClickListener) markerClickListener).onMarkerClick(m);
		if (!taken) {
			a(com.google.android.gms.maps.b.a(new CameraPosition(m.getPosition(), camera.zoom, 0, 0)));
			m.showInfoWindow();
		}
	}

	/** A tap on the info window of a marker. */
	public void clickInfoWindow(Marker m) {
		if (infoWindowClickListener instanceof c_2)
			((c_2) infoWindowClickListener).a(m);
		else if (infoWindowClickListener != null)
			((GoogleMap.OnInfoWindowClickListener) infoWindowClickListener).onInfoWindowClick(m);
	}
}
