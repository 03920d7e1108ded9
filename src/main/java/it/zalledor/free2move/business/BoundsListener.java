/*
 * Callback contract a map screen implements to learn, layer by layer, the new latitude/longitude
 * box. Each of the twelve methods receives the same kind of bounds value, so one implementer can
 * handle each layer separately.
 */
package it.zalledor.free2move.business;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Told, for each map layer, the bounds the map now shows.
 */
public interface BoundsListener {
	void onStopsBoundsChanged(LatLngBounds bounds);

	void onParksBoundsChanged(LatLngBounds bounds);

	void onCamsBoundsChanged(LatLngBounds bounds);

	void onVmsBoundsChanged(LatLngBounds bounds);

	void onTrafficBoundsChanged(LatLngBounds bounds);

	void onScheduledEventsBoundsChanged(LatLngBounds bounds);

	void onTrainStationsBoundsChanged(LatLngBounds bounds);

	void onBikeSharingBoundsChanged(LatLngBounds bounds);

	void onWeatherBoundsChanged(LatLngBounds bounds);

	void onPollutionBoundsChanged(LatLngBounds bounds);

	void onWifiBoundsChanged(LatLngBounds bounds);

	void onChargingStationsBoundsChanged(LatLngBounds bounds);
}
