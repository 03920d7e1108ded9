package it.zalledor.free2move;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.Region;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Process-wide settings holder: one instance built from the first Context passed to getInstance.
 */
public final class AppSettings {
	private Context context = null;
	public SharedPreferences preferences = null;
	
	private static final Object lock = new Object();
	private static AppSettings instance; // Riferimento singleton
	/**
	 * -1 means no city has been chosen yet; getCurrentCity then finds no match and returns null.
	 */
	private int currentCityId = -1;

	Boolean termOfUseAccepted = false;
	int termOfUseVersion = 0;
	
	public boolean initialized = false;
	ArrayList<Region> cities = null;
	public LabeledPoint currentPosition;


	private AppSettings(Context context) {
		this.context = context;

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// The city id is stored as a string, since the city ListPreference saves its entry
			// value that way.
			currentCityId = Integer.valueOf(preferences.getString(PREF_KEY__CURRENT_CITY, "-1"));
		} catch(Exception ex) {
			// valore salvato come intero: lo si riscrive come stringa
			currentCityId = preferences.getInt(PREF_KEY__CURRENT_CITY, -1);
			saveCurrentCity(currentCityId);
		}
		termOfUseAccepted = preferences.getBoolean(PREF_KEY__TERM_OF_USE, false);
		termOfUseVersion = preferences.getInt(PREF_KEY__TERM_OF_USE_VERSION, 0);

		initialized = true;
	}

	public static AppSettings getInstance(Context context) {
		synchronized (lock) {
			if (instance == null)
				instance = new AppSettings(context);
			return instance;
		}
	}

	/**
	 * Restituisce l'identificativo della città che contiene la posizione, -1 se nessuna.
	 * @param position
	 * @return
	 */
	public final int findCityId(LatLng position) {
		int cityId = -1;
		// Throws when cities is still null; the first city whose bounds hold the point wins.
		for(Region c: cities) {
			if (c.bounds.contains(position)) {
				cityId = c.id;
				break;
			}
		}
		return cityId;
	}
	public final Region getCurrentCity() {
		Region city = null;
		if(cities != null) {
			// Looks up by id through a Region built from currentCityId, so this relies on Region
			// equality comparing ids.
			int curCityIndex = cities.indexOf(new Region(currentCityId));
			if(curCityIndex != -1)
				city = cities.get(curCityIndex);
		}
		return city;
	}
	public final void setCurrentCity(int cityIndex) {
		currentCityId = cities.get(cityIndex).id;
		saveCurrentCity(currentCityId);
	}
	/**
	 * Aggiorna la posizione corrente: quella dell'utente se si trova nella città corrente,
	 * altrimenti quella della città.
	 * @param position
	 */
	public final void updateCurrentPosition(Location position) {
		// imposta la posizione con quella della citta' di default
		currentPosition = new LabeledPoint(getCurrentCity().location, getCurrentCity().name);

		if(position != null) {
			LatLng curPoint = new LatLng(position.getLatitude(), position.getLongitude());
			if (getCurrentCity().id == findCityId(curPoint)) {
				currentPosition = new LabeledPoint(curPoint, context.getString(R.string.global__my_position));
			}
		}
	}
	/**
	 * Controlla che l'indirizzo sia all'interno della città corrente.
	 * @param address
	 * @return
	 */
	public final boolean isAddressInCity(Address address) {
		LatLng point = new LatLng(address.getLatitude(), address.getLongitude());
		return getCurrentCity().bounds.contains(point);		
	}
	public final int getMapType() {
		int value = 1;
		// Throws NumberFormatException if the stored value is not an integer; 0 is mapped to 1.
		value = Integer.valueOf(preferences.getString(PREF_KEY__MAP_TYPE, context.getString(R.string.preferences__map_type_default)));
		if(value == 0)
			value = 1;
		return value;
	}
	/**
	 * Restituisce l'identificativo della città che contiene la location, -1 se nessuna.
	 * @param loc
	 * @return
	 */
	public final int findCityIdForLocation(Location loc) {
		LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());
		return findCityId(point);
	}
	
	/**
	 * Scrive la preference indicata per l'identficativo di città.
	 * @param id identificativo della città.
	 */
	public final void saveCurrentCity(int id) {
		currentCityId = id;
		SharedPreferences.Editor edt = preferences.edit();
		edt.putString(PREF_KEY__CURRENT_CITY, String.valueOf(id));
		edt.commit();
	}
	
	/**
	 * Restituisce true se è possibile inserire una segnalazione utente.
	 * @return Flag
	 */
	public final Boolean shouldSendNotification(int notificationType) {
		// Legge il numero di secondi di attesa tra due segnalazioni
		Region.Source s = getCurrentCity().getService("UserNotificationInsert");
		Region.Source.SourceParam sp = s.findParam("UserNotificationSendDelay");
		// Defaults to 30 seconds; the source parameter is in seconds, e.g. "60" gives 60000 ms.
		long delay = 30 * 1000;
		if(sp != null && sp.value != null) {
			delay = Long.valueOf(sp.value)*1000;
		}
		Date d = new Date();
		long curTime= d.getTime();
		// The last send time is kept per type by appending the type to the key; with no entry,
		// time 0 lets the first send through.
		long diff = curTime - preferences.getLong(PREF_KEY__USERNOTIFICATIONLASTSEND + notificationType, 0);
		return diff > delay;
	}
	
	// Nomi delle preferenze
	
	public static final String PREF_KEY__CURRENT_CITY = "PREF_KEY__CURRENT_CITY";
	public static final String PREF_KEY__MAP_TYPE = "PREF_KEY__MAP_TYPE";
	public static final String PREF_KEY__USERNOTIFICATIONLASTSEND = "PREF_KEY__USERNOTIFICATIONLASTSEND";
	public static final String PREF_KEY__TERM_OF_USE = "term_of_use";
	public static final String PREF_KEY__TERM_OF_USE_VERSION = "version_code";
}
