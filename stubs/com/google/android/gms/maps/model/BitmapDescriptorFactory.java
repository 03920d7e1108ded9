/* Stand-in for the Google Maps Android API v2 (not runnable here): BitmapDescriptorFactory, plain name. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory extends b {
	public static BitmapDescriptor fromResource(int resourceId) {
		return a(resourceId);
	}
}
