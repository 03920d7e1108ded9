/* Stand-in for the Google Maps Android API v2 (not runnable here): a line's points and colour. a() is a call
 * the code makes under a name of unknown meaning; it changes nothing here. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions {
	public final List<LatLng> points = new ArrayList<LatLng>();
	public int color;

	public PolylineOptions add(LatLng... p) {
		points.addAll(Arrays.asList(p));
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions a() {
		return this;
	}
}
