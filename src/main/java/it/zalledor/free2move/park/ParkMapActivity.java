/*
 * Shows a single parks map as its own activity. refreshContent places a new ParkMapFragment in the
 * details container and hides the main container in two-pane layouts, or places it in the main
 * container otherwise. In both cases it first removes any fragment already there and clears the
 * shared camera position. onCreate sets the action bar to the city name and the parks subtitle,
 * then calls refreshContent.
 */
package it.zalledor.free2move.park;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

/**
 * Activity to show map of parks.
 * 
 */
public class ParkMapActivity extends SpeechActivity {
	/**
	 * The parks fragment.
	 */
	private ParkMapFragment parkFragment;

	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			///hide main layout
			if (findViewById(R.id.main_layout__main) != null) {
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			}

			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			}
			// Create the parks map fragment
			parkFragment = ParkMapFragment.newInstance();

			// Clearing the stored camera position means the new map fragment does not reuse a
			// previous view.
			SimplePoi.getInstance().cameraPosition = null;

			// add detail fragment
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, parkFragment).commit();
			
		} else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}

			// Create the parks map fragment
			parkFragment = ParkMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			// add detail fragment
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, parkFragment).commit();

		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Any exception during setup is printed and swallowed, so the activity stays open even if
		// its content failed to load.
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.main_layout);
			// set action bar title
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.park__title));
			getSupportActionBar().setIcon(R.drawable.park);
			// Show the Up button in the action bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// show main fragment
			refreshContent();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		addPreferencesItem(menu);
		addAboutItem(menu);
		addExitItem(menu);
		// The menu always shows the base, extra and map items, in that order.
		return true;

	}

}
