/*
 * Dialog fragment that shows the POI currently selected in `SimplePoi` and offers optional
 * actions. `onCreateView` inflates the layout and keeps `rootView`, which `onActivityCreated` uses
 * later to wire the notification button. `onActivityCreated` fills in the title and a placeholder
 * summary, then shows the buttons the configuration allows: open the map activity, plan
 * directions, and send a user notification. For directions, the button opens `PoiActionHelper`'s
 * option dialog; `handleDirectionChoice` then builds a `RequestInfo` from the chosen option and
 * the journey planner's mode mask, stores it in `SimplePoi` and opens `DirectionsSettingsDialog`.
 */
package it.zalledor.free2move.chargingstation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.query.TypeCodes;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.free2move.usernotification.UserNotificationDialog;
import it.zalledor.freetomove.tiemme.R;

/**
 * Dialog showing the details of the selected charging station
 * 
 */
public class ChargingStationDialogFactory extends AppState {
	/**
	 * Built fresh on each directions choice and published to `SimplePoi.directions`.
	 */
	RequestInfo requestInfo;
	/**
	 * Set on every directions-button click, before the options dialog opens;
	 * `handleDirectionChoice` indexes it with the chosen option.
	 */
	String[] directionOptions;
	private PoiActionHelper directionsHelper;
	private View rootView = null;
	/**
	 * Compared with the `BookmarksHome` and `Home` class names when deciding whether a tablet
	 * shows the map button.
	 */
	private String callerName = null;
	/**
	 * Taken from the shared selection when the activity is created; the button handlers use this
	 * POI even if the selection changes later.
	 */
	GenericGeoPOI poi = null;
	private boolean showDirections = false;

	// Factory
	public static ChargingStationDialogFactory newInstance() {
		ChargingStationDialogFactory f = new ChargingStationDialogFactory();

		return f;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// The POI comes from the shared selection, not from the arguments, so the caller must set
		// `selectedPoi` before showing the dialog.
		poi = SimplePoi.getInstance().chargingStations.selected;
		getDialog().setTitle(poi.name);
		getDialog().setCanceledOnTouchOutside(true);
		((TextView) getDialog().findViewById(android.R.id.title))
				.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.charging_station, 0, 0, 0);
		((TextView) getDialog().findViewById(android.R.id.title))
				.setCompoundDrawablePadding(getResources().getInteger(
						R.integer.parameters__dialog_icon_padding));
		WebView wv = (WebView) getDialog().findViewById(
				R.id.charging_station_details__info);
		// The info view only shows a "-" placeholder.
		String summary = "-";
		wv.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
		getDialog().findViewById(R.id.charging_station_details__info)
				.setBackgroundColor(0x00000000);

		directionsHelper = new PoiActionHelper(getActivity()) {
			@Override
			public final void onLocationSelected(final String from,
					final LatLng fromLatLng, final int option) {
				try {
					requestInfo = new RequestInfo();
					// All modes allowed unless the journey planner says otherwise
					int transportationModality = 15;
					if (AppSettings
							.getInstance(getActivity().getApplicationContext())
							.getCurrentCity()
							.getService(ListTypes.journeyPlanner)
							.findParam("TransportModalityType") != null) {
						// A parameter value that is not an integer throws here; the catch below
						// then skips the directions dialog.
						transportationModality = Integer.parseInt(AppSettings
								.getInstance(
										getActivity().getApplicationContext())
								.getCurrentCity()
								.getService(ListTypes.journeyPlanner)
								.findParam("TransportModalityType").value);
					}
					if (ChargingStationDialogFactory.this.directionOptions[option]
							.equals(getResources().getStringArray(
									R.array.directions__get_directions_from_to_array)[0])) {
						// With a mask of 12, `12 & 8` is 8, so `modes` becomes 8. With a mask of
						// 7, `modes` keeps the value `RequestInfo` starts with.
						if ((transportationModality & 8) > 0) {
							requestInfo.modes = 8;
						}
						// Start from the current position when it is known
						if (AppSettings.getInstance(getActivity()).initialized) {
							requestInfo.origin = new JourneyLocation(AppSettings
									.getInstance(getActivity()).currentPosition.position,
									AppSettings.getInstance(getActivity())
											.currentPosition.label);
						}
						requestInfo.destination = new JourneyLocation(fromLatLng,
								from);
					} else if (ChargingStationDialogFactory.this.directionOptions[option]
							.equals(getResources().getStringArray(
									R.array.directions__get_directions_from_to_array)[1])) {
						if ((transportationModality & 4) > 0) {
							requestInfo.modes = 4;
						}
						if ((transportationModality & 1) > 0) {
							// The mode bits accumulate. With a mask of 5, `modes` becomes 4 and
							// then 5; with a mask of 1, 1 is added to the starting value.
							requestInfo.modes += 1;
						}
						// For the second option the station is the origin.
						requestInfo.origin = new JourneyLocation(poi.getLocation(),poi.name);
						// Now the destination
						if (AppSettings.getInstance(getActivity()).initialized) {
							requestInfo.destination = new JourneyLocation(
									AppSettings.getInstance(getActivity()).currentPosition.position,
									AppSettings.getInstance(getActivity()).currentPosition.label);
						}
					}
					// The request is stored in shared state before the settings dialog opens.
					SimplePoi.getInstance().directions.requestInfo = requestInfo;
					DirectionsSettingsDialog
							.newInstance()
							.show(getFragmentManager(),
									DirectionsSettingsDialog.class.getName());
				} catch (Exception e) {
					// The directions dialog is not shown when the request cannot be built
				}
			}
		};

