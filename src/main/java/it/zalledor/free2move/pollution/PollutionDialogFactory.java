/*
 * A dialog fragment showing the pollution readings of the point held in SimplePoi's
 * hazards.selected. The point's url field carries JSON with an "attributes" array and a
 * "lastUpdate" time. updateDetails turns these into rows through DetailsAdapter, or shows a
 * no-data notice. The refresh button runs a PoiByIdTask and then re-runs updateDetails. The map
 * button and bookmark star appear depending on screen size, the calling activity and city
 * settings. onCreateView must run first because everything writes into rootView.
 */
package it.zalledor.free2move.pollution;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiByIdTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PollutionDialogFactory extends AppState {

	/**
	 * Set in onCreateView and read later by updateDetails and the refresh task's callbacks.
	 */
	private View rootView = null;
	/**
	 * Stays true unless the city settings define the "Bookmarks" entry.
	 */
	private boolean showBookmarks = true;
	private String callingActivity = null;

	private GenericGeoPOI poi = null;

	private PoiActionHelper bookmarkSaver;

	private PoiByIdTask refreshTask;

	public static PollutionDialogFactory newInstance() {
		return new PollutionDialogFactory();
	}

	/**
	 * Builds one row per JSON attribute. Rows have no ids, so getItemId is always 0.
	 */
	private final class DetailsAdapter extends BaseAdapter {

		private JSONArray items;
		private Context context;

		public DetailsAdapter(Context context, JSONArray appList) {
			this.items = appList;
			this.context = context;
		}

		@Override
		public final int getCount() {
			return items.length();
		}

		@Override
		public final Object getItem(int i) {
			// Returns null when the index cannot be read from the array.
			Object item = null;
			try {
				item = items.get(i);
			} catch (Exception e) {
			}
			return item;
		}

		@Override
		public final long getItemId(int i) {
			return 0;
		}

		@Override
		public final View getView(int i, View view, ViewGroup viewGroup) {
			// A recycled row is reused and a new one is inflated only when none is passed in.
			if (view == null) {
				view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pollution_item, null);
			}
			try {
				JSONObject element = items.getJSONObject(i);
				TextView description = (TextView) view.findViewById(R.id.pollution_item__description);
				// Fills the template with three fields of the element. If any key is missing, the
				// row is returned without new text.
				description.setText(String.format(getString(R.string.pollution__details__description), element.getString("Elaborazione"),
					element.getString("Valore"), element.getString("UnitaMisura")));
			} catch (Exception e) {
			}
			return view;
		}

	}

	private void updateDetails() {
		// The error text stays as the date if anything fails before the date is formatted.
		String lastUpdate = getString(R.string.global__retrive_data_error);
		try {
			// The attributes are read as a string and parsed again, so they can be stored either
			// as a JSON string or as an array. Two attributes give a two-row list; an empty array
			// shows the no-data view instead.
			JSONObject data = new JSONObject(poi.url);
			JSONArray params = new JSONArray(data.getString("attributes"));
			if (params.length() > 0) {
				rootView.findViewById(R.id.pollution_details__description).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.pollution_details__no_data_available).setVisibility(View.GONE);
				// display data in list
				DetailsAdapter adapter = new DetailsAdapter(getActivity(), params);
				ListView list = (ListView) rootView.findViewById(R.id.pollution_details__description);
				list.setAdapter(adapter);
			} else {
				rootView.findViewById(R.id.pollution_details__description).setVisibility(View.GONE);
				rootView.findViewById(R.id.pollution_details__no_data_available).setVisibility(View.VISIBLE);
			}

			// Read as milliseconds since the epoch and shown as a long date in the device locale.
			// If it is missing, the list stays filled but the date falls back to the error text.
			lastUpdate = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(data.getLong("lastUpdate")));
		} catch (Exception e) {
		}
		((TextView) rootView.findViewById(R.id.pollution_details__last_update)).setText(getString(R.string.global__last_update, lastUpdate));
	}

	/**
	 * A point counts as bookmarked when the query for its id returns any row. Any exception yields
	 * false. The finally block closes the cursor and helper on every path, including the early
	 * returns.
	 */
	private boolean isBookmarked() {
		BookmarkDatabase db = new BookmarkDatabase(getActivity());
		Cursor c = null;
		try {
			db.open();
			c = db.fetchPoiBookmark(poi.getPoiId(), 140);
			if (c.getCount() != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
			db.dbHelper.close();
		}
		return false;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pollution_details, container, false);
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();

		// The point must already be selected (by the home screen picks or the map button), since
		// its name and id are used right away.
		poi = SimplePoi.getInstance().hazards.selected;

		getDialog().setTitle(poi.name);
		getDialog().setCanceledOnTouchOutside(true);
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.pollution, 0, 0, 0);
		((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(
			R.integer.parameters__dialog_icon_padding));

		updateDetails();

		// onLocationSelected is a no-op; the helper is used here only for the add-bookmark dialog.
		bookmarkSaver = new PoiActionHelper(getActivity()) {
			@Override
			public void onLocationSelected(String uri, LatLng startPoint, int arg) {}
		};

		ImageView refresh = (ImageView) getDialog().findViewById(R.id.pollution_details__refresh);
		refresh.setVisibility(View.VISIBLE);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The task gets the point's id, position, the "SinglePollution" query, the
					// POST flag and a time-based signature. onPreExecute shows the spinner, and
					// onPostExecute hides it and calls updateDetails, which reads poi.url again;
					// the result object itself is not read.
					refreshTask = new PoiByIdTask(poi.getPoiId(), 140, poi.getLocation(),
						AppSettings.getInstance(getActivity()).getCurrentCity().getService("SinglePollution").url,
						getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)) ) {
						@Override
						protected void onPostExecute(Object result) {
							rootView.findViewById(R.id.pollution_details__loading).setVisibility(View.GONE);
							updateDetails();
						}

						@Override
						protected void onPreExecute() {
							rootView.findViewById(R.id.pollution_details__loading).setVisibility(View.VISIBLE);
						}
					};
					refreshTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The setting is parsed with Boolean.parseBoolean, so only "true" in any case enables the
		// star. If the entry is absent, the default of true is kept.
		if (AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWeather").findParam("Bookmarks") != null)
			showBookmarks = Boolean.parseBoolean((AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWeather")
				.findParam("Bookmarks").value));

		if (bundle != null && bundle.getString("CALLING_ACTIVITY") != null)
			callingActivity = bundle.getString("CALLING_ACTIVITY");

		// Because && binds tighter than ||, the map button shows on any small screen, and on large
		// screens only when opened from BookmarksHome or Home. Class names are compared ignoring
		// case.
		if (!isTablet
			|| callingActivity != null && (callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()) || callingActivity
				.equalsIgnoreCase(Home.class.getName()))) {
			ImageView map = (ImageView) getDialog().findViewById(R.id.pollution_details__map);
			map.setVisibility(View.VISIBLE);
			map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Position and selection are stored before the map activity starts,
						// because that activity reads shared state rather than intent extras.
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(poi.getLocation(), poi.name);
						SimplePoi.getInstance().hazards.selected = poi;
						Intent intent = new Intent(getActivity(), PollutionMapActivity.class);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		// The star is hidden when the dialog is opened from BookmarksHome. A point already
		// bookmarked gets a grey star with no click handler; otherwise tapping it opens the
		// add-bookmark dialog. The bookmark state is checked only once, here.
		if (showBookmarks
			&& (callingActivity == null || callingActivity != null && !callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()))) {
			ImageView saveStar = (ImageView) getDialog().findViewById(R.id.pollution_details__bookmarks);
			saveStar.setVisibility(View.VISIBLE);
			if (isBookmarked()) {
				saveStar.setColorFilter(Color.GRAY);
			} else {
				saveStar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							bookmarkSaver.showAddBookmarkDialog(poi.getPoiId(), poi.name, 140, poi.getLocation());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

	}
	
}
