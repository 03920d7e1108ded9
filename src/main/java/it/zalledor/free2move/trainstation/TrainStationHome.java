/*
 * Hosts the train-station screen, made of a station list fragment and a station map fragment. They
 * are shown side by side when hasTwoPanes is set, or one at a time in the main container as chosen by
 * viewMode. On a fresh start the activity resets the shared SimplePoi state, increments the
 * activity tracker and calls refreshContent; on a restore it only rebuilds the fragments. Selections
 * pass through the PoiListener callbacks: the chosen station is written to
 * SimplePoi.getInstance().trainStations.selected, then the map is told to load nearby points or
 * the list is told to scroll. The action-bar search field sends typed text to a GeocodeTask, whose
 * addresses fill the suggestion adapter.
 */
package it.zalledor.free2move.trainstation;

import android.location.Address;
import android.os.Bundle;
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
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

public class TrainStationHome extends SpeechActivity implements PoiListener, ValueCallback {
	
	/**
	 * Reassigned each time a list fragment is created, and keeps pointing at the last one even
	 * after the container is emptied.
	 */
	private StationListFragment listFragment;
    private StationMapFragment detailsFragment;
    protected SuggestionAdapter suggestionAdapter = null;
    /**
     * The latest autocomplete lookup, kept so that a new keystroke or onDestroy can cancel it.
     */
    GeocodeTask searchTask = null;

