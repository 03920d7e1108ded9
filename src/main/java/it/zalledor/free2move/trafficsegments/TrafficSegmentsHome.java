/*
 * Shows the traffic segments map in the main layout: on a tablet the first pane is hidden and the
 * map goes into the details pane, while on a phone the map replaces the main pane. A fresh start
 * clears the shared SimplePoi state and calls refreshContent. A restored instance rebuilds the
 * content at once through refreshContent. In the options menu, the item with id 6 calls
 * refreshContent again.
 */
package it.zalledor.free2move.trafficsegments;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SearchActivity;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

/**
 * Traffic segments activity.
 */
public class TrafficSegmentsHome extends SearchActivity {

	private TrafficSegmentsFragment segmentsFragment;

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
				// Any fragment already in the details pane is removed first, so repeated calls
				// don't stack maps in the same container.
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__details)
					).commit();
			}
			// A new fragment is built on every call, and the shared selected POIs are cleared
			// before it is added so the map starts with no selection.
			segmentsFragment = TrafficSegmentsFragment.newInstance();
			// remove selected pois
			SimplePoi.getInstance().clearSelection();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__details, segmentsFragment).commit();
		} else {
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null
				) {
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__main)
					).commit();
			}
			segmentsFragment = TrafficSegmentsFragment.newInstance();
			// remove selected pois
			SimplePoi.getInstance().clearSelection();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__main, segmentsFragment).commit();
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
				getString(R.string.traffic_segments__title)
				);
			getSupportActionBar().setIcon(R.drawable.traffic_segments);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (savedInstanceState == null) {
				SimplePoi.getInstance().reset();
				requestLocation();
			} else {
				refreshContent();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		addMyPositionItem(menu);
		// Id 9 is removed after the common items are added, so the menu built here lacks that item
		// even if the common set supplies it.
		menu.removeItem(9);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case 6:
			requestLocation();
			break;
		case 9:
			AppUtils.startVoiceRecognition(TrafficSegmentsHome.this);
			break;
		default:
			break;
		}
		// The base class still receives every item, including handled ones, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

}
