/*
 * refreshContent rebuilds the screen: it empties the container, then for each bookmark kind in
 * turn loads the saved items and stores them as that kind's results in the shared SimplePoi
 * singleton. It then adds one box per item and, for every kind except train stations and trips,
 * starts a task with the city service's URL, the post flag and a signature. box does the part
 * common to the POI kinds: tag, name, favourite border, listeners and adding to the container. The
 * update methods write capacities and departures into a box; two are static and take the activity
 * as an argument.
 */
package it.zalledor.free2move;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.BookmarkStore;
import it.zalledor.free2move.business.PagedResult;
import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.cam.CamBookmarkStore;
import it.zalledor.free2move.business.directions.BookmarksRequestInfo;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * The bookmarks screen: each saved stop, park, bike park, message sign, weather and pollution
 * station, train station, cam and trip in a box that refreshes its live data, opens the item's
 * details on a tap and toggles it as a favourite on a long press.
 */
public abstract class MapActivity extends BaseActivity {
	/** The details screen opened from a box, closed before another one opens. */
	public Activity detailActivity;

	private LinearLayout container;

	/** This screen shows the bookmarks only. */
	static boolean isBookmarkMode() {
		// Returns a constant; this class has no other mode.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);
		container = (LinearLayout) findViewById(R.id.bookmarks__container);
		// Fills the screen right after container is found, since refreshContent adds every box to
		// it.
		refreshContent();
	}

	final void clearSelection() {
		SimplePoi.getInstance().clearSelection();
	}

	final void showLoadError() {
		Toast.makeText(this, R.string.global__retrive_data_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void refreshContent() {
		// Removing all views first lets refreshContent run again without duplicating boxes.
		container.removeAllViews();
		Region city = AppSettings.getInstance(this).getCurrentCity();
		boolean post = getResources().getBoolean(R.bool.parameters__use_post_method);
		BookmarkStore store = new BookmarkStore(this);

		// Each kind's list also becomes its SimplePoi category's results, with its size as the
		// total count.
		for (StopPoint stop : this.<StopPoint>load(store, 0, SimplePoi.getInstance().stopPoints)) {
			RelativeLayout box = box(R.layout.bookmark_stop_box, stop, SimplePoi.getInstance().stopPoints,
					new StopPointClickListener(this, stop), new StopPointLongClickListener(this));
			((TextView) box.findViewById(R.id.bookmark_stop_box__name)).setText(stop.name);
			// A stop's box gets its name here and nothing else before the task runs; the node id
			// is passed separately from the constructor.
			StopPointLoadTask task = new StopPointLoadTask(this, stop.getLocation(), city.getService("SingleStop").url, post,
					signature(), box, stop);
			task.setNodeId(stop.getPoiId());
			task.execute();
		}
		for (Park park : this.<Park>load(store, 1, SimplePoi.getInstance().parks)) {
			RelativeLayout box = box(R.layout.bookmark_park_box, park, SimplePoi.getInstance().parks,
					new ParkClickListener(this, park), new ParkLongClickListener(this));
			// The capacity text is written from the saved park before the live-data task starts.
			updateParkBox(this, box, park);
			new ParkLoadTask(this, park.getPoiId(), park.getLocation(), city.getService("SinglePark").url, post, signature(), park,
					box).execute();
		}
		for (Park park : this.<Park>load(store, 8, SimplePoi.getInstance().parkFavorites)) {
			RelativeLayout box = box(R.layout.bookmark_bike_park_box, park, SimplePoi.getInstance().parkFavorites,
					new BikeParkClickListener(this, park), new BikeParkLongClickListener(this));
			// As with parks, the bike-park text comes from the saved data before its task runs.
			updateBikeParkBox(box, park);
			new BikeParkLoadTask(this, park.getPoiId(), park.getLocation(), city.getService("SingleBikeSharing").url, post,
					signature(), park, box).execute();
		}
		for (Vms vms : this.<Vms>load(store, 5, SimplePoi.getInstance().vmsData)) {
			RelativeLayout box = box(R.layout.bookmark_vms_box, vms, SimplePoi.getInstance().vmsData,
					new VmsClickListener(this, vms), new VmsLongClickListener(this));
			new VmsLoadTask(this, vms.getPoiId(), vms.getLocation(), city.getService("SingleVms").url, post, signature(), box,
					vms).execute();
		}
		for (GenericGeoPOI poi : this.<GenericGeoPOI>load(store, 139, SimplePoi.getInstance().wayPoints)) {
			RelativeLayout box = box(R.layout.bookmark_weather_box, poi, SimplePoi.getInstance().wayPoints,
					new WeatherClickListener(this, poi), new WeatherLongClickListener(this));
			new WeatherLoadTask(this, poi.getPoiId(), poi.getLocation(), city.getService("SingleWeather").url, post, signature(),
					box).execute();
		}
		for (GenericGeoPOI poi : this.<GenericGeoPOI>load(store, 140, SimplePoi.getInstance().hazards)) {
			RelativeLayout box = box(R.layout.bookmark_pollution_box, poi, SimplePoi.getInstance().hazards,
					new PollutionClickListener(this, poi), new PollutionLongClickListener(this));
			new PollutionLoadTask(this, poi.getPoiId(), poi.getLocation(), city.getService("SinglePollution").url, post,
					signature(), box).execute();
		}
		// Train stations get a box and listeners but no load task.
		for (GenericGeoPOI poi : this.<GenericGeoPOI>load(store, 108, SimplePoi.getInstance().trainStations))
			box(R.layout.bookmark_train_box, poi, SimplePoi.getInstance().trainStations, new TrainStationClickListener(this, poi),
					new TrainStationLongClickListener(this));
		// Cams come from their own store rather than by a type code, but their list is stored in
		// the category the same way.
		ArrayList<Cam> cams = new CamBookmarkStore(this).loadBookmarks();
		SimplePoi.getInstance().cams.setResults(new Pair<Integer, ArrayList<Cam>>(cams.size(), cams));
		for (Cam cam : cams) {
			RelativeLayout box = box(R.layout.bookmark_cam_box, cam, SimplePoi.getInstance().cams, new CamClickListener(this, cam),
					new CamLongClickListener(this));
			// url is set after construction; the posted runnable runs only after this loop step,
			// so execute always sees it.
			final CamLoadTask task = new CamLoadTask(this, this, box);
			task.url = cam.url;
			// The image is scaled to the box's width: it is fetched once a layout pass gave the box its size.
			box.post(new Runnable() {
				@Override
				public void run() {
					task.execute();
				}
			});
		}
		// Trips use the directions package's own BookmarkStore and are not BasePOI, so their box
		// is built here by hand; it is bordered as selected when bookmarkRequests contains the
		// trip.
		for (BookmarksRequestInfo trip : new it.zalledor.free2move.business.directions.BookmarkStore(this).loadBookmarks()) {
			RelativeLayout box = (RelativeLayout) getLayoutInflater().inflate(R.layout.bookmark_trip_box, container, false);
			box.setTag(trip);
			((TextView) box.findViewById(R.id.bookmark_box__name)).setText(trip.displayName);
			box.setBackgroundResource(SimplePoi.getInstance().directions.bookmarkRequests.contains(trip)
					? R.drawable.bookmark_box_border_selected : R.drawable.bookmark_box_border);
			box.setOnClickListener(new DirectionsClickListener(this));
			box.setOnLongClickListener(new DirectionsLongClickListener(this));
			container.addView(box);
		}
	}

	/**
	 * Computed afresh on each call, so every task gets a signature made when it is created.
	 */
	private String signature() {
		return SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password));
	}

