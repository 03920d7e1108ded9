/* Stand-in for the Google Maps Android API v2 (not runnable here): where the camera looks. */
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom, tilt, bearing;

	/**
	 * Unlike the real class, a null target or tilt outside 0 to 90 is not rejected.
	 */
	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CameraPosition))
			return false;
		CameraPosition p = (CameraPosition) o;
		return target.equals(p.target) && zoom == p.zoom && tilt == p.tilt && bearing == p.bearing;
	}

	@Override
	public int hashCode() {
		return target.hashCode() * 31 + Float.hashCode(zoom);
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
