/*
 * Shows only the WiFi map: on two panes the main container is hidden and the map goes into the
 * details container, and on a single pane it fills the main container. The list starts this
 * activity after storing the chosen POI as the current position and the shared selection. The
 * fragment is rebuilt on every onCreate, including a restore.
 */
package it.zalledor.free2move.wifi;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class WiFiMapActivity extends SpeechActivity {
	private WifiMapFragment detailFragment;
	
	@Override
	protected final void refreshContent() {
		// The main container is hidden, not emptied, so any fragment in it stays attached but is
		// not shown.
		if (hasTwoPanes) {
			// set the main fragment invisible
			if (findViewById(R.id.main_layout__main) != null) 
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			// add the map fragment
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			}
			detailFragment = WifiMapFragment.newInstance();
			// Clearing the shared mapState before adding means that each new map fragment starts
			// without a stored map state.
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailFragment).commit();
		} else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			detailFragment = WifiMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailFragment).commit();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and swallowed, which can leave the activity
		// without a map rather than closing it.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);

			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.wifi__title));
			getSupportActionBar().setIcon(R.drawable.wifi);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			refreshContent();
		}
		catch (Exception ex) {
			String str = getClass().getName();
			str = ex.getMessage();
			ex.printStackTrace();
		}
	}
}
