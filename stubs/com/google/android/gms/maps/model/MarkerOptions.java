/* Stand-in for the Google Maps Android API v2 (not runnable here): what a new marker is made of, set through
 * the plain names and the obfuscated ones. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String title, snippet;
	BitmapDescriptor icon;

	public MarkerOptions a(LatLng p) {
		position = p;
		return this;
	}

	public MarkerOptions a(String t) {
		title = t;
		return this;
	}

	public MarkerOptions b(String s) {
		snippet = s;
		return this;
	}

	public MarkerOptions a(BitmapDescriptor i) {
		icon = i;
		return this;
	}

	public MarkerOptions position(LatLng p) {
		return a(p);
	}

	public MarkerOptions title(String t) {
		return a(t);
	}

	public MarkerOptions snippet(String s) {
		return b(s);
	}

	public MarkerOptions icon(BitmapDescriptor i) {
		return a(i);
	}
}
