/*
 * Shows scheduled events in a paged list split into distance bands around the user's position. On
 * creation it either rebuilds the adapter from the event list cached in the SimplePoi singleton
 * or, when a position is known, empties that cache and starts a task for page 1. Later pages are
 * requested through the adapter's loadPage, and each accepted page is appended both to the adapter
 * and to the cached list. The same cache carries the selected event, which item clicks write and
 * selectCurrentEvent reads back. Sections come from a resource array of radius thresholds turned
 * into DistanceRange bands, and an item belongs to the band whose open interval holds its
 * distance.
 */
package it.zalledor.free2move.scheduledvent;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.business.scheduledevent.ScheduledEventPageTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List fragment showing the scheduled events grouped by distance.
 */
public final class ScheduledEventListFragment extends BaseListFragment {

    /**
     * Load task.
     */
    private ScheduledEventPageTask loadTask = null;

    /**
     * Listener for item selection.
     */
    PoiListener<ScheduledEvent> selectionListener = null;

    /**
     * The selected event.
     */
    private ScheduledEvent selectedEvent = null;

    /**
     * The callback for page loading.
     */
    protected PageListener<ScheduledEvent> eventsCallback = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Registers for onCreateOptionsMenu, which adds items only in single-pane layouts.
        setHasOptionsMenu(true);

