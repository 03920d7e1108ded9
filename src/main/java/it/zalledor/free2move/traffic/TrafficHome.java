/*
 * Hosts the traffic screen, made of a list fragment and a map fragment. In dual pane they sit side
 * by side; otherwise viewMode picks which one fills the main container. Choosing an item in
 * the list moves the map to it, and choosing on the map highlights it in the list; both paths
 * store the choice in the shared SimplePoi traffic selection. The action bar switches views,
 * reloads, shows info and opens an action mode for feedback dialogs. The search field fills
 * suggestions from one cancellable geocode task, and feedback results return as toasts and
 * optionally as speech.
 */
package it.zalledor.free2move.traffic;

import android.location.Address;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.InstanceFactory;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.StateListener;
import it.zalledor.free2move.business.ToggleListener;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class TrafficHome extends SpeechActivity implements PoiListener,
		ValueCallback, StateListener, ToggleListener {

	/**
	 * Assigned only when a map is shown: in dual pane, in mode 1, or from menu item 2.
	 */
	private TrafficMapFragment detailsFragment;

	/**
	 * Assigned in dual pane, in mode 2, or from menu item 3. Subclasses read it after
	 * refreshContent.
	 */
	protected TrafficListFragment mainFragment;
	protected SuggestionAdapter suggestionAdapter = null;
	/**
	 * Holds the single running geocode request, so a new keystroke or onDestroy can cancel it.
	 */
	GeocodeTask geocodeTask = null;

	@Override
	protected void refreshContent() {
		// Each container is emptied before a new fragment is added, so a repeated call replaces
		// fragments instead of stacking them.
		if (this.hasTwoPanes) {
			// List fragment
			if (this.getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				this.getSupportFragmentManager()
						.beginTransaction()
						.remove(this
								.getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}
			mainFragment = TrafficListFragment.newInstance();
			this.getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__main, mainFragment).commit();
			
			// Map fragment
			if (this.getSupportFragmentManager().findFragmentById(
					R.id.main_layout__details) != null) {
				this.getSupportFragmentManager()
						.beginTransaction()
						.remove(this
								.getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__details))
						.commit();
			}
			detailsFragment = TrafficMapFragment.newInstance();
			// Only dual pane wires these listeners. The map reports selections through
			// trafficListener and the list through selectionListener, both to this activity.
			detailsFragment.trafficListener = this;
			this.getSupportFragmentManager().beginTransaction()
					.add(R.id.main_layout__details, detailsFragment).commit();
			
			mainFragment.selectionListener = this;
		} else {
			// List fragment
			if (this.getSupportFragmentManager().findFragmentById(
					R.id.main_layout__main) != null) {
				this.getSupportFragmentManager()
						.beginTransaction()
						.remove(this
								.getSupportFragmentManager()
								.findFragmentById(R.id.main_layout__main))
						.commit();
			}

			// Mode 1 shows the details fragment, mode 2 the list fragment.
			switch (this.viewMode) {
			case 1:
				detailsFragment = TrafficMapFragment.newInstance();
				this.getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, this.detailsFragment)
						.commit();
				break;
			case 2:

				mainFragment = TrafficListFragment.newInstance();
				this.getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, mainFragment).commit();
				break;

			}
		}
	}

	
	@Override
	public final void onPoiLoaded(BasePOI traffic) {
		// The selection is written before the map loads the location and again after. It therefore
		// holds t once the call returns, whatever the call did to it.
		Traffic t = (Traffic)traffic;
		SimplePoi.getInstance().traffic.selected = t;
		detailsFragment.loadTrafficAt(((Traffic)traffic).getLocation(), true);
		SimplePoi.getInstance().traffic.selected = t;
	}


	@Override
	public final void onResult(Object traffic) {
		// Stores the map's choice first, because the list highlights whatever the shared selection
		// holds.
		SimplePoi.getInstance().traffic.selected = (Traffic) traffic;
		mainFragment.selectTraffic();
	}

	@Override
	public final void onToggled(final boolean currentValue) {
		// The toast is posted through runOnUiThread, so this callback may be invoked from any
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = currentValue ? getString(R.string.global__feedback_sent)
						: getString(R.string.global__feedback_not_sent);
				Toast.makeText(TrafficHome.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

		@Override
		public final void onStateChanged(boolean currentValue, boolean speak) {
			// textToSpeak is shared with the speech engine. It is set before any engine is
			// created, so the spoken text matches the toast.
			textToSpeak = currentValue ? getString(R.string.global__feedback_sent)
					: getString(R.string.global__feedback_not_sent);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TrafficHome.this, textToSpeak,
							Toast.LENGTH_SHORT).show();
				}
			});

			// A new engine is created only when speech is requested. Otherwise only the toast
			// appears.
			if (speak) {
				if (tts != null) {
					tts.shutdown();
				}
				tts = new TextToSpeech(this, this);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.main_layout);
	
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(
					AppSettings.getInstance(this).getCurrentCity().name);
			getSupportActionBar().setSubtitle(getString(R.string.traffic__title));
			getSupportActionBar().setIcon(R.drawable.traffic);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
			// A fresh start clears the shared selection, records a use of service 4 and loads the
			// data. A restored instance only rebuilds its fragments.
			if (savedInstanceState == null) {
				SimplePoi.getInstance().reset();
				(new ActivityTracker(this)).incrementServiceCount(4);
				requestLocation();
			} else
				refreshContent();
	
		}
		
		private final class TrafficActionCallback implements ActionMode.Callback {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// The ids match the items added in onCreateActionMode.
				switch (item.getItemId()) {
				case 14:
					TrafficFeedbackFragment dlg = TrafficFeedbackFragment.newInstance();
					dlg.show(getSupportFragmentManager(),
							TrafficFeedbackFragment.class.getName());
					// show() only commits a fragment transaction, so the listener and arguments
					// assigned right after it are set before the dialog is created.
					dlg.feedbackListener = TrafficHome.this;
					break;
				case 15:
					InstanceFactory qosDlg = InstanceFactory.create();
					qosDlg.show(getSupportFragmentManager(),
							TrafficFeedbackFragment.class.getName());
					qosDlg.resultListener = TrafficHome.this;
					Bundle bundle = new Bundle();
					// Tells the dialog it was opened from the traffic QoS entry.
					bundle.putString("CALLING_ACTIVITY", "TrafficQoS");
					qosDlg.setArguments(bundle);
					break;
				}
	
				// Every click, including an unknown id, closes the action mode.
				mode.finish();
				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Item 14 opens the traffic feedback dialog, item 15 the QoS dialog.
				if (AppSettings.getInstance(TrafficHome.this).getCurrentCity()
						.getService("TrafficFeedback") != null)
					menu.add(
							0,
							14,
							14,
							R.string.menu_new_feedback)
							.setIcon(R.drawable.ic_menu_content_new)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

				// Each item is added only if the current city offers that service. If the city
				// offers neither, the action mode opens empty.
				if (AppSettings.getInstance(TrafficHome.this).getCurrentCity()
						.getService("QoSFeedback") != null)
					menu.add(0, 15,
							15, R.string.menu_new_qos)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {

			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False tells the framework the menu was not changed.
				return false;
			}
			
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.addSearchItem(menu);
			
			// With no search field, the search setup is skipped and only the feedback items are
			// handled.
			if (searchField != null) {
				if (suggestionAdapter == null)
					suggestionAdapter = new SuggestionAdapter(this,
							R.layout.ab_autocomplete_item_plus);
				searchField.setAdapter(suggestionAdapter);
				searchField.setHint(R.string.traffic__hint_search);

				searchField.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Starts the GeocodeTask to fill the suggestion list.
						if (!(s.toString().trim().equals(""))
								&& s.toString().trim().length() > getResources()
										.getInteger(
												R.integer.parameters__address_completion_threshold)) {
							// A query runs only when the trimmed text is longer than the
							// threshold. With a threshold of 3, "Via" is skipped and "Via R" is
							// queried. The earlier request is cancelled so its late results cannot
							// replace newer ones.
							if (geocodeTask != null)
								geocodeTask.cancel(true);

							geocodeTask = new GeocodeTask(
									TrafficHome.this,
									AppSettings.getInstance(TrafficHome.this)
											.getCurrentCity().bounds, s
											.toString().trim()) {
								@SuppressWarnings("unchecked")
								@Override
								protected void onPostExecute(Object results) {
									// Old Address entries are removed from the end backwards, so
									// each removal leaves the indexes still to be visited
									// unchanged. Items of other types stay, and the new addresses
									// are appended after them.
									ArrayList<Address> addrs = (ArrayList<Address>) results;

									// Removing all Addresses already provided.
									for (int i = suggestionAdapter.getItems()
											.size() - 1; i >= 0; i--)
										if (suggestionAdapter.getItems().get(i) instanceof Address)
											suggestionAdapter.getItems()
													.remove(i);

									suggestionAdapter.notifyDataSetChanged();

									// Adding new Addresses.
									if (addrs != null) {
										// A null result only clears the old addresses.
										suggestionAdapter.getItems().addAll(
												addrs);
										suggestionAdapter
												.notifyDataSetChanged();
									}
								}
							};
							geocodeTask.execute();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				
				searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> adapter, View itemView,
							int position, long id) {
						// Switches to map mode before handling the pick. The text is then cleared
						// and the search view collapsed whether or not an address was picked.
						viewMode = 1;
						if (adapter.getItemAtPosition(position) instanceof Address && adapter.getItemAtPosition(position) != null) {
							onAddressResolved((Address)adapter.getItemAtPosition(position));
						}
						searchField.setText("");
						searchItem.collapseActionView();
					}
				});
			}
			
			// The feedback items show if the city offers either feedback service.
			if (AppSettings.getInstance(this).getCurrentCity()
					.getService("TrafficFeedback") != null
					|| AppSettings.getInstance(this).getCurrentCity()
							.getService("QoSFeedback") != null)
				SpeechActivity.addFeedbackItem(menu);

			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public void onDestroy() {
			// Cancelling here stops a pending geocode from updating the suggestion adapter after
			// the activity is destroyed.
			if (geocodeTask != null)
				geocodeTask.cancel(true);
			super.onDestroy();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			// Item 2 puts the map and item 3 the list in the main container. Only the add goes on
			// the back stack, so Back undoes the add while the earlier removal, committed
			// separately, stays. The menu is rebuilt so its items follow the new mode.
			case 2:
				viewMode = 1;
				if (this.getSupportFragmentManager().findFragmentById(
						R.id.main_layout__main) != null)
					this.getSupportFragmentManager()
							.beginTransaction()
							.remove(this
									.getSupportFragmentManager()
									.findFragmentById(R.id.main_layout__main))
							.commit();
				detailsFragment = TrafficMapFragment.newInstance();
				this.getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, detailsFragment)
						.addToBackStack(null).commit();
				getSherlock().dispatchInvalidateOptionsMenu();
				break;
			case 3:
				viewMode = 2;
				if (this.getSupportFragmentManager().findFragmentById(
						R.id.main_layout__main) != null)
					this.getSupportFragmentManager()
							.beginTransaction()
							.remove(this
									.getSupportFragmentManager()
									.findFragmentById(R.id.main_layout__main))
							.commit();
				mainFragment = TrafficListFragment.newInstance();
				this.getSupportFragmentManager().beginTransaction()
						.add(R.id.main_layout__main, mainFragment)
						.addToBackStack(null).commit();
				getSherlock().dispatchInvalidateOptionsMenu();
				break;
			// Item 13 opens the feedback action mode, item 6 reloads the data and item 9 shows the
			// info screen.
			case 13:
				startActionMode(new TrafficActionCallback());
				break;
			case 6:
				this.requestLocation();
				break;
			case 9:
				AppUtils.startVoiceRecognition(this);
				break;
			}
			// Every item, handled or not, is also passed to the superclass, and its result is
			// returned.
			return super.onOptionsItemSelected(item);
		}

}
