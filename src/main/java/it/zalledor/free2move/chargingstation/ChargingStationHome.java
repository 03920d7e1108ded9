/*
 * Hosts the charging-station screen by placing a list fragment and a map fragment in the layout's
 * containers and linking them. `refreshContent` rebuilds the containers from `hasTwoPanes` and
 * `viewMode`. In two-pane mode both fragments are added with this activity as their listener, so a
 * list pick (`onPoiLoaded`) moves the map and a map pick (`onResult`) updates the list, both
 * through the shared `SimplePoi` selection. In one-pane mode a single fragment fills the main
 * container and the menu swaps it. The action-bar search box geocodes typed text and moves to the
 * chosen address.
 */
package it.zalledor.free2move.chargingstation;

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
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

/**
 * Shows the charging stations as a list or on a map. On two-pane layouts the
 * list and the map are shown side by side.
 */
public class ChargingStationHome extends SpeechActivity implements PoiListener,
		ValueCallback {

	/**
	 * List fragment, replaced by a new instance whenever `refreshContent` or the list menu action
	 * shows the list.
	 */
	private ChargingStationListFragment mainFragment;
	/**
	 * Map fragment, replaced by a new instance whenever the map is shown; in two-pane mode its
	 * listener is this activity.
	 */
	private ChargingStationMapFragment detailsFragment;
	/**
	 * Created once, on the first menu build with a search box, and reused on later menu rebuilds,
	 * so address suggestions survive menu invalidation.
	 */
	protected SuggestionAdapter adapter = null;
	/**
	 * Latest geocode request, kept so that a newer keystroke or `onDestroy` can cancel it.
	 */
	GeocodeTask searchTask = null;

	@Override
	protected final void refreshContent() {
		// Pane layout
		if (hasTwoPanes) {
			// Get the "main" fragment
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
				// Removing the old fragment before adding a new one keeps two fragments from
				// stacking in one container after recreation or a refresh.
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			mainFragment = ChargingStationListFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__main, mainFragment).commit();
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details)!=null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
			}
			// Get the description fragment
			detailsFragment = ChargingStationMapFragment.newInstance();
			// Picks made on the map come back through `onResult`.
			detailsFragment.listener = this;
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__details, detailsFragment).commit();
				// Picks made in the list come back through `onPoiLoaded`.
				mainFragment.selectionListener = this;
		} else {
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
				getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			// `viewMode` 1 puts the map in the main container and 2 puts the list there; any other
			// value leaves the container empty after the removal above.
			switch (viewMode) {
			case 1: // map
				detailsFragment = ChargingStationMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__main, detailsFragment).commit();
				break;

			case 2: // list
				mainFragment = ChargingStationListFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, mainFragment).commit();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public final void onPoiLoaded(BasePOI poi) {
		// The pick is stored in the `SimplePoi` singleton so both fragments see the same POI; a
		// POI that is not a `GenericGeoPOI` throws `ClassCastException` here.
		SimplePoi.getInstance().chargingStations.selected = (GenericGeoPOI) poi;
		// The map fragment is asked to load POIs around the picked station's position.
		detailsFragment.loadPois(((GenericGeoPOI) poi).getLocation(), true);
		SimplePoi.getInstance().chargingStations.selected = (GenericGeoPOI) poi;
	}

	@Override
	public final void onResult(final Object poi) {
		// The shared selection is written before the list is told to restore its selection.
		SimplePoi.getInstance().chargingStations.selected = (GenericGeoPOI) poi;
		mainFragment.restoreSelection();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(
				AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar()
				.setSubtitle(getString(R.string.charging_station__title));
		getSupportActionBar().setIcon(R.drawable.charging_station);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On a fresh start, shared POI state is cleared, usage is counted and data is loaded.
		// After recreation the fragments are only rebuilt, so a rotation neither recounts usage
		// nor reloads.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().reset();
			// Increment services usage count
			ActivityTracker at = new ActivityTracker(this);
			at.incrementServiceCount(125);
			requestLocation();
		} else {
			refreshContent();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The info item appears only when the app name resource equals this exact string; its id
		// 106 opens the charging info dialog in `onOptionsItemSelected`.
		if (getString(R.string.global__app_name).equals(
				"TreviMOve")) {
			menu.add(0, 106, 106, R.string.menu_info)
				.setIcon(R.drawable.ic_menu_about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		super.addSearchItem(menu);
		// All search wiring is skipped when `searchField` is null.
		if (searchField != null) {
			if (adapter == null) {
				adapter = new SuggestionAdapter(this,
						R.layout.ab_autocomplete_item_plus);
			}
			searchField.setAdapter(adapter);
			searchField.setHint(R.string.charging_station__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {

				@Override
				public final void afterTextChanged(Editable editable) {
				}

				@Override
				public final void beforeTextChanged(CharSequence text,
						int start, int count, int after) {
				}

				@Override
				public final void onTextChanged(CharSequence text, int start,
						int before, int count) {
					// Blank or whitespace-only text starts no search.
					if (text.toString().trim().equals("")) {
					} else {
						// A search starts only when the trimmed text is strictly longer than the
						// threshold. For example, with a threshold of 3, "Via " trims to 3
						// characters and is ignored, while "Via R" has 5 and starts a geocode.
						if (text.toString().trim().length() > getResources()
								.getInteger(
										R.integer.parameters__address_completion_threshold)) {
							// Cancelling the previous task means that only the newest query fills
							// in the suggestions.
							if (searchTask != null) {
								searchTask.cancel(true);
							}

							// The geocode is limited to the current city's bounds.
							searchTask = new GeocodeTask(
									ChargingStationHome.this,
									AppSettings
											.getInstance(
													ChargingStationHome.this)
											.getCurrentCity().bounds,
									text.toString().trim()) {
								@Override
								protected final void onPostExecute(Object res) {
									@SuppressWarnings("unchecked")
									ArrayList<Address> addresses = (ArrayList<Address>) res;
									// The loop walks backwards so that removing an item does not
									// shift the items not yet visited. Only `Address` entries are
									// removed; other suggestion types stay.
									for (int i = adapter.getItems().size() - 1; i >= 0; i--) {
										if (adapter.getItems().get(i) instanceof Address) {
											adapter.getItems().remove(i);
										}
									}
									// The adapter is notified even when the result is null, so
									// stale addresses disappear when nothing is found.
									adapter.notifyDataSetChanged();
									if (addresses != null) {
										adapter.getItems().addAll(addresses);
										adapter.notifyDataSetChanged();
									}
								}

							};
							searchTask.execute();
						}
					}
				}

			});

			searchField
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public final void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Choosing an address switches the one-pane mode to the map.
							viewMode = 1;
							if (parent.getItemAtPosition(position) instanceof Address
									&& parent.getItemAtPosition(position) != null) {
								onAddressResolved((Address)parent.getItemAtPosition(position));
							}
							// The box is cleared and collapsed after every click, even when the
							// item was not an `Address`.
							searchField.setText("");
							searchItem.collapseActionView();
						}
					});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// An in-flight geocode is cancelled so that its result does not reach the adapter after
		// the activity is gone.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case 2: // show the map
			viewMode = 1;
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
				getSupportFragmentManager().beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			detailsFragment = ChargingStationMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__main, detailsFragment).addToBackStack(null).commit();
			// The menu is rebuilt for the new mode, which reruns `onCreateOptionsMenu` with the
			// existing adapter.
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		case 3: // show the list
			viewMode = 2;
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main)!=null) {
				getSupportFragmentManager().beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
			}
			mainFragment = ChargingStationListFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__main, mainFragment).addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			break;

		case 6: // refresh
			requestLocation();
			break;

		case 9: // help
			AppUtils.startVoiceRecognition(this);
			break;

		case 106: // charging info
			try {
				WebView wv = new WebView(this);
				String data = getString(R.string.charging_station__charging_info_service);
				// The HTML comes from a string resource and has a null base URL.
				wv.loadDataWithBaseURL(null,  data, "text/html", "UTF-8", null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.charging_station__charging_info_title);
				builder.setNegativeButton(R.string.global__close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.setView(wv);
				AlertDialog alert = builder.create();
				alert.show();
				TextView textView = (TextView) alert.getWindow().findViewById(
						android.R.id.message);
				// The lookup may find no message view, so links are enabled only when one exists.
				if (textView != null) {
					textView.setMovementMethod(LinkMovementMethod
							.getInstance());
				}
			} catch (Exception e) {
				// A failure while building the dialog is only printed, and the menu call still
				// goes on to the superclass.
				e.printStackTrace();
			}
			
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
