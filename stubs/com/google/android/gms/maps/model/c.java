/* Stand-in for the Google Maps Android API v2 (not runnable here): Marker under its obfuscated name
 * (a = remove, b = getTitle, c = showInfoWindow). Markers are equal only to themselves. */
package com.google.android.gms.maps.model;

import java.util.List;

public class c {
	public final MarkerOptions options;
	public boolean infoWindowShown;
	private final List<? super Marker> owner;

	c(MarkerOptions options, List<? super Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public void a() {
		owner.remove(this);
	}

	public String b() {
		return options.title;
	}

	/** Shows this marker's info window; the map shows one at a time. */
	public void c() {
		for (Object other : owner)
			((c) other).infoWindowShown = false;
		infoWindowShown = true;
	}

	public LatLng getPosition() {
		return options.position;
	}
}
