/* Stand-in for the Google Maps Android API v2 (not runnable here): the visible rectangle. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	VisibleRegion(LatLngBounds bounds) {
		latLngBounds = bounds;
	}
}
