/*
 * Abstract base activity for the app's screens. The static checkVersionAndStart and
 * startHomeActivity pick the start screen from the services configured for the current city in
 * AppSettings. An instance restores viewMode, builds the shared options menu and handles its
 * items. It also runs the location flow: requestLocation shows a progress dialog, and the
 * LocationFinder callback leads to onLocationReceived, which stores the position and calls the
 * subclass's refreshContent. onAddressResolved stores a geocoded address the same way.
 */
package it.zalledor.free2move;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.bikesharing.BikeSharingHome;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.LocationFinder;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.cam.CamHome;
import it.zalledor.free2move.directions.DirectionsHome;
import it.zalledor.free2move.news.NewsHome;
import it.zalledor.free2move.park.ParkHome;
import it.zalledor.free2move.stoppoint.LineHome;
import it.zalledor.free2move.stoppoint.StopPointHome;
import it.zalledor.free2move.traffic.TrafficHome;
import it.zalledor.free2move.trafficsegments.TrafficSegmentsHome;
import it.zalledor.free2move.trainstation.TrainStationHome;
import it.zalledor.free2move.vms.VmsHome;
import it.zalledor.freetomove.tiemme.R;

public abstract class BaseActivity extends SherlockFragmentActivity {
	/**
	 * Read from a resource in onCreate; when true, onCreateOptionsMenu never adds the list-view
	 * item.
	 */
	protected boolean hasTwoPanes = false;
	protected TextToSpeech tts;
	/**
	 * The code uses the values 1 and 2. onBackPressed swaps them, onSaveInstanceState saves the
	 * value under "VIEW_MODE", and the list-view item is offered only in mode 1 on a single pane.
	 */
	public int viewMode = 2;
	/**
	 * Set by addSearchItem and again each time the search action view expands; emptied on
	 * collapse.
	 */
	public AutoCompleteTextView searchField = null;
	protected InputMethodManager inputMethodManager = null;
	public MenuItem searchItem = null;
	protected LocationFinder locationHelper = new LocationFinder();
	/**
	 * Created by requestLocation and dismissed by onLocationReceived, by the failure paths of
	 * requestLocation and onAddressResolved, and by onDestroy.
	 */
	protected ProgressDialog progressDialog = null;

	/**
	 * Case-insensitive template that matches any text containing the inserted value. For example,
	 * formatting it with "bus" gives "(?i).*bus.*", which matches "Main Bus Stop". The inserted
	 * text is not quoted, so regex characters in it act as pattern syntax.
	 */
	protected final String filterPattern = "(?i).*%s.*";
	protected String searchQuery = "";

	/**
	 * Shared by all instances; startHomeActivity resets it to 0 on every call and then counts the
	 * enabled sections.
	 */
	protected static int matchCount = 0;
	
	/**
	 * Compares the installed versionCode with the current city's "Versioning" service
	 * "VersionCode" parameter. An equal or newer install opens the start screen; an older one
	 * shows VersionDialog instead. The outdated branch casts context to SherlockFragmentActivity,
	 * so that branch needs an activity context.
	 */
	public static void checkVersionAndStart(Context context) {
		// App version vs last released VersionCode
		
		int versionCode = 0;
		// If the package lookup throws, versionCode stays 0.
		try {
			versionCode = (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			
		} catch (Exception ex) {
		}
		
		// Check version
		int lastKnowVersionCode = 0;
		// A missing service or parameter yields 0, which every installed version passes. A value
		// that is not numeric makes parseInt throw, and that exception is not caught here.
		lastKnowVersionCode = (AppSettings
				.getInstance(context).getCurrentCity().getService("Versioning") != null) &&
				(AppSettings
						.getInstance(context).getCurrentCity().getService("Versioning").findParam("VersionCode") != null) ? 
						
						Integer.parseInt(AppSettings
						.getInstance(context).getCurrentCity().getService("Versioning").findParam("VersionCode").value) : 0;
		
		// Version is up-to-date
		if (versionCode >= lastKnowVersionCode) { //version is up-to-date
			
			startHomeActivity(context);
		// Version is out-dated
		} else {
			// Add version check dialog
			VersionDialog versionDialog = VersionDialog.newInstance();
			// The dialog is given the context before it is shown.
			versionDialog.context = context;
			versionDialog.show(((SherlockFragmentActivity) context).getSupportFragmentManager(), VersionDialog.class.getName());
			
		}

	}
	
	
	/**
	 * Checks the sections in a fixed order. Each enabled section increments matchCount and
	 * overwrites activityName, so with exactly one match the app goes straight to that section's
	 * screen.
	 */
	public static void startHomeActivity(Context context) {

		
		Class<?> activityName = null;
		
		// App with single section -> open initial activity
		
		
		// Check content status
		Intent intent = new Intent();

		matchCount = 0;
		
		// Either the paged key or the ListTypes key enables a section, and the || means a section
		// counts once even when both are configured.
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedStops") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.stopList) != null) {
			matchCount++;
			activityName = StopPointHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.pagedLines) != null) {	
			matchCount++;	
			activityName = LineHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedParks") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.parkList) != null) {	
			matchCount++;	
			activityName = ParkHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedTraffics") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.trafficSearch) != null) {	
			matchCount++;	
			activityName = TrafficHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedVms") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.vmsList) != null) {	
			matchCount++;	
			activityName = VmsHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedCams") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.camList) != null) {	
			matchCount++;	
			activityName = CamHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedTrainStation") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.trainStationList) != null) {	
			matchCount++;	
			activityName = TrainStationHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedScheduledEvents") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.scheduledEvents) != null) {	
			matchCount++;	
			activityName = ScheduledEvent.class;
		}
		
