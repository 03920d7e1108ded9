/*
 * Shows the journey planner's trip results in a single-choice list, reading from and writing back
 * to the shared directions state held by SimplePoi. onCreateView inflates the layout and list
 * view. onActivityCreated then does one of two things: when trips are already stored, it rebuilds
 * the adapter from them; when only a request is stored, it runs a DirectionsTask. That task's
 * deliverResult stores the result, or an empty placeholder, and refreshes the summary labels. Each
 * row shows the times, duration, distance, CO2 and one icon per segment, and clicking a row
 * records the selected trip in the shared state.
 */
package it.zalledor.free2move.directions;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.foound.widget.AmazingListView;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.DirectionsResult;
import it.zalledor.free2move.business.directions.DirectionsTask;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.KingSegment;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.directions.Segment;
import it.zalledor.free2move.business.directions.Trip;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * Trip list fragment. Display the user a journey results list. Contains interactions
 * with bookmarks.
 * 
 */
public final class TripListFragment extends BaseListFragment {

	/**
	 * Menu item id used both when the bookmark entry is added in onCreateOptionsMenu and when it
	 * is matched in onOptionsItemSelected, so the two uses must stay equal.
	 */
	private static final int ADD_JOURNEY_BOOKMARK_ID_INVERTED = Menu.NONE + 10;

	/**
	 * Notified on each row click before the selected trip is stored; while it is null, clicks
	 * change no shared selection state.
	 */
	TripClickListener tripClickListener = null;

	/**
	 * Kept so onDestroy can cancel a search still running; it stays null when cached results are
	 * shown.
	 */
	private DirectionsTask tripSearchTask;
	/**
	 * Built once in the cached path, and replaced with a new adapter each time the search delivers
	 * a result.
	 */
	private TripAdapter tripAdapter;
	/**
	 * When set, it is told which trip to show once results are ready: index 0 after a fresh
	 * search, or the stored selection when cached results are restored. Only then is that row
	 * checked in the list.
	 */
	protected PageListener<Trip> selectionListener = null;

	/**
	 * Created at the end of onActivityCreated; the bookmark menu action depends on it, so that
	 * action needs onActivityCreated to have run.
	 */
	private DirectionsActions bookmarkHelper;

	/** 
	 * Default construct method. 
	 */
	static TripListFragment newInstance() { 
		return new TripListFragment();
	}

	/**
	 * The trip selection callback listener. The user click to a trip results trigger this
	 * callback.
	 */
	public static interface TripClickListener {
		public void onTripClick();
	}

