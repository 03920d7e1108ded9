/*
 * Shows only the pollution map. In dual pane it hides the main container and puts the map in the
 * details pane; otherwise the map fills the main container. The shared cameraPosition is reset
 * before each map is added. The dialog's map button opens it after storing the selected point and
 * currentPosition.
 */
package it.zalledor.free2move.pollution;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class PollutionMapActivity extends SpeechActivity {

	private PollutionMapFragment detailsFragment;

	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			// Checked for null so a layout without this container does not fail here.
			if (findViewById(R.id.main_layout__main) != null) {
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			}
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details))
					.commit();
			}
			detailsFragment = PollutionMapFragment.newInstance();
			// Reset before the fragment is added so the new map does not start from an earlier
			// map's stored camera.
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();
		} else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			detailsFragment = PollutionMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// refreshContent runs on every create, including restores. Any exception during setup is
		// printed and otherwise ignored, so the activity can open without content.
		try {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.pollution__title));
		getSupportActionBar().setIcon(R.drawable.pollution);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		refreshContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
