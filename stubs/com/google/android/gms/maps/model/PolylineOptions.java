/* Stand-in for the Google Maps Android API v2 (not runnable here): a line's points and colour, set through the
 * plain names and the obfuscated ones. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions {
	public final List<LatLng> points = new ArrayList<LatLng>();
	public int color;

	public PolylineOptions a(LatLng... p) {
		points.addAll(Arrays.asList(p));
		return this;
	}

	public PolylineOptions add(LatLng... p) {
		return a(p);
	}

	public PolylineOptions a(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions color(int color) {
		return a(color);
	}

	public PolylineOptions a() {
		return this;
	}
}
