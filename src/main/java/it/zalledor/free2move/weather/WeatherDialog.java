/*
 * Shows a dialog with the current weather readings of the selected POI, read from SimplePoi's
 * weatherData.selectedPoi. onCreateView inflates the layout into rootView; onActivityCreated then
 * sets the title, fills the readings with populateDetails and shows extra buttons as needed.
 * Refresh reloads the POI by id and fills the readings again. The map button opens
 * WeatherMapActivity. The bookmark button adds a bookmark unless one exists. Readings come from a
 * JSON object stored in the POI's description field.
 */
package it.zalledor.free2move.weather;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiByIdTask;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * WeatherDialog is the generic State object for showing details about
 * Weather POIs.
 *
 */
public final class WeatherDialog extends AppState {
	/**
	 * Set in onCreateView; populateDetails and the refresh callbacks look up child views through
	 * it, so they need it to be set first.
	 */
	private View rootView = null; // Root view of this dialog.
	// Loaders and adapters.
	private PoiByIdTask poiLoader;					// POI loader.
	// Calling activity and flag for bookmark and map button.
	private boolean showBookmarkButton = true;
	/**
	 * Taken from the "CALLING_ACTIVITY" argument; it decides whether the map and bookmark buttons
	 * appear.
	 */
	private String callingActivity = null;
	// Currently shown POI.
	private GenericGeoPOI poi = null;
	// Manager for the bookmark feature.
	private PoiActionHelper bookmarkManager;

	
	/**
	 * Get a new instance of the dialog.
	 * 
	 * @return A new instance of the dialog.
	 */
	public static WeatherDialog newInstance() {
		// No arguments are attached here; callers add them before showing the dialog.
		return new WeatherDialog();
	}
	
	
	/**
	 * Populate the view with POI's details. A default value is used in case
	 * the "description" field in the POI is not a JSON.
	 */
	private void populateDetails() {
		// Default value, used in case the "description" field in the POI is not a JSON.
		String temperature = getString(R.string.global__retrive_data_error);
		// Every reading starts as the error text. Parsing stops at the first failure, so values
		// read before it are kept. For example, if "humidity" is missing, temperature and wind
		// chill are shown and all later fields show the error text.
		String windChill = getString(R.string.global__retrive_data_error);
		String humidity = getString(R.string.global__retrive_data_error);;
		String windSpeed = getString(R.string.global__retrive_data_error);
		String windDir = getString(R.string.global__retrive_data_error);
		String pressure = getString(R.string.global__retrive_data_error);
		String rain = getString(R.string.global__retrive_data_error);
		String lastUpdate = getString(R.string.global__retrive_data_error);
		int icon = R.drawable.weather_sun_pushpin;

		try {
			// Extract the description field, that should be formatted as JSON.
			final JSONObject description = new JSONObject(poi.description);
			// Extract the data from the JSON in the "description" field.
			temperature = description.getString("temperature");
			windChill = description.getString("wind_chill");
			humidity = description.getString("humidity");
			windSpeed = description.getString("wind_speed");
			windDir = description.getString("wind_dir");
			pressure = description.getString("atmospheric_pressure");
			// Check if rain or not, based on the parameter returned from the weather station.
			if (Float.valueOf(description.getString("rain")) > 0) {
				rain = getString(R.string.global__yes);
				icon = R.drawable.weather_rain_pushpin;
			} else {
				rain = getString(R.string.global__no);
				icon = R.drawable.weather_sun_pushpin;
			}
			// Get data.
			lastUpdate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(description.getLong("lastUpdate")));
		} catch (Exception ex) {
			// Keep the default values.
		}
		// Set the weather icon in the dialog title.
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
		// Populate view.
		((TextView) rootView.findViewById(R.id.weather_details__temperature)).setText(getString(R.string.weather_details__temperature, temperature));
		((TextView) rootView.findViewById(R.id.weather_details__wind_chill)).setText(getString(R.string.weather_details__wind_chill, windChill));
		((TextView) rootView.findViewById(R.id.weather_details__humidity)).setText(getString(R.string.weather_details__humidity, humidity));
		((TextView) rootView.findViewById(R.id.weather_details__wind_speed)).setText(getString(R.string.weather_details__wind_speed, windSpeed));
		((TextView) rootView.findViewById(R.id.weather_details__wind_dir)).setText(getString(R.string.weather_details__wind_dir, windDir));
		((TextView) rootView.findViewById(R.id.weather_details__atmospheric_pressure)).setText(getString(R.string.weather_details__atmospheric_pressure, pressure));
		((TextView) rootView.findViewById(R.id.weather_details__rain)).setText(getString(R.string.weather_details__rain, rain));
		((TextView) rootView.findViewById(R.id.weather_details__last_update)).setText(getString(R.string.global__last_update, lastUpdate));
	}
	
	
	/**
	 * True only if the bookmark database holds at least one row for this POI id with service 139.
	 * Any exception counts as no bookmark. The finally block closes the cursor and the database
	 * helper on every path, including the early returns.
	 */
	private boolean hasBookmarks() {
        BookmarkDatabase db = new BookmarkDatabase(getActivity());
        Cursor cr = null;
        try {
        	db.open();
        	cr = db.fetchPoiBookmark(poi.getPoiId(), 139);
        	return cr.getCount() != 0;
        } catch (Exception ex) {
        	return false;
        } finally {
        	// Always release the cursor and the database.
        	if (cr != null)
        		cr.close();
        	db.dbHelper.close();
        }
	}

	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Get the bundle.
		Bundle extras = getArguments();
    	// The POI comes from the shared selection, not from the arguments; the arguments are only
    	// read for the calling activity.
    	poi = SimplePoi.getInstance().weather.selected;
		// The title shows the POI name; tapping outside the dialog cancels it.
		getDialog().setTitle(poi.name);
		getDialog().setCanceledOnTouchOutside(true);
		// Preload the icon while the POI is fetched.
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.weather, 0, 0, 0);
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
		// Populate views.
		populateDetails();
		// Create the bookmark helper.
		bookmarkManager = new PoiActionHelper(getActivity()) {
			
			@Override
			public final void onLocationSelected(String category, LatLng coordinates, int poiResourcesId) {
				// Specific implementation. Not used in this context.
			}
		};
		// Prepare view for refreshing.
		ImageView refresh = (ImageView) getDialog().findViewById(R.id.weather_details__refresh);
		refresh.setVisibility(View.VISIBLE);
		// Set refresh stuff.
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(final View v) {
				// Reload the POI and refresh the details.
				try {
					// The loader is built from the POI id, service 139, the coordinates, the
					// SingleWeather service address, the POST/GET setting and a time-based
					// signature. Its callbacks show the loading view before the request, then hide
					// it and run populateDetails again.
					poiLoader = new PoiByIdTask(poi.getPoiId(), 139, poi.getLocation(), 
							AppSettings.getInstance(getActivity()).getCurrentCity().getService("SingleWeather").url , 
							getResources().getBoolean(R.bool.parameters__use_post_method),  
							SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

						@Override
						protected final void onPostExecute(Object result) {
							rootView.findViewById(R.id.weather_details__loading).setVisibility(View.GONE);
							if (result instanceof GenericGeoPOI)
								poi = (GenericGeoPOI) result;
							populateDetails();
						}

						@Override
						protected final void onPreExecute() {
			    			rootView.findViewById(R.id.weather_details__loading).setVisibility(View.VISIBLE);
						}
					};
					poiLoader.execute(); 
					} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// Get description from configuration.
		if (AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWeather").findParam("Bookmarks") != null)
			showBookmarkButton = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWeather").findParam("Bookmarks").value);
    	if (extras != null)
    		if (extras.getString("CALLING_ACTIVITY") != null)
    			callingActivity = extras.getString("CALLING_ACTIVITY");
    	// If the map is not enabled or the caller activity is the Home or the Bookmark activity,
    	// then we prepare the view for showing the map.
    	if (!isTablet || ((callingActivity != null) && (callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()) || callingActivity.equalsIgnoreCase(Home.class.getName())))) {
			ImageView map = (ImageView) getDialog().findViewById(R.id.weather_details__map);
			map.setVisibility(View.VISIBLE);
	    	map.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(final View view) {
					// Start the map activity.
					try {
				    	AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(poi.getLocation(), poi.name);
				    	SimplePoi.getInstance().weather.selected = poi;
						Intent intent = new Intent(getActivity(), WeatherMapActivity.class);
						startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
    	}
    	// If the service supports Bookmarks and the caller activity is not the Bookmark activity, 
    	// then add the bookmark button.
    	if ((showBookmarkButton) && ((callingActivity == null) || ((callingActivity != null) && !callingActivity.equalsIgnoreCase(BookmarksHome.class.getName())))) {	    	
			ImageView bookmark = (ImageView) getDialog().findViewById(R.id.weather_details__bookmarks);
			bookmark.setVisibility(View.VISIBLE);
			// An existing bookmark greys the icon and gets no click listener; otherwise a click
			// opens the add-bookmark dialog for this POI.
			if (hasBookmarks())
				bookmark.setColorFilter(Color.GRAY);
			else {				
				// Set bookmark action.
				bookmark.setOnClickListener(new View.OnClickListener() {	
					
					@Override
					public final void onClick(final View arg0) {
						try {
							bookmarkManager.showAddBookmarkDialog(poi.getPoiId(), poi.name, 139, poi.getLocation());
						} catch (Exception ex) {
							ex.printStackTrace();
						}				    		
					}
				});
			}
    	}

	}

	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the dialog framework adds the returned view itself;
		// keeping it in rootView lets later lookups reach the readings.
		rootView = inflater.inflate(R.layout.weather_details, container, false);
		return rootView;
	}
}
