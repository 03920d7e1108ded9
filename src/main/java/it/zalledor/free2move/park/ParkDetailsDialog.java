/*
 * Shows a details dialog for the park held in SimplePoi's parks.selected. Each action icon (map,
 * bookmark, directions, quality feedback, new park, user notification) is shown only when its city
 * service or setting is present. When the city has a DynamicParking service and the park's rating
 * is not -1, a ParkDataLoader refetches the park, copies the new values into the shared park and
 * the SimplePoi results list, and then redraws through updateParkDetails; otherwise the labels are
 * drawn at once. Directions go through PoiActionHelper, which calls requestDirections with the
 * chosen option index. Feedback and new-park dialogs report back through onJsonResult. rootView is
 * set in onCreateView, which the fragment lifecycle calls before onActivityCreated reads it.
 */
package it.zalledor.free2move.park;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.query.TypeCodes;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.park.ParkRefreshTask;
import it.zalledor.free2move.business.park.ParkResources;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.free2move.usernotification.UserNotificationDialog;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkDetailsDialog extends AppState implements JsonCallback {

	/**
	 * The same object as SimplePoi's parks.selected, so the field copies made by the loader are
	 * also seen through that holder.
	 */
	protected Park park;
	protected View rootView = null;
	private boolean showBookmarks = true;
	private boolean showDirections = false;
	private String callingActivity = null;
	/**
	 * Filled by the directions click listener from the same string array that requestDirections
	 * compares against; the option index picks an entry from it.
	 */
	private String[] directionOptions;
	private RequestInfo requestInfo;
	private ParkDataLoader parkDataLoader;
	private PoiActionHelper directionsHelper;

	/**
	 * Looks up bookmarks for this park's POI id with type 1, the same type passed to
	 * showAddBookmarkDialog, and answers true if any row exists. Any exception gives false. The
	 * finally block closes the cursor and the database even after the early return.
	 */
	private boolean isBookmarked() {
		BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getActivity());
		Cursor bookmarksCursor = null;
		try {
			bookmarkDatabase.open();
			bookmarksCursor = bookmarkDatabase.fetchPoiBookmark(park.getPoiId(), 1);
			if (bookmarksCursor.getCount() != 0) {
				return true;
			}
		} catch (Exception e) {
		} finally {
			if (bookmarksCursor != null) {
				bookmarksCursor.close();
			}
			bookmarkDatabase.database.close();
		}
		return false;
	}

	/**
	 * Builds a RequestInfo and stores it on SimplePoi's shared directions holder before showing
	 * DirectionsSettingsDialog. Any exception, including a TransportModalityType value that is not
	 * an integer, is swallowed, and then no dialog appears.
	 */
	public final void requestDirections(String name, LatLng location,
			int optionIndex) {
		try {
			requestInfo = new RequestInfo();
			// 15 sets the four low bits, so when no TransportModalityType is configured every mode
			// test below passes.
			int mask = 15;
			if (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType")!=null) {
				mask = Integer.parseInt(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType").value);
			}
			// from the current position to the selected location
			if (directionOptions[optionIndex].equals(getResources().getStringArray(R.array.directions__get_directions_from_to_array)[0])) {
				// Option 0 is from the current position to the chosen location. Modes is set to 8
				// only when bit 8 is in the mask; otherwise it keeps RequestInfo's initial value.
				// The origin is filled only once the settings are initialized.
				if ((mask & 8)>0) {
					requestInfo.modes = 8;
				}
				if (AppSettings.getInstance(getActivity()).initialized) {
					requestInfo.origin = new JourneyLocation(AppSettings.getInstance(getActivity()).currentPosition.position, AppSettings.getInstance(getActivity()).currentPosition.label);
				}
				requestInfo.destination = new JourneyLocation(location, name);
			// from the park to the current position
			} else if (directionOptions[optionIndex].equals(getResources().getStringArray(R.array.directions__get_directions_from_to_array)[1])) {
				// Option 1 is from the park to the current position. With mask 5, modes becomes 4
				// and then 5. With mask 1, the 1 is added to RequestInfo's initial modes value.
				if ((mask & 4)>0) {
					requestInfo.modes = 4;
				}
				if ((mask & 1)>0) {
					requestInfo.modes = requestInfo.modes + 1;
				}
				requestInfo.origin = new JourneyLocation(park.getLocation(), park.name);
				if (AppSettings.getInstance(getActivity()).initialized) {
					requestInfo.destination = new JourneyLocation(AppSettings.getInstance(getActivity()).currentPosition.position, AppSettings.getInstance(getActivity()).currentPosition.label);
				}
			}
			SimplePoi.getInstance().directions.requestInfo = requestInfo;
			DirectionsSettingsDialog directionsSettingsDialog = DirectionsSettingsDialog.newInstance();
			directionsSettingsDialog
			.show(getFragmentManager(), 
					DirectionsSettingsDialog.class.getName());
		} catch (Exception e) {
		}
	}

	@Override
	public final void onJsonResult(final JSONObject json) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean submitted = false;
					if (!json.isNull("SendParkdataFeedbackResult")) {
						submitted = json.getBoolean("SendParkdataFeedbackResult");
					}
					if (!json.isNull("SendParkingResult")) {
						submitted = json.getBoolean("SendParkingResult");
					}
					String message = "";
					if ( submitted ) {
						message = getString(R.string.global__feedback_sent);
					} else {
						message = getString(R.string.global__feedback_not_sent);
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each instance computes its time signature from the password when it is constructed, so every
	 * refresh builds a new loader with a fresh signature. The constructor reads the DynamicParking
	 * service URL, so it is only created when that service exists.
	 */
	private final class ParkDataLoader extends ParkRefreshTask {

		public ParkDataLoader() {
			super(park, AppSettings
					.getInstance(getActivity())
					.getCurrentCity()
					.getService("DynamicParking").url,
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));

		}

		@Override
		public final void onBeforeFetch() {
			// The loading bar may be missing from the layout, so it is looked up and checked for
			// null before its visibility changes.
			if (((LinearLayout) rootView.findViewById(R.id.park_details__loading))!=null) {
				((LinearLayout) rootView.findViewById(R.id.park_details__loading)).setVisibility(View.VISIBLE);
			}
		}


		@Override
		public final void onAfterFetch() {
			if (((LinearLayout) rootView.findViewById(R.id.park_details__loading))!=null) {
				((LinearLayout) rootView.findViewById(R.id.park_details__loading)).setVisibility(View.GONE);
			}
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// A null result shows the loading error. Otherwise the park is replaced in the results
			// list, and its fields are copied into this dialog's park object, but only when
			// indexOf finds it there. Either way, the labels are redrawn from the park afterwards.
			Park updatedPark = (Park) result;
			onAfterFetch();
			if (updatedPark != null) {
				int index = SimplePoi.getInstance().parks.results.second.indexOf(park);
				if (index != -1) {
					SimplePoi.getInstance().parks.results.second.set(index, updatedPark);
					park.id = updatedPark.id;
					park.freeSlots = updatedPark.freeSlots;
					park.dynamicTariffFlag = updatedPark.dynamicTariffFlag;
					park.rating = updatedPark.rating;
					park.description = updatedPark.description;
					park.tollable = updatedPark.tollable;
					park.type = updatedPark.type;
				}
				updateParkDetails();
			} else {
				ParkDetailsDialog.this.showLoadingError();
			}
		}
	}

	/**
	 * Replaces the generic title icon with a pushpin chosen from the park's type and status, then
	 * fills each label from the park.
	 */
	protected final void updateParkDetails() {
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(ParkResources.pushpinDrawableRes(park.type, park.status), 0, 0, 0);
		String text = "";
		// The realtime text formats rating and id. It is used only when DynamicParking exists and
		// rating is not the -1 marker; otherwise the text formats id alone.
		if (AppSettings
				.getInstance(getActivity().getApplicationContext())
				.getCurrentCity()
				.getService("DynamicParking") != null 
				&& park.rating != -1) {
			text = String
					.format(getString(R.string.park__capacity), park.rating, park.id);
		} else {
			text = String.format(getString(R.string.park__capacity_no_realtime), park.id);
		}
		((TextView) rootView
				.findViewById(R.id.park_details__capacity_lbl)).setText(text);
		// The tariffs, type and last-update labels are only made visible here and never hidden, so
		// without data they keep the layout's visibility.
		if (park.description != null) {
			rootView.findViewById(R.id.park_details__tariffs_lbl).setVisibility(View.VISIBLE);
			((TextView) rootView
					.findViewById(R.id.park_details__tariffs_lbl))
			.setText(park.description);
		}
		if (park.type != 0) {
			rootView.findViewById(R.id.park_details__type_lbl).setVisibility(View.VISIBLE);
			((TextView) rootView
					.findViewById(R.id.park_details__type_lbl))
			.setText(ParkResources.typeStringRes(park.type));
		}
		// A freeSlots value of zero or less hides this label; a positive value is formatted into
		// it.
		if (park.freeSlots <= 0) {
			rootView.findViewById(R.id.park_details__disabled_capacity_lbl).setVisibility(View.GONE);
		} else {
			((TextView) rootView.findViewById(R.id.park_details__disabled_capacity_lbl)).setText(
					String.format(getString(R.string.park__disabled_capacity),
							park.freeSlots));
		}
		// tollable is a Boolean with three states: null hides the toilets label, and true or false
		// picks the text. dynamicTariffFlag drives the disabled toilets label the same way.
		if (park.tollable != null) {
			if (park.tollable) {
				((TextView) rootView
						.findViewById(R.id.park_details__toilets_lbl))
						.setText(getString(R.string.park__toilets_available));
			} else {
				((TextView) rootView
						.findViewById(R.id.park_details__toilets_lbl))
						.setText(getString(R.string.park__toilets_unavailable));
			}
		} else {
			rootView.findViewById(R.id.park_details__toilets_lbl).setVisibility(View.GONE);
		}
		if (park.dynamicTariffFlag != null) {
			if (park.dynamicTariffFlag) {
				((TextView) rootView
						.findViewById(R.id.park_details__disabled_toilets_lbl))
						.setText(getString(R.string.park__toilets_available));
			} else {
				((TextView) rootView
						.findViewById(R.id.park_details__disabled_toilets_lbl))
						.setText(getString(R.string.park__toilets_unavailable));
			}
		} else {
			rootView.findViewById(R.id.park_details__disabled_toilets_lbl).setVisibility(View.GONE);
		}
		if (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("DynamicParking") != null 
				&& park.rating != -1
				&& park.lastUpdate != null) {
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(getActivity());
			// The format used is the second assignment: the JVM default locale with a short date
			// and a medium time.
			dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM);
			rootView.findViewById(R.id.park_details__last_update_lbl).setVisibility(View.VISIBLE);
			((TextView) rootView
					.findViewById(R.id.park_details__last_update_lbl)).setText(
							String.format(getString(R.string.global__last_update),
									dateFormat.format(park.lastUpdate)));
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The park is taken from SimplePoi before any listener is built, because every listener
        // and updateParkDetails read it.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
		Bundle bundle = getArguments();
		park = SimplePoi.getInstance().parks.selected;
		getDialog().setTitle(park.name);
		getDialog().setCanceledOnTouchOutside(true);
		// A plain park icon is shown first; updateParkDetails later swaps it for the type-specific
		// pushpin.
		int[] icon = new int[]{R.drawable.park};
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(icon[0], 0, 0, 0);
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
		// The helper's location picker calls back into requestDirections with the index of the
		// option the user chose.
		directionsHelper = new PoiActionHelper(getActivity()) {

			@Override
			public final void onLocationSelected(String name, LatLng location,
					int optionIndex) {
				requestDirections(name, location, optionIndex);
			}
			
		};
		// With realtime data, the first drawing of the labels waits for the loader. The refresh
		// icon cancels a running loader with interruption and starts a new one, because an
		// AsyncTask instance can execute only once.
		if (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("DynamicParking") != null 
				&& park.rating != -1) {
			parkDataLoader = new ParkDataLoader();
			parkDataLoader.execute();
			ImageView parkRefresh = (ImageView) getDialog().findViewById(R.id.park_details__refresh);
			parkRefresh.setVisibility(View.VISIBLE);
			parkRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(final View v) {
					try {
						if (parkDataLoader != null) {
							parkDataLoader.cancel(true);
						}
						parkDataLoader = new ParkDataLoader();
						parkDataLoader.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			updateParkDetails();
		}
		if (AppSettings
				.getInstance(getActivity().getApplicationContext())
				.getCurrentCity()
				.getService("PagedParks") != null
				&& AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("PagedParks").findParam("Bookmarks") != null) {
			// Boolean.parseBoolean treats any value other than "true" (in any case) as false. When
			// the parameter is absent, showBookmarks keeps its default of true.
			showBookmarks = Boolean.parseBoolean(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("PagedParks").findParam("Bookmarks").value);
		}
		if (bundle != null) {
			if ( bundle.getString("CALLING_ACTIVITY") != null ) {
				callingActivity = bundle.getString("CALLING_ACTIVITY");
			}
		}
		// The map icon is shown on phones; on tablets it is shown only when the dialog was opened
		// from BookmarksHome or Home. A click stores the park as the current position and as the
		// selected park before ParkMapActivity starts.
		if (!isTablet ||
				(callingActivity != null 
				  && (callingActivity.equalsIgnoreCase(BookmarksHome.class.getName())
				  || callingActivity.equalsIgnoreCase(Home.class.getName())))) {
			ImageView mapVisualizer = (ImageView) getDialog().findViewById(R.id.park_details__map);
			mapVisualizer.setVisibility(View.VISIBLE);
			mapVisualizer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					try {
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(park.getLocation(), park.name);
						SimplePoi.getInstance().parks.selected = park;
						final Intent intent = new Intent(getActivity(),
								ParkMapActivity.class);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// The bookmark icon is hidden when opened from BookmarksHome. An already bookmarked park
		// gets a gray icon with no click listener, so it cannot be added twice.
		if (showBookmarks && (callingActivity == null || 
				(callingActivity != null &&
				!callingActivity.equalsIgnoreCase(BookmarksHome.class.getName())))) {
			ImageView bookmarks = (ImageView) getDialog().findViewById(R.id.park_details__bookmarks);
			bookmarks.setVisibility(View.VISIBLE);
			if (isBookmarked()) {
				bookmarks.setColorFilter(Color.GRAY);
			} else {
				bookmarks.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						try {
							directionsHelper.showAddBookmarkDialog(park.getPoiId(), park.name, 1, park.getLocation());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		// The directions icon needs the plan-a-journey-by-string flag to be off and the city to
		// have a journey planner service.
		showDirections = !getResources().getBoolean(R.bool.parameters__plan_a_journey_by_string) 
				&& AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner)!=null;
		if (showDirections) {
			ImageView directionsVisualizer = (ImageView) getDialog().findViewById(R.id.park_details__directions);
			directionsVisualizer
			.setVisibility(View.VISIBLE);
			directionsVisualizer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					try {
						// directionOptions must be filled before the options dialog opens, because
						// requestDirections matches the chosen index against it.
						directionOptions = getResources().getStringArray(R.array.directions__get_directions_from_to_array);
						directionsHelper.showPoiOptionsDialog(park.name, park.getLocation());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		if (AppSettings
				.getInstance(getActivity().getApplicationContext())
				.getCurrentCity()
				.getService("ParkQualityFeedback") != null) {
			rootView.findViewById(R.id.park_details__qod).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.park_details__qod).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The park's POI id travels under the CALLING_ACTIVITY key. The dialog is set
					// as listener so the feedback result reaches onJsonResult.
					ParkFeedbackFragment parkFeedbackFragment = ParkFeedbackFragment.newInstance();
					Bundle bundle = new Bundle();
					bundle.putString("CALLING_ACTIVITY", park.getPoiId());
					parkFeedbackFragment.setArguments(bundle);
					parkFeedbackFragment.listener = ParkDetailsDialog.this;
					parkFeedbackFragment
					.show(getActivity().getSupportFragmentManager(),
							ParkFeedbackFragment.class.getName());
				}
			});
		}
		if (AppSettings
				.getInstance(getActivity().getApplicationContext())
				.getCurrentCity()
				.getService("ParkUserFeedback") != null) {
			rootView.findViewById(R.id.park_details__add).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.park_details__add).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The new-park dialog reports its result to onJsonResult through the callback,
					// where SendParkingResult is read.
					NewParkDialog newParkDialog = NewParkDialog.newInstance();
					newParkDialog.callback = ParkDetailsDialog.this;
					newParkDialog
					.show(getActivity().getSupportFragmentManager(),
							NewParkDialog.class.getName());
				}
			});
		}
		// Service id 3 is the same code checked by TypeCodes.isValidType; the park's POI id and
		// name identify the object being reported.
		if (AppSettings
				.getInstance(getActivity().getApplicationContext())
				.getCurrentCity()
				.getService("UserNotificationInsert") != null 
				&& TypeCodes.isValidType(3)) {
			rootView.findViewById(R.id.park_details__usernotification).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.park_details__usernotification).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					UserNotificationDialog userNotificationDialog = UserNotificationDialog.newInstance();
					Bundle bundle = new Bundle();
					bundle.putInt("USER_NOTIFICATION_SERVICE_ID", 3);
					bundle.putString("USER_NOTIFICATION_OBJECT_ID", park.getPoiId());
					bundle.putString("USER_NOTIFICATION_OBJECT_NAME", park.name);
					userNotificationDialog.setArguments(bundle);
					userNotificationDialog
					.show(getActivity().getSupportFragmentManager(),
							UserNotificationDialog.class.getName());
				}
			});
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// rootView is set here; onActivityCreated, updateParkDetails and the loader's callbacks
    	// all look up views through it.
    	rootView = inflater.inflate(R.layout.king_park_details, container, false);
		return rootView;
    }

	@Override
	public void onDestroy() {
		// Cancelling the loader means AsyncTask skips onPostExecute, so the loader does not touch
		// the dialog's views after it is destroyed.
		if ( parkDataLoader != null ) {
			parkDataLoader.cancel(true);
		}
		super.onDestroy();
	}
}