		if (AppSettings
				.getInstance(context).getCurrentCity().getService("PagedBikeSharing") != null || AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.bikeSharingList) != null) {	
			matchCount++;	
			activityName = BikeSharingHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.trafficSegments) != null) {	
			matchCount++;	
			activityName = TrafficSegmentsHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.journeyPlanner) != null) {	
			matchCount++;	
			activityName = DirectionsHome.class;
		}
		if (AppSettings
				.getInstance(context).getCurrentCity().getService(ListTypes.news) != null) {	
			matchCount++;	
			activityName = NewsHome.class;
		}
		
		// With stops and news both configured, matchCount is 2 and the Home menu screen opens.
		// With only news configured, it is 1 and NewsHome opens.
		if (matchCount > 1) activityName = Home.class;
		
			
		// NEW_TASK lets startActivity work from a non-activity context such as the one passed by
		// CitySelectionListener. CLEAR_TOP removes activities above an existing instance of the
		// target in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, activityName);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasTwoPanes = this.getResources().getBoolean(R.bool.has_two_panes);

		// Bundle.getInt returns 0 for a missing key, so 0 is treated as "not saved" and the
		// default of 2 is kept.
		if ((savedInstanceState != null)
				&& (savedInstanceState.getInt("VIEW_MODE") != 0)) {
			viewMode = savedInstanceState.getInt("VIEW_MODE");
		}

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	// Menu Items

	protected static void addMapViewItem(Menu menu) {
		// Item ids also serve as sort order. In this class onOptionsItemSelected handles only 7,
		// 102, 103, 104, 105 and the home button, so ids 2, 3, 4, 6, 9 and 13 reach its default
		// branch.
		menu.add(0, 2, 2, R.string.menu_map_view)
				.setIcon(R.drawable.ic_menu_map_mode)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	protected static void addListViewItem(Menu menu) {
		menu.add(0, 3, 3, R.string.menu_list_view)
				.setIcon(R.drawable.ic_menu_list)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	protected static void addPreferencesItem(Menu menu) {
		// Ids 102 to 105 sort these text-labelled overflow entries after the icon actions.
		menu.add(0, 102, 102, R.string.menu_preferences)
				.setIcon(R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	protected static void addAboutItem(Menu menu) {
		menu.add(0, 103, 103, R.string.menu_about)
				.setIcon(R.drawable.ic_menu_about)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	protected static void addSpeakItem(Menu menu) {
		menu.add(0, 9, 9, R.string.menu_speak)
				.setIcon(R.drawable.ic_menu_speak)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	protected static void addMyPositionItem(Menu menu) {
		menu.add(0, 6, 6, R.string.menu_my_position)
				.setIcon(R.drawable.ic_menu_my_location)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	protected static void addFeedbackItem(Menu menu) {
		menu.add(0, 13, 13, R.string.menu_feedback)
				.setIcon(R.drawable.ic_menu_feedback)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	protected static void addExitItem(Menu menu) {
		menu.add(0, 105, 105, R.string.menu_exit)
				.setIcon(R.drawable.ic_menu_exit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	protected static void addHelpItem(Menu menu) {
		menu.add(0, 104, 104, R.string.menu_help)
				.setIcon(R.drawable.ic_menu_help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * The positive button closes this activity and opens the system location settings. The
	 * negative button uses the current city's location as the current position, labelled as a
	 * custom position, and refreshes. Exceptions while building the dialog are only printed.
	 */
	private void showLocationDisabledDialog() {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(
					this.getString(R.string.global__no_location))
					.setPositiveButton(R.string.global__wireless_settings,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int id) {
									BaseActivity.this.finish();
									startActivity(new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							})
					.setNegativeButton(R.string.global__go_on,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.cancel();
									AppSettings
									.getInstance(BaseActivity.this).currentPosition = new LabeledPoint(
											AppSettings
													.getInstance(
															BaseActivity.this)
													.getCurrentCity().location,
											BaseActivity.this
													.getString(R.string.global__custom_position));
									refreshContent();
								}
							});
			alert.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called after the position or viewMode changes: from onAddressResolved, onLocationReceived,
	 * onBackPressed and the location-disabled dialog.
	 */
	protected abstract void refreshContent();

	/**
	 * An address whose coordinates map to no known city (findCityId returns -1) only shows a toast
	 * and leaves the position unchanged. Otherwise the first address line becomes the label of the
	 * new current position. An exception only dismisses a showing progress dialog.
	 */
	public final void onAddressResolved(final Address address) {
		try {
			if (AppSettings.getInstance(this).findCityId(
					new LatLng(address.getLatitude(), address.getLongitude())) == -1) {
				Toast.makeText(getApplicationContext(),
						this.getString(R.string.global__position_not_available),
						Toast.LENGTH_SHORT).show();
			}else {
				String message = AppUtils.getFirstAddressLine(address);

				AppSettings.getInstance(BaseActivity.this).currentPosition = new LabeledPoint(
						address.getLatitude(), address.getLongitude(),
						message);
				// Resets the shared SimplePoi singleton before content is rebuilt for the new
				// position, as requestLocation and the bookmarks item also do.
				SimplePoi.getInstance().reset();
				refreshContent();
			}
		} catch (Exception ex) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}

	/**
	 * Dismisses the dialog opened by requestLocation, so requestLocation must have run first. Then
	 * it stores the fix through AppSettings and refreshes.
	 */
	public final void onLocationReceived(final Location location) {

		progressDialog.dismiss();
		AppSettings.getInstance(this).updateCurrentPosition(location);
		refreshContent();
	}

	@Override
	public void onBackPressed() {
		// Popping a fragment also swaps viewMode between 1 and 2; other values are left as they
		// are. Content is refreshed only in this branch.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			switch (viewMode) {
			case 1:
				viewMode = 2;
				break;
			case 2:
				viewMode = 1;
				break;
			default:
				break;
			}
			refreshContent();
		} else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		addPreferencesItem(menu);
		
		addAboutItem(menu);
		
		if (this.getResources().getBoolean(R.bool.parameters__show_help)) {
			addHelpItem(menu);
		}
		
		addMyPositionItem(menu);

		// The speak item needs both a "VoiceRecognition" service for the city and voice
		// recognition support on the device.
		boolean showVoice = (AppSettings.getInstance(this).getCurrentCity()
				.getService("VoiceRecognition") != null);

		if (showVoice && AppUtils.isVoiceRecognitionAvailable(this)) {
			addSpeakItem(menu);
		}

		// Show bookmarks if any section enables them
		addBookmarksItem(menu);

		if (!hasTwoPanes && viewMode == 1) {
			addListViewItem(menu);
		}
		addExitItem(menu);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// tts is not assigned in this class; when a subclass sets it, the engine is stopped and
		// shut down here before the activity is destroyed.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An expanded search view is collapsed before any item is handled, which also clears its
		// text and hides the keyboard.
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
		boolean ret = true;
		switch (item.getItemId()) {
		case 7:
			SimplePoi.getInstance().reset();
			startActivity(new Intent(this, BookmarksHome.class));
			ret = super.onOptionsItemSelected(item);
			break;
		case 102:
			openPreferences();
			break;
		case 103:
			openAbout();
			break;
		case 104:
			// The dialog returns at once, so the result comes from super. Choosing yes kills the
			// process outright and skips the normal lifecycle callbacks.
			startActivity(new Intent(this, Help.class));
			break;
		case 105:

			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setMessage(this.getString(R.string.global__exit))
						.setPositiveButton(R.string.global__yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
									}
								})
						.setNegativeButton(R.string.global__no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
				alert.create().show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			ret = super.onOptionsItemSelected(item);
			break;
		// The home button reruns the version check, which picks the start screen again and opens
		// it with CLEAR_TOP.
		case android.R.id.home:
			checkVersionAndStart(BaseActivity.this);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate.
		outState.putInt("VIEW_MODE", viewMode);
	}

	/**
	 * A section counts when its service exists. If the service has a "Bookmarks" parameter, that
	 * value decides instead, and parseBoolean gives true only for "true" in any case. For example,
	 * "SinglePark" with Bookmarks "no" counts as false, while "SinglePark" without the parameter
	 * counts as true. Item 7 is added if any of the seven sections counts.
	 */
	protected final void addBookmarksItem(final Menu menu) {

		// Show if any of these sections enables bookmarks
		boolean cameraBookmarks = (AppSettings.getInstance(this)
				.getCurrentCity().getService("PagedCams") != null);
		if (cameraBookmarks
				&& AppSettings.getInstance(this).getCurrentCity()
						.getService("PagedCams").findParam("Bookmarks") != null) {
			cameraBookmarks = Boolean.parseBoolean(AppSettings
					.getInstance(this).getCurrentCity()
					.getService("PagedCams")
					.findParam("Bookmarks").value);
		}

		boolean bikeSharingBookmarks = (AppSettings.getInstance(this)
				.getCurrentCity().getService("SingleBikeSharing") != null);
		if (bikeSharingBookmarks
				&& AppSettings.getInstance(this).getCurrentCity()
						.getService("SingleBikeSharing").findParam("Bookmarks") != null) {
			bikeSharingBookmarks = Boolean.parseBoolean(AppSettings
					.getInstance(this).getCurrentCity()
					.getService("SingleBikeSharing")
					.findParam("Bookmarks").value);
		}
		boolean parkBookmarks = (AppSettings.getInstance(this).getCurrentCity()
				.getService("SinglePark") != null);
		if (parkBookmarks
				&& AppSettings.getInstance(this).getCurrentCity()
						.getService("SinglePark").findParam("Bookmarks") != null) {
			parkBookmarks = Boolean.parseBoolean(AppSettings
					.getInstance(this).getCurrentCity()
					.getService("SinglePark")
					.findParam("Bookmarks").value);
		}
		boolean stopAndRouteBookmarks = (AppSettings.getInstance(this)
				.getCurrentCity().getService("SingleStop") != null);
		if (stopAndRouteBookmarks
				&& AppSettings.getInstance(this).getCurrentCity()
						.getService("SingleStop").findParam("Bookmarks") != null) {
			stopAndRouteBookmarks = Boolean.parseBoolean(AppSettings
					.getInstance(this).getCurrentCity()
					.getService("SingleStop")
					.findParam("Bookmarks").value);
		}

		boolean trainStationBookmarks = (AppSettings.getInstance(this)
				.getCurrentCity().getService("PagedTrainStation") != null);
		if (trainStationBookmarks
				&& AppSettings.getInstance(this).getCurrentCity()
						.getService("PagedTrainStation").findParam("Bookmarks") != null) {
			trainStationBookmarks = Boolean.parseBoolean(AppSettings
					.getInstance(this).getCurrentCity()
					.getService("PagedTrainStation")
					.findParam("Bookmarks").value);
		}

		boolean vmsBookmarks = (AppSettings.getInstance(this).getCurrentCity()
				.getService("PagedVms") != null);
		if (vmsBookmarks
				&& AppSettings.getInstance(this).getCurrentCity()
						.getService("PagedVms").findParam("Bookmarks") != null) {
			vmsBookmarks = Boolean.parseBoolean(AppSettings
					.getInstance(this).getCurrentCity()
					.getService("PagedVms")
					.findParam("Bookmarks").value);
		}

		boolean directionsBookmarks = (AppSettings.getInstance(this)
				.getCurrentCity().getService(ListTypes.journeyPlanner) != null);
		if (directionsBookmarks
				&& AppSettings.getInstance(this).getCurrentCity()
						.getService(ListTypes.journeyPlanner).findParam("Bookmarks") != null) {
			directionsBookmarks = Boolean.parseBoolean(AppSettings
					.getInstance(this).getCurrentCity()
					.getService(ListTypes.journeyPlanner)
					.findParam("Bookmarks").value);
		}

		
		if (cameraBookmarks || bikeSharingBookmarks || parkBookmarks
				|| stopAndRouteBookmarks || trainStationBookmarks
				|| vmsBookmarks || directionsBookmarks) {
			menu.add(0, 7, 7, R.string.menu_bookmarks)
					.setIcon(R.drawable.ic_menu_bookmarks)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * Adds item 4 with a collapsible autocomplete action view and keeps it in searchField. The
	 * collapse handler uses inputMethodManager, so this must run after onCreate.
	 */
	protected final void addSearchItem(final Menu menu) {
		searchItem = menu.add(0, 4, 4, R.string.menu_search);
		searchItem
				.setIcon(R.drawable.ic_menu_search)
				.setOnActionExpandListener(
						new MenuItem.OnActionExpandListener() {

							@Override
							public boolean onMenuItemActionCollapse(
									MenuItem item) {
								if (searchField != null) {
									searchField.setText("");
									inputMethodManager.hideSoftInputFromWindow(
											searchField.getWindowToken(), 0);
								}

								return true;
							}

							@Override
							public boolean onMenuItemActionExpand(
									MenuItem item) {

								searchField = (AutoCompleteTextView) item
										.getActionView().findViewById(
												R.id.autocomplete__search_for_txt);
								// Show keyboard and request focus for searchField
								if (searchField != null) {
									// Posting defers focus and the keyboard request until after
									// the expansion has been processed, so they apply to the view
									// now on screen.
									searchField
											.post(new Runnable() {
												@Override
												public void run() {
													searchField
															.requestFocus();
													inputMethodManager
															.showSoftInput(
																	searchField,
																	InputMethodManager.SHOW_IMPLICIT);
												}
											});
								}
								return true;
							}
						})
				.setActionView(R.layout.autocomplete)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// The field is looked up right away, so searchField is set even before the first expand.
		searchField = (AutoCompleteTextView) menu.findItem(4)
				.getActionView()
				.findViewById(R.id.autocomplete__search_for_txt);
	}

	protected final void openPreferences() {
		startActivity(new Intent(this, Preferences.class));
	}

	protected final void openAbout() {
		startActivity(new Intent(this, About.class));
	}

	public void showNoNetworkDialog() {
		try {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setMessage(getString(R.string.global__no_network_connection))
					.setPositiveButton(R.string.global__wireless_settings,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									startActivity(new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS));
								}
							})
					.setNegativeButton(R.string.global__close,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.cancel();
								}
							});
			alert.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If LocationFinder.requestLocation returns false or anything throws, the progress dialog is
	 * dismissed and the location-disabled dialog is shown instead. Otherwise the callback later
	 * passes a location to onLocationReceived.
	 */
	protected final void requestLocation() {
		
		try {
			SimplePoi.getInstance().reset();

			progressDialog = ProgressDialog.show(this, getApplicationContext()
					.getString(R.string.global__please_wait),
					getApplicationContext()
							.getString(R.string.global__localization));

			if (!locationHelper.requestLocation(this, new LocationFinder.LocationCallback() {
				@Override
				public void onLocation(Location loc) {

					if (loc != null) {

						// A fix outside the current city sets AppSettings.initialized to false; a
						// fix inside it sets it to true.
						if (AppSettings
								.getInstance(BaseActivity.this)
								.findCityIdForLocation(
										loc) != AppSettings
								.getInstance(BaseActivity.this)
								.getCurrentCity().id) {
							AppSettings
							.getInstance(BaseActivity.this).initialized = false;
						}else {
							AppSettings
							.getInstance(BaseActivity.this).initialized = true;
						}
					}else {
						// No fix: fall back to the city's position
						loc = new Location("");
						// With no fix, a location built from the current city's coordinates is
						// passed on, and initialized is left untouched.
						loc.setLatitude(AppSettings
						.getInstance(BaseActivity.this).getCurrentCity().location.latitude);
						loc.setLongitude(AppSettings
						.getInstance(BaseActivity.this).getCurrentCity().location.longitude);
					}

					onLocationReceived(loc);
				}
			})) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				showLocationDisabledDialog();
			}
		} catch (Exception ex) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			showLocationDisabledDialog();
			ex.printStackTrace();
		}
	}

}
