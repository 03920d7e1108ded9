/*
 * Spherical geometry on latitude/longitude boxes for map searches. offsetPoint moves a point a
 * given number of metres along a compass bearing on a sphere of radius 6378 km. The public helpers
 * build boxes from those offsets and clamp them against another box.
 */
package it.zalledor.free2move.business;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class GeoUtils {
	private static double toRadians(double deg) {
		return deg * Math.PI / 180;
	}

	private static double toDegrees(double rad) {
		return rad * 180 / Math.PI;
	}

	/**
	 * Distance is in metres and becomes an angle after division by the radius. Example: 111000 m
	 * heading north (bearing 0) from the equator gives 111/6378 ≈ 0.0174 rad, about 1.0 degree of
	 * latitude.
	 */
	private static LatLng offsetPoint(LatLng start, int distance, double bearing) {
		final double EARTH_RADIUS = 6378; // km

		double rDist = (distance/1000.0)/EARTH_RADIUS;
		double rLat1 = toRadians(start.latitude);
		double rLon1 = toRadians(start.longitude);
		double rBearing = toRadians(bearing);

		double rLat2 = Math.asin(Math.sin(rLat1)*Math.cos(rDist) + Math.cos(rLat1)*Math.sin(rDist)*Math.cos(rBearing));
		double rLon2 = rLon1 + Math.atan2(Math.sin(rBearing)*Math.sin(rDist)*Math.cos(rLat1), Math.cos(rDist)-Math.sin(rLat1)*Math.sin(rLat2));

		return new LatLng(toDegrees(rLat2), toDegrees(rLon2));
	}

	/**
	 * Intersect based on the borders only
	 */
	public static LatLngBounds clipCircleBounds(LatLng center, int radius, LatLngBounds clipAgainst) {
		// Both corners sit radius metres from the centre, at 45 and 225 degrees, so the box fits
		// inside the circle with each half-side roughly 0.71 of the radius. Only a corner that
		// falls outside clipAgainst is moved.
		LatLng ne = offsetPoint(center, radius, 45);
		if (!clipAgainst.contains(ne)) {
			// Clamp to the north-east corner
			double lon = ne.longitude > clipAgainst.northeast.longitude ? clipAgainst.northeast.longitude : ne.longitude;
			double lat = ne.latitude > clipAgainst.northeast.latitude ? clipAgainst.northeast.latitude : ne.latitude;
			ne = new LatLng(lat, lon);
		}

		LatLng sw = offsetPoint(center, radius, 225);
		if (!clipAgainst.contains(sw)) {
			// Clamp to the south-west corner
			double lon = sw.longitude < clipAgainst.southwest.longitude ? clipAgainst.southwest.longitude : sw.longitude;
			double lat = sw.latitude < clipAgainst.southwest.latitude ? clipAgainst.southwest.latitude : sw.latitude;
			sw = new LatLng(lat, lon);
		}

		return new LatLngBounds(sw, ne);
	}

	/**
	 * The bounds widened by radius metres on every side.
	 */
	public static LatLngBounds boundsWithRadius(LatLngBounds bounds, int radius) {
		// Example: a radius of 1000 moves the south edge about 0.009 degrees (1/6378 rad).
		// East-west shifts grow in degrees away from the equator because they are measured along
		// the point's own latitude.
		return new LatLngBounds(
				new LatLng(offsetPoint(bounds.southwest, radius, 180).latitude, offsetPoint(bounds.southwest, radius, 270).longitude),
				new LatLng(offsetPoint(bounds.northeast, radius, 0).latitude, offsetPoint(bounds.northeast, radius, 90).longitude));
	}

	/**
	 * Does an intersection between two rectangle bounds
	 */
	public static LatLngBounds intersectBounds(LatLngBounds bounds1, LatLngBounds bounds2) {
		// The containment checks run first, so when one box holds the other, the inner box is
		// returned unchanged.
		if (bounds2.contains(bounds1.northeast) && bounds2.contains(bounds1.southwest))
			return bounds1;

		if (bounds1.contains(bounds2.northeast) && bounds1.contains(bounds2.southwest))
			return bounds2;

		// Example: with bounds1 (0,0)-(10,10) and bounds2 (-5,-5)-(5,5), the corner (10,10) lies
		// outside bounds2 and is clamped to (5,5), so (0,0)-(5,5) is returned.
		if (!bounds2.contains(bounds1.northeast)) {
			// Clamp the north-east corner
			double lon = bounds1.northeast.longitude > bounds2.northeast.longitude ? bounds2.northeast.longitude : bounds1.northeast.longitude;
			double lat = bounds1.northeast.latitude > bounds2.northeast.latitude ? bounds2.northeast.latitude : bounds1.northeast.latitude;
			return new LatLngBounds(bounds1.southwest, new LatLng(lat, lon));
		}

		if (!bounds2.contains(bounds1.southwest)) {
			// Clamp the south-west corner
			double lon = bounds1.southwest.longitude < bounds2.southwest.longitude ? bounds2.southwest.longitude : bounds1.southwest.longitude;
			double lat = bounds1.southwest.latitude < bounds2.southwest.latitude ? bounds2.southwest.latitude : bounds1.southwest.latitude;
			return new LatLngBounds(new LatLng(lat, lon), bounds1.northeast);
		}

		// Cannot intersect
		return bounds2;
	}
}
