/*
 * Shows the scheduled passing times of the routes of one line at one stop point on a chosen day.
 * The line and stop point come from the shared SimplePoi selection. On first start a
 * StopPointLoader fetches a TimeRange from the ScheduledTimeValidity service and stores it for the
 * date picker. At the same time a RoutesLoader fetches the route lines, with their stops and
 * schedules, for selectedDate and hands them to showRoutes. showRoutes caches the result in
 * SimplePoi and fills the list through RouteAdapter. refreshContent wires the date field to a
 * picker, and picking a different day reloads the routes. The chosen date survives recreation
 * through the saved state.
 */
package it.zalledor.free2move.stoppoint;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.foound.widget.AmazingListView;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.DatePickerFragment;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.RouteLine;
import it.zalledor.free2move.business.stoppoint.RouteLineListTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.TimeRange;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class ScheduledTimeActivity extends SpeechActivity {
	/**
	 * Stays null until the first non-empty result is shown. Both showRoutes and the loader check
	 * it before changing its visibility.
	 */
	protected AmazingListView listView;
	private Line line;
    private StopPoint stopPoint;
	private StopPointLoader stopPointLoader;
    /**
     * The day whose schedules are shown, held as midnight UTC. Its millisecond value is what
     * onSaveInstanceState stores.
     */
    private Calendar selectedDate;
    private RoutesLoader routesLoader;
    private EditText dateText;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.scheduled_time);

			// Both selections must already be set in SimplePoi, because the title and subtitle are
			// read from them.
			line = SimplePoi.getInstance().lines.results.second.get(0);
            stopPoint = SimplePoi.getInstance().stopPoints.selected;
			// ========== setup actionbar ==========
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(stopPoint.name);
			getSupportActionBar().setSubtitle(line.name);
			getSupportActionBar().setIcon(R.drawable.stop_point);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The time is truncated to midnight UTC so that later comparisons depend only on the
            // day. For example, 14:35 UTC becomes 00:00 UTC of the same day.
            selectedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            selectedDate.set(Calendar.HOUR_OF_DAY, 0);
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.SECOND, 0);
            selectedDate.set(Calendar.MILLISECOND, 0);

            if (savedInstanceState == null) {
                stopPointLoader = new StopPointLoader(getApplicationContext(), AppSettings.getInstance(this).getCurrentCity().location, AppSettings.getInstance(this).getCurrentCity().getService("ScheduledTimeValidity").url) {
                    @Override
                    protected void onPostExecute(Object result) {
                        TimeRange tmpList = (TimeRange) result;
                        // The range is only stored here. The date picker reads it when it opens,
                        // so a picker opened before this task finishes gets no range.
                        SimplePoi.getInstance().route.selectedStop = tmpList;
                    }
                };
                stopPointLoader.execute(new Void[]{});
                loadRoutes();
            } else {
                // A stored value of 0 is treated as no saved date. In that case the day stays
                // today and no routes are shown or requested.
                long selectedDate = savedInstanceState.getLong("CURRENT_DATE");
                if (selectedDate != 0) {
                    this.selectedDate.setTimeInMillis(savedInstanceState.getLong("CURRENT_DATE"));
                    // Restores the list from the route lines cached in SimplePoi instead of
                    // requesting them again.
                    showRoutes(SimplePoi.getInstance().route.routeLines);
                }
            }
            // Runs on every creation, so the date field and its picker are set up in both branches
            // above.
            refreshContent();

		} catch (Exception ex) {
		}
	}

    /**
     * Hides the loading indicator, then shows an error text for a null or empty result, or fills
     * the list otherwise. Only a non-empty result replaces the cached routeLines in SimplePoi, so
     * an empty reload keeps the previous cache.
     */
    private void showRoutes(ArrayList<RouteLine> routeLines){
        findViewById(R.id.amazing_list_view__loading).setVisibility(View.GONE);

        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }

        if(routeLines == null || routeLines.isEmpty()) {
            // ========== show error ==========
            findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
        } else {
            // ========== populate list ==========
            SimplePoi.getInstance().route.routeLines = routeLines;
            listView = (AmazingListView) findViewById(R.id.amazing_list_view__list);
            listView.setAdapter(new RouteAdapter(routeLines));
        }
    }

    /**
     * A new RoutesLoader is built on each call because an AsyncTask can run only once. The request
     * covers the current line's routes, stops and schedules at this stop point on selectedDate. It
     * is signed with SignatureUtils.computeTimeSignature of the authentication password resource.
     */
    private void loadRoutes() {
        routesLoader = new RoutesLoader(AppSettings.getInstance(this).getCurrentCity().location, AppSettings.getInstance(this)
                .getCurrentCity().getService("RoutesByLine").url, line, getResources()
                .getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
        routesLoader.excludeActive();
        routesLoader.excludeStops();
        routesLoader.includeSchedules();
        routesLoader.setDate(selectedDate.getTime());
        routesLoader.setStopId(stopPoint.getPoiId());

        routesLoader.execute(new Void[] {});
    }

    @Override
    protected final void refreshContent() {
        // Shows selectedDate in the locale's long date format, in its own UTC zone so that the day
        // is the one chosen, and a tap on the field opens a DatePickerFragment on that date.
        dateText = ((EditText)findViewById(R.id.scheduled_time__date_txt));
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        dateFormat.setTimeZone(selectedDate.getTimeZone());
        dateText.setText(dateFormat.format(selectedDate.getTime()));
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = DatePickerFragment.newInstance(ScheduledTimeActivity.this, selectedDate);
                // The listener is registered through a static call on the DatePickerFragment
                // class, not on newFragment.
                DatePickerFragment.setDateSetListener(new DatePickerFragment.OnDateSelectedListener() {
                    @Override
                    public void onDateSet2(int year, int month, int day) {
                        // The previous day is kept so that routes reload only when the picked day
                        // differs from it.
                        final Calendar oldDate = (Calendar) selectedDate.clone();

                        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // clear zeroes every field, so the result is exactly midnight UTC of the
                        // picked day, the same form onCreate builds. The month is zero-based, as
                        // Calendar expects. Picking the current day again gives an equal Calendar,
                        // so no reload happens.
                        now.clear();// Reset all fields to 0

                        now.set(year, month, day);
                        selectedDate.setTime(now.getTime());

                        dateText.setText(dateFormat.format(selectedDate.getTime()));

                        if (selectedDate.compareTo(oldDate) != 0) {
                            loadRoutes();
                        }
                    }
                });

                if (SimplePoi.getInstance().route.selectedStop != null) {
                    newFragment.range = SimplePoi.getInstance().route.selectedStop;
                }
                newFragment.show(getSupportFragmentManager(), "date_picker_dialog_fragment");
            }
        });
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addPreferencesItem(menu);
		addAboutItem(menu);
       if(getResources().getBoolean(R.bool.parameters__show_help)) {
           addHelpItem(menu);
       }
        if(AppSettings.getInstance(this).getCurrentCity().getService("VoiceRecognition") != null && AppUtils.isVoiceRecognitionAvailable(this)) {
            addSpeakItem(menu);
        }
        addBookmarksItem(menu);

		// The details entry appears only on single-pane layouts while viewMode is 1.
		if(!hasTwoPanes && viewMode == 1) {
			addListViewItem(menu);
		}


		return true;
	}

    /**
     * Fetches a TimeRange from the given url, sending the city centre coordinates and a signature.
     * onPostExecute does nothing here, and the anonymous subclass in onCreate overrides it.
     */
    class StopPointLoader extends AsyncTask<Object, Void, Object> {
        private Context context;
        private String url;
        private LatLng location;
        /**
         * Filled once in the constructor under the keys lat, lon and s. If an exception occurs, it
         * keeps whatever was put before the failure.
         */
        protected JSONObject requestParams = new JSONObject();

        private StopPointLoader(Context context, LatLng location, String url) {
            this.context = context;
            this.url = url;
            this.location = location;

            try {
                this.requestParams.put("lat", this.location.latitude);
                this.requestParams.put("lon", this.location.longitude);
                this.requestParams.put("s", SignatureUtils.computeTimeSignature(this.context.getString(R.string.parameters__authentication_password)));
            } catch (Exception ex) {
            }
        }

        /**
         * Returns null when the request or the JSON parsing throws, so the overriding
         * onPostExecute can store a null range.
         */
        private TimeRange fetchStopPoint() {
            TimeRange ret = null;

            try {
                // Whether the request is sent as POST comes from the same resource flag that
                // loadRoutes uses.
                String res = HttpHelper.send(this.url, requestParams, getResources().getBoolean(R.bool.parameters__use_post_method));

                JSONObject obj = new JSONObject(res);
                ret = new TimeRange(obj);

            } catch (Exception ex) {
            }
            return ret;
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return fetchStopPoint();
        }
    }

	/**
	 * Each route line is one row and also its own section, labelled by the route's id. A row shows
	 * the route's schedule times, and its header shows the route name.
	 */
	protected final class RouteAdapter extends com.foound.widget.AmazingAdapter {
        ArrayList<RouteLine> routeLines;

        public RouteAdapter(ArrayList<RouteLine> routeLines){
            this.routeLines=routeLines;
        }

        /**
         * Label i is the id of route i, so sections and rows correspond one to one unless two
         * routes share an id.
         */
        private String[] sectionLabels() {
            String[] res=new String[routeLines.size()];
            for (int i = 0; i < routeLines.size(); i++) {
                res[i]= routeLines.get(i).getPoiId();
            }
            return res;
        }
        
        @Override
        public final View getAmazingView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.scheduled_time_item, null);
            }
            // Each time is formatted in the locale's short time style and followed by a space.
            // For example, two schedules give something like "08:05 08:35 ".
            StringBuilder schedules = new StringBuilder();
            for (int i = 0; i < routeLines.get(position).schedules.size(); i++) {
                schedules.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(routeLines.get(position).schedules.get(i).date));
                schedules.append(' ');
            }
            ((TextView) view.findViewById(R.id.scheduled_time_item__schedules)).setText(schedules);
            return view;
        }
       
        @Override
        public final void configurePinnedHeader(View view, int section) {
            TextView tv = (TextView) view;
            // The given index is first mapped to its section, and that section's route id becomes
            // the text.
            tv.setText(sectionLabels()[getSectionForPosition(section)]);
        }

        @Override
        protected final void bindSectionHeader(View view, int position, boolean changed) {
            // When changed is true the header is shown with the route's name. Otherwise the header
            // is hidden.
            if (changed) {
                view.findViewById(R.id.scheduled_time_item__header).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.scheduled_time_item__header)).setText(routeLines.get(getSectionForPosition(position)).name);
            } else {
                view.findViewById(R.id.scheduled_time_item__header).setVisibility(View.GONE);
            }
        }

        @Override
        protected final void onNextPageRequested(int section) {
            // nothing to do
        }

        @Override
        public final int getCount() {
            return routeLines.size();
        }
        @Override
        public final Object getItem(int position) {
            return routeLines.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row index doubles as the item id.
            return position;
        }

        @Override
        public final int getPositionForSection(int section) {
            // section is clamped into 0..length-1. For example, -3 becomes 0, and 7 becomes 4 when
            // there are five routes. The method returns the first row whose id matches that label,
            // or 0 if none does. An empty list also returns 0, because the loop never runs.
            if (section < 0) {
                section = 0;
            }
            if (section >= sectionLabels().length) {
                section = sectionLabels().length - 1;
            }
            for (int position = 0; position < routeLines.size(); position++) {
                if (routeLines.get(position).getPoiId().equals(sectionLabels()[section])) {
                    return position;
                }
            }
            return 0;
        }

        @Override
        public final int getSectionForPosition(int position) {

            // Returns the first section whose label equals this row's id, or 0 if none matches.
            // With duplicate ids, both rows map to the earlier section.
            for (int section = 0; section < sectionLabels().length; section++) {
               if (routeLines.get(position).getPoiId().equals(sectionLabels()[section])) {
                    return section;
                }
            }

            return 0;
        }

        @Override
        public final Object[] getSections() {
            return sectionLabels();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this key back and treats 0 as absent.
        outState.putLong("CURRENT_DATE", selectedDate.getTimeInMillis());
    }

    /**
     * Adds only screen handling to RouteLineListTask. onPreExecute shows the loading indicator and
     * hides the list and the empty text. onPostExecute casts the result to a list of route lines
     * and passes it to showRoutes.
     */
    private final class RoutesLoader extends RouteLineListTask {

        private RoutesLoader(LatLng location, String url,Line line, boolean sendAsPost, String signature) {
            // Only the line's id is passed on to the task.
            super(location, url, line.getPoiId(), sendAsPost, signature);
        }
        @Override
        protected final void onPreExecute() {
            findViewById(R.id.amazing_list_view__loading).setVisibility(View.VISIBLE);
            // hide 'no results found'
            findViewById(R.id.no_items_found).setVisibility(View.GONE);

            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
        }

        @Override
        protected final void onPostExecute(Object o) {
            ArrayList<RouteLine> routes = (ArrayList<RouteLine>)o;
            try{
                showRoutes(routes);
            }catch (Exception ex){
            }
        }
    }
}
