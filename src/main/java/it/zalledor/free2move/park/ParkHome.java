/*
 * Hosts the parks screen, which has a list fragment and a map fragment plus a search box that
 * suggests addresses and parks. refreshContent rebuilds the fragments. In two-pane layouts it puts
 * the list in the main container and the map in the details container and wires both back to this
 * activity. In single-pane layouts it shows only the map or only the list, according to
 * viewMode. Typing starts a geocoding task and, when the city offers a park-search service, a
 * park area search. Both write into one shared suggestion adapter and replace only suggestions of
 * their own type. Selections are kept in the SimplePoi singleton, and every running task is
 * cancelled in onDestroy.
 */
package it.zalledor.free2move.park;

import android.app.ProgressDialog;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.InstanceFactory;
import it.zalledor.free2move.SpeechSearchActivity;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ToggleListener;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkAreaSearch;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * Parks home activity.
 */
public class ParkHome extends SpeechSearchActivity implements PoiListener, ValueCallback, ToggleListener {
	/** The detail fragment. */
	private ParkMapFragment detailFragment;
	/** The list fragment. */
	protected ParkListFragment listFragment;
	/** The progress dialog. */
	private ProgressDialog progressDialog = null;
	/** The autocompleteAdapter. */
	protected SuggestionAdapter autocompleteAdapter = null;
	/** The async task to perform geocoding. */
	GeocodeTask addressSearchTask = null;
	/** The async task to search for parks. */
	ParkAreaSearch parkSearchTask = null;


