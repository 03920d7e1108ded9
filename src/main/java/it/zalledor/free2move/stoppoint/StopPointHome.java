/*
 * Screen for browsing stop points, switching between a map fragment and a list fragment, or
 * showing both side by side on dual-pane layouts. Selections pass through the shared SimplePoi
 * singleton: the fragments call back into onPoiLoaded or onResult, which store the chosen stop and
 * tell the other fragment to follow. The action-bar search field feeds one SuggestionAdapter from
 * two background searches: a geocoder for addresses and, when the city offers one, a stop-point
 * search. Picking a suggestion opens a stop dialog or shows an address. The inherited viewMode and
 * hasTwoPanes decide which fragments refreshContent builds.
 */
package it.zalledor.free2move.stoppoint;

import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointSearchTask;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class StopPointHome extends MenuActivity implements PoiListener, ValueCallback  {
	
	private StopPointMapFragment detailsFragment;
	protected	StopPointListFragment listFragment;
	
	/**
	 * Created on the first menu build and reused when the menu is rebuilt, so the suggestions
	 * survive a menu invalidation.
	 */
	protected SuggestionAdapter poiAdapter = null;
	
	/**
	 * Both tasks are kept so each keystroke can cancel the previous request and onDestroy can
	 * cancel whatever is still running.
	 */
	GeocodeTask searchTask = null;
	StopPointSearchTask completionTask = null;

	@Override
	protected void refreshContent() {
		// In dual pane both fragments are rebuilt from scratch and wired to this activity as
		// listeners. In single pane only the fragment for viewMode is added, and no listener is
		// set.
		if (hasTwoPanes) {
			// Removing first keeps a single fragment per container; each remove and each add is
			// its own committed transaction.
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			listFragment = StopPointListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
	
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			detailsFragment = StopPointMapFragment.newInstance();
			detailsFragment.selectionListener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();
			listFragment.stopPointListener = this;
		}
		else 	{
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			// 1 shows the map, 2 shows the list
			switch (viewMode) {
			case 1:		
				detailsFragment = StopPointMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();			
				break;
			case 2:		
				listFragment = StopPointListFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
				break;
			// Any other viewMode leaves the main container empty.
			default:
				break;
			}
			
		}

			
		
	}

	@Override
	public void onPoiLoaded(BasePOI obj) {
		StopPoint stopPoint = (StopPoint) obj;
		// Stores the stop in the shared state before moving the map, so the map fragment can read
		// the selection.
		SimplePoi.getInstance().stopPoints.selected = stopPoint;
		detailsFragment.loadStopPointsAt(stopPoint.getLocation(), true);
	}

	@Override
	public void onResult(Object result) {
		StopPoint sp = (StopPoint) result;
		
		// The same pattern in reverse: the shared selection is updated, then the list fragment
		// highlights it through selectCurrentStop.
		SimplePoi.getInstance().stopPoints.selected = sp;
		listFragment.selectCurrentStop();	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.stop_point__title));
		getSupportActionBar().setIcon(R.drawable.stop_point);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A fresh start clears the shared SimplePoi state, calls
		// ActivityTracker.incrementServiceCount with 0 and calls refreshContent instead of
		// building fragments here. A restore rebuilds the fragments from the inherited viewMode.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().reset();
			new ActivityTracker(this).incrementServiceCount(0);
			requestLocation();
		} else {
			refreshContent();
		}
	}

	 @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		super.addSearchItem(menu);
		
		// searchField is set by addSearchItem; when it is null, the menu is built without any
		// search wiring.
		if (searchField != null) {
			if 	(poiAdapter == null)
				poiAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
			searchField.setAdapter(poiAdapter);
			searchField.setHint(R.string.stop_point__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence text,
						int start, int count, int after) {
				}

				public void onTextChanged(final CharSequence theText,
						int start, int before, int count) {
					// Blank input is ignored, including the reset to an empty string after a
					// suggestion is picked. The trimmed text must be strictly longer than the
					// threshold resource: with a threshold of 3, "abc" does nothing and "abcd"
					// starts the searches.
					if (!theText.toString().trim().equals("")) {
						if (theText.toString().trim().length()> getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
							// Only the newest query runs; the earlier geocode is cancelled before
							// a new one is made.
							if (searchTask != null)
								searchTask.cancel(true);
							searchTask = new GeocodeTask(StopPointHome.this, AppSettings.getInstance(StopPointHome.this).getCurrentCity().bounds, theText.toString().trim()) {
								@Override
								protected void onPostExecute(Object result) {
									ArrayList<Address> addresses = (ArrayList<Address>) result;
									
									// The adapter mixes Address and StopPoint items. Each search
									// removes only its own kind, walking backwards so that
									// removing by index skips nothing, then appends its fresh
									// results. A null geocode result leaves the address
									// suggestions empty.
									for (int i = poiAdapter.getItems().size() -1; i >= 0; i--) {
										if (poiAdapter.getItems().get(i) instanceof Address)
											poiAdapter.getItems().remove(i);
									}
									poiAdapter.notifyDataSetChanged();
									if (addresses != null) {
										poiAdapter.getItems().addAll(addresses);
										poiAdapter.notifyDataSetChanged();
									}
								}
							};
							searchTask.execute();
							// The stop search runs only when the current city defines a
							// stopPointSearch service. Whether it uses POST comes from a resource
							// flag, and the request carries a time signature computed from the
							// password resource on every keystroke.
							if (AppSettings.getInstance(StopPointHome.this).getCurrentCity().getService(ListTypes.stopPointSearch) != null) {
								if (completionTask != null)
									completionTask.cancel(true);
								completionTask = new StopPointSearchTask(AppSettings.getInstance(StopPointHome.this).getCurrentCity().bounds, theText.toString().trim(), 
										AppSettings.getInstance(StopPointHome.this).getCurrentCity().getService(ListTypes.stopPointSearch).url, getResources().getBoolean(R.bool.parameters__use_post_method),
										SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
									@Override
									protected void onPostExecute(Object result) {
										ArrayList<StopPoint> stopPoints = (ArrayList<StopPoint>) result;
										
										// Unlike the geocode branch, a null result keeps the
										// previous stop suggestions and shows the connection error
										// instead.
										if (stopPoints != null) {
											for (int i = poiAdapter.getItems().size() -1; i >= 0; i--) {
												if (poiAdapter.getItems().get(i) instanceof StopPoint)
													poiAdapter.getItems().remove(i);
											
											}
											poiAdapter.notifyDataSetChanged();
											poiAdapter.getItems().addAll(stopPoints);
											poiAdapter.notifyDataSetChanged();
										} else executeSearch();
										}
									@Override
									protected void executeSearch() {
										showNoNetworkDialog();
									}
								};
								completionTask.execute();
							}
						}
					}
				}
				
				public void afterTextChanged(Editable text) {
				}
		       
		    });
			searchField.setOnItemClickListener(new OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view, int position,
		                long id) {
		        	// Any pick switches to map mode before the dialog or the address is shown.
		        	viewMode = 1;
		        	   	
		        	if (parent.getItemAtPosition(position) instanceof StopPoint) {
		        		ArrayList<StopPoint> stopPoints = new ArrayList<StopPoint>();
		        		stopPoints.add((StopPoint) parent.getItemAtPosition(position));
		        		// A picked stop becomes a one-item search result and the selected stop,
		        		// and the saved camera is cleared. A StopPointDialogFragment then
		        		// opens with Home's class name as CALLING_ACTIVITY.
		        		SimplePoi.getInstance().stopPoints.setResults(new Pair<Integer, ArrayList<StopPoint>>(1, stopPoints));
		        		SimplePoi.getInstance().stopPoints.selected = (StopPoint) parent.getItemAtPosition(position);
		        		SimplePoi.getInstance().cameraPosition = null;
		        		
						StopPoint stopPoint = (StopPoint) parent.getItemAtPosition(position);					
						SimplePoi.getInstance().cameraPosition = null;					
						BaseDialogFragment dialog = StopPointDialogFragment.newInstance();		
						Bundle args = new Bundle();		
						SimplePoi.getInstance().stopPoints.selected = stopPoint;		
						args.putString("CALLING_ACTIVITY", Home.class.getName());		
						dialog.setArguments(args);		
						dialog.show(getSupportFragmentManager(), "dialog");
		        		
		        	} else if (parent.getItemAtPosition(position) instanceof Address && parent.getItemAtPosition(position) != null) {
						Address address = (Address) parent.getItemAtPosition(position);
		        		onAddressResolved(address);
		        	}
		    		// Clearing the text fires onTextChanged with an empty string, which the
		    		// watcher ignores; then the search view is closed.
		    		searchField.setText("");
		    		searchItem.collapseActionView();
		        }
		    });
		}
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onDestroy() {
		 // Cancels both pending searches before teardown, so neither is left running after the
		 // activity is gone.
		 if (searchTask != null)
				searchTask.cancel(true);
		 if (completionTask != null)
			 completionTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Item ids are compared as plain numbers: 9 shows help, 2 switches to the map, 3 switches
        // to the list and 6 calls refreshContent.
        case 9 : 
        	AppUtils.startVoiceRecognition(this);
            break;
        case 2 :
        	viewMode = 1;
        	
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
				
			detailsFragment = StopPointMapFragment.newInstance();
			// Unlike refreshContent, this add goes on the back stack. The menu is invalidated so
			// it is rebuilt for the new viewMode, and the shared selection is cleared.
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			SimplePoi.getInstance().stopPoints.selected = null;
			break;
        case 3 :
        	viewMode = 2;
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			listFragment = StopPointListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			SimplePoi.getInstance().stopPoints.selected = null;
        	break;
        case 6 :
        	requestLocation();
            break;
        default:
            break;
		}
		
		// The base class still receives every item, including the ones handled here.
		return super.onOptionsItemSelected(item);
	}
	
}
