/* Stand-in for the Google Maps Android API v2 (not runnable here): where the camera looks, under the plain
 * field names and the obfuscated ones (b_3 = target, c = zoom, d_2 = tilt, e = bearing). */
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target, b_3;
	public final float zoom, c, tilt, d_2, bearing, e;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = b_3 = target;
		this.zoom = c = zoom;
		this.tilt = d_2 = tilt;
		this.bearing = e = bearing;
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
