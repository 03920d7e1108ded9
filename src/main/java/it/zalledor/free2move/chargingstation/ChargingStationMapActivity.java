/*
 * Shows only the charging-station map, full screen. `onCreate` sets up the action bar and then
 * calls `refreshContent` every time, so a recreated activity also gets a new map fragment. In
 * two-pane layouts the main container is hidden and the map goes into the details container;
 * otherwise the map replaces whatever is in the main container.
 */
package it.zalledor.free2move.chargingstation;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

/**
 * An activity showing the charging station map
 * 
 */
public class ChargingStationMapActivity extends SpeechActivity {

	private ChargingStationMapFragment detailsFragment;

	@Override
	protected final void refreshContent() {
		// Pane layout
		if (hasTwoPanes) {
			// Only the map is shown
			if (findViewById(R.id.main_layout__main) != null) {
				// The list container is hidden so that only the map pane is visible.
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			}
			// Get the description fragment
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__details) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(
								R.id.main_layout__details)).commit();
			}
			detailsFragment = ChargingStationMapFragment.newInstance();
			// Any route overlay left in the shared `SimplePoi` state is dropped before the new map
			// fragment is added.
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__details, detailsFragment).commit();
		} else {
			if (getSupportFragmentManager()
					.findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(
								R.id.main_layout__main)).commit();
			}
			detailsFragment = ChargingStationMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__main, detailsFragment).commit();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		try {
			// An exception anywhere in setup is printed, and the activity stays open with whatever
			// was set up before it.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(
					AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(
					getString(R.string.charging_station__title));
			getSupportActionBar().setIcon(R.drawable.charging_station);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			refreshContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
