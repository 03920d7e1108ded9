/*
 * Runs the VMS section screen, which places a list fragment and a map fragment in one or two panes
 * depending on hasTwoPanes and viewMode. List and map selections come back through onResult and
 * onPoiLoaded, which store the chosen Vms in the shared SimplePoi singleton that VmsDialog later
 * reads. The action bar hosts an address search whose geocoding results fill a shared suggestion
 * adapter, and its menu entries swap the single pane between map and list. refreshContent is
 * overridden by subclasses and reused on recreation, and it always replaces whatever fragment a
 * container already holds.
 */
package it.zalledor.free2move.vms;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.location.Address;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * VmsHome - activity of the VMS section with the VMS list and map
 *
 */
public class VmsHome extends SpeechActivity implements PoiListener,
		ValueCallback {

	/**
	 * the suggestion adapter ( dropdown in the gui )	 
	 */
	protected SuggestionAdapter suggestionAdapter = null;
	
	/**
	 * the dropdown requests task 
	 */
	GeocodeTask searchTask = null;
	
	/**
	 * Left protected so the speaking subclass can register itself as the list fragment's page
	 * callback.
	 */
	protected VmsListFragment mainFragment;
	private MapVmsFragment detailsFragment;

	/**
	 * Each branch first removes any fragment already in a container so that a rebuild never stacks
	 * a second fragment on top of an old one.
	 */
	@Override
	protected void refreshContent() {
		if (hasTwoPanes) {
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}
			mainFragment = VmsListFragment.create();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__main, mainFragment).commit();
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__details) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__details))
						.commit();
			}
			detailsFragment = MapVmsFragment.newInstance();
			// Both fragments report selections back to this activity, so a map tap can highlight
			// the list and a list tap can move the map.
			detailsFragment.listener = this;
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__details, detailsFragment).commit();

			mainFragment.listener = this;
		}

		else {

			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}

			// viewMode 1 shows the map and 2 shows the list; any other value leaves the main
			// container empty, and no listeners are set in single pane.
			switch (viewMode) {
			case 1: // map view
				detailsFragment = MapVmsFragment.newInstance();
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.main_layout__main, detailsFragment)
						.commit();
				break;
			case 2: // list view
				mainFragment = VmsListFragment.create();
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.main_layout__main, mainFragment).commit();
				break;

			}

		}

	}

	@Override
	public final void onPoiLoaded(BasePOI poi) {
		// The cast assumes the map only delivers Vms objects; the selection is stored in the
		// shared singleton that VmsDialog reads when it opens.
		Vms vms = (Vms) poi;
		SimplePoi.getInstance().vmsData.selected = vms;
		detailsFragment.loadVmsAround(vms.getLocation(), true);
		SimplePoi.getInstance().vmsData.selected = vms;
	}

	@Override
	public final void onResult(Object item) {
		Vms v = (Vms) item;
		SimplePoi.getInstance().vmsData.selected = v;
		// The shared selection is updated before the list is asked to highlight, so the list can
		// pick up the new choice.
		mainFragment.highlightSelected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(
				AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.vms__title));
		getSupportActionBar().setIcon(R.drawable.vms);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A null bundle means a fresh start: shared POI state is reset and a use is recorded
		// before showing home; on recreation only the fragments are rebuilt.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().reset();

			new ActivityTracker(this).incrementServiceCount(5);
			requestLocation();
		} else {
			refreshContent();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.addSearchItem(menu);
		if (searchField != null) {
			// The adapter is built once and then reused, because the menu is rebuilt whenever the
			// view mode changes.
			if (suggestionAdapter == null) {
				suggestionAdapter = new SuggestionAdapter(this,
						R.layout.ab_autocomplete_item_plus);
			}

			searchField.setAdapter(suggestionAdapter);
			searchField.setHint(R.string.vms__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {

				@Override
				public final void afterTextChanged(Editable s) {
				}

				@Override
				public final void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public final void onTextChanged(CharSequence s, int start,
						int count, int after) {
					if (s.toString().trim().equals("")) {
					} else if (s.toString().trim().length() > getResources()
							.getInteger(
									R.integer.parameters__address_completion_threshold)) {
						// Geocoding starts only when the trimmed text is longer than the threshold
						// (with 3, "Gen" does nothing and "Geno" queries); any earlier request is
						// cancelled so only the latest query fills the list.
						if (searchTask != null) {
							searchTask.cancel(true);
						}
						searchTask = new GeocodeTask(VmsHome.this,
								AppSettings.getInstance(VmsHome.this)
										.getCurrentCity().bounds, s.toString().trim()) {
							@SuppressWarnings("unchecked")
							@Override
							protected final void onPostExecute(Object result) {
								ArrayList<Address> addresses = (ArrayList<Address>) result;
								// Walking backwards keeps the indices valid while removing, and
								// only Address entries are dropped, so other suggestion items
								// survive each new result.
								for (int i = suggestionAdapter.getItems()
										.size() - 1; i >= 0; i--) {
									if (suggestionAdapter.getItems().get(i) instanceof Address) {
										suggestionAdapter.getItems().remove(i);
									}
								}
								suggestionAdapter.notifyDataSetChanged();
								if (addresses != null) {
									suggestionAdapter.getItems().addAll(
											addresses);
									suggestionAdapter.notifyDataSetChanged();
								}
							}
						};
						searchTask.execute();
					}
				}
			});
			searchField
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public final void onItemClick(AdapterView<?> parent,
								View arg1, int position, long arg3) {
							// switch to the map view
							viewMode = 1;
							if (parent.getItemAtPosition(position) instanceof Address) {
								if (parent.getItemAtPosition(position) != null) {
									onAddressResolved((Address) parent
											.getItemAtPosition(position));
								}

							}
							// Clearing the text and collapsing the field closes the search box
							// once a suggestion has been chosen.
							searchField.setText("");
							searchItem.collapseActionView();
						}
					});
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Cancelling the pending geocode means its result is not written into the adapter after
		// the activity is destroyed.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu ids are matched as raw numbers: 6 home, 2 map, 3 list, 9 emergency.
		switch (item.getItemId()) {

		case 6:
			requestLocation();
			break;
		case 2: // map view
			viewMode = 1;
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}

			detailsFragment = MapVmsFragment.newInstance();
			// Only the add goes onto the back stack, so Back removes the new fragment but does not
			// restore the one removed just before.
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__main, detailsFragment)
					.addToBackStack(null).commit();
			// Rebuilding the menu lets it reflect the new viewMode; onCreateOptionsMenu runs again
			// and reuses the existing adapter.
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		case 3: // list view
			viewMode = 2;
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}
			mainFragment = VmsListFragment.create();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout__main, mainFragment)
					.addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		case 9:
				AppUtils.startVoiceRecognition(this);		
			break;


		default:
			break;

		}

		// The superclass is always called, even for ids that were handled here.
		return super.onOptionsItemSelected(item);
	}
}
