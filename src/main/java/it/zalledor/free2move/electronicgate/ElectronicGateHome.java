/*
 * Shows electronic gates either as a list, a map, or both side by side. The current selection is
 * shared through the SimplePoi singleton: selections from either fragment are written to
 * electronicGates.selected, and the other fragment is then updated. In two-pane mode refreshContent
 * builds both fragments at once. In single-pane mode the inherited viewMode field picks one
 * fragment, and options-menu items swap it. The action-bar search box geocodes the typed text
 * inside the current city's bounds and merges the resulting addresses into a suggestion list;
 * picking a suggestion switches the state to map view.
 */
package it.zalledor.free2move.electronicgate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.location.Address;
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

public class ElectronicGateHome extends SpeechActivity implements PoiListener, ValueCallback {
	@Override
	protected final void refreshContent() {
		// Each container is emptied before a new fragment is added, so rebuilding after a
		// configuration change never leaves two fragments stacked in one container.
		if (hasTwoPanes) {
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main))
						.commit();
			}
			poiListFragment = ElectronicGateListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, poiListFragment).commit();
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__details) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details))
						.commit();
			}
			poiDetailsFragment = ElectronicGateMapFragment.newInstance();
			// Both fragments get this activity as listener, so their selections come back through
			// onPoiLoaded and onResult.
			poiDetailsFragment.listener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, poiDetailsFragment).commit();
			poiListFragment.listener = this;
		} else {
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main))
						.commit();
			}
			// Only one fragment fits here: viewMode 1 puts the map in the main container, 2 the
			// list, and any other value leaves the container empty. Unlike two-pane mode, no
			// listener is attached here.
			switch (viewMode) {
			case 1:
				poiDetailsFragment = ElectronicGateMapFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, poiDetailsFragment)
						.commit();
				break;
			case 2:
				poiListFragment = ElectronicGateListFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, poiListFragment).commit();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void onPoiLoaded(final BasePOI poi) {
		// The cast requires a GenericGeoPOI and throws ClassCastException for any other BasePOI.
		// The selection is saved in shared state before the map loads the points around the chosen
		// position.
		GenericGeoPOI poiH = (GenericGeoPOI) poi;
		SimplePoi.getInstance().electronicGates.selected = poiH;
		poiDetailsFragment.loadPoisAround(poiH.getLocation(), true);
		SimplePoi.getInstance().electronicGates.selected = poiH;
	}
	
	@Override
	public final void onResult(final Object object) {
		// highlightSelectedItem takes no argument, so the selection must be written into the
		// shared SimplePoi state before the call.
		GenericGeoPOI poi = (GenericGeoPOI) object;
		SimplePoi.getInstance().electronicGates.selected = poi;
		poiListFragment.highlightSelectedItem();	
	}

	/**
	 * Reassigned whenever refreshContent or a menu action builds a new fragment, so these always
	 * point at the latest instance created.
	 */
	private ElectronicGateMapFragment poiDetailsFragment;
	private ElectronicGateListFragment poiListFragment;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);
		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		getSupportActionBar().setSubtitle(getString(R.string.electronic_gate__title));
		getSupportActionBar().setIcon(R.drawable.electronic_gate);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		// Only a fresh start clears the old selection, counts one use with service code 122 and
		// shows home. On recreation, refreshContent rebuilds the fragments for the current pane
		// layout instead.
		if (savedInstanceState == null) {
			SimplePoi.getInstance().clearSelection();
			ActivityTracker tracker = new ActivityTracker(this);
			tracker.incrementServiceCount(122); 
			requestLocation();
		} else {
			refreshContent();
		}
	}

	/**
	 * The adapter is created once and reused, because invalidating the options menu calls
	 * onCreateOptionsMenu again. searchTask keeps the latest geocoding request so it can be
	 * cancelled.
	 */
	protected SuggestionAdapter suggestionAdapter = null;
	GeocodeTask searchTask = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.addSearchItem(menu);

		if (searchField != null) {
			if (suggestionAdapter == null) {
				suggestionAdapter = new SuggestionAdapter(this,
						R.layout.ab_autocomplete_item_plus);
			}
			searchField.setAdapter(suggestionAdapter);
			searchField.setHint(R.string.electronic_gate__hint_search);
			searchField.addTextChangedListener(new TextWatcher() {

				@Override
				public final void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// A lookup starts only when the trimmed text is longer than the threshold
					// resource. For example, with a threshold of 3, "ab c" (length 4) triggers a
					// lookup but "abc" does not.
					if (!s.toString().trim().equals("")
							&& s.toString()
									.trim()
									.length() > getResources().getInteger(
									R.integer.parameters__address_completion_threshold)) {
						// The previous lookup is cancelled on every new keystroke, so only the
						// newest text is geocoded.
						if (searchTask != null) {
							searchTask.cancel(true);
						}
						searchTask = new GeocodeTask(ElectronicGateHome.this, AppSettings
								.getInstance(ElectronicGateHome.this).getCurrentCity().bounds, s
								.toString().trim()) {
							@Override
							protected void onPostExecute(Object address) {
								@SuppressWarnings("unchecked")
								ArrayList<Address> addresses = (ArrayList<Address>) address;
								// Drop the previous address suggestions before adding the new ones
								for (int a = suggestionAdapter.getItems().size() - 1; a >= 0; a--) {
									// Walking from the end means a removal never shifts entries
									// still to be checked. Items that are not Address objects stay
									// in the adapter.
									if (suggestionAdapter.getItems().get(a) instanceof Address) {
										suggestionAdapter.getItems().remove(a);
									}
								}
								suggestionAdapter.notifyDataSetChanged();
								// A null result leaves the list with its old address suggestions
								// removed and nothing added.
								if (addresses != null) {
									suggestionAdapter.getItems().addAll(addresses);
									suggestionAdapter.notifyDataSetChanged();
								}
							}
						};
						searchTask.execute();
					}
				}

				@Override
				public final void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public final void afterTextChanged(Editable s) {

				}
			});

			searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing a suggestion sets the state to map view. The search text is then
					// cleared and the action view collapsed, whatever was picked.
					viewMode = 1;
					if (parent.getItemAtPosition(position) instanceof Address) {
						if (parent.getItemAtPosition(position) != null) {
							onAddressResolved((Address) parent
									.getItemAtPosition(position));
						}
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
		// Cancels a pending geocode so its result is not delivered after the activity is gone.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Ids 2 and 3 replace the main container with a new map or list fragment. The change goes
		// on the back stack so Back restores the previous fragment. The menu is then invalidated
		// so it is rebuilt for the new viewMode.
		case 2:
			viewMode = 1;
			if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}
			poiDetailsFragment = ElectronicGateMapFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__main, poiDetailsFragment)
					.addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		case 3:
			viewMode = 2;
			if (getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(
								R.id.main_layout__main)).commit();
			}
			poiListFragment = ElectronicGateListFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__main, poiListFragment)
					.addToBackStack(null).commit();
			getSherlock().dispatchInvalidateOptionsMenu();
			break;
		// Id 6 shows home and id 9 shows help.
		case 6:
			requestLocation();
			break;
		case 9:
			AppUtils.startVoiceRecognition(this);
			break;
		// Id 106 shows the info text, an HTML string resource, in a WebView inside a dialog. Any
		// exception is printed and the menu handling continues.
		case 106:
			try {
				WebView wv = new WebView(this);
				wv.loadDataWithBaseURL(null, 
						getString(R.string.electronic_gate__info_text), 
						"text/html", "UTF-8", null);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.electronic_gate__info_title);

				alert.setNegativeButton(R.string.global__close, 
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, final int whichButton) {
						dialog.cancel();
					}
				});

				alert.setView(wv);
				AlertDialog dialog = alert.create();

				dialog.show();
				// The content is a custom view, so the standard message TextView may not exist;
				// links are enabled only when it does.
				TextView textView = (TextView) dialog.getWindow().findViewById(android.R.id.message);
				if (textView != null) {
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		// Every id, handled or not, is still passed to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
}
