/*
 * Builds the settings screen from an XML resource plus entries added in code: a city list, a map
 * type list, an entry that zeroes usage counters in the local database, and a shortcut to the
 * system location settings. City and map type values are read and written through the AppSettings
 * singleton, whose city list must already be loaded for the city entry to appear. While the screen
 * is in the foreground it listens for preference changes, so the map type summary follows the
 * chosen value.
 */
package it.zalledor.free2move;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.Arrays;

/**
 * Modifica le preferenze dell'utente.
 */
public class Preferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enabling the home button with the up arrow is what delivers android.R.id.home to
		// onOptionsItemSelected, where the screen is closed.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		addPreferencesFromResource(R.xml.preferences);
		
		// Entries built in code are appended after those loaded from the XML resource, so this
		// header comes after them and heads everything added below.
		PreferenceCategory prefCategory = new PreferenceCategory(this);
		prefCategory.setTitle(R.string.preferences__general_header);
		getPreferenceScreen().addPreference(prefCategory);
		
		// aggiunge la sezione riservata alla citta'
		if(AppSettings.getInstance(this).cities != null && AppSettings.getInstance(this).cities.size() > 1) {
			// The city list is offered only when more than one city is known; with zero or one
			// city the entry is left out.
			ListPreference cityPreference = new ListPreference(this);
			// The key is the one AppSettings reads, and the values are id strings, matching how
			// saveCurrentCity writes the id, so the list and AppSettings share one stored value.
			cityPreference.setKey(AppSettings.PREF_KEY__CURRENT_CITY);
			cityPreference.setTitle(R.string.preferences__set_city);
			cityPreference.setSummary(String.format(getString(R.string.preferences__set_city_desc), AppSettings.getInstance(this).getCurrentCity().name));
			
			// Names and ids are filled at the same index, so choosing the i-th name stores the id
			// of the i-th city; for example, picking the second name stores
			// String.valueOf(cities.get(1).id).
			String[] cityIds = new String[AppSettings.getInstance(this).cities.size()]; 
			String[] cityNames = new String[AppSettings.getInstance(this).cities.size()];
			for(int i = 0; i < AppSettings.getInstance(this).cities.size(); i++) {
				cityNames[i] = AppSettings.getInstance(this).cities.get(i).name;
				cityIds[i] = String.valueOf(AppSettings.getInstance(this).cities.get(i).id);
				
			}
			cityPreference.setEntries(cityNames);
			cityPreference.setEntryValues(cityIds);
			cityPreference.setDialogTitle(R.string.preferences__set_city);
			cityPreference.setPersistent(true);
			cityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The new value arrives as the id string; saveCurrentCity updates both the id
					// held in memory and the stored one before checkVersionAndStart runs, and
					// returning true lets the list persist the value as well.
					AppSettings.getInstance(Preferences.this).saveCurrentCity(Integer.valueOf(newValue.toString()));
					BaseActivity.checkVersionAndStart(Preferences.this);
					return true;
				}
			});
			
			getPreferenceScreen().addPreference(cityPreference);
		}
		
		// aggiunge le preferenze del tipo di mappa
		ListPreference mapTypePreference = new ListPreference(this);
		mapTypePreference.setKey(AppSettings.PREF_KEY__MAP_TYPE);
		mapTypePreference.setTitle(R.string.preferences__map_type);
		String[] entries = getResources().getStringArray(R.array.preferences__map_type_entries);
		String[] values = getResources().getStringArray(R.array.preferences__map_type_values);
		// getMapType reports a stored 0 as 1, and that result is looked up among the values to
		// find the label at the same index in entries; the value must be present in the array,
		// because indexOf returns -1 otherwise.
		int entryIndex = Arrays.asList(values).indexOf(String.valueOf(AppSettings.getInstance(this).getMapType()));
		String value = entries[entryIndex];
		mapTypePreference.setSummary(String.format(getString(R.string.preferences__map_type_desc), value));
		mapTypePreference.setEntries(R.array.preferences__map_type_entries);
		mapTypePreference.setEntryValues(R.array.preferences__map_type_values);
		// The default is the same resource that getMapType falls back on, so the list and
		// AppSettings agree before the user picks anything.
		mapTypePreference.setDefaultValue(getString(R.string.preferences__map_type_default));
		mapTypePreference.setDialogTitle(R.string.preferences__map_type_choice);
		mapTypePreference.setPersistent(true);
		getPreferenceScreen().addPreference(mapTypePreference);
		
		// aggiunge la preferenza per il reset dei greatest hits
		Preference resetGreatestHitsPreference = new Preference(this);
		resetGreatestHitsPreference.setTitle(R.string.preferences__reset_greatest_hits);
		resetGreatestHitsPreference.setSummary(R.string.preferences__reset_greatest_hits_desc);
		resetGreatestHitsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setTitle(getString(R.string.preferences__reset_greatest_hits));
				
				builder.setMessage(getString(R.string.preferences__reset_greatest_hits_confirmation_delete))
				       .setPositiveButton(R.string.global__yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int whichButton) {
								ActivityTracker dbAdapter = new ActivityTracker(Preferences.this);
								try {
									dbAdapter.open();
									// Each call sets the counter of one id to 0; if a call throws,
									// the ids after it keep their values.
									dbAdapter.updateHits(0, 0);
									dbAdapter.updateHits(1, 0);
									dbAdapter.updateHits(3, 0);
									dbAdapter.updateHits(4, 0);
									dbAdapter.updateHits(108, 0);
									dbAdapter.updateHits(5, 0);
									dbAdapter.updateHits(6, 0);
									dbAdapter.updateHits(8, 0);
									dbAdapter.updateHits(256, 0);
									dbAdapter.updateHits(139, 0);
									dbAdapter.updateHits(140, 0);
									dbAdapter.updateHits(118, 0);
								} catch(Exception e) {
									Class thisClass = dbAdapter.getClass();
									String logTag = thisClass.getName();
								} finally {
									// The helper is closed whether the updates succeeded or not,
									// and since a failing update is caught, the confirmation toast
									// below still appears.
									dbAdapter.dbHelper.close();
									dbAdapter = null;
								}
						
        						Toast.makeText(Preferences.this, R.string.preferences__reset_greatest_hits_delete, Toast.LENGTH_SHORT).show();
				           }
				       })
				       .setNegativeButton(R.string.global__no, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
				           }
				       });
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});
		getPreferenceScreen().addPreference(resetGreatestHitsPreference);
		
		PreferenceCategory locationCategory = new PreferenceCategory(this);
		locationCategory.setTitle(R.string.preferences__location_header);
		getPreferenceScreen().addPreference(locationCategory);
		
		Preference accessLocationPreference = new Preference(this);
		accessLocationPreference.setTitle(R.string.preferences__location);
		accessLocationPreference.setSummary(R.string.preferences__location_desc);
		// Attaching the intent makes a tap on this entry open the system location settings without
		// a click listener.
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		accessLocationPreference.setIntent(intent);
		getPreferenceScreen().addPreference(accessLocationPreference);
	}
	

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handledHere = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			this.finish();
			handledHere = true;
			break;
		}
		// Only the home item is consumed; any other item returns false without reaching the
		// superclass.
		return handledHere;
	};
	
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keep the listener paired with the
        // foreground period, so changes are handled only while the screen is shown.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the map type key is handled; the summary is rebuilt as in onCreate, reading the new
		// value back through AppSettings, which uses the default shared preferences.
		if(key.equals(AppSettings.PREF_KEY__MAP_TYPE)) {
			Preference mapTypePreference = (Preference)findPreference(key);
			String[] entries = getResources().getStringArray(R.array.preferences__map_type_entries);
			String[] values = getResources().getStringArray(R.array.preferences__map_type_values);
			int entryIndex = Arrays.asList(values).indexOf(String.valueOf(AppSettings.getInstance(this).getMapType()));
			String value = entries[entryIndex];
			mapTypePreference.setSummary(String.format(getString(R.string.preferences__map_type_desc), value));
		}
	}
}
