/*
 * Shows one bike-sharing park in a dialog: its capacity, tariffs and operator, plus optional map,
 * bookmark, directions, user-notification and refresh buttons. The park is not passed in the
 * arguments; it is read from SimplePoi's parkFavorites.selected, and the arguments only carry the
 * calling activity's class name. The layout is inflated in onCreateView, and onActivityCreated
 * then fills it and wires the buttons, each of which appears only when its city service or setting
 * is present. A refresh runs a RefreshTask that copies the fetched data into the same Park object
 * and redraws through updateDetails.
 */
package it.zalledor.free2move.bikesharing;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppState;
import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.query.TypeCodes;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkRefreshTask;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.free2move.usernotification.UserNotificationDialog;
import it.zalledor.freetomove.tiemme.R;

public class BikeSharingDetailsFragment extends AppState {

	/**
	 * The park on show, taken from the shared selection and updated in place by RefreshTask, so
	 * other holders of the same object see the new values.
	 */
	Park park;
	/**
	 * Filled from the directions array only when the directions button is clicked, and indexed by
	 * onLocationSelected, so a choice before that click finds it null.
	 */
	String[] directionOptions;
	/**
	 * Last request built by onLocationSelected; it is also stored in SimplePoi.directions for the
	 * directions settings dialog to read.
	 */
	RequestInfo requestInfo;

	private View rootView = null;
	private boolean bookmarksEnabled = true;
	/**
	 * Class name from the CALLING_ACTIVITY argument, compared with BookmarksHome and Home to
	 * decide whether the map and bookmark buttons appear.
	 */
	private String callingActivity = null;
	private PoiActionHelper directionsHelper;
	private boolean directionsEnabled = false;
	/**
	 * Kept so onDestroy can cancel a refresh that is still running.
	 */
	private RefreshTask refreshTask;

	
	public static BikeSharingDetailsFragment newInstance() {
		BikeSharingDetailsFragment f = new BikeSharingDetailsFragment();
		return f;
	}
	
	/**
	 * True only when the bookmark database returns at least one row for this park's POI id with
	 * type 8; any exception, such as a failed open, gives false.
	 */
	private boolean hasBookmarks() {
		BookmarkDatabase db = new BookmarkDatabase(getActivity());
		Cursor cur = null;
		
		try {
			db.open();
			cur = db.fetchPoiBookmark(park.getPoiId(), 8);
			if (cur.getCount() != 0) {
				return true;
			}
		}
		catch (Exception e) {
			// lookup failed: reported as not bookmarked
		}
		finally {
			if (cur != null)
				cur.close();
			
			// Closed in finally so the database is released on the return-true path and after an
			// exception as well.
			db.database.close();
		}
		
		return false;
	}
	