	/** The saved bookmarks of a type in the city, kept as the category's results. */
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> load(BookmarkStore store, int type, PagedResult<T> category) {
		// The element type is not checked here; it rests on the type code matching the category's
		// item type.
		ArrayList<T> items = (ArrayList<T>) (ArrayList<?>) store.loadBookmarks(type);
		category.setResults(new Pair<Integer, ArrayList<T>>(items.size(), items));
		return items;
	}

	/** A box for a bookmark, named after it and bordered as a favourite or not. */
	private <T extends BasePOI> RelativeLayout box(int layout, T poi, PagedResult<T> category, View.OnClickListener click,
			View.OnLongClickListener longClick) {
		RelativeLayout box = (RelativeLayout) getLayoutInflater().inflate(layout, container, false);
		box.setTag(poi);
		TextView name = (TextView) box.findViewById(R.id.bookmark_box__name);
		// Layouts without this view are skipped; the stop box's name goes into its own view, set
		// in refreshContent. Other kinds pick their name by class, and an unmatched class gives an
		// empty name.
		if (name != null)
			name.setText(poi instanceof Park ? ((Park) poi).name : poi instanceof Vms ? ((Vms) poi).name
					: poi instanceof GenericGeoPOI ? ((GenericGeoPOI) poi).name : poi instanceof Cam ? ((Cam) poi).name : "");
		// Selected border when the category's favorites contain the item, as judged by contains.
		box.setBackgroundResource(category.favorites.contains(poi) ? R.drawable.bookmark_box_border_selected
				: R.drawable.bookmark_box_border);
		box.setOnClickListener(click);
		box.setOnLongClickListener(longClick);
		container.addView(box);
		return box;
	}

	/**
	 * The rating and id fields of Park fill the two values of the bike-sharing capacity text.
	 */
	final void updateBikeParkBox(RelativeLayout layout, Park park) {
		((TextView) layout.findViewById(R.id.bookmark_bike_park_box__capacity)).setText(
				getString(R.string.bike_sharing__capacity, park.rating, park.id));
	}

	static void updateParkBox(MapActivity activity, RelativeLayout layout, Park park) {
		((TextView) layout.findViewById(R.id.bookmark_park_box__capacity)).setText(park.rating == -1
				? activity.getString(R.string.park__capacity_no_realtime, park.id)
				: activity.getString(R.string.park__capacity, park.rating, park.id));
	}

	/** The stop's next departure, or that there is none. */
	static void updateStopPointBox(MapActivity activity, RelativeLayout layout, StopPoint stopPoint) {
		TextView schedules = (TextView) layout.findViewById(R.id.bookmark_stop_box__no_shedules);
		// Made visible whether or not there are schedules.
		schedules.setVisibility(View.VISIBLE);
		// Null and empty both give the no-schedules text; otherwise only the first schedule is
		// shown, as its name and time.
		if (stopPoint.schedules == null || stopPoint.schedules.isEmpty())
			schedules.setText(R.string.stop_point__no_shedules);
		else
			schedules.setText(stopPoint.schedules.get(0).name + " " + stopPoint.schedules.get(0).time);
	}
}