		// The map button appears on every non-tablet, and on a tablet only when `callerName`
		// matches `BookmarksHome` or `Home`.
		if (!isTablet
				|| (callerName != null
						&& ( callerName.equalsIgnoreCase(BookmarksHome.class
								.getName()) || callerName.equalsIgnoreCase(Home.class
										.getName())))) {
			// Min functionality
			ImageView iv = (ImageView) getDialog().findViewById(
					R.id.charging_station_details__map);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(final View view) {
					try {
						// The current position and the selection are both set to this POI before
						// `ChargingStationMapActivity` starts.
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(poi.getLocation(),poi.name);
						SimplePoi.getInstance().chargingStations.selected = poi;
						Intent i = new Intent(getActivity(),
								ChargingStationMapActivity.class);
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Directions appear only when the plan-by-string flag is false and the current city has a
		// journey-planner service.
		showDirections = (!getResources().getBoolean(
				R.bool.parameters__plan_a_journey_by_string) && (AppSettings
				.getInstance(getActivity().getApplicationContext())
				.getCurrentCity().getService(ListTypes.journeyPlanner) != null));
		if (showDirections) {
			ImageView iv = (ImageView) getDialog().findViewById(R.id.charging_station_details__directions);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					try {
						// The option labels are reloaded on each click so that
						// `onLocationSelected` compares against the same array.
						directionOptions = getResources()
								.getStringArray(R.array.directions__get_directions_from_to_array);
						directionsHelper.showPoiOptionsDialog(
								poi.name,
							poi.getLocation());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
		}
		
		// User notification dialog
		if (AppSettings.getInstance(getActivity().getApplicationContext())
				.getCurrentCity()
				.getService("UserNotificationInsert") != null) {
		
			// The notification button needs both the city parameter and a valid type code 6. It is
			// looked up through `rootView`, which `onCreateView` sets first.
			if (TypeCodes
					.isValidType(6)) {
				rootView.findViewById(
						R.id.charging_station_details__usernotification)
						.setVisibility(View.VISIBLE);
				rootView.findViewById(
						R.id.charging_station_details__usernotification)
						.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public final void onClick(final View view) {
								UserNotificationDialog newFragment = UserNotificationDialog
										.newInstance();
								Bundle bundle = new Bundle();
								// The notification dialog receives the service id, the POI id and
								// the POI name through its arguments.
								bundle.putInt(
										"USER_NOTIFICATION_SERVICE_ID",
										6);
								bundle.putString(
										"USER_NOTIFICATION_OBJECT_ID",
										poi.getPoiId());
								bundle.putString(
										"USER_NOTIFICATION_OBJECT_NAME",
										poi.name);
								newFragment.setArguments(bundle);
								newFragment
										.show(getActivity()
												.getSupportFragmentManager(),
												ChargingStationDialogFactory.class
														.getName());
							}
	
						});
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The last two parameters are needed that the nested layout picks up
		// the correct layout params
		rootView = inflater.inflate(R.layout.charging_station_details,
				container, false);
		return rootView;
	}
}
