/*
 * Shows the weather service screen, with a list of weather POIs and a map of them. In two-pane
 * layouts both appear side by side; in one pane they swap in the main container, and
 * viewMode picks which one is shown. The selected POI is shared through the SimplePoi
 * singleton's weatherData.selectedPoi. A list selection stores it and recentres the map, and a map
 * update stores it and highlights it in the list. An ActionBar search box geocodes typed text
 * within the current city and offers the results as suggestions.
 */
package it.zalledor.free2move.weather;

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

/**
 * WeatherHome is the Home activity for the Weather service. WeatherHome
 * contains two separated fragments for listing Weather POIs, the first
 * ({@link WeatherListFragment}) and show POIs on a map (the second
 * {@link WeatherMapFragment}).
 */
public class WeatherHome extends SpeechActivity implements PoiListener, ValueCallback {
	// Fragments.
	private WeatherListFragment mainFragment;
	/**
	 * Map fragment; onPoiLoaded forwards selections to it, and in two-pane layouts it reports
	 * POI updates back through selectionListener.
	 */
	private WeatherMapFragment detailsFragment;
	// Single instance of the address adapter used for the ActionBar-embedded
	// search functionality.
	protected SuggestionAdapter addressAdapter = null;
	// Geocoding task for address search.
	GeocodeTask searchTask = null;
		
