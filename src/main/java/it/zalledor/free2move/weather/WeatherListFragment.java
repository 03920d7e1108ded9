/*
 * Lists weather POIs near the user's position, grouped into distance sections, and opens the one
 * the user taps. On creation it either starts a PoiListLoadTask for the first page or rebuilds the
 * adapter from results cached in SimplePoi. The DistanceSectionAdapter then fetches further pages
 * through loadPage, appending them both to its items and to that cache. Section headers and
 * indexes come from the configured weather radius values. A tapped item becomes the SimplePoi
 * selection: in two-pane layouts it is sent to selectionListener, and otherwise it is shown in a
 * WeatherDialog.
 */
package it.zalledor.free2move.weather;

import android.annotation.TargetApi;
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
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiPageTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class WeatherListFragment extends BaseListFragment {
    /**
     * Notified of tapped items only in two-pane layouts; while it is null there, a tap does not
     * update the SimplePoi selection.
     */
    PoiListener<GenericGeoPOI> selectionListener = null;

    /**
     * Holds whichever request was started last, the first-page task or a later-page task, so
     * loadPage and onDestroy can cancel it.
     */
    private PoiPageTask loadTask = null;
    private GenericGeoPOI selectedPoi = null;
    static WeatherListFragment newInstance() {
        final WeatherListFragment f = new WeatherListFragment();

        return f;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // A missing cache, a null list or an empty list all count as no cache and lead to a fresh
        // first-page request; without a known position nothing is loaded.
        if (SimplePoi.getInstance().weather.results == null || SimplePoi.getInstance().weather.results.second == null || SimplePoi.getInstance().weather.results.second.size() == 0) {
            if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
                final LatLng latLng = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
                // The shared weather state is cleared before PoiListLoadTask stores its first page
                // there.
                SimplePoi.getInstance().weather.clear();

                loadTask = new PoiListLoadTask(this,
                        AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
                        AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWeather").url,
                        latLng,
                        getActivity().getResources().getInteger(R.integer.parameters__page_size),
                        getResources().getBoolean(R.bool.parameters__use_post_method),
                        SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));

                loadTask.execute();
            }
        } else {
            final Pair<Integer, ArrayList<GenericGeoPOI>> gGP = SimplePoi.getInstance().weather.results;

            final LatLng latLng =
                    AppSettings.getInstance(getActivity().getApplicationContext())
                            .currentPosition.position;

            // Example: 45 cached items with a page size of 20 give ceil(45 / 20.0) = 3 pages; the
            // division in double keeps the fraction that integer division would drop.
            final int pageCount = (int) Math.ceil(gGP.second.size() / (double) getActivity().getResources().getInteger(R.integer.parameters__page_size));

            adapter = new DistanceSectionAdapter(gGP, latLng);

            adapter.pageCount = pageCount;
            adapter.init();

            listView.setAdapter(adapter);

            // The pinned header is inflated from the same layout whose
            // base_endless_item_header__header text updateHeader sets and hides.
            listView.setPinnedHeaderView(LayoutInflater.from(
                    getActivity()).inflate(
                    R.layout.base_endless_item_header,
                    listView, false));

            // if not complete page or single page or no pages at all we avoid
            // remote call at startup
            if (hasMorePages(gGP.first.intValue(),
                    pageCount)) {
                adapter.showLoadingFooter();
            } else {
                adapter.setNoMorePages();
            }

            // next line requires api level 11
            if (SimplePoi.getInstance().weather.selected != null && getResources().getBoolean(
                    R.bool.has_two_panes)) {
                // Only in two-pane layouts is the stored selection marked in the list.
                highlightCurrentPoi();
            }
        }

        // Registered after both branches, so taps work whether the list came from the cache or
        // from a new request.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // getItemAtPosition resolves the row through the adapter, so the cast relies on
                // the adapter holding GenericGeoPOI items.
                selectedPoi = (GenericGeoPOI) parent.getItemAtPosition(position);

                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (selectionListener != null) {
                        SimplePoi.getInstance().weather.selected = selectedPoi;
                        selectionListener.onPoiLoaded(selectedPoi);
                    }
                } else {
                    // The selection is stored before the dialog is shown, since
                    // WeatherDialog.newInstance takes no POI argument.
                    final BaseDialogFragment newFragment = WeatherDialog.newInstance();
                    SimplePoi.getInstance().weather.selected = selectedPoi;
                    newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });
    }

    @TargetApi(11)
    public void highlightCurrentPoi() {
        // indexOf relies on GenericGeoPOI equality and returns -1 when the selection is not in the
        // cached list.
        final int currIndex = (SimplePoi.getInstance().weather.results.second).indexOf(SimplePoi.getInstance().weather.selected);
        listView.setItemChecked(currIndex, true);

        // Scrolling to the row before the checked one leaves it one row below the top; example:
        // index 5 selects row 4, while index 0 or -1 does not scroll.
        if (currIndex >
                0) {
            listView.setSelection(currIndex - 1);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (!getResources().getBoolean(R.bool.has_two_panes)) {
            addMenuItems(menu);
        }
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Cancels the last started request, with interruption, when the fragment is destroyed.
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Adapter whose sections are the distance ranges; every section query rebuilds the ranges from
     * resources and scans the items linearly.
     */
    protected final class DistanceSectionAdapter extends BaseListAdapter<GenericGeoPOI> {
        /**
         * User position passed to each later-page request as its search center.
         */
        private LatLng userLocation = null;

        public DistanceSectionAdapter(final Pair<Integer, ArrayList<GenericGeoPOI>> poisList, final LatLng location) {
            super(poisList);

            userLocation = location;
        }

        /**
         * Builds n + 1 ranges from n radius values, in meters as the headers label them; example:
         * values 500, 1000, 2000 give (0,500), (500,1000), (1000,2000) and (2000,
         * Integer.MAX_VALUE). The array must hold at least one numeric string, or the first index
         * or Integer.valueOf fails.
         */
        private DistanceRange[] getDistanceRanges() {
            final String[] radiusValues = getResources().getStringArray(R.array.preferences__weather_radius_values);
            final DistanceRange[] distanceRanges = new DistanceRange[radiusValues.length + 1];

            distanceRanges[0] = new DistanceRange(0, Integer.valueOf(radiusValues[0]));
            for (int variable = 0; variable < radiusValues.length - 1; variable++) {
                distanceRanges[variable + 1] = new DistanceRange(Integer.valueOf(radiusValues[variable]), Integer.valueOf(radiusValues[variable + 1]));
            }
            // The open last range is marked by Integer.MAX_VALUE, which the header code checks to
            // pick the last-header format.
            distanceRanges[distanceRanges.length - 1] = new DistanceRange(Integer.valueOf(radiusValues[radiusValues.length - 1]), Integer.MAX_VALUE);
            return distanceRanges;
        }

        @Override
        public View getItemView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused; only when none is given is a new one inflated, without a
            // parent.
            if (v == null) {
                final LayoutInflater vi = getActivity().getLayoutInflater();
                v = vi.inflate(R.layout.poi_endless_item, null);
            }

            final TextView poiName = (TextView) v.findViewById(R.id.poi_endless_item__stop);
            final TextView poiDistance = (TextView) v.findViewById(R.id.poi_endless_item__distance);

            final GenericGeoPOI gGP = (GenericGeoPOI) getItem(position);

            poiName.setText(gGP.name);

            // Visibility is reset first because a recycled row may have been hidden for an earlier
            // item with distance 0.
            poiDistance.setVisibility(View.VISIBLE);
            // filter null/zero distances
            if (gGP.getDistance() == 0) {
                poiDistance.setVisibility(View.GONE);
            } else if (gGP.getDistance() > 1000) {
                // Above 1000 the distance is shown in kilometres with the configured decimal
                // pattern and the default locale's separators; example: 2350 is passed as 2.35 to
                // nf.format. Exactly 1000 still falls to the meter branch.
                final DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
                nf.applyPattern(getString(R.string.parameters__decimal_pattern));
                poiDistance.setText(
                        String.format(getString(R.string.global__list_poi_distance),
                                nf.format(gGP.getDistance() / 1000d),
                                getString(R.string.preferences__decimal_system_kilometers)));
            } else {
                // Meters are truncated to an int; example: 999.7 is shown as 999.
                poiDistance.setText(
                        String.format(getString(R.string.global__list_poi_distance),
                                (int) gGP.getDistance(),
                                getString(R.string.preferences__decimal_system_meters)));
            }

            return v;
        }

        @Override
        protected void loadPage(final int page) {
            // cancel the running request and load the requested page

            if (loadTask != null) {
                // Cancelling without interruption lets the old request run on; in its success
                // branch onResults checks isCancelled before appending anything.
                loadTask.cancel(false);
            }

            // The anonymous task uses the same city bounds, service, page size and signature as
            // the first-page task, but with the requested page and its own result handling.
            loadTask = new PoiPageTask(
                    AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
                    AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWeather").url,
                    userLocation, page,
                    getActivity().getResources().getInteger(R.integer.parameters__page_size),
                    139,
                    getResources().getBoolean(R.bool.parameters__use_post_method),
                    SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

                @Override
                protected void onResults(final Pair<Integer, ArrayList<GenericGeoPOI>> result) {
                    // A non-null result with a positive count is a page to append; anything else
                    // ends loading and shows the empty view, with the retrieve-error text set when
                    // the result is null.
                    if (result != null && result.first > 0) {
                        adapter.notifyDataSetChanged();

                        if (isCancelled()) {
                            return;
                        }

                        // append result list
                        items.addAll(result.second);

                        // The SimplePoi cache grows as well, so a recreated fragment rebuilds the
                        // whole list and its page count from it.
                        SimplePoi.getInstance().weather.results.second.addAll(result.second);

                        // The adapter advances once per appended page, and then hasMorePages,
                        // given the result's count and this page number, decides whether the
                        // loading footer stays.
                        nextPage();
                        listView.requestLayout();

                        // check complete page
                        // condition
                        if (hasMorePages(result.first
                                .intValue(), page)) {
                            listView.getLoadingView().setVisibility(View.VISIBLE);
                            showLoadingFooter();
                        } else {
                            // end of data collection
                            setNoMorePages();
                        }
                    } else {
                        // end of data collection
                        if (result != null) {
                            getActivity().findViewById(R.id.no_items_found).setVisibility(
                                    View.VISIBLE);
                        } else {
                            ((TextView) getActivity().findViewById(R.id.no_items_found))
                                    .setText(R.string.
                                            global__retrive_data_error);
                            getActivity().findViewById(R.id.no_items_found).setVisibility(
                                    View.VISIBLE);
                        }
                    }
                }

                // Left empty, unlike PoiListLoadTask, so a later-page request does not open the
                // no-network dialog from runSearch.
                @Override
                protected void runSearch() {
                    // intentionally left empty
                }
            };

            loadTask.execute();
        }

        @Override
        public void bindSectionHeader(final View view, final int position) {
            final TextView tvHeader = (TextView) view;

            // The last range has no upper bound, so it uses the last-header format with only its
            // lower bound; every other section shows its lower and upper bound, each with the
            // meters unit.
            if (getDistanceRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
                tvHeader.setText(String.format(getString(R.string.global__list_last_header),
                        getDistanceRanges()[getSectionForPosition(position)].first,
                        getString(R.string.preferences__decimal_system_meters)));
            } else {
                tvHeader.setText(String.format(getString(R.string.global__list_header),
                        getDistanceRanges()[getSectionForPosition(position)].first,
                        getString(R.string.preferences__decimal_system_meters),
                        getDistanceRanges()[getSectionForPosition(position)].second,
                        getString(R.string.preferences__decimal_system_meters)));
            }
        }

        @Override
        protected void updateHeader(final View hdrView, final int position, final boolean visible) {
            // When hidden, the header view is collapsed with GONE; when shown, it gets the same
            // text as bindSectionHeader would set.
            if (visible) {
                hdrView.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);

                final TextView tvHeader = (TextView) hdrView.findViewById(R.id.base_endless_item_header__header);

                if (getDistanceRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
                    tvHeader.setText(String.format(getString(R.string.global__list_last_header),
                            getDistanceRanges()[getSectionForPosition(position)].first,
                            getString(R.string.preferences__decimal_system_meters)));
                } else {
                    tvHeader.setText(String.format(getString(R.string.global__list_header),
                            getDistanceRanges()[getSectionForPosition(position)].first,
                            getString(R.string.preferences__decimal_system_meters),
                            getDistanceRanges()[getSectionForPosition(position)].second,
                            getString(R.string.preferences__decimal_system_meters)));
                }
            } else {
                hdrView.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
            }
        }

        @Override
        public int getPositionForSection(final int section) {
            // Clamps the section into the valid range indexes; example: with 4 ranges, -2 becomes
            // 0 and 7 becomes 3.
            int correctedSection = section < 0 ? 0 : section;
            correctedSection = correctedSection >= getDistanceRanges().length ? getDistanceRanges().length - 1 : correctedSection;

            // Returns the first item whose distance lies strictly between the range bounds, or 0
            // when none does; the items are not assumed to be sorted.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getDistance() > getDistanceRanges()[correctedSection].first
                        && items.get(i).getDistance() < getDistanceRanges()[correctedSection].second) {
                    return i;
                }

            }

            return 0;
        }

        @Override
        public int getSectionForPosition(final int position) {
            // A distance equal to a bound, such as 500 with ranges (0,500) and (500,1000), or a
            // distance of 0, matches no range and falls back to section 0.
            for (int index = 0; index < getDistanceRanges().length; index++) {
                if (items.get(position).getDistance() > getDistanceRanges()[index].first
                        && items.get(position).getDistance() < getDistanceRanges()[index].second) {
                    return index;
                }
            }

            return 0;
        }

        @Override
        public Object[] getSections() {
            // Section indexes returned by getSectionForPosition are indexes into this array.
            return getDistanceRanges();
        }
    }

    /**
     * Pair of lower and upper distance bounds in meters; an upper bound of Integer.MAX_VALUE marks
     * the last, open range.
     */
    public final class DistanceRange extends Pair<Integer, Integer> {
        public DistanceRange(final Integer first, final Integer second) {
            super(first, second);
        }
    }
}
