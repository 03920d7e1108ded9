/*
 * Adds a collapsible search action to the options menu, shown only when the current city offers at
 * least one searchable service. Typing feeds the shared resultsAdapter through the base address
 * watcher. Past a length threshold, a background line lookup also runs, and its results replace
 * earlier line entries. A tapped suggestion is handled by its runtime type: parks and stops are
 * stored as the selection in the SimplePoi singleton and shown in a detail dialog, lines fetch
 * their routes before the line screen opens, and addresses go to onAddressResolved. Any pending
 * line lookup is cancelled on destroy.
 */
package it.zalledor.free2move;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.bikesharing.BikeSharingDetailsFragment;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.LineListTask;
import it.zalledor.free2move.business.stoppoint.RouteLineListTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.free2move.park.ParkInfoDialog;
import it.zalledor.free2move.stoppoint.LineHome;
import it.zalledor.free2move.stoppoint.StopPointDialogFragment;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * Base class for activities that allow the user to start a search
 */
abstract public class SearchActivity extends SpeechActivity
{
	/**
	 * Created once and then reused when the menu is rebuilt, so the field and its watcher always
	 * share the same suggestion list.
	 */
	protected SuggestionAdapter resultsAdapter = null;
	/**
	 * Holds the newest line lookup. Each qualifying keystroke cancels it and starts a new one, and
	 * onDestroy cancels it too.
	 */
	private LineListTask lineTask;

	/**
	 * When this is set but not attached, onResume shows it again under the tag "dialog".
	 */
	protected BaseDialogFragment infoDialog = null;
	
