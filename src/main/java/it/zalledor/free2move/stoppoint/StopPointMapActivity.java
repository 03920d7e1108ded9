/*
 * Shows only the stop-point map. refreshContent clears the shared SimplePoi camera position and adds a
 * new StopPointMapFragment: on dual-pane layouts it goes in the details container and the main one
 * is hidden, otherwise it goes in the main container. onCreate sets up the action bar and builds
 * the fragment at once, and the menu adds a speech item only when voice input is usable.
 */
package it.zalledor.free2move.stoppoint;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class StopPointMapActivity extends SpeechActivity {
	
	private StopPointMapFragment detailsFragment;
	
	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			if (findViewById(R.id.main_layout__main) != null)
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			detailsFragment = StopPointMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();
		} else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			detailsFragment = StopPointMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and swallowed, so the activity stays open with
		// whatever was built before the failure.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.stop_point__title));
			getSupportActionBar().setIcon(R.drawable.stop_point);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			refreshContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	
		addPreferencesItem(menu);
		addAboutItem(menu);
		if (getResources().getBoolean(R.bool.parameters__show_help))
			addHelpItem(menu);

		
		// Speech needs both a VoiceRecognition service for the current city and recognition
		// support on the device. The method returns true without calling super, so the menu is
		// always shown.
		if (AppSettings.getInstance(this).getCurrentCity().getService("VoiceRecognition") != null && AppUtils.isVoiceRecognitionAvailable(this))
			addSpeakItem(menu);

		addBookmarksItem(menu);
		return true;
	}
	
}
