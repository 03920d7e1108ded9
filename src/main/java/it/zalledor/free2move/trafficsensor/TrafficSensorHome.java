/*
 * Hosts the traffic sensor screen: a list and a map side by side on a tablet, or one of them on a
 * phone as chosen by viewMode (1 map, 2 list). Selections flow through the SimplePoi singleton.
 * The fragments report to this activity as PoiListener, and it stores the GenericGeoPOI in
 * trafficSensor.selectedPoi, then asks the map to load nearby sensors or the list to highlight it.
 * The action bar search field geocodes typed text within the current city's bounds and fills an
 * autocomplete adapter with addresses. Menu items switch between map and list, refresh the
 * location, show service info or share.
 */
package it.zalledor.free2move.trafficsensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * Traffic sensor activity.
 */
public class TrafficSensorHome extends SpeechActivity implements PoiListener, ValueCallback {

	/**
	 * Both fields hold the fragments most recently added by refreshContent or the view-mode menu
	 * items; the listener callbacks use them, so each must be set before a callback reaches it.
	 */
	private TrafficSensorListFragment listFragment;
	private TrafficSensorMapFragment mapFragment;

	/**
	 * Auto complete adapter.
	 */
	protected SuggestionAdapter addressAdapter = null;
	/**
	 * Searching task.
	 */
	GeocodeTask searchTask = null;

	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			// update main screen (list)
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null
				) {
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__main)
					).commit();
			}
			listFragment = TrafficSensorListFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__main, listFragment).commit();
			// update details screen (map fragment)
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null
				) {
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__details)
					).commit();
			}
			mapFragment = TrafficSensorMapFragment.newInstance();
			// Only in the tablet layout are the fragments given this activity as poiListener; on a
			// phone the fragments built here get no listener from this code.
			mapFragment.poiListener = this;
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__details, mapFragment).commit();
			// allow action and selection
			listFragment.poiListener = this;
		} else {
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null
			) {
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__main)
				).commit();
			}
			// On a phone viewMode picks a single fragment: 1 adds the map, 2 adds the list, and
			// any other value leaves the main pane empty after the removal above.
			switch(viewMode) {
				case 1:
					mapFragment = TrafficSensorMapFragment.newInstance();
					getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, mapFragment).commit();
					break;
				case 2:
					listFragment = TrafficSensorListFragment.newInstance();
					getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, listFragment).commit();
					break;
			}
		}
	}

	@Override
	public final void onPoiLoaded(final BasePOI _poi) {
		GenericGeoPOI poi = (GenericGeoPOI) _poi;
		// changed selection
		SimplePoi.getInstance().trafficSensors.selected = poi;
		// The selection is stored in the singleton before the map loads POIs near it; the map
		// fragment built by refreshContent must already exist here.
		mapFragment.loadPoisNear(poi.getLocation(), true);
		SimplePoi.getInstance().trafficSensors.selected = poi;
		// now poi is passed via singleton
	}

	@Override
	public final void onResult(final Object _selectedPoi) {
		// The list is asked to highlight its selected item only after the singleton holds the
		// chosen sensor.
		GenericGeoPOI poi = (GenericGeoPOI) _selectedPoi;
		SimplePoi.getInstance().trafficSensors.selected = poi;
		// highlight current selection in the list
		listFragment.highlightSelectedItem();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(
			AppSettings.getInstance(this).getCurrentCity().name
		);
		getSupportActionBar().setSubtitle(getString(R.string.traffic_sensor__title));
		getSupportActionBar().setIcon(R.drawable.traffic_sensor);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only a fresh start clears the shared selection, counts a use in ActivityTracker and
		// waits for a new location; a recreated activity keeps the singleton and redraws
		// immediately.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().reset();
			(new ActivityTracker(this)).incrementServiceCount(138);
			requestLocation();
		} else {
			refreshContent();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.addSearchItem(menu);
		{
			// address control
			if (searchField != null) {
				// The adapter is created once and reused each time the menu is rebuilt, so the
				// same suggestion list is set on the search field again.
				if (addressAdapter == null) {
					addressAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
				}
				searchField.setAdapter(addressAdapter);
				searchField.setHint(R.string.traffic_sensor__hint_search);
				// When user changes text, look up address suggestions.
				searchField.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(final Editable s) {
					}
					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
					}
					// A lookup starts only when the trimmed text is longer than the completion
					// threshold resource; with a threshold of 3, "ab c" (length 4) starts a search
					// while " abc " (length 3) does not.
					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
						// disable suggestions when no address entered or address too short
						if (
							!s.toString().trim().equals("") &&
							s.toString().trim().length() > getResources().getInteger(
								R.integer.parameters__address_completion_threshold
							)
						) {
							// cancel previous suggestions request
							if (searchTask != null) {
								// The older request is cancelled so only the newest query keeps
								// running and feeds the adapter.
								searchTask.cancel(true);
							}
							// set suggestions
							searchTask = new GeocodeTask(
								TrafficSensorHome.this, AppSettings.getInstance(TrafficSensorHome.this).getCurrentCity().bounds, s.toString().trim()
							) {
								@Override
								protected void onPostExecute(final Object result) {
									// Old Address entries are removed from the end backwards, so
									// each removal leaves the unvisited indices in place, and
									// entries of other types stay. For example, [A0, X, A1]
									// becomes [X]: i=2 removes A1, i=1 keeps X, i=0 removes A0. A
									// null result leaves only those other entries.
									ArrayList<Address> addresses = (ArrayList<Address>) result;
									// clean up suggestions
									for (int i = addressAdapter.getItems().size() - 1; i >= 0; i--) {
										if (addressAdapter.getItems().get(i) instanceof Address) {
											addressAdapter.getItems().remove(i);
										}
									}
									addressAdapter.notifyDataSetChanged();
									// if results are not empty regardless status
									if (addresses != null) {
										addressAdapter.getItems().addAll(addresses);
										addressAdapter.notifyDataSetChanged();
									}
								}
							};
							searchTask.execute();
						}
					}
				});
				searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
						final AdapterView<?> parent, final View view,
						final int position, final long id
					) {
						// show map
						TrafficSensorHome.this.viewMode = 1;
						// viewMode was set to 1 just before this, so a later redraw of the phone
						// layout shows the map for the picked address; non-Address items are
						// ignored but still clear the field and collapse the search view.
						if (parent.getItemAtPosition(position) instanceof Address) {
							if (parent.getItemAtPosition(position) != null) {
								TrafficSensorHome.this.onAddressResolved(
									(Address) parent.getItemAtPosition(position)
								);
							}
						}
						TrafficSensorHome.this.searchField.setText("");
						TrafficSensorHome.this.searchItem.collapseActionView();
					}

				});
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// A pending lookup is cancelled so it does not keep running once the activity is
		// destroyed.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// refresh location
			case 6:
				requestLocation();
				break;
			// show as map
		case 2:
			viewMode = 1;
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null
			) {
				// The old main-pane fragment is removed in its own transaction, then the map is
				// added with addToBackStack so Back undoes the add.
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__main)
				).commit();
			}
			mapFragment = TrafficSensorMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__main, mapFragment)
				.addToBackStack(null)
				.commit();
			// Invalidating the menu makes onCreateOptionsMenu run again for the new viewMode.
			this.getSherlock().dispatchInvalidateOptionsMenu();
			break;
			// show as lists
		case 3:
			viewMode = 2;
			if (
				getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null
			) {
				getSupportFragmentManager().beginTransaction().remove(
					getSupportFragmentManager().findFragmentById(R.id.main_layout__main)
				).commit();
			}
			// Same sequence as the map case, with viewMode 2 and a new list fragment.
			listFragment = TrafficSensorListFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout__main, listFragment)
				.addToBackStack(null)
				.commit();
			this.getSherlock().dispatchInvalidateOptionsMenu();
			break;
			// service info
		case 106:
			try {
				// The info text is an HTML string resource rendered in a WebView that becomes the
				// dialog body; if anything throws, the trace is printed and no dialog appears.
				WebView wv = new WebView(this);
				wv.loadDataWithBaseURL(null,
					getString(R.string.traffic_sensor__info_service),
					"text/html", "UTF-8", null);
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(R.string.traffic_sensor__info_service);
				ad.setNegativeButton(R.string.global__close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.cancel();
						}
					});
				ad.setView(wv);
				AlertDialog dialog = ad.create();
				dialog.show();
				TextView message =
					(TextView) dialog.getWindow().findViewById(android.R.id.message);
				if (message != null) {
					message.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 9:
			AppUtils.startVoiceRecognition(TrafficSensorHome.this);
			break;
		default:
			break;
		}
		// Every item is passed on to the base class after handling, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

}