	@Override
	protected final void refreshContent(){
		// Large screen on landscape orientation ==> panel-based view (2 panels on 1 screen)
		if(hasTwoPanes){
            // Each container is emptied before a new fragment is added, so a rebuild after a
            // restore replaces fragments rather than stacking them in the same slot.
            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
            }

            listFragment = StationListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main,
                    listFragment).commit();

            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details))
                        .commit();
            }
            detailsFragment = StationMapFragment.newInstance();
            // Selection callbacks are wired only in this dual-pane branch; fragments created in
            // the single-pane branch or by the menu handlers get no selectionListener here.
            detailsFragment.selectionListener = this;
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details,
                    detailsFragment).commit();

            ((StationListFragment) listFragment).selectionListener = this;
		} else {    // Which fragment to show first on different screens when switch to another view
					// Another case: large screen on portrait orientation
		    if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
            }
			// A value of 1 shows the map and 2 shows the list; any other value leaves the main
			// container empty after the removal above.
			switch(viewMode){				
				case 1:
					detailsFragment = StationMapFragment.newInstance();
					getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main,
                            detailsFragment).commit();
					break;
				case 2:
					listFragment = StationListFragment.newInstance();
					getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main,
                            listFragment).commit();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Stores the chosen station in the shared selection and asks the map to reload points around
	 * its coordinates. detailsFragment must already exist, so this depends on refreshContent or the
	 * map menu item having run first.
	 */
	@Override
	public final void onPoiLoaded(BasePOI poi) {
		/**
		 * Select a POI, it goes in a custom class where all the custom variables are handled
		 */
		SimplePoi.getInstance().trainStations.selected = (GenericGeoPOI)poi;
		detailsFragment.loadPoisAround(SimplePoi.getInstance().trainStations.selected.getLocation(), true);
		SimplePoi.getInstance().trainStations.selected = (GenericGeoPOI)poi;
	}

	/**
	 * Stores the clicked POI and scrolls the list to it.
	 */
    @Override
    public final void onResult(Object poi) {
        SimplePoi.getInstance().trainStations.selected = (GenericGeoPOI) poi;
        // listFragment must be non-null here; in single-pane mode it is only set once the list
        // view has been shown.
        listFragment.scrollToSelectedItem();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
	    getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
	    getSupportActionBar().setSubtitle(getString(R.string.train_station__title));
	    getSupportActionBar().setIcon(R.drawable.train_station);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	      
    	// A null bundle means a fresh launch, so shared POI state is cleared, usage is counted and
    	// data is reloaded. A restore keeps the existing state and only rebuilds the fragments.
    	if(savedInstanceState == null){
    		SimplePoi.getInstance().reset();
	        new ActivityTracker(this).incrementServiceCount(108);
    		requestLocation();
		} else {
			refreshContent();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.addSearchItem(menu);
        
         // searchField is prepared by addSearchItem; if it is still null, the menu is built
         // without autocomplete.
         if(searchField != null){
	  		// The adapter is created once and reused whenever the menu is rebuilt, which happens
	  		// after each view switch.
	  		if(suggestionAdapter == null){
	  			suggestionAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
	  		}
	  		searchField.setAdapter(suggestionAdapter);
	  		searchField.setHint(R.string.park__hint_search); // Hints
	  		searchField.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Autocomplete
					if(!s.toString().trim().equals("") && s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)){
						// A lookup starts only when the trimmed text is longer than the
						// address_completion_threshold resource. The previous task is cancelled
						// first, so only the newest lookup is left running.
						if(searchTask != null){
							searchTask.cancel(true);
						}
						// The geocoding search is limited to the bounds of the current city.
						searchTask = new GeocodeTask(TrainStationHome.this, AppSettings.getInstance(TrainStationHome.this).getCurrentCity().bounds, s.toString().trim()) {
							@Override
							protected final void onPostExecute(Object object) {
								@SuppressWarnings("unchecked")
								ArrayList<Address> result = (ArrayList<Address>)object;
								// Iterating backwards lets items be removed by index without
								// skipping any. Only Address entries from earlier lookups are
								// dropped; other suggestion items stay.
								for(int i=suggestionAdapter.getItems().size()-1; i>=0; i--){
									if(suggestionAdapter.getItems().get(i) instanceof Address){
										suggestionAdapter.getItems().remove(i);
									}
								}
								suggestionAdapter.notifyDataSetChanged();
								// A null result still leaves the list cleared of old addresses, so
								// a failed lookup shows no stale suggestions.
								if(result != null){
									suggestionAdapter.getItems().addAll(result);
									suggestionAdapter.notifyDataSetChanged();
								}
							}
						};
				        searchTask.execute();
					}
				}
	  			
	  		});
			searchField.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
		  			// Autocomplete item selected
					viewMode = 1;
			  		if(parent.getItemAtPosition(position) instanceof Address &&
			  				parent.getItemAtPosition(position) != null){
			  			onAddressResolved((Address)parent.getItemAtPosition(position));
			  		}
			  		// The field is cleared and the search view collapsed whatever item was picked,
			  		// including items that are not addresses.
			  		searchField.setText("");
			  		searchItem.collapseActionView();	
				} 
	  		});
        }
        
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy(){
	    // Cancels any lookup still running, so it does not outlive the activity.
	    if(searchTask != null){
			searchTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Ids 2 and 3 swap the main container to the map or the list and add the change to the
	    // back stack, so Back returns to the previous view. Id 6 reloads the data and id 9 updates
	    // the location.
	    switch (item.getItemId()) {
	        case 2: {
	        	// viewMode is set before the swap so that refreshContent rebuilds this same view
	        	// after a restore.
	        	viewMode = 1;
				if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
					getSupportFragmentManager().beginTransaction()
							.remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
                }
				detailsFragment = StationMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main,
                        detailsFragment).addToBackStack(null).commit();	        		
	        	// Invalidate the menu and show the correct option
	        	getSherlock().dispatchInvalidateOptionsMenu();
	            break;
	        }
	        case 3: {
	        	viewMode = 2;
                if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
                }
                listFragment = StationListFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main,
                        listFragment).addToBackStack(null).commit();
	        	// Invalidate the menu and show the correct option
	        	getSherlock().dispatchInvalidateOptionsMenu();        	
	            break;
	        }
	        case 6:{
	        	// Refresh data        	
				requestLocation();
	        	break;
	        }
	        case 9:{
	        	AppUtils.startVoiceRecognition(this);
	        	break;
	        }
			default:
				break;
	    }
        
        // Every item, handled or not, is also passed on to SpeechActivity.
        return super.onOptionsItemSelected(item);
	}	
}