	/**
	 * Reads the shared directionsOptions, so it and its origin and destination must be non-null
	 * when this is called. Both callers ensure that: the cached path checks for it, and
	 * deliverResult stores a result with both locations set.
	 */
	final void updateSummaryLabels() {
		TextView departureLbl = (TextView) this.getActivity().findViewById(R.id.trip_summary__start_lbl);
		TextView arrivalLbl = 	(TextView) this.getActivity().findViewById(R.id.trip_summary__stop_lbl);	
		TextView dateTimeLbl = 	(TextView) this.getActivity().findViewById(R.id.trip_list__date_time_lbl);

		// if the city supports departure time search or arrival time search, inform
		// the user that it is possible
		// to modify the current date by a click on the date label
		boolean supportsDepartureTime = AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("DepartureTime") != null ? 
				Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("DepartureTime").value)
				:	
					false;
		// Same lookup as for departure time. A missing parameter counts as unsupported, and a
		// present one counts only when its value parses as true under Boolean.parseBoolean.
		boolean supportsArrivalTime = AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("ArrivalTime") != null ? 
				Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("ArrivalTime").value)
				:	
					false;
		if (supportsDepartureTime || supportsArrivalTime) {
			dateTimeLbl.setClickable(true);
			dateTimeLbl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// no action
				}
			});
		}

		// set current journey origin and destination
		departureLbl.setText(SimplePoi.getInstance().directions.directionsOptions.origin.name);
		arrivalLbl.setText(SimplePoi.getInstance().directions.directionsOptions.destination.name);

		// Start time takes priority: when both a start and an end time are set, the label shows
		// the departure form.
		if (SimplePoi.getInstance().directions.directionsOptions.startTime != null) {
			dateTimeLbl.setText(String.format(this.getString(R.string.directions__departure), 
					DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(SimplePoi.getInstance().directions.directionsOptions.startTime)));
		} else {
			if (SimplePoi.getInstance().directions.directionsOptions.endTime != null) {
				dateTimeLbl.setText(String.format(this.getString(R.string.directions__arrival), 
						DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(SimplePoi.getInstance().directions.directionsOptions.endTime)));
			} else {
				// if there are no eta, etd time values assume the search is current time
				Date date = new Date();
				dateTimeLbl.setText(String.format(this.getString(R.string.directions__departure), 
						DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date)));

				// Writes the current time back into the shared options, so later calls show this
				// same departure time instead of a new one.
				SimplePoi.getInstance().directions.directionsOptions.startTime = date;
			}
		}
	}

	/**
	 * Set the selection listener.
	 * 
	 * @param listener the listener
	 */
	public void setSelectionListener(PageListener<Trip> listener) { 
		this.selectionListener = listener; 
	}

	/**
	 * The adapter associated with the result list view. Result is build using a ArrayList<Trip> array.
	 * Note different segment types are represented with compound text view drawable images.
	 *
	 */
	protected final class TripAdapter extends BaseListAdapter<Trip> {

		/**
		 * The pair holds the element count first and the list second; every caller here passes the
		 * list's own size, or 0 with an empty list.
		 */
		public TripAdapter(Pair<Integer, ArrayList<Trip>> elements) {
			super(elements);
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call and convertView is ignored. Segment views are
			// appended further down, so a reused row would still carry the previous trip's icons.
			View v = getActivity().getLayoutInflater().inflate(R.layout.trip_item, parent, false);
			Trip trip = (Trip)getItem(position);

			TextView timetableTV = (TextView) v.findViewById(R.id.trip_item__timetable_lbl);
			TextView durationTV = 	(TextView) v.findViewById(R.id.trip_item__duration_lbl);
			TextView distanceTV = 	(TextView) v.findViewById(R.id.trip_item__distance_lbl);
			// Duration is treated as seconds and cut to whole minutes below, so a value of 150
			// shows as 2.
			TextView c02EmissionTV = 	(TextView) v.findViewById(R.id.trip_item__c02_emission_lbl);

			// add timetable
			timetableTV.setText(String.format( getString(R.string.directions__timetable),	
					(DateFormat.getTimeInstance(DateFormat.SHORT).format(trip.startTime)), (DateFormat.getTimeInstance(DateFormat.SHORT).format(trip.endTime)))
					);

			// add duration
			durationTV.setText(	String.format( getString(R.string.directions__trip_duration),
					(int) (trip.duration / 60))); // seconds to minutes

			// check distance is available
			if (trip.distance != -1 && trip.hideDistance != true) {
				// The distance row appears only when distance is not the -1 marker and the trip
				// does not ask to hide it.
				distanceTV.setVisibility(View.VISIBLE); 
				// add distance
				if (trip.distance > 1000) { // more than a kilometer: show kilometers
					// Above 1000 m the distance is shown in kilometres, using the locale's number
					// format with a pattern from resources. For example, 2500 becomes 2500 /
					// 1000.0 = 2.5 before formatting. Exactly 1000 falls to the metre branch and
					// shows 1000.
					DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
					nf.applyPattern(getString(R.string.parameters__decimal_pattern));
					distanceTV.setText(String.format( getString(R.string.directions__distance_kilometers), nf.format( trip.distance / 1000.0f   )));
				} else {
					// The int cast drops any fractional metres, so 850.7 shows as 850.
					distanceTV.setText(String.format( getString(R.string.directions__distance_meters), (int) (trip.distance) ));
				}
			} else {
				// Hidden rather than left blank, so the layout closes the gap.
				distanceTV.setVisibility(View.GONE); 
			}

			// add C02
			if (trip.co2Emission != -1)
				c02EmissionTV.setText(Html.fromHtml(String.format(getString(R.string.directions__co2_emission), trip.co2Emission)));
			else
				c02EmissionTV.setVisibility(View.GONE); 

			// Add the segments images
			LinearLayout segmentContainer = (LinearLayout)v.findViewById(R.id.trip_item__segments);
			// Adds one TextView per segment, in trip order. Each segment must be a KingSegment, or
			// the cast throws ClassCastException.
			for (Segment s : trip.segments) {

				KingSegment segment = (KingSegment) s;
				
				TextView textView = new TextView(getActivity());
				ViewGroup.LayoutParams lparam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(lparam);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				
				// Each known type code picks its drawable. Any other code leaves the TextView
				// without an icon, but it is still added to the container.
				switch (segment.type) {
				case 8 : // bicycle
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.segment_bicycle, 0, 0, 0);
					break;
				case 32 : // bus
					// A resource flag decides whether the bus segment also shows the vehicle label
					// as text beside the icon; in that case segment.vehicle must be non-null.
					if (getResources().getBoolean(R.bool.parameters__show_line_in_trip)) {
						// show trip number letters
						textView.setTextAppearance(getActivity(), R.style.f2m_TextAppearance_Small);
						textView.setPadding(0, 0, 5, 0);
						textView.setText((segment.vehicle.label));
					} 
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.segment_bus, 0, 0, 0);
					break;
				case 4 : // car
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.segment_car, 0, 0, 0);
					break;
				case 1 : // foot
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.segment_foot, 0, 0, 0);
					break;
				case 64 : // taxi
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.segment_taxi, 0, 0, 0);
					break;
				case 16 : // train
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.segment_train, 0, 0, 0);
					break;
				case 2 : // underground
					textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.segment_underground, 0, 0, 0);
					break;
				default:
					break; // no media present
				}

				// Added for every segment, including those with no icon, so the container holds
				// exactly one child per segment.
				segmentContainer.addView(textView);
			}

			return v;
		}
		/**
		 * Left empty: every adapter here gets the complete trip list and is marked with
		 * setNoMorePages right after it is created.
		 */
		@Override
		protected void loadPage(int pos) {
		}


	}

	@Override
	public final void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// Needed for onCreateOptionsMenu to be called, which is where the bookmark entry is added.
		this.setHasOptionsMenu(true);

		/* Setup the list view */
		// we already have a journey object, use cached results without 
		// execute a request try.
		if (SimplePoi.getInstance().directions != null && 
				SimplePoi.getInstance().directions.directionsOptions != null &&
				SimplePoi.getInstance().directions.requestInfo != null &&
				SimplePoi.getInstance().directions.directionsOptions.trips != null) {

			// Cached path: the header is filled from the stored options before the adapter is
			// built from the stored trips.
			updateSummaryLabels();
			final DirectionsResult results = SimplePoi.getInstance().directions.directionsOptions;
			tripAdapter = new TripAdapter(new Pair<Integer, ArrayList<Trip>>(results.trips.size(),results.trips));
			// init is called only in this path; the adapters created in deliverResult are set on
			// the list without it.
			tripAdapter.init();

			listView.setAdapter(tripAdapter);
			tripAdapter.setNoMorePages();

			// if we have already a selected trip, restore it
			if (results.trips.indexOf(SimplePoi.getInstance().directions.selectedTrip) != -1) {
				int indexOf = results.trips.indexOf(SimplePoi.getInstance().directions.selectedTrip);

				if (selectionListener != null) {
					selectionListener.onPageLoaded(indexOf, results.trips, results.trips.size());
					listView.setItemChecked(indexOf, true);
				}
			} 
		} else if (SimplePoi.getInstance().directions != null && SimplePoi.getInstance().directions.requestInfo != null) { // fetch data

			final RequestInfo riToShow = SimplePoi.getInstance().directions.requestInfo;
			// Cleared before the search starts. deliverResult sets it again in both of its
			// branches, so it is non-null once a delivery completes.
			SimplePoi.getInstance().directions.directionsOptions = null; // clean old data

			// The constructor takes the POST-versus-GET choice from a boolean resource and a
			// signature that SignatureUtils computes from a string resource.
			tripSearchTask = new DirectionsTask(getActivity(), getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

				@Override
				public void onPrepare() {
					// Each view is null-checked because the activity's layout may not contain it.
					if ((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading) != null)
						((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.VISIBLE);
					if ((LinearLayout) getActivity().findViewById(R.id.trip_list__summary_container) != null)
						((LinearLayout) getActivity().findViewById(R.id.trip_list__summary_container)).setVisibility(View.GONE);
				}

				@Override
				public void deliverResult(DirectionsResult result) {
					super.deliverResult(result);

					// check for invalid (or empty) results
					boolean validResults = false;
					// Results count as valid only when the result is non-null and holds at least
					// one trip. A null result from onPostExecute therefore falls through to the
					// empty branch.
					if (result != null && 
							(
									(result != null) && ((result.trips != null) && (result.trips.size() != 0))
							)
							)
						validResults = true;

					if (validResults) {
						// The names and times are copied from the request into the result, so the
						// header shows what the user asked for rather than what the service
						// returned.
						result.origin.name 	   = riToShow.origin.name;
						result.destination.name = riToShow.destination.name;

						result.startTime 	   = riToShow.startDate;
						result.endTime   	   = riToShow.endDate;

						// The trip count is captured before the result is published, and it
						// becomes the adapter's element count.
						int numTrip = result.trips.size();
						SimplePoi.getInstance().directions.directionsOptions = result;
						listView.setAdapter(tripAdapter = new TripAdapter(new Pair<Integer, ArrayList<Trip>>(numTrip, result.trips)));
						// hide no results found label
						((TextView) getActivity().findViewById(R.id.no_items_found)).setVisibility(View.GONE);
						tripAdapter.setNoMorePages();

						if (selectionListener != null) {
							// After a fresh search, the first trip is handed to the listener and
							// checked as the default selection.
							selectionListener.onPageLoaded(0, result.trips, result.trips.size());
							listView.setItemChecked(0, true);
						}

					} else { 
						// show no results found label
						((TextView) getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);

						// Marked with no more pages, like the adapter in the valid branch.
						tripAdapter = new TripAdapter(new Pair<Integer, ArrayList<Trip>>(0, new ArrayList<Trip>()));
						tripAdapter.setNoMorePages();

						// set an empty results to prevent executing a new journey request
						DirectionsResult emptyResult = new DirectionsResult();
						// The placeholder keeps the requested origin and destination names, so
						// updateSummaryLabels can still fill the header when there are no trips.
						emptyResult.origin 	   = new JourneyLocation(null, riToShow.origin.name);
						emptyResult.destination = new JourneyLocation(null, riToShow.destination.name);
						emptyResult.startTime 	   = riToShow.startDate;
						emptyResult.endTime   	   = riToShow.endDate;

						SimplePoi.getInstance().directions.directionsOptions = emptyResult;
					}

					// Runs after either branch; both leave directionsOptions with an origin and
					// destination for the labels to read.
					updateSummaryLabels();

				}

				@Override
				public void onFinish() {
					// Mirrors onPrepare: hides the loading view and shows the summary again.
					if ((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading) != null)
						((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.GONE);
					if ((LinearLayout) getActivity().findViewById(R.id.trip_list__summary_container) != null)
						((LinearLayout) getActivity().findViewById(R.id.trip_list__summary_container)).setVisibility(View.VISIBLE);
				};

				@Override
				public void onPostExecute(Object data) {
					// Casts the background output and sends it through deliverResult, where a null
					// or empty result takes the no-results branch.
					deliverResult((DirectionsResult) data);
				}
			}; // tripSearchTask
			// The request and the includeNames flag must be set before execute, because the task
			// reads them while running.
			tripSearchTask.request = riToShow;
			tripSearchTask.includeNames = getResources().getBoolean(R.bool.parameters__plan_a_journey_by_string);
			tripSearchTask.execute();
		} // cache management


		/* Setup the item click listener */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if (tripClickListener != null) {
					// The trip is taken from the list's adapter at the clicked position.
					Trip trip = (Trip) parent.getItemAtPosition(position);
					// Notifies and update the selected segments and journey
					tripClickListener.onTripClick();
					// The listener is notified before the new trip is stored, so during
					// onTripClick the shared state still holds the previous selection.
					SimplePoi.getInstance().directions.selectedIndex = -1;
					SimplePoi.getInstance().directions.selectedTrip = trip; 
					SimplePoi.getInstance().directions.selectedIndex = -1; 
				}
			}

		});

		/* Init bookmarks */
		bookmarkHelper = new DirectionsActions(getActivity());
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		// this allow to know if bookmark integration is enabled or not.
		boolean bookmarksEnabled = AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("Bookmarks") != null ? 
				Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("Bookmarks").value)
				:
					true;

		// The bookmark item is added only when bookmarks are enabled and no CALLING_ACTIVITY
		// string was passed in the fragment arguments. Unlike the time parameters, a missing
		// Bookmarks parameter counts as enabled.
		final Bundle extras = this.getArguments();
		String callingActivityTypeString = null;
		if (extras != null && extras.getString("CALLING_ACTIVITY") != null) { 
			callingActivityTypeString = extras.getString("CALLING_ACTIVITY");
		}

		// option to add the trip as bookmark  
		if (bookmarksEnabled && callingActivityTypeString == null) {
			// Added with group 0 and order 10, and always shown as an action-bar action.
			menu.add(0, ADD_JOURNEY_BOOKMARK_ID_INVERTED, 10, R.string.global__add_to_bookmarks).setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// Called after the bookmark item is added.
		super.onCreateOptionsMenu(menu, inflater);
	}

	/** {@inheritDoc} */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedState) {

		/* Inflate the UI */
		View v = inflater.inflate(R.layout.trip_list, null);
		// listView comes from the base class and must be assigned here, because onActivityCreated
		// uses it next.
		listView = (AmazingListView) v.findViewById(R.id.amazing_list_view__list);
		listView.setLoadingView(inflater.inflate(R.layout.loading_view, null));
		// Single choice lets setItemChecked highlight exactly one trip.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The loading view starts visible; the search callbacks later toggle the separate loading
		// layout.
		listView.getLoadingView().setVisibility(View.VISIBLE);

		return v;
	}

	/** {@inheritDoc} */
	@Override
	public final void onDestroy() {

		// cancel pending search, if any (using cancel(true) to interrupt job)
		if (tripSearchTask != null) tripSearchTask.cancel(true);
		// The pending search is cancelled with interruption before the base class tears down.
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case ADD_JOURNEY_BOOKMARK_ID_INVERTED: 
			// Uses the stored request's origin, destination and modes. directions and requestInfo
			// must be non-null, and origin and destination must be JourneyLocation instances.
			bookmarkHelper.launchBookmarksIntegration((JourneyLocation) SimplePoi.getInstance().directions.requestInfo.origin, (JourneyLocation)SimplePoi.getInstance().directions.requestInfo.destination, SimplePoi.getInstance().directions.requestInfo.modes);
			break;

		default:
			break;
		}

		// The base class is called for every item, including the bookmark one after it is handled.
		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public final void onSaveInstanceState(Bundle saveState) {	
		// Saves only what the base class saves; the trip results and selection live in the shared
		// SimplePoi directions state instead.
		super.onSaveInstanceState(saveState);	
	}	

}