        // The cache path is taken only for a non-empty cached list; a null pair, a null list or an
        // empty list all fall through to a fresh load.
        if (SimplePoi.getInstance().scheduledEvents.results != null
            && SimplePoi.getInstance().scheduledEvents.results.second != null
            && SimplePoi.getInstance().scheduledEvents.results.second.size() != 0) {

            // Restore the cached events
            final Pair<Integer, ArrayList<ScheduledEvent>> results =
                SimplePoi.getInstance().scheduledEvents.results;
            final LatLng center = AppSettings
                .getInstance(getActivity().getApplicationContext())
                .currentPosition.position;
            // Double division keeps the fraction for ceil: 25 cached events with a page size of 10
            // give ceil(2.5) = 3 pages already held, whereas integer division would give 2.
            final int pageCount = (int) Math
                .ceil(results.second.size()
                    / Double.valueOf(getActivity().getResources().getInteger(
                        R.integer.parameters__page_size)));

            adapter = new ScheduledEventAdapter(results, center);
            adapter.pageCount = pageCount;
            // pageCount has to be set before init so the adapter resumes from the right
            // page.
            adapter.init();

            listView.setAdapter(adapter);

            LayoutInflater inflater =
                LayoutInflater.from(getActivity());
            // Inflated with the list as layout parent but not attached to it, then handed to the
            // list as its pinned header view.
            View pinnedHeader = inflater.inflate(
                R.layout.base_endless_item_header, listView, false);
            listView.setPinnedHeaderView(pinnedHeader);

            // results.first is the total passed to hasMorePages together with the cached page
            // count; the answer picks the loading footer or ends paging.
            if (hasMorePages(results.first.intValue(), pageCount)) {

                adapter.showLoadingFooter();
            } else {

                adapter.setNoMorePages();
            }

            // Only two-pane layouts restore the checked row; single-pane layouts open a dialog on
            // click instead.
            if (SimplePoi.getInstance().scheduledEvents.selected != null
                && getResources().getBoolean(R.bool.has_two_panes)) {

                selectCurrentEvent();
            }

        } else if (AppSettings.getInstance(getActivity().getApplicationContext())
            .currentPosition != null) {

            // Without a cached list a load needs a known position; when currentPosition is null
            // nothing is requested and the list stays empty.
            final LatLng center = AppSettings
                .getInstance(getActivity().getApplicationContext())
                .currentPosition.position;

            // Load page
            SimplePoi.getInstance().scheduledEvents.clear();
            // The cache is emptied first so the pages that loadPage appends later start from this
            // new page 1. The task asks the paged service for page 1 with the configured page
            // size, the city bounds and the user position, signed with
            // SignatureUtils.computeTimeSignature.
            loadTask = new ScheduledEventPageTask(
                AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                .getService("PagedScheduledEvents").url, center,
                1, getActivity().getResources().getInteger(R.integer.parameters__page_size),
                getResources().getBoolean(R.bool.parameters__use_post_method),
                SignatureUtils.computeTimeSignature(
                    getString(R.string.parameters__authentication_password))) {

                @Override
                protected void onBeforeSearch() {

                    // The loading view is looked up in the activity and shown only if the layout
                    // has it.
                    if (((LinearLayout) getActivity().
                            findViewById(R.id.amazing_list_view__loading))
                            != null) {
                        ((LinearLayout) getActivity().
                            findViewById(R.id.amazing_list_view__loading))
                            .setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected void onResults(
                    final Pair<Integer, ArrayList<ScheduledEvent>> results) {
                    super.onResults(results);

                    // A null pair leads to the no-network dialog; a non-null pair replaces the
                    // cache and the adapter even when its total is -1 or 0.
                    if (results != null) {

                        SimplePoi.getInstance().scheduledEvents.setResults(results);

                        // The adapter keeps the position captured when the request was built and
                        // reuses it as the origin for later pages.
                        adapter = new ScheduledEventAdapter(results, center);
                        listView.setAdapter(adapter);

                        // A total of -1 marks a service error and 0 marks no events. Both show the
                        // empty label and stop paging. Any other total enables more pages if any
                        // remain after the first page.
                        if (results.first.intValue() == -1) {
                            //service error
                            ((TextView) getActivity().
                                findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                            ((TextView) getActivity().
                                findViewById(R.id.no_items_found))
                                .setText(R.string.global__retrive_data_error);
                            adapter.setNoMorePages();
                        } else if (results.first.intValue() == 0) {
                            ((TextView) getActivity().
                                findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                            adapter.setNoMorePages();
                        } else {
                            ((TextView) getActivity().
                                findViewById(R.id.no_items_found)).setVisibility(View.GONE);
                            // Page 1 has just been loaded, so 1 is passed as the count of pages
                            // already held.
                            if (ScheduledEventListFragment.this.hasMorePages(
                                    results.first.intValue(), 1)) {
                                adapter.showLoadingFooter();
                            } else {
                                adapter.setNoMorePages();
                            }
                        }

                        if (eventsCallback != null) {
                            // The callback gets page index 0 with the first page's events and the
                            // total; pages appended later by loadPage do not call it.
                            eventsCallback.onPageLoaded(0
                                , results.second, results.first.intValue());
                        }
                    } else {
                        ScheduledEventListFragment.this.showNoNetworkDialog();
                    }
                }

                @Override
                public void onSearchFinished() {

                    // Hides the loading view again, with the same null guard as onBeforeSearch.
                    if (((LinearLayout) getActivity().
                            findViewById(R.id.amazing_list_view__loading))
                            != null) {
                        ((LinearLayout) getActivity().
                            findViewById(R.id.amazing_list_view__loading))
                            .setVisibility(View.GONE);
                    }
                }

                @Override
                protected void runSearch() {
                    // Here runSearch only shows the no-network dialog.
                    ScheduledEventListFragment.this.showNoNetworkDialog();
                }

                @Override
                protected void onPostExecute(Object result) {
                    // The untyped task result is cast to the paged pair and routed through
                    // onResults, so a null result reaches its no-network branch.
                    onResults((Pair<Integer, ArrayList<ScheduledEvent>>) result);
                }
            };

            loadTask.execute();
        }

        // The click listener is installed on every path, including when no load was started.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {

                selectedEvent =
                    (ScheduledEvent) parent.getItemAtPosition(position);

                // Notify the listener in two panes, otherwise pop up a dialog
                // with information about the event
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    // In two panes nothing is stored or notified unless a selection listener has
                    // been set.
                    if (selectionListener != null) {
                        SimplePoi.getInstance().scheduledEvents.selected = selectedEvent;
                        selectionListener.onPoiLoaded(selectedEvent);
                    }
                } else {

                    BaseDialogFragment newFragment =
                        ScheduledEventDialogFactory.newInstance();

                    // The selection is written to the shared cache before the dialog is shown; the
                    // dialog itself is created without arguments.
                    SimplePoi.getInstance().scheduledEvents.selected = selectedEvent;
                    newFragment.show(getActivity().getSupportFragmentManager(),
                                     "dialog");
                }
            }
        });
    }

    @TargetApi(11)
    public void selectCurrentEvent() {

        // The index of the remembered event in the cached list is found through ScheduledEvent
        // equality, and that row is then checked.
        int position = SimplePoi.getInstance().scheduledEvents.results.second
                        .indexOf(SimplePoi.getInstance().scheduledEvents.selected);

        listView.setItemChecked(position, true);

        // Scrolls so the row just above the selection comes first, e.g. a selection at index 5
        // scrolls to row 4; at index 0 no scroll is done.
        if (position > 0) {
            listView.setSelection(position - 1);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Two-pane layouts add no menu items here.
        if (!getResources().getBoolean(R.bool.has_two_panes)) {
            addMenuItems(menu);
        }
    }

    @Override
    public void onDestroy() {

        // Cancels any load still running, with interruption, before the fragment goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Adapter grouping the events by distance range.
     */
    protected class ScheduledEventAdapter
        extends BaseListFragment.BaseListAdapter<ScheduledEvent> {

        /**
         * The user location.
         */
        private LatLng origin = null;

        /**
         * @param results   the list of results.
         * @param userLocation  the user location.
         */
        public ScheduledEventAdapter(
            final Pair<Integer, ArrayList<ScheduledEvent>> results,
            final LatLng userLocation) {

            super(results);

            // The origin is the position the list was loaded around and is sent again with every
            // later page request.
            origin = userLocation;
        }

        /**
         * Builds one band more than there are thresholds: with values 500, 1000 and 2000 the bands
         * are [0,500], [500,1000], [1000,2000] and [2000,MAX_VALUE]. The array is rebuilt from
         * resources on each call; it needs at least one threshold because ranges[0] is read
         * unconditionally, and each value must parse as an integer or Integer.valueOf throws.
         */
        private DistanceRange[] getRadiusRanges() {

            String[] ranges = getResources().getStringArray(
                R.array.preferences__scheduled_event_radius_values);

            DistanceRange[] radii =
                new DistanceRange[ranges.length + 1];

            radii[0] = new DistanceRange(0, Integer.valueOf(ranges[0]));

            for (int i = 0; i < ranges.length - 1; i++) {

                radii[i + 1] = new DistanceRange(Integer.valueOf(ranges[i]),
                    Integer.valueOf(ranges[i + 1]));
            }

            // An upper bound of Integer.MAX_VALUE marks the open-ended last band, which
            // bindSectionHeader and updateHeader test for to choose the header text.
            radii[radii.length - 1] = new DistanceRange(
                Integer.valueOf(ranges[ranges.length - 1]), Integer.MAX_VALUE);


            return radii;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getItemView(final int position,
                                 final View convertView,
                                 final ViewGroup parent) {

            View result = convertView;

            // A recycled row is reused; a new one is inflated only when none is passed in.
            if (result == null) {

                result = getActivity().getLayoutInflater()
                    .inflate(R.layout.poi_endless_item, null);
            }

            TextView stopLabel =
                (TextView) result.findViewById(R.id.poi_endless_item__stop);

            TextView distanceLabel =
                (TextView) result.findViewById(R.id.poi_endless_item__distance);

            ScheduledEvent event = getItem(position);

            stopLabel.setText(event.name);

            // A distance of exactly 0 is treated as unknown and hides the label.
            if (event.getDistance() == 0) {

                //no distance from current location
                distanceLabel.setVisibility(View.GONE);

            } else if (event.getDistance() > 1000) {

                // Above 1000 metres the distance is shown in kilometres through the locale number
                // format with the configured pattern; 2500 becomes 2500 / 1000 = 2.5 before
                // formatting.
                DecimalFormat format =
                    (DecimalFormat) NumberFormat
                        .getNumberInstance(Locale.getDefault());
                format.applyPattern(
                    getString(R.string.parameters__decimal_pattern));
                distanceLabel.setText(String.format(
                    getString(R.string.global__list_poi_distance),
                    format.format(event.getDistance() / 1000D),
                    getString(R.string.preferences__decimal_system_kilometers)));
            } else {

                // Up to 1000 metres the distance is truncated to whole metres, so 742.9 shows as
                // 742.
                distanceLabel.setText(String.format(
                    getString(R.string.global__list_poi_distance),
                    Integer.valueOf((int) event.getDistance()),
                    getString(R.string.preferences__decimal_system_meters)));
            }

            return result;
        }

        /**
         * Requests one further page around origin; page is both the page number sent to the
         * service and the page count handed to hasMorePages afterwards.
         */
        @Override
        protected void loadPage(final int page) {

            if (loadTask != null) {

                // The previous request is cancelled without interruption, so that only the newest
                // request appends its results.
                loadTask.cancel(false);
            }

            // Load page
            loadTask = new ScheduledEventPageTask(
                AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
                AppSettings.getInstance(getActivity()).getCurrentCity()
                .getService("PagedScheduledEvents").url, origin, page,
                getActivity().getResources()
                .getInteger(R.integer.parameters__page_size),
                getResources().getBoolean(
                    R.bool.parameters__use_post_method),
                    SignatureUtils.computeTimeSignature(
                        getString(R.string.parameters__authentication_password))) {

                @Override
                protected void onResults(
                    final Pair<Integer, ArrayList<ScheduledEvent>>
                        results) {

                    if (results != null) {

                        adapter.notifyDataSetChanged();

                        // Ignore the results of a request cancelled by a
                        // newer one.
                        if (!isCancelled()) {
                            // Each accepted page is appended to the adapter and to the cached
                            // list, so a recreated fragment can rebuild every loaded page from the
                            // cache.
                            ScheduledEventAdapter.this.items.addAll(results.second);

                            SimplePoi.getInstance().scheduledEvents.results.second
                                .addAll(results.second);

                            ScheduledEventAdapter.this.nextPage();

                            listView.requestLayout();

                            if (ScheduledEventListFragment.this.hasMorePages(
                                    results.first.intValue(), page)) {
                                // The loading view is made visible again before the footer is
                                // shown for the next page.
                                listView.getLoadingView()
                                    .setVisibility(View.VISIBLE);
                                ScheduledEventAdapter.this.showLoadingFooter();
                            } else {
                                ScheduledEventAdapter.this.setNoMorePages();
                            }
                        }
                    } else {
                        // A null result shows the no-network dialog through runSearch.
                        runSearch();
                    }
                }

                @Override
                protected void runSearch() {
                    ScheduledEventListFragment.this.showNoNetworkDialog();
                }

                @Override
                protected void onPostExecute(Object result) {
                    onResults((Pair<Integer, ArrayList<ScheduledEvent>>) result);
                }
            };

            loadTask.execute();
        }


        /**
         * The int argument goes through getSectionForPosition, so it is read as an item index and
         * mapped to that item's band before the header text is chosen.
         */
        @Override
        public void bindSectionHeader(final View view, final int section) {

            TextView header = (TextView) view;

            // The last band's header shows only its lower bound in metres; every other band shows
            // both bounds.
            if (getRadiusRanges()[getSectionForPosition(section)].second
                .intValue() == Integer.MAX_VALUE) {

                header.setText(String.format(
                    getString(R.string.global__list_last_header),
                    getRadiusRanges()[getSectionForPosition(section)].first,
                    getString(R.string.preferences__decimal_system_meters)));
            } else {

                header.setText(String.format(
                    getString(R.string.global__list_header),
                    getRadiusRanges()[getSectionForPosition(section)].first,
                    getString(R.string.preferences__decimal_system_meters),
                    getRadiusRanges()[getSectionForPosition(section)].second,
                    getString(R.string.preferences__decimal_system_meters)));
            }
        }

        @Override
        protected void updateHeader(final View view,
            final int position, final boolean alpha) {
            // alpha only decides whether the inline header is visible; when false the text is left
            // as it was.
            if (alpha) {
                view.findViewById(R.id.base_endless_item_header__header)
                    .setVisibility(View.VISIBLE);

                TextView header = (TextView)
                    view.findViewById(R.id.base_endless_item_header__header);

                // This repeats the same header choice as bindSectionHeader, for the header row drawn
                // inline with the list items.
                if (getRadiusRanges()[getSectionForPosition(position)]
                    .second.intValue() == Integer.MAX_VALUE) {

                    header.setText(String.format(
                        getString(R.string.global__list_last_header),
                        getRadiusRanges()[getSectionForPosition(position)].first,
                        getString(R.string.preferences__decimal_system_meters)));
                } else {

                    header.setText(String.format(
                        getString(R.string.global__list_header),
                        getRadiusRanges()[getSectionForPosition(position)].first,
                        getString(R.string.preferences__decimal_system_meters),
                        getRadiusRanges()[getSectionForPosition(position)].second,
                        getString(R.string.preferences__decimal_system_meters)));
                }

            } else {

                view.findViewById(R.id.base_endless_item_header__header)
                    .setVisibility(View.GONE);
            }
        }

        /**
         * Clamps the section into the band array: -2 becomes 0 and, with four bands, 7 becomes 3.
         * It then returns the index of the first item strictly inside that band, or 0 when no item
         * is.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section < 0) {
                section = 0;
            }
            if (section >= getRadiusRanges().length) {
                section = getRadiusRanges().length - 1;
            }

            for (int i = 0; i < items.size(); i++) {

                // Both bounds are exclusive, so an item exactly at a threshold, such as 500
                // against a 500 threshold, or at distance 0, matches no band.
                if (items.get(i).getDistance() > getRadiusRanges()[section]
                    .first.intValue() && items.get(i).getDistance()
                    < getRadiusRanges()[section].second.intValue()) {

                    return i;
                }
            }

            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {

            // Returns the first band whose open interval holds the item's distance and falls back
            // to section 0 when none does; position must be a valid item index or items.get
            // throws.
            for (int i = 0; i < getRadiusRanges().length; i++) {

                if ((items.get(position).getDistance() > getRadiusRanges()[i]
                    .first.intValue())
                    && (items.get(position).getDistance() < getRadiusRanges()[i]
                    .second.intValue())) {

                    return i;
                }
            }

            return 0;
        }

        @Override
        public Object[] getSections() {
            // The sections are the DistanceRange bands themselves, rebuilt on each call.
            return getRadiusRanges();
        }
    }

    /**
     * The distance range helper class.
     */
    public final class DistanceRange extends
        Pair<Integer, Integer> {
        /**
         * @param key   the lower bound
         * @param value the higher bound
         */
        public DistanceRange(Integer key,
            Integer value) {
            // first is the lower and second the upper bound, in metres as compared against
            // getDistance.
            super(key, value);
        }
    }

    /**
     * @return  a new instance of the fragment.
     */
    static ScheduledEventListFragment newInstance() {

        return new ScheduledEventListFragment();
    }

    /**
     * @param callback  the events callback.
     */
    public void setEventsCallback(PageListener<ScheduledEvent> callback) {

        // May be null, which turns the first-page notification off.
        eventsCallback = callback;
    }
}