	/**
	 * Reads rootView, so it must not run before onCreateView has inflated the layout.
	 */
	protected final void updateDetails() {
		// capacity
		String capacity = "";
		// A zero id is treated as unknown capacity: the retrieve-data error text replaces the
		// capacity and the bikes line is hidden.
		if (park.id != 0) {
			if (park.dynamic == true) {
				// With live data the capacity text gets rating and id, and the bikes line shows
				// their difference; for example id 20 and rating 5 give 15.
				capacity = String.format(getString(R.string.bike_sharing__capacity), park.rating, park.id);
				((TextView) rootView.findViewById(R.id.bike_sharing_details__capacity_bikes_lbl)).setText(
					String.format(getString(R.string.bike_sharing__capacity_bikes), park.id - park.rating));
				((TextView) rootView.findViewById(R.id.bike_sharing_details__capacity_bikes_lbl)).setVisibility(View.VISIBLE);
			}
			else {
				// Without live data only id is shown and the bikes line is hidden.
				capacity = String.format(getString(R.string.bike_sharing__capacity_no_realtime), park.id);
				((TextView) rootView.findViewById(R.id.bike_sharing_details__capacity_bikes_lbl)).setVisibility(View.GONE);
			}

			((TextView) rootView.findViewById(R.id.bike_sharing_details__capacity_lbl)).setText(capacity);
		}
		else {
			((TextView) rootView.findViewById(R.id.bike_sharing_details__capacity_lbl)).setText(R.string.global__retrive_data_error);
			((TextView) rootView.findViewById(R.id.bike_sharing_details__capacity_bikes_lbl)).setVisibility(View.GONE);
		}
		
		// tariffs
		if (park.description != null && !park.description.equals("-")) {
			((TextView) rootView.findViewById(R.id.bike_sharing_details__tariffs_lbl)).setText(park.description);
			// Tariffs are shown only when the description is non-null and not the "-" placeholder.
			rootView.findViewById(R.id.bike_sharing_details__tariffs_lbl).setVisibility(View.VISIBLE);
		}
		else
			rootView.findViewById(R.id.bike_sharing_details__tariffs_lbl).setVisibility(View.GONE);
		
		// operator
		if (park.operator != null)
			((TextView) rootView.findViewById(R.id.bike_sharing_details__operator_lbl)).setText(String.format(getString(R.string.bike_sharing__operator), park.operator));
		else
			((TextView) rootView.findViewById(R.id.bike_sharing_details__operator_lbl)).setText("-");
	}

	
	/**
	 * Runs after onCreateView, so rootView and the dialog exist; every button starts hidden in the
	 * layout and is made visible here only when its condition holds.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// retrieve the fragment arguments
		Bundle bndl;
		bndl = getArguments();		
		// The park must already be selected in SimplePoi before this dialog opens; the arguments
		// bundle is not used for it.
		park = SimplePoi.getInstance().parkFavorites.selected;
		
		// set dialog title using the name property of Park object
		Dialog dialog;
		dialog = getDialog();
		dialog.setTitle(park.name);
		dialog.setCanceledOnTouchOutside(true);
		
		// set dialog icon
		((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.bike_sharing, 0, 0, 0);
		((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
		
		updateDetails();
		
		// Called with the location and option index the user picks; it builds a journey request
		// and opens the directions settings dialog.
		directionsHelper = new PoiActionHelper(getActivity()) {

			@Override
			public void onLocationSelected(String address, LatLng location, int selected) {
				// Default of 15 sets bits 1, 2 and 4, so bus, metro and tram are all allowed
				// unless the journey planner's TransportModalityType parameter gives other flags.
				int includeFlags = 15;
				
				try {
					requestInfo = new RequestInfo();
					
					if (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType") != null) {
						includeFlags = Integer.parseInt(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType").value);
					}
										
					// Options are matched by text against the array's first entry (TO) and second
					// entry (FROM); any other entry leaves the request with no endpoints set.
					if (directionOptions[selected].equals(getResources().getStringArray(R.array.directions__get_directions_from_to_array)[0])) {
						// TO
						
						if ((includeFlags & 4) > 0) {
							// Each allowed bit is added once to modes; flags 5 add 4 for bus and 1
							// for metro, and tram is left out.
							requestInfo.modes += 4; // bus
						}
						
						if ((includeFlags & 1) > 0) {
							requestInfo.modes += 1; // metro
						}
						
						if ((includeFlags & 2) > 0) {
							requestInfo.modes += 2; // tram
						}
						
						requestInfo.destination = new JourneyLocation(location, address);
					}
					else if (directionOptions[selected].equals(getResources().getStringArray(R.array.directions__get_directions_from_to_array)[1])) {
						// FROM

						if ((includeFlags & 4) > 0)
							requestInfo.modes = 4;
						
						// In this branch bit 4 sets modes to exactly 4 instead of adding; bits 1
						// and 2 then add, so flags 7 give modes 7.
						if ((includeFlags & 1) > 0)
							requestInfo.modes += 1; // metro
						
						if ((includeFlags & 2) > 0)
							requestInfo.modes += 2; // tram

						// origin
						if (AppSettings.getInstance(getActivity()).initialized)
							requestInfo.origin = new JourneyLocation(AppSettings.getInstance(getActivity()).currentPosition.position,
									AppSettings.getInstance(getActivity()).currentPosition.label);
						
						// The origin kept in the request is the park's own location and name.
						requestInfo.origin = new JourneyLocation(park.getLocation(), park.name);
						
						// destination
						if (AppSettings.getInstance(getActivity()).initialized)
							requestInfo.destination = new JourneyLocation(AppSettings.getInstance(getActivity()).currentPosition.position,
									AppSettings.getInstance(getActivity()).currentPosition.label);
					}
					
					// Stored on the shared singleton before the dialog is shown, since the dialog
					// takes its request from there; a parse failure above skips both steps.
					SimplePoi.getInstance().directions.requestInfo = requestInfo;			
					DirectionsSettingsDialog.newInstance().show(getFragmentManager(), DirectionsSettingsDialog.class.getName());
				}
				catch (Exception e) {
					// request not built: the directions dialog is not shown
				}
			}
		};
		
		// The refresh button is offered only for parks with live data in a city that has the
		// DynamicBikeSharing service.
		if (AppSettings.getInstance(getActivity()).getCurrentCity().getService("DynamicBikeSharing") != null && park.dynamic == true) {
			ImageView refresh_iv = (ImageView)getDialog().findViewById(R.id.bike_sharing_details__refresh);
			refresh_iv.setVisibility(View.VISIBLE);
			refresh_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						refreshTask = new RefreshTask();
						refreshTask.execute();
					}
					catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		}
		
		// The PagedBikeSharing Bookmarks parameter, when present, overrides the enabled default;
		// any text other than "true" disables bookmarks.
		if (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("PagedBikeSharing").findParam("Bookmarks") != null) {
			bookmarksEnabled = Boolean.parseBoolean(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("PagedBikeSharing").findParam("Bookmarks").value);
		}
		
		if (bndl != null && bndl.getString("CALLING_ACTIVITY") != null) {
			callingActivity = bndl.getString("CALLING_ACTIVITY");
		}
		
		// set map button
		if (!isTablet || (callingActivity != null && (callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()) || callingActivity.equalsIgnoreCase(Home.class.getName())))) {
			// Reached on phones, or on tablets only when opened from Home or BookmarksHome; the
			// click stores the park as the current position and selection before the map activity
			// starts.
			ImageView map_iv = (ImageView)getDialog().findViewById(R.id.bike_sharing_details__map);
			map_iv.setVisibility(View.VISIBLE);
			map_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(park.getLocation(), park.name);
						SimplePoi.getInstance().parkFavorites.selected = park;
						
						Intent i = new Intent(getActivity(), BikeSharingMapActivity.class);
						startActivity(i);
					}
					catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		}
		
		// set bookmarks button
		if (bookmarksEnabled == true && (callingActivity == null || (callingActivity != null && !callingActivity.equalsIgnoreCase(BookmarksHome.class.getName())))) {
			// Hidden when opened from BookmarksHome; a park already bookmarked gets a grey icon
			// and no click listener, so it cannot be added twice from here.
			ImageView bookmarks_iv = (ImageView)getDialog().findViewById(R.id.bike_sharing_details__bookmarks);
			bookmarks_iv.setVisibility(View.VISIBLE);
			
			if (hasBookmarks()) {
				bookmarks_iv.setColorFilter(Color.GRAY);
			}
			else {
				bookmarks_iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							directionsHelper.showAddBookmarkDialog(park.getPoiId(), park.name, 8, park.getLocation());
						}
						catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		}
		
		// directions button
		directionsEnabled = getResources().getBoolean(R.bool.parameters__plan_a_journey_by_string) == false &&
				AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner) != null;
		// Shown only when journeys are not planned by string and the city has a journey planner
		// service.
		if (directionsEnabled) {
			ImageView directions_iv = (ImageView)getDialog().findViewById(R.id.bike_sharing_details__directions);
			directions_iv.setVisibility(View.VISIBLE);
			directions_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Loaded just before the options dialog so that onLocationSelected can map
						// the chosen index back to its text.
						directionOptions = getResources().getStringArray(R.array.directions__get_directions_from_to_array);
												
						directionsHelper.showPoiOptionsDialog(park.name, park.getLocation());
					}
					catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
		}
		
		// usernotification
		if (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("UserNotificationInsert") != null && TypeCodes.isValidType(5)) {
			// Notifications use service id 5; the button appears only when the city has
			// UserNotificationInsert and type 5 is valid.
			rootView.findViewById(R.id.bike_sharing_details__usernotification).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.bike_sharing_details__usernotification).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// When AppSettings reports it is too soon to send another notification, a
						// toast is shown instead of the dialog.
						if (AppSettings.getInstance(getActivity()).shouldSendNotification(5)) {
							UserNotificationDialog dialog = UserNotificationDialog.newInstance();
							Bundle bundle = new Bundle();
							bundle.putInt("USER_NOTIFICATION_SERVICE_ID", 5);
							bundle.putString("USER_NOTIFICATION_OBJECT_ID", park.getPoiId());
							bundle.putString("USER_NOTIFICATION_OBJECT_NAME", park.name);
							dialog.setArguments(bundle);
							dialog.show(getActivity().getSupportFragmentManager(), BikeSharingDetailsFragment.class.getName());
						}
						else {
							Toast.makeText(getActivity().getApplicationContext(), R.string.usernotification_send_too_soon, Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception e) {}
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because updateDetails and RefreshTask look up views through it.
		rootView = inflater.inflate(R.layout.bike_sharing_details, container, false);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Stops a running refresh so it does not reach onPostExecute after the fragment is gone.
		if (refreshTask != null)
			refreshTask.cancel(true);
		
		super.onDestroy();
	}
	
	/**
	 * Fetches fresh data for the shown park from the DynamicBikeSharing service URL, shows a
	 * loading panel while fetching, and merges the result into the shown park.
	 */
	private final class RefreshTask extends ParkRefreshTask {
		
