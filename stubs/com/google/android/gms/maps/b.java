/* Stand-in for the Google Maps Android API v2 (not runnable here): CameraUpdateFactory, obfuscated name. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class b {
	public static CameraUpdate a(CameraPosition position) {
		return new CameraUpdate(position, null);
	}

	public static CameraUpdate a(LatLngBounds bounds) {
		return new CameraUpdate(null, bounds);
	}

	public static CameraUpdate a(LatLngBounds bounds, int width, int height, int padding) {
		return a(bounds);
	}
}
