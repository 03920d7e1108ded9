/*
 * Defines the string identifiers for the app's list and search kinds, such as park lists, stop
 * searches, bike sharing and traffic data.
 */
package it.zalledor.free2move.business;

public final class ListTypes {

	public static String parkList = "ParkList";
	public static String stopList = "StopList";
	public static String trafficSearch = "TrafficSearch";
	public static String journeyPlanner = "JourneyPlanner";
	public static String stopPointSearch = "StopPointSearch";
	public static String parkSearch = "ParkSearch";
	public static String vmsList = "VmsList";
	public static String camList = "CamList";
	public static String trainStationList = "TrainStationList";
	public static String news = "News";
	public static String pagedLines = "PagedLines";
	public static String lineSearch = "LineSearch";
	public static String bikeSharingList = "BikeSharingList";
	public static String bikeSharingSearch = "BikeSharingSearch";
	public static String scheduledEvents = "ScheduledEvents";
	public static String trafficSegments = "TrafficSegments";
	public static String weatherList = "WeatherList";
	public static String pollutionList = "PollutionList";
	/**
	 * Every other value equals its field name with the first letter capitalized. This one spells
	 * WiFi with a capital F, so it cannot be derived from the field name.
	 */
	public static String wifiList = "WiFiList";
	public static String chargingStationList = "ChargingStationList";
	public static String electronicGateList = "ElectronicGateList";
	public static String trafficSensorList = "TrafficSensorList";
	
}
