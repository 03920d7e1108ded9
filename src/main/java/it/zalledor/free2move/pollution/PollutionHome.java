/*
 * Shows pollution points as a list, a map or both, and offers an address search over the current
 * city. refreshContent picks fragments from hasTwoPanes and viewMode. In dual pane the activity is
 * registered as the list's selectionListener and the map's selectionListener, so a pick on one side updates
 * the other. The shared selection lives in SimplePoi's hazards.selected. The search box
 * geocodes the typed text into the suggestion adapter, and picking an address switches to map
 * mode.
 */
package it.zalledor.free2move.pollution;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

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

import android.location.Address;

import java.util.ArrayList;

public class PollutionHome extends SpeechActivity implements PoiListener, ValueCallback {

	/**
	 * Reassigned every time refreshContent or the list menu item builds a new list; it is wired to
	 * this activity as selectionListener only in dual pane.
	 */
	private PollutionListFragment listFragment;
	private PollutionMapFragment detailsFragment;
	protected SuggestionAdapter autoCompleteAdapter = null;
	GeocodeTask searchTask = null;

	@Override
	protected final void refreshContent() {
		// Each container is emptied before a new fragment is added, so a rebuild after a restore
		// never leaves two fragments in one container.
		if (hasTwoPanes) {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			listFragment = PollutionListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();

			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details))
					.commit();
			}
			detailsFragment = PollutionMapFragment.newInstance();
			// The map reports picks through onResult and the list through onPoiLoaded (set
			// below), so each pane drives the other.
			detailsFragment.selectionListener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();

			listFragment.selectionListener = this;

		} else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}

			// viewMode 1 shows the map and 2 shows the list; any other value leaves the main
			// container empty.
			switch (viewMode) {
				case 1:
					detailsFragment = PollutionMapFragment.newInstance();
					getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();
					break;
				case 2:
					listFragment = PollutionListFragment.newInstance();
					getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
					break;
			}
		}
	}

	@Override
	public final void onPoiLoaded(BasePOI poi) {
		// The cast needs a GenericGeoPOI. The selection is stored in the shared singleton before
		// the map is asked to load points around its position.
		GenericGeoPOI poiDetail = (GenericGeoPOI) poi;
		SimplePoi.getInstance().hazards.selected = poiDetail;
		detailsFragment.loadPoisAround(poiDetail.getLocation(), true);
	}

	@Override
	public final void onResult(Object o) {
		final GenericGeoPOI poi = (GenericGeoPOI) o;
		// Stored first because highlightSelectedItem works from the shared selection rather than
		// from an argument.
		SimplePoi.getInstance().hazards.selected = poi;

		listFragment.highlightSelectedItem();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.pollution__title));
		getSupportActionBar().setIcon(R.drawable.pollution);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A null bundle means a fresh start: shared POI state is cleared, the usage counter is
		// bumped and data is loaded. On a restore only the fragments are rebuilt from the state
		// already held.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().reset();
			new ActivityTracker(this).incrementServiceCount(140);
			requestLocation();
		} else {
			refreshContent();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.addSearchItem(menu);
		if (searchField != null) {
			// Created once and kept across menu rebuilds, for example after
			// dispatchInvalidateOptionsMenu, so suggestions already loaded survive.
			if(autoCompleteAdapter == null) autoCompleteAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
			searchField.setAdapter(autoCompleteAdapter);
			searchField.setHint(R.string.pollution__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {
				@Override
				public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public final void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.toString().trim().equals(""))
						;
					else {
						// Geocoding starts only when the trimmed text is longer than the
						// threshold. With a threshold of 3, "Via " trims to 3 characters and does
						// nothing, while "Viar" starts a search.
						if (s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
							// The previous lookup is cancelled so a slower, older query cannot
							// overwrite the suggestions of the newer one.
							if (searchTask != null)
								searchTask.cancel(true);
							searchTask = new GeocodeTask(PollutionHome.this, AppSettings.getInstance(PollutionHome.this).getCurrentCity().bounds, s
								.toString().trim()) {
								@Override
								protected final void onPostExecute(Object result) {
									ArrayList<Address> results = (ArrayList<Address>) result;
									// The loop walks backwards so each removal does not shift
									// indices still to be visited. Only Address entries are
									// dropped, so other suggestion types stay. A null result just
									// clears the old addresses.
									for (int i = autoCompleteAdapter.getItems().size() - 1; i >= 0; i--) {
										if (autoCompleteAdapter.getItems().get(i) instanceof Address) {
											autoCompleteAdapter.getItems().remove(i);
										}
									}
									autoCompleteAdapter.notifyDataSetChanged();
									if (results != null) {
										autoCompleteAdapter.getItems().addAll(results);
										autoCompleteAdapter.notifyDataSetChanged();
									}
								}
							};
							searchTask.execute();
						}
					}
				}

				@Override
				public final void afterTextChanged(Editable s) {
				}
			});
			searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
					// Map mode is set before onAddressResolved runs. The field is then cleared and the
					// search view collapsed, whatever the picked item was.
					viewMode = 1;
					if (parent.getItemAtPosition(position) instanceof Address && parent.getItemAtPosition(position) != null) {
						onAddressResolved((Address) parent.getItemAtPosition(position));
					}
					searchField.setText("");
					searchItem.collapseActionView();
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Cancelling here keeps a pending geocode from updating the adapter after the activity is
		// gone.
		if (searchTask != null)
			searchTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Id 6 reloads data. Id 2 swaps in the map and id 3 the list, each pushed on the back
			// stack so Back restores the previous pane, and the menu is rebuilt for the new mode.
			// Id 9 shows help. Every id still reaches super.
			case 6:
				requestLocation();
				break;
			case 2:
				viewMode = 1;
				if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
					getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main))
						.commit();
				}
				detailsFragment = PollutionMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).addToBackStack(null).commit();
				getSherlock().dispatchInvalidateOptionsMenu();
				break;
			case 3:
				viewMode = 2;
				if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
					getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main))
						.commit();
				}
				listFragment = PollutionListFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).addToBackStack(null).commit();
				getSherlock().dispatchInvalidateOptionsMenu();
				break;
			case 9:
				AppUtils.startVoiceRecognition(this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
