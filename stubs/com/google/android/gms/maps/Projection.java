/* Stand-in for the Google Maps Android API v2 (not runnable here): the map's projection, giving the visible
 * region. */
package com.google.android.gms.maps;

public final class Projection {
	private final VisibleRegion region;

	Projection(VisibleRegion region) {
		this.region = region;
	}

	public VisibleRegion getVisibleRegion() {
		return region;
	}
}
