/*
 * Hosts only the electronic-gate map fragment. In two-pane mode the main pane is hidden and the
 * map goes into the details pane; otherwise the map fills the main container. Each rebuild clears
 * SimplePoi.cameraPosition. onCreate sets up the action bar and always rebuilds the fragments,
 * whether or not there is saved state, and any exception during setup is only printed.
 */
package it.zalledor.free2move.electronicgate;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class ElectronicGateMapActivity extends SpeechActivity {
	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			// Two-pane layout: hide the main pane and show the map in the details pane.
			if (findViewById(R.id.main_layout__main) != null) {
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			}
			// Any fragment already in the target container is removed first, so a restored map and
			// a new one never coexist.
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__details) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(
								R.id.main_layout__details)).commit();
			}
			detailsFragment = ElectronicGateMapFragment.newInstance();
			// Clears the shared camera position each time a map fragment is created.
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__details, detailsFragment)
					.commit();
		} else {
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(
								R.id.main_layout__main)).commit();
			}
			detailsFragment = ElectronicGateMapFragment.newInstance();
			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__main, detailsFragment)
					.commit();
		}
	}

	private ElectronicGateMapFragment detailsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The whole setup is wrapped so a failure, for example a missing current city, is printed
		// rather than thrown.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.electronic_gate__title));
			getSupportActionBar().setIcon(R.drawable.electronic_gate);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			refreshContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
