/* Stand-in for the Google Maps Android API v2 (not runnable here): Marker under its plain name. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker extends c {
	public Marker(MarkerOptions options, List<? super Marker> owner) {
		super(options, owner);
	}

	public void remove() {
		a();
	}

	public void showInfoWindow() {
		c();
	}

	public String getTitle() {
		return b();
	}
}
