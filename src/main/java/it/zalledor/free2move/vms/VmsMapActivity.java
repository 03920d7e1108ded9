/*
 * Shows only the VMS map, putting it in the details pane on dual-pane layouts and in the main
 * container otherwise. It relies on callers such as VmsDialog to store the chosen VMS and current
 * position in shared singletons before starting it, and it clears any previously selected generic
 * POI so the map starts fresh.
 */
package it.zalledor.free2move.vms;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

/**
 * VmsMapActivity - shows the VMS map
 *
 */
public class VmsMapActivity extends SpeechActivity {

	private MapVmsFragment mapFragment;

	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			// In dual pane the list container is hidden so the map in the details pane takes the
			// whole screen.
			if (this.findViewById(R.id.main_layout__main) != null) {
				this.findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			}
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__details) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__details))
						.commit();
			}
			mapFragment = MapVmsFragment.newInstance();
			// The generic POI selection is cleared while the VMS selection set by the caller is
			// kept.
			SimplePoi.getInstance().genericPois.selected=null;
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__details, mapFragment).commit();
		}

		else {

			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}
			mapFragment = MapVmsFragment.newInstance();
			SimplePoi.getInstance().genericPois.selected=null;
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__main, mapFragment).commit();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and swallowed, so the activity stays open even if
		// the action bar or the fragments fail.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);

			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(
					AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.vms__title));
			getSupportActionBar().setIcon(R.drawable.vms);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			refreshContent();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
