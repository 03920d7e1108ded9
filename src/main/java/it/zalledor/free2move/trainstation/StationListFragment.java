/*
 * Shows nearby train stations as an endless list split into distance sections. On creation it
 * either rebuilds the adapter from page data already kept in the shared SimplePoi state, or starts
 * a FirstPageLoadTask at the user's current position. The nested adapter then fetches further
 * pages through loadPage and appends each one to both its own items and the shared results.
 * Section bounds come from the configured radius values, and the same ranges drive headers,
 * section lookup and the section index. A tapped station becomes the shared selection and goes to
 * the listener in two-pane layouts, or opens a dialog otherwise.
 */
package it.zalledor.free2move.trainstation;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiPageTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment containing a simple endless list of train stations.
 * 
 */
public final class StationListFragment extends BaseListFragment {

    /**
     * The page request currently in flight. The first load and loadPage replace it, and onDestroy
     * cancels it.
     */
    private PoiPageTask poiLoadTask = null;

    /**
     * Notified of item taps in two-pane layouts; while it is null, taps there do nothing.
     */
    PoiListener<GenericGeoPOI> selectionListener = null;

    private GenericGeoPOI selectedPoi = null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void scrollToSelectedItem() {
        // Position of the shared selection in the shared results list, or -1 if it is not there.
        final int itemIndex = SimplePoi.getInstance().trainStations.results.second
                .indexOf(SimplePoi.getInstance().trainStations.selected);
        listView.setItemChecked(itemIndex, true);
        // The row above becomes the first visible one, so the selected row shows second; e.g.
        // index 5 selects row 4. Index 0 needs no scrolling.
        if (itemIndex > 0) {
            listView.setSelection(itemIndex - 1);
        }
    }

    public final void onActivityCreated(android.os.Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Cached results are reused only when the list exists and is non-empty. Otherwise a first
        // page is requested if a current position is known, and nothing is loaded without one.
        if (SimplePoi.getInstance().trainStations.results != null
                && SimplePoi.getInstance().trainStations.results.second != null
                && SimplePoi.getInstance().trainStations.results.second.size() != 0) {

            final Pair<Integer, ArrayList<GenericGeoPOI>> loadedPoisPage = SimplePoi.getInstance().trainStations.results;

            final LatLng center = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;

            // Example: 45 stations held with a page size of 20 gives ceil(2.25) = 3 pages.
            final int pages = (int) Math.ceil(loadedPoisPage.second.size()
                    / Double.valueOf(getActivity().getResources().getInteger(R.integer.parameters__page_size)));
            adapter = new PoiListAdapter(loadedPoisPage, center);
            // The page count must be set before init() so the adapter resumes after the pages
            // already held, rather than starting again from page one.
            adapter.pageCount = pages;
            adapter.init();
            listView.setAdapter(adapter);
            listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.base_endless_item_header, listView, false));

            if (hasMorePages(loadedPoisPage.first, pages)) {
                adapter.showLoadingFooter();
            } else {
                adapter.setNoMorePages();
            }

