/*
 * Shows only the traffic sensor map, opened from the sensor details dialog after the dialog has
 * stored the sensor in SimplePoi and set the current position. On a tablet the first pane is
 * hidden and the map fills the details pane; on a phone the map replaces the main pane. Unlike the
 * home screens, onCreate always rebuilds the content whether or not state was restored, and never
 * waits for a location refresh.
 */
package it.zalledor.free2move.trafficsensor;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

/**
 * Traffic sensor map activity.
 */
public class TrafficSensorMapActivity extends SpeechActivity {

	private TrafficSensorMapFragment mapFragment;

	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			// hide first screen
			if (findViewById(R.id.main_layout__main) != null) {
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			}
			// update details screen
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null
				) {
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__details)
					).commit();
			}
			// The shared genericPois selection is cleared before the map is added;
			// trafficSensors.selected, set by the dialog, is not touched here.
			mapFragment = TrafficSensorMapFragment.newInstance();
			// remove selected pois
			SimplePoi.getInstance().genericPois.selected = null;
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__details, mapFragment).commit();
		} else {
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null
				) {
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__main)
					).commit();
			}
			mapFragment = TrafficSensorMapFragment.newInstance();
			// remove selected pois
			SimplePoi.getInstance().genericPois.selected = null;
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__main, mapFragment).commit();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(
				AppSettings.getInstance(this).getCurrentCity().name
				);
			getSupportActionBar().setSubtitle(
				getString(R.string.traffic_sensor__title)
				);
			getSupportActionBar().setIcon(R.drawable.traffic_sensor);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// refreshContent runs on every creation, so a restored instance also builds a fresh map
			// fragment.
			refreshContent();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
}