	@Override
	protected void refreshContent() {
		// In two-pane mode both containers are emptied and refilled, so any fragment left from a
		// previous configuration is replaced.
		if (hasTwoPanes) {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			listFragment = ParkListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
			//// clear background
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			}
			detailFragment = ParkMapFragment.newInstance();
			detailFragment.parkListener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailFragment).commit();
			listFragment.selectionListener = this;
		} else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			// 1: map, 2: list
			switch (viewMode) {
			case 1:
				detailFragment = ParkMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailFragment).commit();
				break;
			case 2:
				listFragment = ParkListFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).commit();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void onPoiLoaded(final BasePOI poi) {
		// Requires detailFragment to be set, which refreshContent does in two-pane mode. The map
		// is asked to show parks around the selected park's location.
		Park selectedPark = (Park) poi;
		ParkMapFragment fragmentDetail = detailFragment;
		// set selected park
		SimplePoi.getInstance().parks.selected = selectedPark;
		// show selected park
		fragmentDetail.searchParks(selectedPark.getLocation(), true);
		// set the current place id to selected place
		SimplePoi.getInstance().parks.selected = selectedPark;

	}


	@Override
	public final void onResult(final Object object) {
		// Requires listFragment to be set. The list then highlights the park just stored as
		// selectedPark.
		Park selectedPark = (Park) object;
		// set selected park
		SimplePoi.getInstance().parks.selected = selectedPark;
		// show selected park
		listFragment.selectCurrentPark();
	}
	
	@Override
	public final void onToggled(final boolean sent) {
		// The toast is posted to the UI thread, so this callback may be called from any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String message = sent ? getString(R.string.global__feedback_sent) : getString(R.string.global__feedback_not_sent);
				Toast.makeText(ParkHome.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);
		/// set action bar title
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
        getSupportActionBar().setSubtitle(getString(R.string.park__title));
        getSupportActionBar().setIcon(R.drawable.park);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		

		// Only a fresh start clears all selections, counts one use of the service and calls
		// refreshContent. After recreation, refreshContent only rebuilds the fragments, and the
		// SimplePoi state is kept.
		if (savedInstanceState == null) {
			/// clear previously selected items
			SimplePoi.getInstance().reset();
			/// count service usage
			new ActivityTracker(this).incrementServiceCount(1);
			/// perform initialization
			requestLocation();
		} else {
			/// refresh main content
			refreshContent();
		}
    }

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		super.addSearchItem(menu);

		// addSearchItem may leave searchField null; in that case the search wiring is skipped and
		// only the QoS item is considered.
		if (searchField != null) {

			// The suggestion adapter is created once and reused when the menu is rebuilt, so
			// earlier suggestions survive.
			if (autocompleteAdapter == null) {
				autocompleteAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
			}

			searchField.setAdapter(autocompleteAdapter);
			searchField.setHint(R.string.park__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					if (!s.toString().trim().equals("")) {
						// Searches start only when the trimmed text is longer than the threshold.
						// With a threshold of 3, "abcd" starts a search and "abc" does not.
						if(s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
                                String addressToMatch = s.toString().trim();
                            /// geocode address
                            if (addressSearchTask != null) {
                                // Cancelling the previous geocode before starting a new one means
                                // only the latest text's addresses reach the adapter.
                                addressSearchTask.cancel(true);
                            }
                            addressSearchTask = new GeocodeTask(ParkHome.this, AppSettings.getInstance(ParkHome.this).getCurrentCity().bounds, addressToMatch) {

                                @Override
                                protected void onPostExecute(final Object result) {
                                    ArrayList<Address> addresses = (ArrayList<Address>) result;


                                    //remove previous addresses
                                    for (int i = autocompleteAdapter.getItems().size() - 1; i >= 0; i--) {
                                        if (autocompleteAdapter.getItems().get(i) instanceof Address) {
                                            autocompleteAdapter.getItems().remove(i);
                                        }
                                    }
                                    autocompleteAdapter.notifyDataSetChanged();

                                    // When the geocoder returns null, old addresses are still
                                    // removed and none are added.
                                    if (addresses != null) {
                                        autocompleteAdapter.getItems().addAll(addresses);
                                        autocompleteAdapter.notifyDataSetChanged();
                                    }
                                }
                            };

                            addressSearchTask.execute();

                            String fakeType = ListTypes.parkSearch;
                            // The park search runs only when the current city is configured with
                            // this service.
                            if (AppSettings.getInstance(ParkHome.this).getCurrentCity().getService(fakeType) != null) {


                                if (parkSearchTask != null) {
                                    parkSearchTask.cancel(true);
                                }

                                parkSearchTask = new ParkAreaSearch(AppSettings.getInstance(ParkHome.this).getCurrentCity().bounds, s.toString().trim(),
                                        AppSettings.getInstance(ParkHome.this).getCurrentCity().getService(fakeType).url,
                                        getResources().getBoolean(R.bool.parameters__use_post_method),

                                        SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

                                    @Override
                                    protected void executeSearch() {
                                        showNoNetworkDialog();
                                    }

                                    @Override
                                    protected void onPostExecute(final Object pois) {

                                        // A non-null result replaces the old Park suggestions and
                                        // leaves address suggestions in place.
                                        ArrayList<Park> matchingPois = (ArrayList<Park>) pois;

                                        if (matchingPois != null) {

                                            //remove previous pois
                                            for (int i = autocompleteAdapter.getItems().size() - 1; i >= 0; i--) {
                                                if (autocompleteAdapter.getItems().get(i) instanceof Park) {
                                                    autocompleteAdapter.getItems().remove(i);
                                                }
                                            }
                                            autocompleteAdapter.notifyDataSetChanged();
                                            //add new pois
                                            autocompleteAdapter.getItems().addAll(matchingPois);

                                            autocompleteAdapter.notifyDataSetChanged();
                                        } else {
                                            // A null result leaves the existing park suggestions
                                            // unchanged and calls executeSearch again, which calls
                                            // showNoNetworkDialog.
                                            executeSearch();
                                        }
                                    }
                                };
                                parkSearchTask.execute();
                            }
						}
					}
				}

				@Override
				public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {

				}

				@Override
				public void afterTextChanged(final Editable arg0) {

				}
			});

			searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> av, final View arg1, final int position, final long arg3) {

					/// if it was a generic park placemark (not parking area) search for all parks
					if (av.getItemAtPosition(position) instanceof Park) {
						ArrayList<Park> newsPOIs = new ArrayList<Park>();

						newsPOIs.add((Park) av.getItemAtPosition(position));
						SimplePoi.getInstance().parks.setResults(new Pair<Integer, ArrayList<Park>>(1, newsPOIs));
						// set selected park
						SimplePoi.getInstance().parks.selected = (Park) av.getItemAtPosition(position);

						SimplePoi.getInstance().cameraPosition = null;
						
						Park selectedPark = (Park) av.getItemAtPosition(position);

						SimplePoi.getInstance().cameraPosition = null;

						/// show info window
						BaseDialogFragment newFrag = ParkInfoDialog.newInstance();
						Bundle args = new Bundle();
						SimplePoi.getInstance().parks.selected = selectedPark;
						// The dialog is told that its calling activity is Home.
						args.putString("CALLING_ACTIVITY", Home.class.getName());
						newFrag.setArguments(args);
						newFrag.show(getSupportFragmentManager(), "dialog");

					} else if(av.getItemAtPosition(position) instanceof Address) {
						/// if it is on address selected show its location
						if (av.getItemAtPosition(position) != null) {
							// A chosen address is handed to onAddressResolved.
							onAddressResolved((Address) av.getItemAtPosition(position));
						}
					}

					// Clearing the text triggers onTextChanged with an empty string, which the
					// trim check ignores, so no new search starts.
					searchField.setText("");

					searchItem.collapseActionView();

				}
			});
		}

		// The QoS feedback menu item is added only for cities that list the QoSFeedback feature.
		if (AppSettings.getInstance(this).getCurrentCity().getService("QoSFeedback") != null) {
			addFeedbackItem(menu);
		}

		return super.onCreateOptionsMenu(menu);
	 
	}

	@Override
	public void onDestroy() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (addressSearchTask != null) {
			addressSearchTask.cancel(true);
		}

		if(parkSearchTask != null)
		{
			parkSearchTask.cancel(true);
		}

		super.onDestroy();
	}
	

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		InstanceFactory newFrag = null;
		Bundle args = null;
		
		// Item ids are compared with literal values: 6 reloads content, 2 and 3 switch the
		// single-pane view, 9 shows info, and 13 opens the QoS dialog.
		int id = item.getItemId();
		if (id == 6) {
			requestLocation();
	

		} else if (id == 2) {
			// Switching to map mode replaces the main fragment, adds the change to the back stack,
			// invalidates the menu so it reflects the new mode, and clears the selected park. The
			// branch for id 3 does the same for the list.
			viewMode = 1;
			/// remove previously added fragment
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			detailFragment = ParkMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailFragment).addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			//clear selected item
			SimplePoi.getInstance().parks.selected = null;
			
			
		} else if (id == 9) {
			AppUtils.startVoiceRecognition(this);

		} else if (id == 3) {
			viewMode = 2;
			/// remove previously added fragment
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			listFragment = ParkListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, listFragment).addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			//clear selected item
			SimplePoi.getInstance().parks.selected = null;

		} else if (id == 13) {
			newFrag = InstanceFactory.create();
			newFrag.show(getSupportFragmentManager(), InstanceFactory.class.getName());
			// The dialog's callback is set to this activity, and the arguments mark the caller as
			// "ParkQoS".
			newFrag.resultListener = this;

			args = new Bundle();
			args.putString("CALLING_ACTIVITY", "ParkQoS");
			newFrag.setArguments(args);
		} 
		// Every item, including those handled above, is also passed to the base implementation.
		return super.onOptionsItemSelected(item);
	}
}
