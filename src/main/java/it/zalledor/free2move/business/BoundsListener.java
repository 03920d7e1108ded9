package it.zalledor.free2move.business;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Show and hide callbacks for each map layer, each limited to the given visible bounds.
 */
public interface BoundsListener {
	void showStopPoints(LatLngBounds bounds);

	void hideStopPoints(LatLngBounds bounds);

	void showParks(LatLngBounds bounds);

	void hideParks(LatLngBounds bounds);

	void showCams(LatLngBounds bounds);

	void hideCams(LatLngBounds bounds);

	void showTraffic(LatLngBounds bounds);

	void hideTraffic(LatLngBounds bounds);

	void showVms(LatLngBounds bounds);

	void hideVms(LatLngBounds bounds);

	void showNews(LatLngBounds bounds);

	void hideNews(LatLngBounds bounds);
}
