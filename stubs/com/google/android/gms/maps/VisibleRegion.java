/* Stand-in for the Google Maps Android API v2 (not runnable here): the visible rectangle (f = latLngBounds). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class VisibleRegion {
	public final LatLngBounds f, latLngBounds;

	VisibleRegion(LatLngBounds bounds) {
		f = latLngBounds = bounds;
	}
}
