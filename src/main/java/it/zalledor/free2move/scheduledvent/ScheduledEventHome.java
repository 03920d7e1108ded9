/*
 * Hosts the scheduled-event screen, showing a list fragment and a map fragment either one at a
 * time in the main container or side by side in a two-pane layout. Both panes share the chosen
 * event through SimplePoi's scheduledEvents.selected: onPoiLoaded stores it and loads
 * events around its position on the map, while onResult stores it and asks the list to
 * highlight it. The action-bar search field geocodes typed text within the current city's bounds
 * and offers the resulting addresses as suggestions. Picking one switches to the map state and
 * hands the address to onAddressResolved. A viewMode of 2 means list and 1 means map.
 */
package it.zalledor.free2move.scheduledvent;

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
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class ScheduledEventHome extends SpeechActivity implements PoiListener, ValueCallback {
	protected ScheduledEventListFragment listFragment;
    /**
     * Created once and reused whenever the options menu is rebuilt, so existing suggestions
     * survive menu invalidation.
     */
    protected SuggestionAdapter addressAdapter = null;
    private ScheduledEventMapFragment mapFragment;
	/**
	 * Most recent geocode request, kept so that a newer keystroke or onDestroy can cancel it.
	 */
	GeocodeTask searchTask = null;
	
	@Override
	protected void refreshContent() {
		if(!hasTwoPanes) {
			// Removing whatever sits in the main container first keeps the new fragment from being
			// stacked over a restored one.
			if(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			// In single-pane mode, any viewMode other than 1 or 2 leaves the main container
			// empty.
			switch(viewMode) {
			case 2:
				listFragment = ScheduledEventListFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
				break;
			case 1:
				mapFragment = ScheduledEventMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, mapFragment).commit();
				break;
			default:
				break;
			}
		}
		else {
			// Two-pane layout: list in the main pane, map in the details pane
			if(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			listFragment = ScheduledEventListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
			if(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)!=null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			}
			mapFragment = ScheduledEventMapFragment.newInstance();
			// Only the two-pane branch wires selection listeners, so in single-pane mode neither
			// fragment reports selections back to this activity.
			mapFragment.selectionListener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, mapFragment).commit();
			listFragment.selectionListener = this;
		}
	}

	@Override
	public final void onPoiLoaded(BasePOI event) {
		SimplePoi.getInstance().scheduledEvents.selected = (ScheduledEvent) event;
		mapFragment.loadEventsAround(((ScheduledEvent)event).getLocation(), true);
		SimplePoi.getInstance().scheduledEvents.selected = (ScheduledEvent) event;
	}

	@Override
	public final void onResult(Object o) {
		SimplePoi.getInstance().scheduledEvents.selected = (ScheduledEvent) o;
		listFragment.selectCurrentEvent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_layout);
		
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		this.getSupportActionBar().setSubtitle(getString(R.string.scheduled_event__title));
		this.getSupportActionBar().setIcon(R.drawable.scheduled_event);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A fresh start clears the shared POI state, bumps the usage counter and calls refreshContent. A
		// recreation keeps that state and only rebuilds the fragments.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().reset();
			ActivityTracker tracker = new ActivityTracker(this);
			tracker.incrementServiceCount(256);
			requestLocation();
		} else {
			refreshContent();
		}
		
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.addSearchItem(menu);
		
		// When searchField is still null after addSearchItem, the menu is built without any
		// search behavior.
		if (searchField != null) {
			if(addressAdapter == null) {
				addressAdapter = new SuggestionAdapter(this,R.layout.ab_autocomplete_item_plus);
			}
            searchField.setAdapter(addressAdapter);
	        searchField.setHint(R.string.scheduled_event__hint_search);
            searchField.addTextChangedListener(new TextWatcher() {
		
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
		
					// Geocoding starts only when the trimmed text is longer than the threshold
					// resource; with a threshold of 3, for example, "Rome" triggers a request and
					// "Rom" does not.
					if(!s.toString().trim().equals("") && s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
						// Asks the previous task to cancel before the reference is replaced, since
						// only the latest task is tracked and an older one could not be cancelled
						// later.
						if(searchTask!=null) {
							searchTask.cancel(true);
						}
						searchTask = new GeocodeTask(ScheduledEventHome.this, AppSettings.getInstance(ScheduledEventHome.this).getCurrentCity().bounds, s.toString().trim()) {
				            @Override
				            protected final void onPostExecute(Object result) {
				            	ArrayList<Address> addresses = (ArrayList<Address>) result;
				            	// Drop previous address suggestions before adding the new ones
				            	for(int i=addressAdapter.getItems().size()-1;i>=0;i--) {
				            		if(addressAdapter.getItems().get(i) instanceof Address) {
				            			addressAdapter.getItems().remove(i);
				            		}
				            	}
				            	addressAdapter.notifyDataSetChanged();
				            	// A null result leaves the adapter with only its non-address
				            	// entries.
				            	if(addresses!=null) {
				            		addressAdapter.getItems().addAll(addresses);
				            		addressAdapter.notifyDataSetChanged();
				            	}
				            }
					    };
					    searchTask.execute();
					}
				}
		
				@Override
				public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
		
				@Override
				public final void afterTextChanged(Editable s) {
				}
			});
            searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	@Override
            	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            		// The map state is set before the item type is checked, so any pick switches
            		// viewMode to 1.
            		viewMode = 1;
            		if (parent.getItemAtPosition(position) instanceof Address) {
                		if (parent.getItemAtPosition(position) != null) {
                			onAddressResolved((Address)parent.getItemAtPosition(position));
                		}
            		}
        			// Every pick clears the query and collapses the search view, whether or not
        			// the item was an address.
        			searchField.setText("");
        			searchItem.collapseActionView();
            	}
        	});
		}
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onDestroy() {
		// A geocode still pending at destruction is asked to cancel before the activity is torn
		// down.
		if(searchTask!=null) {
			searchTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list and map items each swap the main fragment, adding the new one in a back-stack
        // transaction, and invalidate the menu so that onCreateOptionsMenu runs again.
        switch (item.getItemId()) {
        case 6:
			requestLocation();
			break;
        case 3:
        	viewMode = 2;
    		if(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
    			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
    		}
			listFragment = ScheduledEventListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).addToBackStack(null).commit();
            getSherlock().dispatchInvalidateOptionsMenu();
			break;
        case 2:
        	viewMode = 1;
    		if(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
    			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
    		}
			mapFragment = ScheduledEventMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, mapFragment).addToBackStack(null).commit();
            getSherlock().dispatchInvalidateOptionsMenu();
    		break;
		case 9:
			AppUtils.startVoiceRecognition(this);
			break;
		default:
			break;
        }
        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
