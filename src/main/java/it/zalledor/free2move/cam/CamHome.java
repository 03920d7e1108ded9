/*
 * Hosts the cam browsing screen. In dual-pane mode it shows a list fragment and a map fragment
 * side by side; otherwise it shows one of them at a time in the main container, chosen by
 * viewMode. Selection flows through the shared SimplePoi singleton. A cam picked in the list is
 * stored in cams.selected and the map reloads around it. A cam picked on the map is
 * stored there before the list scrolls to it. The action-bar search box geocodes typed text within
 * the current city's bounds, merges the resulting Address suggestions, and shows a chosen address.
 */
package it.zalledor.free2move.cam;

import android.os.Bundle;
import android.location.Address;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

public class CamHome extends SpeechActivity implements PoiListener, ValueCallback {
	protected SuggestionAdapter adapter = null;
	/**
	 * Holds the latest in-flight geocode lookup, so each new keystroke, and onDestroy, can cancel
	 * the previous one before it posts stale suggestions.
	 */
	GeocodeTask geocodeTask = null;
	private CamListFragment listFragment;
	private CamMapFragment detailsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.cam__title));
		getSupportActionBar().setIcon(R.drawable.cam);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A null bundle means a fresh start, so the shared selection state is reset, the visit is
		// tracked and content is reloaded. On recreation only the fragments are rebuilt.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().reset();
			new ActivityTracker(this).incrementServiceCount(3);
			requestLocation();
		} else  
			refreshContent();
	}
	
	@Override
	protected final void refreshContent() {
		if (hasTwoPanes) {
			
			// Any fragment already in a container, for example one restored by the system, is
			// removed before a new one is added, so a container never ends up holding two
			// fragments.
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			listFragment = CamListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
	        detailsFragment = CamMapFragment.newInstance();
	        detailsFragment.listener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();
			// Both fragments report back to this activity, which links map and list selections;
			// listeners are attached only in this dual-pane branch.
			listFragment.listener = this;
		}
		else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			// Single pane shows one fragment: viewMode 1 adds the map and 2 adds the list. Any
			// other value leaves the main container empty.
			switch (viewMode) {
			
			case 1:
				detailsFragment = CamMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();
				break;			
			case 2:
				listFragment = CamListFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
				break;	
			}
		}
	
	}

	@Override
	public final void onPoiLoaded(BasePOI poi) {
		Cam cam = (Cam)poi;
		CamMapFragment mapFragment = detailsFragment;
		SimplePoi.getInstance().cams.selected = cam;
		// Reloads the cams around the selected cam's position, with true as the second argument,
		// after the cam has been stored as the shared selection.
		mapFragment.loadCamsNear(cam.getLocation(), true);
		SimplePoi.getInstance().cams.selected = cam;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.addSearchItem(menu);
		// Search wiring runs only when searchField exists. The adapter is created once and reused
		// when the menu is rebuilt by dispatchInvalidateOptionsMenu.
		if (searchField != null) {
			if (adapter == null) {
				adapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
			}
			searchField.setAdapter(adapter);
			searchField.setHint(R.string.cam__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Lookups start only when the trimmed text is longer than the configured
					// threshold. With a threshold of 3, "Via" (3 characters) is ignored and "Via
					// R" (5) starts a search.
					if (!s.toString().trim().equals("") && s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
						if (geocodeTask != null)
							geocodeTask.cancel(true);
						geocodeTask = new GeocodeTask(CamHome.this, AppSettings.getInstance(CamHome.this).getCurrentCity().bounds, s.toString().trim()) {

							@Override
							protected void onPostExecute(Object result) {

								ArrayList<Address> addresses = (ArrayList<Address>) result;
								// Walks backwards so that removing an index never shifts items
								// still to be checked, and drops only Address entries. For
								// example, [A1, x, A2] loses A2 and then A1, leaving [x].
								for (int i = adapter.getItems().size() - 1; i >= 0; i--) {
									if (adapter.getItems().get(i) instanceof Address)
										adapter.getItems().remove(i);
								}
								adapter.notifyDataSetChanged();
								// A null result leaves the old addresses cleared with nothing
								// added.
								if (addresses != null) {
									adapter.getItems().addAll(addresses);
									adapter.notifyDataSetChanged();
								}
								
							};
						};
						geocodeTask.execute();
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) { }
				
				@Override
				public void afterTextChanged(Editable s) { }
			});
			searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// Any pick sets viewMode to 1; only Address items are then shown, while other
					// items just clear and collapse the search box.
					viewMode = 1;
					if (parent.getItemAtPosition(pos) instanceof Address) {
						Address address = (Address) parent.getItemAtPosition(pos); 
						if (address != null) onAddressResolved((Address) parent.getItemAtPosition(pos));
					}
					searchField.setText("");
					searchItem.collapseActionView();				
					
				}
			});
		}
		return super.onCreateOptionsMenu(menu);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		switch (menuItem.getItemId()) {

		// Replaces the main container with a new map fragment after clearing the shared
		// focusPoint. The back stack entry lets Back return to the previous fragment, and
		// invalidating the menu rebuilds its items for the new viewMode.
		case 2:
 			viewMode = 1;
 			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
 				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
 			detailsFragment = CamMapFragment.newInstance();
 			SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		// Same swap as above, but with a new list fragment and viewMode 2.
		case 3:
			viewMode = 2;
 			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
 				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			listFragment = CamListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			break;			
			
		case 6:
			requestLocation();
			break;
		case 9:
			AppUtils.startVoiceRecognition(this);
			break;
				
		}	
	// Every item, matched here or not, is then passed on to the base implementation.
	return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onDestroy()
	{	
		if (geocodeTask != null)
			geocodeTask.cancel(true);
		super.onDestroy();
	}

	
	/**
	 * Called from the map fragment: stores the cam as the shared selection and scrolls the list to
	 * it, which uses listFragment as assigned in dual-pane setup.
	 */
	@Override
	public final void onResult(Object cam) {
		SimplePoi.getInstance().cams.selected = (Cam) cam;
		listFragment.scrollToSelectedCam();
	}

	
}
