/*
 * Shows a single cam map screen. CamDialog opens it after storing the chosen cam in SimplePoi and
 * the cam's position as AppSettings.currentPosition. In dual-pane layouts the map goes into the
 * details container and the main pane is hidden; otherwise the map fills the main container.
 */
package it.zalledor.free2move.cam;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class CamMapActivity extends SpeechActivity {
	private CamMapFragment 		detailsFragment;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is caught and its stack trace printed, so a failure does not
		// propagate out of onCreate.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.cam__title));
			getSupportActionBar().setIcon(R.drawable.cam);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			refreshContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			// Hides the main pane, leaving only the details area visible.
			if (findViewById(R.id.main_layout__main) != null)
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
	        detailsFragment = CamMapFragment.newInstance();
	        // focusPoint is cleared before each new map fragment is added, in both branches.
	        SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();
		}
		else {
			// refreshContent runs on every onCreate, so a fragment restored by the system is
			// removed first rather than stacked under the new map.
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			detailsFragment = CamMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();	
		}
	}

}