            // The highlighted row is restored only in the two-pane layout.
            if (SimplePoi.getInstance().trainStations.selected != null
                    && getResources().getBoolean(R.bool.has_two_panes)) {
                scrollToSelectedItem();
            }

        } else if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {

            final LatLng position = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;

            // The shared station state is cleared before a new first page is loaded.
            SimplePoi.getInstance().trainStations.clear();

            poiLoadTask = new FirstPageLoadTask(this, AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
                    AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedTrainStation").url, position,
                    getActivity().getResources().getInteger(R.integer.parameters__page_size),
                    getResources().getBoolean(R.bool.parameters__use_post_method),
                    SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));

            poiLoadTask.execute();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The tapped item comes from the adapter, so it is the station shown in that row.
                selectedPoi = (GenericGeoPOI) parent.getItemAtPosition(position);

                // Two-pane: the shared selection is set and the listener notified only when a
                // listener exists.
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (selectionListener != null) {
                        SimplePoi.getInstance().trainStations.selected = selectedPoi;
                        selectionListener.onPoiLoaded(selectedPoi);
                    }
                } else {

                    // Single-pane: the dialog is created with no arguments, and the tapped station
                    // is stored in the shared selected field before the dialog is shown.
                    final BaseDialogFragment dialogFragment = DialogFactory.newInstance();

                    SimplePoi.getInstance().trainStations.selected = selectedPoi;
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");

                }
            }
        });

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Extra menu items are added only in the single-pane layout.
        if (!getResources().getBoolean(R.bool.has_two_panes)) {
            addMenuItems(menu);
        }

    }

    @Override
    public void onDestroy() {

        if (poiLoadTask != null) {
            // true also interrupts a request that is already running, unlike the false used in
            // loadPage.
            poiLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    static StationListFragment newInstance() {
        return new StationListFragment();
    }

    /**
     * A section's bounds in meters, with the lower bound inclusive and the upper exclusive;
     * Integer.MAX_VALUE marks the open-ended last section.
     */
    public final class DistanceRange extends Pair<Integer, Integer> {

        public DistanceRange(Integer first, Integer second) {
            super(first, second);
        }

    }

    /**
     * The train station list adapter, sectioned by distance.
     */
    protected final class PoiListAdapter extends BaseListAdapter<GenericGeoPOI> {

        // One section per configured radius step, plus an open-ended last one
        private DistanceRange[] buildDistanceRanges() {
            // Example: values 500, 1000 and 2000 give [0,500), [500,1000), [1000,2000) and [2000,
            // MAX_VALUE). At least one value is needed because values[0] is read. The array is
            // rebuilt from resources on every call.
            final String[] values = getResources().getStringArray(R.array.preferences__train_station_radius_values);
            final DistanceRange[] ranges = new DistanceRange[values.length + 1];

            ranges[0] = new DistanceRange(0, Integer.valueOf(values[0]));

            for (int i = 0; i < values.length - 1; i++) {
                ranges[i + 1] = new DistanceRange(Integer.valueOf(values[i]), Integer.valueOf(values[i + 1]));

            }

            ranges[ranges.length - 1] = new DistanceRange(Integer.valueOf(values[values.length - 1]), Integer.MAX_VALUE);

            return ranges;
        }

        /**
         * Center of the search, used for every further page.
         */
        private LatLng location = null;

        /**
         * Instantiates a new station list adapter.
         * 
         * @param items
         *            the first page of results
         * @param location
         *            the position around which further pages are loaded
         */
        public PoiListAdapter(final Pair<Integer, ArrayList<GenericGeoPOI>> items, final LatLng location) {
            super(items);
            this.location = location;
        }

        @Override
        public View getItemView(final int position, final View theView, final ViewGroup viewGroup) {

            final View result;
            // A recycled row view is reused; a new one is inflated only when none is passed in.
            if (theView == null) {
                result = getActivity().getLayoutInflater().inflate(R.layout.poi_endless_item, null);
            } else {
                result = theView;
            }

            final TextView stopTextView = (TextView) result.findViewById(R.id.poi_endless_item__stop);
            final TextView distanceTextView = (TextView) result.findViewById(R.id.poi_endless_item__distance);

            final GenericGeoPOI poi = (GenericGeoPOI) getItem(position);

            stopTextView.setText(poi.name);

            // Visibility is reset first because a recycled row may have been hidden for a
            // zero-distance station.
            distanceTextView.setVisibility(View.VISIBLE);
            if (poi.getDistance() == 0) {
                distanceTextView.setVisibility(View.GONE);
            } else {
                // Above 1000 the distance is divided by 1000 and shown in kilometers with the
                // configured decimal pattern. Exactly 1000 and below is shown in whole meters.
                if (poi.getDistance() > 1000) {
                    final DecimalFormat form = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());

                    form.applyPattern(getString(R.string.parameters__decimal_pattern));

                    distanceTextView.setText(String.format(getString(R.string.global__list_poi_distance),
                            form.format(poi.getDistance() / 1000),
                            getString(R.string.preferences__decimal_system_kilometers)));
                } else {
                    distanceTextView.setText(String.format(getString(R.string.global__list_poi_distance), (int) poi.getDistance(),
                            getString(R.string.preferences__decimal_system_meters)));
                }
            }

            return result;
        }

        @Override
        protected void loadPage(final int pageIndex) {

            // Passing false lets a request that is already running finish, but its result is
            // ignored because isCancelled() is checked in onResults.
            if (poiLoadTask != null) {
                poiLoadTask.cancel(false);
            }

            // Each page uses the same city bounds, service and signature setup as
            // FirstPageLoadTask, with this adapter's location as the center.
            poiLoadTask = new PoiPageTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
                    AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedTrainStation").url, location,
                    pageIndex, getActivity().getResources().getInteger(R.integer.parameters__page_size), 108,
                    getResources().getBoolean(R.bool.parameters__use_post_method),
                    SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

                @Override
                protected void onResults(final Pair<Integer, ArrayList<GenericGeoPOI>> pair) {

                    if (pair != null) {
                        // The list is refreshed even for a cancelled request, but only a request
                        // that is still live appends data.
                        adapter.notifyDataSetChanged();

                        if (!isCancelled()) {

                            // Each page goes into the adapter's items and also into the shared
                            // results, which onActivityCreated uses to rebuild the list for a new
                            // fragment.
                            items.addAll(pair.second);
                            SimplePoi.getInstance().trainStations.results.second.addAll(pair.second);

                            nextPage();
                            listView.requestLayout();

                            // Whether the footer stays is decided from the page's first value and
                            // this page index.
                            if (hasMorePages(pair.first, pageIndex)) {
                                listView.getLoadingView().setVisibility(View.VISIBLE);
                                PoiListAdapter.this.showLoadingFooter();
                            } else {
                                PoiListAdapter.this.setNoMorePages();
                            }
                        }
                    } else {
                        // A null page is treated as a network failure and shows the no-network
                        // dialog.
                        runSearch();
                    }
                }

                @Override
                protected void runSearch() {
                    showNoNetworkDialog();
                }

                @Override
                protected void onPostExecute(Object result) {
                    onResults((Pair) result);
                }
            };

            poiLoadTask.execute();
        }

        @Override
        public void bindSectionHeader(View header, int position) {
            final TextView texView = (TextView) header;

            // The open-ended last section shows only its lower bound; the other sections show both
            // bounds in meters.
            if (buildDistanceRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
                texView.setText(String.format(getString(R.string.global__list_last_header),
                        buildDistanceRanges()[getSectionForPosition(position)].first,
                        getString(R.string.preferences__decimal_system_meters)));
            } else {

                texView.setText(String.format(getString(R.string.global__list_header), buildDistanceRanges()[getSectionForPosition(position)].first,
                        getString(R.string.preferences__decimal_system_meters),
                        buildDistanceRanges()[getSectionForPosition(position)].second,
                        getString(R.string.preferences__decimal_system_meters)));
            }
        }

        @Override
        protected void updateHeader(View header, int position, boolean animate) {
            // When not animating, the pinned header is hidden rather than given a new label.
            if (animate) {
                header.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);

                final TextView hTextView = (TextView) header.findViewById(R.id.base_endless_item_header__header);

                if (buildDistanceRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
                    hTextView.setText(String.format(getString(R.string.global__list_last_header),
                            buildDistanceRanges()[getSectionForPosition(position)].first,
                            getString(R.string.preferences__decimal_system_meters)));
                } else {

                    hTextView.setText(String.format(getString(R.string.global__list_header),
                            buildDistanceRanges()[getSectionForPosition(position)].first,
                            getString(R.string.preferences__decimal_system_meters),
                            buildDistanceRanges()[getSectionForPosition(position)].second,
                            getString(R.string.preferences__decimal_system_meters)));
                }

            } else {
                header.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
            }

        }

        @Override
        public int getPositionForSection(int section) {
            // Out-of-range sections are clamped; e.g. with four ranges, -1 becomes 0 and 7 becomes
            // 3.
            if (section < 0) {
                section = 0;
            }
            if (section >= buildDistanceRanges().length) {
                section = buildDistanceRanges().length - 1;
            }
            // The first item whose distance falls in the range gives the section's position; a
            // section with no items maps to position 0.
            for (int i = 0; i < items.size(); i++) {
                // The lower bound is inclusive and the upper bound strict. A station exactly on a
                // boundary, such as exactly 500 m, falls in the upper section.
                if (items.get(i).getDistance() >= buildDistanceRanges()[section].first
                        && items.get(i).getDistance() < buildDistanceRanges()[section].second) {
                    return i;
                }
            }
            return 0;

        }

        @Override
        public int getSectionForPosition(int position) {

            // Ranges are tried from nearest to farthest; with [0,500) and [500,1000), a station at
            // 500 m gets section 1.
            for (int i = 0; i < buildDistanceRanges().length; i++) {
                if (items.get(position).getDistance() >= buildDistanceRanges()[i].first
                        && items.get(position).getDistance() < buildDistanceRanges()[i].second) {
                    return i;
                }
            }
            // A station that fits no range is grouped under section 0.
            return 0;
        }

        @Override
        public Object[] getSections() {
            // The same ranges serve as the section objects for the list's section index.
            return buildDistanceRanges();
        }

    }

}
