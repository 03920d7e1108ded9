/* Stand-in for the Google Maps Android API v2 (not runnable here): Marker. Markers are equal only to
 * themselves. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	public final MarkerOptions options;
	public boolean infoWindowShown;
	private final List<? super Marker> owner;

	public Marker(MarkerOptions options, List<? super Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}

	public String getTitle() {
		return options.title;
	}

	/** Shows this marker's info window; the map shows one at a time. */
	public void showInfoWindow() {
		for (Object other : owner)
			((Marker) other).infoWindowShown = false;
		infoWindowShown = true;
	}

	public LatLng getPosition() {
		return options.position;
	}
}
