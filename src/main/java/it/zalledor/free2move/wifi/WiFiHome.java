/*
 * Presents WiFi points of interest either as a list and a map side by side or, on a single pane,
 * as one of the two at a time. The chosen view is kept in the inherited viewMode, where 1
 * means the map and 2 means the list. Both views share the selection through the SimplePoi
 * singleton's state. The action-bar search box geocodes what the user types inside the current
 * city's bounds and merges the resulting addresses into the suggestion adapter. The map and list
 * actions swap the single-pane fragment and record the new mode, so that refreshContent can rebuild
 * the same view after the activity is recreated.
 */
package it.zalledor.free2move.wifi;

import android.location.Address;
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

import java.util.ArrayList;

public class WiFiHome extends SpeechActivity implements PoiListener, ValueCallback  {
	/**
	 * Assigned only when a list or map fragment is added; on a single pane the fragment not on
	 * screen keeps its previous instance or stays null.
	 */
	private WiFiListFragment listFragment;
	private WifiMapFragment detailFragment;

	@Override
	protected final void refreshContent() {
		// Existing fragments are removed and new ones added, so a recreated activity never holds
		// two fragments in one container.
		if (hasTwoPanes) {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			listFragment = WiFiListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();

			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			}
			detailFragment = WifiMapFragment.newInstance();
			// Both fragments report back to this activity only in two-pane mode; the single-pane
			// fragments are added without a listener.
			detailFragment.poiListener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailFragment).commit();

			listFragment.poiListener = this;
		} else  {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			// A viewMode other than 1 or 2 leaves the main container empty.
			switch (viewMode) {
			case 1:
				detailFragment = WifiMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailFragment).commit();
				break;
			case 2:
				listFragment = WiFiListFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
				break;
			}
		}
	}

	@Override
	public final void onPoiLoaded(BasePOI poi) {
		// The selection is stored in shared state before the map recentres on the POI's position.
		// This needs detailFragment, which the list only triggers in two-pane mode, where the map
		// always exists.
		GenericGeoPOI result = (GenericGeoPOI) poi;
		SimplePoi.getInstance().wifi.selected = result;
		detailFragment.loadPois(result.getLocation(), true);
		SimplePoi.getInstance().wifi.selected = result;
		
	}

	@Override
	public final void onResult(Object object) {
		// Stores the selection and scrolls the list to it, so listFragment must already have been
		// created.
		GenericGeoPOI result = (GenericGeoPOI) object;
		SimplePoi.getInstance().wifi.selected = result;
		listFragment.scrollToSelected();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.wifi__title));
		getSupportActionBar().setIcon(R.drawable.wifi);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On a fresh start the shared POI state is reset; on a restore the fragments are rebuilt
		// from viewMode and the kept shared state.
		if(savedInstanceState == null) {
			SimplePoi.getInstance().reset();
			
			new ActivityTracker(this).incrementServiceCount(118);
			requestLocation();
		}
		else {
			refreshContent();		
			
		}
	}
	
	protected SuggestionAdapter suggestionAdapter = null;
	
	/**
	 * Holds the latest geocoding lookup so that it can be cancelled when the text changes or the
	 * activity is destroyed.
	 */
	GeocodeTask searchTask = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.addSearchItem(menu);
		
		if (searchField != null) {
			// Created once and reused each time the menu is rebuilt, so suggestions survive
			// dispatchInvalidateOptionsMenu.
			if (suggestionAdapter == null)
				suggestionAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
			searchField.setAdapter(suggestionAdapter);
			searchField.setHint(R.string.wifi__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!s.toString().trim().equals("")) {
						// Trimmed text must be strictly longer than the threshold: with a
						// threshold of 3, "abc" starts no lookup but "abcd" does.
						if (s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
							// Cancelling the previous lookup means that only the newest query is
							// expected to refill the suggestions.
							if (searchTask != null)
								searchTask.cancel(true);
	        				
	        				searchTask = new GeocodeTask(WiFiHome.this, AppSettings.getInstance(WiFiHome.this).getCurrentCity().bounds, s.toString().trim()) {
	        					@Override
	        					protected final void onPostExecute(Object result) {
	        						final ArrayList<Address> finalResult = (ArrayList<Address>) result;

	        						// drop the previous address suggestions
	        						for (int i = suggestionAdapter.getItems().size()-1; i >= 0; i--) {
	        							if (suggestionAdapter.getItems().get(i) instanceof Address) {
	        								suggestionAdapter.getItems().remove(i);
	    								}
	        						}
	        						// Notifies even when the lookup returned null, so the old
	        						// addresses disappear from the dropdown.
	        						suggestionAdapter.notifyDataSetChanged();
	        						
	        						if (finalResult != null) {
	        							suggestionAdapter.getItems().addAll(finalResult);
	        							suggestionAdapter.notifyDataSetChanged();
	        						}
	        						
	        					}
	        				};
	        				
	        				searchTask.execute();
						}
					}				
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void afterTextChanged(Editable s) { }
			});
			
			searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> v, View view, int pos,long id) {
					// Picking a suggestion switches the recorded mode to the map before the field
					// is cleared and the search view collapses.
					viewMode = 1;
					if (v.getItemAtPosition(pos) instanceof Address) {
						if (v.getItemAtPosition(pos) != null)
							onAddressResolved((Address)v.getItemAtPosition(pos));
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
		// Stops a pending lookup from delivering results to a destroyed activity.
		if (searchTask != null)
			searchTask.cancel(true);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// reset
		case 6:
			requestLocation();
			break;
		// map
		case 2:
			// Recording the mode first lets refreshContent restore the map after recreation.
			viewMode = 1;
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			detailFragment = WifiMapFragment.newInstance();
			// Adding to the back stack lets Back return to the view that was shown before.
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailFragment).addToBackStack(null)
			.commit();
			// Rebuilds the menu so that its items match the newly shown view.
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		// list
		case 3:
			viewMode = 2;
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			listFragment = WiFiListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).addToBackStack(null)
			.commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		// help
		case 9:
			AppUtils.startVoiceRecognition(this);
		}
		return super.onOptionsItemSelected(item);
	}
}
