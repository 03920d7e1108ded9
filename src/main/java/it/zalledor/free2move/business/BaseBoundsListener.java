package it.zalledor.free2move.business;

/**
 * Told when the around-me list has loaded a category or the user has changed which categories it
 * shows, so the map can follow.
 */
public interface BaseBoundsListener {
	void onStopsFilterChanged();

	void onParksFilterChanged();

	void onCamerasFilterChanged();

	void onVmsFilterChanged();

	void onTrafficTypesFilterChanged();

	void onScheduledEventsFilterChanged();

	void onTrainStationsFilterChanged();

	void onBikeSharingFilterChanged();

	void onWeatherFilterChanged();

	void onPollutionFilterChanged();

	void onWifiFilterChanged();

	void onChargingStationsFilterChanged();
}
