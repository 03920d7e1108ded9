/* Stand-in for the Google Maps Android API v2 (not runnable here): what a new marker is made of. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String title, snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng p) {
		position = p;
		return this;
	}

	public MarkerOptions title(String t) {
		title = t;
		return this;
	}

	public MarkerOptions snippet(String s) {
		snippet = s;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor i) {
		icon = i;
		return this;
	}
}