	/**
	 * 
	 * @param lstShowOnPoi if true search for next POI is on!
	 */
	private void openAroundMe(boolean lstShowOnPoi)
	{
		// Shared POI state is reset before AroundMeHome starts. The extra is added only when true,
		// so the receiver sees it missing rather than false. Any exception is ignored.
		try {
			SimplePoi.getInstance().reset();
			Intent intent = new Intent(this, AroundMeHome.class);
			if(lstShowOnPoi)
				intent.putExtra("POI_TO_SEARCH_FOR", lstShowOnPoi);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	@Override
	protected void refreshContent()
	{	
		openAroundMe(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		addPreferencesItem(menu);
		addAboutItem(menu);
		if(getResources().getBoolean(R.bool.parameters__show_help))
			addHelpItem(menu);		
		
		addBookmarksItem(menu);

		// The search item appears when any one of these services is configured for the current
		// city. The list covers the list and paged variants for stops, parks, traffic, VMS,
		// cameras, train stations and bike sharing, plus line search.
		boolean lstEnableSearchItem = AppSettings.getInstance(this).getCurrentCity().getService("PagedStops") != null ||
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.stopList) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.parkList) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService("PagedParks") != null ||
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.trafficSearch) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService("PagedTraffics") != null ||
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.vmsList) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService("PagedVms") != null ||
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.camList) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService("PagedCams") != null ||
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.trainStationList) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService("PagedTrainStation") != null ||		
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.lineSearch) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.bikeSharingList) != null ||
		AppSettings.getInstance(this).getCurrentCity().getService("PagedBikeSharing") != null;

		if(lstEnableSearchItem)
		{
			// Item id 4 is looked up again with findItem(4) to reach the action view and its
			// progress bar, so the id must match in every one of those places.
			searchItem = menu.add(Menu.NONE, 4, 4, R.string.menu_search);
			searchItem.setIcon(R.drawable.ic_menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener()
			{

				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					searchField = (AutoCompleteTextView)item.getActionView().findViewById(R.id.autocomplete__search_for_txt);
										
					searchField.setHint(R.string.home__hint_search);

					if (searchField != null)
					{
						// Posting delays the focus and keyboard request to a later pass of the UI
						// thread, after the expansion has been handled.
						searchField.post(new Runnable()
						{
							@Override
							public void run()
							{
								searchField.requestFocus();
								inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
							}
						});
					}


					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					if (searchField != null)
					{
						// On collapse the text and focus are cleared. On API 11 and later the soft
						// keyboard is also toggled.
						searchField.setText("");
						searchField.clearFocus();
						// Toggle the soft keyboard on API 11 and later
						if( Build.VERSION.SDK_INT >= 11) {
							inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}	
					}

					return true;
				}
			}).setActionView(R.layout.autocomplete)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			// The field is fetched right after the item is created, so the adapter and listeners
			// are attached before the first expansion.
			searchField = (AutoCompleteTextView)menu.findItem(4).getActionView().findViewById(
					R.id.autocomplete__search_for_txt);

			if (searchField != null)
			{
				if (resultsAdapter == null)
				{
					resultsAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
				}

				searchField.setAdapter(resultsAdapter);
				searchField.addTextChangedListener(new SearchTextWatcher(menu));				
				searchField.setOnItemClickListener(new ResultClickListener());

			}

			// The voice item is added only when the city offers VoiceRecognition and the device
			// supports speech recognition.
			boolean lstEnableSpeakItem = AppSettings.getInstance(this).getCurrentCity().getService("VoiceRecognition") != null;
			if(lstEnableSpeakItem && AppUtils.isVoiceRecognitionAvailable(this))
				addSpeakItem(menu);	
		}
		addExitItem(menu);

		return true;
	}

	/**
	 * Text watcher that traps the input by the user. <br />
	 * Besides the base watcher handling, checks for Lines to be added to the array.
	 * 
	 */
	protected final class SearchTextWatcher extends AddressTextWatcher
	{
		/**
		 * Kept to reach the progress bar inside item 4's action view whenever the text changes.
		 */
		protected Menu menu;

		public SearchTextWatcher(Menu menu) {
			super(SearchActivity.this,resultsAdapter);
			this.menu = menu;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			super.onTextChanged(s, start, before, count);
			// The length check uses the untrimmed text and needs strictly more characters than the
			// threshold. With a threshold of 2, "12" starts no lookup but "123" does.
			if (AppSettings.getInstance(SearchActivity.this).getCurrentCity().getService(ListTypes.lineSearch) != null
					&& s.length() > getResources().getInteger(R.integer.parameters__line_completion_threshold))
			{
				((ProgressBar)menu.findItem(4).getActionView().findViewById(R.id.autocomplete__progress))
				.setVisibility(View.VISIBLE);
				if (lineTask != null)
				{
					// Cancelling the older lookup leaves only the newest query pending.
					lineTask.cancel(true);
				}

				// The query is trimmed, and each request carries a time-based signature computed
				// from the configured password.
				lineTask = new LineListTask(s.toString().trim(),AppSettings.getInstance(SearchActivity.this).getCurrentCity().getService(ListTypes.lineSearch).url,AppSettings.getInstance(SearchActivity.this).getCurrentCity().location,
						getResources().getBoolean(R.bool.parameters__show_active_line),getResources().getBoolean(R.bool.parameters__use_post_method),
						SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)))
				{
					@Override
					protected void onPrepare()
					{
						// onPrepare shows the no-network dialog. It is also called when the lookup
						// returns null.
						showNoNetworkDialog();
					}
					@Override
					protected void onPostExecute(Object result)
					{
						ArrayList<Line> linesFound = (ArrayList<Line>)result;
						((ProgressBar)SearchTextWatcher.this.menu.findItem(4).getActionView().findViewById(R.id.autocomplete__progress))
						.setVisibility(View.GONE);

						if (linesFound != null)
						{
							searchField.setThreshold(getResources().getInteger(R.integer.parameters__line_completion_threshold));
							// Walking backwards keeps the indexes valid while removing. Only Line
							// entries are dropped, so address suggestions stay. For [A, L1, L2],
							// i=2 removes L2, i=1 removes L1, and A stays.
							for (int i = resultsAdapter.getItems().size() - 1; i >= 0; i--)
							{
								if (resultsAdapter.getItems().get(i) instanceof Line)
								{
									resultsAdapter.getItems().remove(i);
								}
							}
							// The adapter is notified after the removal and again after the new
							// lines are appended.
							resultsAdapter.notifyDataSetChanged();
							resultsAdapter.getItems().addAll(linesFound);
							resultsAdapter.notifyDataSetChanged();
						}
						else
						{
							onPrepare();
						}
					}

				};
				lineTask.execute();
			}
			else
			{
				((ProgressBar)menu.findItem(4).getActionView().findViewById(R.id.autocomplete__progress))
				.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The tapped suggestion is handled by its runtime type. Unknown types do nothing, but the
	 * field is still cleared and the search collapsed.
	 */
	protected final class ResultClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ActivityTracker tracker = new ActivityTracker(SearchActivity.this);
			if (parent.getItemAtPosition(position) instanceof Park)
			{
				// The service counter index is 1 for parks and 0 for stop points.
				tracker.incrementServiceCount(1);
				Park selectedPark = (Park)parent.getItemAtPosition(position);
				SimplePoi.getInstance().clearSelection();
				// Parks of type 4096 open bike-sharing details and are stored in
				// parkFavorites.selected. All other parks go to parks.selected and ParkInfoDialog.
				if (selectedPark.type == 4096)
				{
					BaseDialogFragment fragment = BikeSharingDetailsFragment.newInstance();					
					Bundle args = new Bundle();
					SimplePoi.getInstance().parkFavorites.selected = selectedPark;
					// Passes the concrete subclass name, so the dialog knows which activity opened
					// it.
					args.putString("CALLING_ACTIVITY", SearchActivity.this.getClass().getName());
					fragment.setArguments(args);
					fragment.show(getSupportFragmentManager(), "dialog");	
															
				}
				else
				{
					BaseDialogFragment fragment = ParkInfoDialog.newInstance();					
					Bundle args = new Bundle();
					SimplePoi.getInstance().parks.selected = selectedPark;
					args.putString("CALLING_ACTIVITY", SearchActivity.this.getClass().getName());
					fragment.setArguments(args);
					fragment.show(getSupportFragmentManager(), "dialog");
				}

			}
			else if (parent.getItemAtPosition(position) instanceof StopPoint)
			{
				tracker.incrementServiceCount(0);
				StopPoint selectedStopPoint = (StopPoint)parent.getItemAtPosition(position);
				SimplePoi.getInstance().clearSelection();
				//here show dialog page instead of intent activity
				BaseDialogFragment fragment = StopPointDialogFragment.newInstance();				
				Bundle args = new Bundle();
				SimplePoi.getInstance().stopPoints.selected = selectedStopPoint;
				args.putString("CALLING_ACTIVITY", SearchActivity.this.getClass().getName());
				fragment.setArguments(args);
				fragment.show(getSupportFragmentManager(), "dialog");								
			}
			else if (parent.getItemAtPosition(position) instanceof Line)
			{
				// Declared final so the route task below can read it when its result arrives.
				final Line selectedLine = (Line)parent.getItemAtPosition(position);
				// Clear stored lines, stops and the selected POI
				SimplePoi.getInstance().lines.clear();
				SimplePoi.getInstance().lines.selected = null;
				SimplePoi.getInstance().stopPoints.clear();
				SimplePoi.getInstance().stopPoints.selected = null;
				SimplePoi.getInstance().clearSelection();

				// Requests the routes for the selected line id from the city's RoutesByLine
				// service.
				RouteLineListTask routesAndStopTask = new RouteLineListTask(AppSettings.getInstance(SearchActivity.this).getCurrentCity().location,AppSettings.getInstance(SearchActivity.this).getCurrentCity().getService("RoutesByLine").url,selectedLine.getPoiId(),getResources().getBoolean(R.bool.parameters__use_post_method),
						SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)))
				{

					@Override
					public void onBeforeLoad()
					{
						// At most one progress dialog is created. The user can cancel it.
						if (progressDialog == null || !progressDialog.isShowing())
						{
							progressDialog = ProgressDialog.show(SearchActivity.this,
									getString(R.string.global__please_wait),
									getString(R.string.global__loading, true));
							progressDialog.setCancelable(true);
						}
					}


					@Override
					public void onAfterLoad()
					{
						if (progressDialog != null && progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}


					}


					@Override
					protected void onPostExecute(Object result)
					{
						ArrayList routesForLine = (ArrayList)result;
						// Called here to dismiss the progress dialog before the result is checked.
						onAfterLoad();
						if (routesForLine != null)
						{
							ArrayList<Line> selectedLines = new ArrayList<Line>();
							// The copy carries the fetched routes and is stored as the only
							// result, with a count of 1. The original line is added to favorites.
							Line pLine = new Line(selectedLine);
							pLine.routes = routesForLine;
							selectedLines.add(pLine);

							Pair<Integer,ArrayList<Line>> pListAsPair = new Pair<Integer,ArrayList<Line>>(1,selectedLines);
							SimplePoi.getInstance().lines.setResults(pListAsPair);
							SimplePoi.getInstance().lines.favorites.add(selectedLine);

							Intent lineIntent = new Intent(SearchActivity.this, LineHome.class);
							startActivity(lineIntent);
						}
						else
						{
							// A null result is treated as a network failure.
							showNoNetworkDialog();
						}
					}
				};
				routesAndStopTask.execute();				
			}
			else if (parent.getItemAtPosition(position) instanceof Address)
			{
				if (parent.getItemAtPosition(position) != null)
				{
					onAddressResolved((Address)parent.getItemAtPosition(position));
				}
			}
			// Runs after every branch, so each tap clears the text and collapses the search item.
			searchField.setText("");
			searchItem.collapseActionView();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		// Stops a pending line lookup before the activity is torn down.
		if (lineTask != null)
		{
			lineTask.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Selecting any menu item first collapses an expanded search field.
		if (searchItem != null)
		{
			if (searchItem.isActionViewExpanded())
				searchItem.collapseActionView();
		}
		switch (item.getItemId())
		{
		// Id 5 opens around-me without the POI search flag, and id 9 starts voice recognition.
		// Every item is still passed to super.
		case 5:
				openAroundMe(false);
			break;
		case 9:
			AppUtils.startVoiceRecognition(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

	/** {@inheritDoc} */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Shows the info dialog again after a resume if it is set but no longer attached.
		if(infoDialog != null && !infoDialog.isAdded())
			infoDialog.show(getSupportFragmentManager(), "dialog");	
	}	
}
