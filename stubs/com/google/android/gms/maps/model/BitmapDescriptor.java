/* Stand-in for the Google Maps Android API v2 (not runnable here): a marker icon, kept as its resource id. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
