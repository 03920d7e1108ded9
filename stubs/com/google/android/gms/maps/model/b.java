/* Stand-in for the Google Maps Android API v2 (not runnable here): BitmapDescriptorFactory, obfuscated name. */
package com.google.android.gms.maps.model;

public class b {
	public static BitmapDescriptor a(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