		public RefreshTask() {
			// Built on each click, so the URL, POST flag and time signature are computed at that
			// moment; a missing DynamicBikeSharing service makes the constructor throw, and the
			// click handler catches it.
			super(park,
					AppSettings.getInstance(getActivity()).getCurrentCity().getService("DynamicBikeSharing").url,
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
		}

		@Override
		public void onBeforeFetch() {
			// The lookup result is checked for null because the loading panel may be missing from
			// the inflated layout.
			if ((LinearLayout)rootView.findViewById(R.id.bike_sharing_details__loading) != null)
				((LinearLayout)rootView.findViewById(R.id.bike_sharing_details__loading)).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onAfterFetch() {
			if ((LinearLayout)rootView.findViewById(R.id.bike_sharing_details__loading) != null)
				((LinearLayout)rootView.findViewById(R.id.bike_sharing_details__loading)).setVisibility(View.GONE);
		}
		
		@Override
		protected void onPostExecute(Object bsObj) {
			Park targ = (Park)bsObj;
			
			// stop loading spinner at the end of async task
			onAfterFetch();
			
			// replace the shown park inside the main list, copy the updated
			// properties into the shown park and refresh the details afterwards
			if (targ != null) {
				int parkPoiIndex = -1;
				// The result list is searched with indexOf, so the match relies on Park equality;
				// the fetched object replaces that entry.
				parkPoiIndex = SimplePoi.getInstance().parkFavorites.results.second.indexOf(park);
				if (parkPoiIndex != -1) {
					SimplePoi.getInstance().parkFavorites.results.second.set(parkPoiIndex, targ);
					// Fields are copied rather than the reference replaced, so this fragment and
					// any other holder of the same object keep seeing current data.
					park.id = targ.id;
					park.freeSlots = targ.freeSlots;
					park.dynamicTariffFlag = targ.dynamicTariffFlag;
					park.rating = targ.rating;
					park.description = targ.description;
					park.tollable = targ.tollable;
					park.type = targ.type;
					park.dynamic = targ.dynamic;
					park.operator = targ.operator;
				}
				
				// Redraws even when the park was not found in the list, in which case the copy
				// above is skipped and the old values are shown again.
				updateDetails();
			}
			else
				showLoadingError();
		}
	}

}
