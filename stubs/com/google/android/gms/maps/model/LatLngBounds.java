/* Stand-in for the Google Maps Android API v2 (not runnable here): a rectangle of points, with its builder. */
package com.google.android.gms.maps.model;

public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * Here bounds crossing the 180th meridian, west beyond east, contain nothing; the real class
	 * wraps around.
	 */
	public boolean contains(LatLng p) {
		return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
				&& p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private double south = 90, west = 180, north = -90, east = -180;

		public Builder include(LatLng p) {
			south = Math.min(south, p.latitude);
			north = Math.max(north, p.latitude);
			west = Math.min(west, p.longitude);
			east = Math.max(east, p.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (south > north)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
