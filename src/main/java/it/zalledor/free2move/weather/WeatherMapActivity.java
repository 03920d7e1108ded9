/*
 * Shows only the weather map fragment. In two-pane layouts the main container is hidden and the
 * map goes in the details pane; otherwise the map fills the main container. Each rebuild removes
 * any existing fragment first, builds a new map and clears SimplePoi's pendingMapState before
 * adding it. onCreate sets the same city title and weather subtitle as the weather home and always
 * rebuilds the fragments.
 */
package it.zalledor.free2move.weather;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

/**
 * WeatherMapActivity is the activity node used to show POIs on a map
 * shown in a {@link WeatherMapFragment}.
 */
public class WeatherMapActivity extends SpeechActivity {
	
	// Weather map fragment.
	private WeatherMapFragment poiFragment;

	/**
	 * Called from onCreate on every creation, including recreation, so the map is always rebuilt
	 * rather than restored.
	 */
	@Override
	protected final void refreshContent() {
		// Show only the details pane.
		if (hasTwoPanes) { 
			if (findViewById(R.id.main_layout__main) != null)
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			// Remove old fragments stuff.
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			
			poiFragment = WeatherMapFragment.newInstance();
	    	// pendingMapState is cleared every time a new map fragment is built, in both layouts.
	    	SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, poiFragment).commit();
		} else {
			// Remove old fragments stuff.
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();

			// Recreate the fragment.
			poiFragment = WeatherMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, poiFragment).commit();
		}
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and swallowed, so the activity stays open but may
		// show no map.
		try {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.main_layout);
			// Show the Up button in the action bar
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.weather__title));
			getSupportActionBar().setIcon(R.drawable.weather);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			refreshContent();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
