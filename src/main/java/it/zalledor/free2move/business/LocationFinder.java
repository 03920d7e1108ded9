/*
 * Looks up the device position through LocationManager and reports it to a callback supplied by
 * the caller. requestLocation stores the callback, checks which of the GPS and network providers
 * are enabled, and reports the newest last known fix, or null. If a listener receives a fix, it
 * reports it once and then unregisters both listeners, so they produce only one report.
 * requestLocation and both listeners share the callback, manager and timer fields.
 */
package it.zalledor.free2move.business;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;

public final class LocationFinder {

	public static abstract class LocationCallback {

		public abstract void onLocation(Location location);
	}

	LocationManager locationManager;
	LocationCallback callback;
	Timer timeout;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;

	LocationListener gpsListener = new LocationListener() {

		public void onLocationChanged(Location location) {

			// Cancels the timer if one is set, then removes both listeners so the other provider
			// cannot report a second time.
			if (timeout != null)
				timeout.cancel();

			callback.onLocation(location);

			locationManager.removeUpdates(this);
			locationManager.removeUpdates(networkListener);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener networkListener = new LocationListener() {

		public void onLocationChanged(Location location) {

			if (timeout != null)
				timeout.cancel();

			callback.onLocation(location);

			locationManager.removeUpdates(this);
			locationManager.removeUpdates(gpsListener);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public boolean requestLocation(Context ctx, LocationCallback callback) {

		boolean status = true;
		this.callback = callback;

		try {
			// The manager is created once and reused. If creation fails it stays null, and the
			// provider checks below fail and leave the flags unchanged, which is false on a first
			// call, so the method returns false.
			if (locationManager == null)
				locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
		}

		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}

		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}

		// With no enabled provider the callback is never called and false is returned.
		if (!gpsEnabled && !networkEnabled)
			status = false;
		else {

			if (gpsEnabled)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);

			if (networkEnabled)
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);

			try {

				// Both listeners are removed right after registering, so the result comes from
				// last known fixes and the callback runs before this method returns.
				locationManager.removeUpdates(gpsListener);
				locationManager.removeUpdates(networkListener);

				Location gpsLocation = null;
				if (gpsEnabled)
					gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				Location networkLocation = null;
				if (networkEnabled)
					networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				// When both fixes exist the one with the later timestamp wins, and equal times
				// pick the network fix; with neither fix the callback gets null.
				if (gpsLocation != null && networkLocation != null) {

					if (gpsLocation.getTime() > networkLocation.getTime())
						this.callback.onLocation(gpsLocation);
					else
						this.callback.onLocation(networkLocation);
				} else if (gpsLocation != null)
					this.callback.onLocation(gpsLocation);
				else if (networkLocation != null)
					this.callback.onLocation(networkLocation);
				else 
					this.callback.onLocation(null);
			} catch (Exception e) {

				// On any error the listeners are removed and the callback gets null, while the
				// method still returns true.
				e.printStackTrace();

				if (timeout != null)
					timeout.cancel();

				locationManager.removeUpdates(gpsListener);
				locationManager.removeUpdates(networkListener);
				this.callback.onLocation(null);
			}
		}

		return status;
	}
}