	/**
	 * Rebuilds fragments from scratch: whatever sits in a container is removed before a new
	 * fragment is added, so a recreated activity never shows two fragments in one container. Each
	 * add is its own commit, not a back-stack entry, so Back does not undo this rebuild.
	 */
	@Override
	protected final void refreshContent() {
		// Remove old fragments stuff.
		if (hasTwoPanes) { 
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			
			mainFragment =  WeatherListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, mainFragment).commit();
			
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			
			// The listener is set before the commit, so the map can call onResult as soon as
			// it is attached.
			detailsFragment = WeatherMapFragment.newInstance();
			detailsFragment.selectionListener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();
			
			mainFragment.selectionListener = this;
		} else {
			// Remove old fragments stuff.
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			
			// 1 shows the map and 2 shows the list; any other value adds nothing, leaving the main
			// container empty after the removal above.
			switch (viewMode) {
				case 1:
					detailsFragment = WeatherMapFragment.newInstance();
					getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();
					break;
				case 2:
					mainFragment = WeatherListFragment.newInstance();
					getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, mainFragment).commit();
					break;
			}
		}
	}


	/**
	 * The cast requires a GenericGeoPOI; any other BasePOI throws ClassCastException. The POI is
	 * published as the shared selection, then the map loads the POIs around its coordinates.
	 */
	@Override
	public final void onPoiLoaded(BasePOI poi) {
		GenericGeoPOI geoPoi = (GenericGeoPOI) poi;
		SimplePoi.getInstance().weather.selected = geoPoi;
		// Configure map fragment and reload poi by coordinates. 
		detailsFragment.loadPoisAround(geoPoi.getLocation(), true);
	SimplePoi.getInstance().weather.selected = geoPoi;
}
	
	/**
	 * Called from the map: the updated POI becomes the shared selection, and the list fragment is
	 * asked to highlight it.
	 */
	@Override
	public final void onResult(Object poi) {
		GenericGeoPOI genericPoi = (GenericGeoPOI) poi;
	SimplePoi.getInstance().weather.selected = genericPoi;
		mainFragment.highlightCurrentPoi();
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Default callbacks handling is sufficient.
		super.onCreate(savedInstanceState);
		// Show the Up button in the action bar
		setContentView(R.layout.main_layout);
		// The title is the current city's name and the subtitle is the weather service label, so
		// the screen shows which city's stations are listed.
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.weather__title));
		getSupportActionBar().setIcon(R.drawable.weather);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A null bundle means a fresh start: shared SimplePoi state is cleared so an earlier
		// selection does not carry over, and the service usage counter for 139 is incremented. On
		// recreation the shared state is kept and only the fragments are rebuilt.
		if (savedInstanceState == null) {
			// Reset state.
			SimplePoi.getInstance().reset();
			// If Instance State is null, this is the first time WeatherHome is started.
			// Let's show the "Home".
			new ActivityTracker(this).incrementServiceCount(139);
			requestLocation();
		} else {
			// Show fragments.
			refreshContent();
		};
	}

	
	/**
	 * Set up the menu items in the ActionBar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing below runs when searchField is null; only the superclass menu setup applies then.
		super.addSearchItem(menu);
		// Configure the search autocompletion list view.
		if (searchField != null) {
			// The adapter is created once and reused each time the menu is rebuilt
			// (dispatchInvalidateOptionsMenu below triggers this), so earlier suggestions are not
			// lost.
			if (addressAdapter == null)
				addressAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
			// Set the adapter in the autocompletion field.
			searchField.setAdapter(addressAdapter);
			searchField.setHint(R.string.weather__hint_search);
			// Add a listener to perform actions upon text input (i.e., we launch the 
			// search when the length of the string is greater than the threshold parameter).
			searchField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public final void afterTextChanged(Editable s) {
				}
				
				@Override
				public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public final void onTextChanged(CharSequence s, int start, int before, int count) {
					// If the string is not empty and the length is greater than the corresponding threshold (see parameters).
					if  (!s.toString().trim().equals("") && (s.toString().trim().length() > WeatherHome.this.getResources().getInteger(R.integer.parameters__address_completion_threshold))) { 
						// Cancel the search task.
						if (searchTask != null)
							searchTask.cancel(true);
						// Instantiate a new search task for every autocompletion step.
						searchTask = new GeocodeTask(WeatherHome.this, AppSettings.getInstance(WeatherHome.this).getCurrentCity().bounds, s.toString().trim()) {

							// Runs on the UI thread once geocoding finishes, so the adapter can be
							// changed directly.
							@Override
							protected final void onPostExecute(final Object returnedAddresses) {
								// Once back from the Geocode service, substitute the address adapter content.
								ArrayList<Address> result = (ArrayList<Address>) returnedAddresses;
								// Clean the content of the address adapter.
								for (int i = (addressAdapter.getItems().size() - 1); i >= 0; i--)
									if (addressAdapter.getItems().get(i) instanceof Address)
										addressAdapter.getItems().remove(i);
								
								addressAdapter.notifyDataSetChanged();
								// If results have been found for the current query, then replace the
								// autocomplete list in the address adapter.
								if (result != null) {
									addressAdapter.getItems().addAll(result);
									addressAdapter.notifyDataSetChanged();
								}
							}
						};
						// Perform the search task.
						searchTask.execute();
					}
				}
			});
			// Define actions upon selection of and advice.
			searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				// viewMode is set to 1 before selecting, so a later rebuild shows the map
				// where the chosen address is handled.
				@Override
				public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Show the map fragment.
					viewMode = 1;
					// Select address.
					if ((parent.getItemAtPosition(position) instanceof Address) && (parent.getItemAtPosition(position) != null))
						onAddressResolved((Address) parent.getItemAtPosition(position));
					// Reset search text field and collapse the action view.
					searchField.setText("");
					// Clearing the text and collapsing the view closes the search, ready for a new
					// query.
					searchItem.collapseActionView();
				}
			});
		}
				
		// Returning the superclass result keeps its decision on whether the menu is displayed.
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	/**
	 * The pending geocode is cancelled so its callback never updates the adapter after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy() {
		// Trying to stop the geocoding task.
		if ((searchTask != null))
			searchTask.cancel(true);
		// Default callbacks handling is sufficient.
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Item 3 puts the list in the main container and records this in viewMode (2)
			// for later rebuilds. The transaction goes on the back stack so Back restores the
			// previous content, and the menu is rebuilt to match.
			case 3:
				viewMode = 2;
				// Set the POI list view in the highlighted position based on the currently selected poi.
				if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
					getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
				
				mainFragment = WeatherListFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, mainFragment).addToBackStack(null).commit();
				getSherlock().dispatchInvalidateOptionsMenu();
				break;
	        // Item 2 does the same for the map, recording 1 in viewMode.
	        case 2:
	        	viewMode = 1;
	        	// Set the center of the map based on the current selected POI.
				if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
					getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
				
				detailsFragment =  WeatherMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).addToBackStack(null).commit();
				getSherlock().dispatchInvalidateOptionsMenu();
				break;
			// Item 6 returns to the home screen and item 9 opens the about dialog; other items
			// fall through to the superclass.
			case 6:
				// Home selected, show the "Home".
				requestLocation();
				break;
	        case 9:
	        	AppUtils.startVoiceRecognition(this);
	        	break;
			default:
				break;
		}

		// The superclass also sees every item, including those handled here.
		return super.onOptionsItemSelected(item);
	}
}
