/* Stand-in for the Google Maps Android API v2 (not runnable here): the map under its plain name, with its
 * plain listener interfaces; every member lives on c, the obfuscated name. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class GoogleMap extends c {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter extends c.a {
		View getInfoWindow(Marker marker);

		default View a(Marker marker) {
			return getInfoWindow(marker);
		}
	}

	/** OnMapClickListener. */
	public interface d {
		void a(LatLng point);
	}

	public interface OnMapClickListener extends d {
		void onMapClick(LatLng point);

		default void a(LatLng point) {
			onMapClick(point);
		}
	}
}
