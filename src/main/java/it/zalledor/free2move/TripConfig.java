package it.zalledor.free2move;

import it.zalledor.free2move.business.Region;

/**
 * Travel-diary settings: the user's privacy consent and the time of the last trip sent, kept in
 * the app's preferences, and the parameters of the current city's travel-diary source.
 */
public final class TripConfig {
	private static final String PREF_KEY__PRIVACY_ACCEPTED = "PREF_KEY__TRAVEL_DIARY_PRIVACY_ACCEPTED";
	private static final String PREF_KEY__LAST_SEND_TIME = "PREF_KEY__TRAVEL_DIARY_LAST_SEND_TIME";

	/** The settings built at application start. */
	private static AppSettings settings() {
		return AppSettings.getInstance(null);
	}

	public static boolean isPrivacyAccepted() {
		return settings().preferences.getBoolean(PREF_KEY__PRIVACY_ACCEPTED, false);
	}

	public static void setPrivacyAccepted(boolean accepted) {
		settings().preferences.edit().putBoolean(PREF_KEY__PRIVACY_ACCEPTED, accepted).commit();
	}

	public static long getLastSendTime() {
		return settings().preferences.getLong(PREF_KEY__LAST_SEND_TIME, 0);
	}

	public static void setLastSendTime(long time) {
		settings().preferences.edit().putLong(PREF_KEY__LAST_SEND_TIME, time).commit();
	}

	/**
	 * The parameter key of the current city's source, or null when either is missing.
	 */
	public static Region.Source.SourceParam getParam(String source, String key) {
		Region.Source s = settings().getCurrentCity().getService(source);
		return s == null ? null : s.findParam(key);
	}
}
