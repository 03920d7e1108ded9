/*
 * Shows cams as an endless, paged list grouped into distance sections, each row showing the cam
 * name and its distance in meters or kilometers. On first creation with a current position, it
 * clears the shared cam store, loads page 1 through a background task and installs an adapter
 * built from that page. The adapter's loadPage then appends later pages both to its own items and
 * to the shared results. When the shared store already holds cams, the adapter is rebuilt from
 * them and the number of loaded pages is derived from their count. A row click sets the shared
 * selection, then either notifies the listener on two-pane layouts or opens a cam dialog.
 */
package it.zalledor.free2move.cam;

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

import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.cam.CamPairTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class CamListFragment extends BaseListFragment {
    /**
     * Lower and upper distance bound of one section. Both bounds are compared strictly by the
     * section lookups, and a second bound of Integer.MAX_VALUE marks the open last range.
     */
    public final class DistanceRange extends Pair<Integer, Integer> {
        public DistanceRange(Integer from, Integer to) {
            super(from, to);
        }
    }

    /**
     * Adapter over the loaded cams that groups rows by the configured radii and fetches further
     * pages from the paged cam service around location.
     */
    protected final class CamListAdapter extends BaseListFragment.BaseListAdapter<Cam> {
        private LatLng location;

        public CamListAdapter(Pair<Integer, ArrayList<Cam>> pair, LatLng latlng) {
            super(pair);
            this.location = null;
            this.location = latlng;
        }

        // One range from 0 to the first configured radius, one between each pair of radii
        // and an open-ended last one.
        private DistanceRange[] getRadiusRanges() {
            int i = 0;
            // Rebuilt from the resource array on every call, and the header and section methods
            // call it several times per row. An example with radii {a, b, c} yields four slots:
            // [0,a], [a,b], [b,c] and [c,MAX_VALUE].
            String as[] = getResources().getStringArray(R.array.preferences__cam_radius_values);
            DistanceRange adistancerange[] = new DistanceRange[1 + as.length];
            adistancerange[0] = new DistanceRange(Integer.valueOf(0), Integer.valueOf(as[0]));
            do {
                // After the last pair of neighbouring radii, the last slot gets the open range
                // ending at Integer.MAX_VALUE. bindSectionHeader and updateHeader
                // check for that sentinel to pick the "last" header text.
                if (i >= -1 + as.length) {
                    adistancerange[-1 + adistancerange.length] = new DistanceRange(Integer.valueOf(as[-1 + as.length]),
                                                                                   Integer.valueOf(Integer.MAX_VALUE));
                    return adistancerange;
                }
                // Slot i+1 pairs radius i with radius i+1, so slot 0 stays the range starting at
                // zero.
                adistancerange[i + 1] = new DistanceRange(Integer.valueOf(as[i]), Integer.valueOf(as[i + 1]));
                i++;
            } while (true);
        }

        @Override
        public final View getItemView(int position, View convertView, ViewGroup parent) {
            View row;
            // A recycled row is reused as is, so every field set below must be set on each call.
            if (convertView == null) {
                row = getActivity().getLayoutInflater()
                                     .inflate(R.layout.poi_endless_item, null);
            } else {
                row = convertView;
            }
            TextView nameView = (TextView) row.findViewById(R.id.poi_endless_item__stop);
            TextView distanceView = (TextView) row.findViewById(R.id.poi_endless_item__distance);
            Cam cam = (Cam) getItem(position);
            nameView.setText(cam.name);
            // A distance of exactly zero hides the distance label. The view may be recycled, so
            // the label is made visible again first.
            distanceView.setVisibility(View.VISIBLE);
            if (cam.getDistance() == 0.0D) {
                distanceView.setVisibility(View.GONE);
            } else if (cam.getDistance() > 1000D) {
                DecimalFormat decimalformat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
                decimalformat.applyPattern(getString(R.string.parameters__decimal_pattern));
                distanceView.setText(String.format(getString(R.string.global__list_poi_distance), new Object[]{
                                                    decimalformat.format(cam.getDistance() / 1000D),
                                                    getString(R.string.preferences__decimal_system_kilometers)
                                                }));
            } else {
                // Up to 1000 meters the distance is cast to whole meters, dropping the fraction,
                // so 999.7 shows as 999 followed by the meters label.
                distanceView.setText(String.format(getString(R.string.global__list_poi_distance), new Object[]{
                                                    Integer.valueOf((int) cam.getDistance()),
                                                    getString(R.string.preferences__decimal_system_meters)
                                                }));
            }
            return row;
        }

        @Override
        protected final void loadPage(final int pageToLoad) {
            // loader is the fragment's field, shared with the first-page task and cancelled in
            // onDestroy. A task running from an earlier request is cancelled here without
            // interruption, and a cancelled task returns from onResults before adding any items.
            if (loader != null) {
                loader.cancel(false);
            }
            // Requests the given page of the paged cam service within the current city's bounds
            // around location. It uses the configured page size and HTTP method, and signs the
            // request with a time signature derived from the configured password.
            loader = new CamPairTask(AppSettings.getInstance(getActivity())
                                     .getCurrentCity().bounds, AppSettings.getInstance(getActivity())
                                     .getCurrentCity().getService("PagedCams").url, location, pageToLoad,
                                     getActivity().getResources().getInteger(R.integer.parameters__page_size), getResources()
                                     .getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(getString(
                                                                                                      R.string.parameters__authentication_password))) {
                @Override
                protected final void onPostExecute(Object obj) {
                    // The raw task result is cast to the pair of total count and cams and routed
                    // to onResults.
                    onResults((Pair<Integer, ArrayList<Cam>>) obj);
                }

                @Override
                protected final void onResults(Pair<Integer, ArrayList<Cam>> pair1) {
                    if (pair1 != null) {
                        if (isCancelled()) {
                            return;
                        }
                        // New cams go both into this adapter and into the shared results. A
                        // recreated fragment rebuilds its list from the shared results.
                        CamListAdapter.this.items.addAll(pair1.second);
                        SimplePoi.getInstance().cams.results.second.addAll(pair1.second);
                        nextPage();
                        listView.requestLayout();
                        // The count in pair1.first and the page just loaded decide whether the
                        // loading footer stays visible for another page or paging ends.
                        if (hasMorePages(((Integer) pair1.first).intValue(), pageToLoad)) {
                            listView.getLoadingView()
                                    .setVisibility(View.VISIBLE);
                            showLoadingFooter();
                        } else {
                            setNoMorePages();
                        }
                        CamListFragment camlistfragment = CamListFragment.this;
                        SimplePoi.getInstance();
                        // Re-applies the shared selection now that the list has grown.
                        camlistfragment.scrollToSelectedCam();
                        return;
                    } else {
                        // A null result counts as a network failure, and runSearch shows the
                        // no-network dialog.
                        runSearch();
                        return;
                    }
                }

                @Override
                protected final void runSearch() {
                    showNoNetworkDialog();
                }
            };
            loader.execute(new Void[0]);
        }

        @Override
        public final void bindSectionHeader(View view, int position) {
            TextView textview = (TextView) view;
            // The open last range shows only its lower bound with the last-header text. Any other
            // range fills the header pattern with both bounds, each followed by the meters label.
            // For example, range [500,1000] gives 500, meters, 1000, meters.
            if (((DistanceRange) getRadiusRanges()[getSectionForPosition(position)]).second.intValue() == Integer.MAX_VALUE) {
                textview.setText(String.format(getString(R.string.global__list_last_header), new Object[]{
                                                   getRadiusRanges()[getSectionForPosition(position)].first,
                                                   getString(R.string.preferences__decimal_system_meters)
                                               }));
                return;
            } else {
                textview.setText(String.format(getString(R.string.global__list_header), new Object[]{
                                                   getRadiusRanges()[getSectionForPosition(position)].first,
                                                   getString(R.string.preferences__decimal_system_meters),
                                                   getRadiusRanges()[getSectionForPosition(position)].second,
                                                   getString(R.string.preferences__decimal_system_meters)
                                               }));
                return;
            }
        }

        @Override
        protected final void updateHeader(View view, int position, boolean displayHeader) {
            // Pinned header handling: the header is hidden when displayHeader is false, otherwise
            // it gets the same text that bindSectionHeader would give for this position.
            if (displayHeader) {
                view.findViewById(R.id.base_endless_item_header__header)
                .setVisibility(View.VISIBLE);
                TextView textview = (TextView) view.findViewById(R.id.base_endless_item_header__header);
                if (((DistanceRange) getRadiusRanges()[getSectionForPosition(position)]).second.intValue() == Integer.MAX_VALUE) {
                    textview.setText(String.format(getString(R.string.global__list_last_header), new Object[]{
                                                       getRadiusRanges()[getSectionForPosition(position)].first,
                                                              getString(R.string.preferences__decimal_system_meters)
                                                   }));
                    return;
                } else {
                    textview.setText(String.format(getString(R.string.global__list_header), new Object[]{
                                                       getRadiusRanges()[getSectionForPosition(position)].first,
                                                       getString(R.string.preferences__decimal_system_meters),
                                                       getRadiusRanges()[getSectionForPosition(position)].second,
                                                       getString(R.string.preferences__decimal_system_meters)
                                                   }));
                    return;
                }
            } else {
                view.findViewById(R.id.base_endless_item_header__header)
                .setVisibility(View.GONE);
                return;
            }
        }

        @Override
        public final int getPositionForSection(int section) {
            // The section is clamped into 0 to ranges-1. With four ranges, section 7 becomes 3 and
            // -2 becomes 0.
            int i = section;
            if (i < 0) {
                i = 0;
            }
            if (i >= getRadiusRanges().length) {
                i = -1 + getRadiusRanges().length;
            }
            // Scans the items in order and returns the first whose distance lies strictly inside
            // the range. It returns 0 when no item does.
            for (int j = 0; j < items.size(); j++) {
                if (((Cam) items.get(j)).getDistance() > (double) ((Integer) getRadiusRanges()[i].first).intValue() &&
                    ((Cam) items.get(j)).getDistance() < (double) ((Integer) getRadiusRanges()[i].second).intValue()) {
                    return j;
                }
            }

            return 0;
        }

        @Override
        public final int getSectionForPosition(int position) {
            // Returns the first range that strictly contains the item's distance. A distance equal
            // to a boundary, for example exactly 500 with ranges [0,500] and [500,1000], matches
            // no range and ends up in section 0, as does a distance of zero.
            for (int i = 0; i < getRadiusRanges().length; i++) {
                if (((Cam) items.get(position)).getDistance() > (double) ((Integer) getRadiusRanges()[i].first).intValue() &&
                    ((Cam) items.get(position)).getDistance() < (double) ((Integer) getRadiusRanges()[i].second).intValue()) {
                    return i;
                }
            }

            return 0;
        }

        @Override
        public final Object[] getSections() {
            // The range objects themselves serve as the section objects.
            return getRadiusRanges();
        }
    }


    /**
     * Latest request, either the first-page task or the adapter's most recent page task. Cancelled
     * with interruption in onDestroy.
     */
    private CamPairTask loader;
    /**
     * Receives clicked cams on two-pane layouts. While it is null, a click there neither sets the
     * shared selection nor does anything else.
     */
    PoiListener<Cam> listener;
    private Cam selectedCam;

    public CamListFragment() {
        loader = null;
        listener = null;
        selectedCam = null;
    }

    static CamListFragment newInstance() {
        return new CamListFragment();
    }

    @TargetApi(11)
    public final void scrollToSelectedCam() {
        // The index in the shared results is used as the list position. The adapter and the shared
        // results receive the same cams in the same order, from the first page onward.
        ArrayList arraylist = SimplePoi.getInstance().cams.results.second;
        Cam camselected = SimplePoi.getInstance().cams.selected;
        int i = arraylist.indexOf(camselected);
        listView.setItemChecked(i, true);
        // Keep the row above the selected cam in view.
        if (i > 0) {
            listView.setSelection(-1 + i);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedinstancestate) {
        super.onActivityCreated(savedinstancestate);
        setHasOptionsMenu(true);
        // A first page is fetched only when the shared store holds no cams. Otherwise the list is
        // rebuilt from the stored ones without a network call.
        if (SimplePoi.getInstance().cams.results == null || SimplePoi.getInstance().cams.results.second == null ||
            SimplePoi.getInstance().cams.results.second.size() == 0) {
            // Without a current position this method installs no adapter and starts no request.
            if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
                LatLng latlng1 = AppSettings.getInstance(getActivity().getApplicationContext())
                                  .currentPosition.position;
                // Clears the shared cam store before the new search so that old results are not
                // mixed with page 1.
                SimplePoi.getInstance().cams.clear();
                // Page 1 around the current position, with the same service, page size, method and
                // signature as the adapter's later pages.
                loader = new CamPairTask(AppSettings.getInstance(getActivity())
                                         .getCurrentCity().bounds, AppSettings.getInstance(getActivity())
                                         .getCurrentCity().getService("PagedCams").url, latlng1, 1,
                                         getActivity().getResources().getInteger(R.integer.parameters__page_size), getResources()
                                         .getBoolean(R.bool.parameters__use_post_method), SignatureUtils
                                         .computeTimeSignature(getString(R.string.parameters__authentication_password))) {
                    @Override
                    protected final void onBeforeSearch() {
                        // Shows the loading view while the first page loads, if the activity
                        // layout has one.
                        if ((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
                            ((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading))
                            .setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    protected final void onPostExecute(Object obj) {
                        onResults((Pair<Integer, ArrayList<Cam>>) obj);
                    }

                    @Override
                    protected final void onResults(Pair<Integer, ArrayList<Cam>> pair1) {
                        super.onResults(pair1);
                        if (pair1 != null) {
                            // The first page is stored as the shared results, and the adapter is
                            // built around the center used by the task.
                            SimplePoi.getInstance().cams.setResults(pair1);
                            adapter = new CamListAdapter(pair1, center);
                            listView.setAdapter(adapter);
                            // pair1.first selects the outcome. -1 shows the retrieve-error text
                            // and stops paging, 0 shows the empty-list message and stops paging,
                            // and any other count hides the message and shows the loading footer
                            // for further pages.
                            if (((Integer) pair1.first).intValue() == -1) {
                                ((TextView) getActivity().findViewById(R.id.no_items_found))
                                .setVisibility(View.VISIBLE);
                                ((TextView) getActivity().findViewById(R.id.no_items_found))
                                .setText(R.string.global__retrive_data_error);
                                adapter.setNoMorePages();
                            } else if (((Integer) pair1.first).intValue() == 0) {
                                ((TextView) getActivity().findViewById(R.id.no_items_found))
                                .setVisibility(View.VISIBLE);
                                adapter.setNoMorePages();
                            } else {
                                ((TextView) getActivity().findViewById(R.id.no_items_found))
                                .setVisibility(View.GONE);
                                adapter.showLoadingFooter();
                            }
                        } else {
                            // A null result shows the no-network dialog and leaves the list
                            // without a new adapter.
                            showNoNetworkDialog();
                        }
                    }

                    @Override
                    public final void onSearchFinished() {
                        // Hides the loading view again once the search is over, if the layout has
                        // one.
                        if ((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
                            ((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading))
                            .setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected final void runSearch() {
                        showNoNetworkDialog();
                    }
                };
                loader.execute(new Void[0]);
            }
        } else {
            // Reuse path: the adapter is built from the stored pair at the current position.
            Pair<Integer, ArrayList<Cam>> pair = (Pair<Integer, ArrayList<Cam>>) SimplePoi.getInstance().cams
                    .results;
            LatLng latlng = AppSettings.getInstance(getActivity()
                                 .getApplicationContext())
                                 .currentPosition.position;
            adapter = new CamListAdapter(pair, latlng);
            // Pages already loaded, rounded up. For example, 45 stored cams with a page size of 20
            // give ceil(2.25) = 3.
            int i = (int) Math.ceil((double) ((ArrayList) pair.second).size() / Double.valueOf(getActivity().getResources()
                                    .getInteger(R.integer.parameters__page_size)));
            adapter.pageCount = i;
            adapter.init();
            listView.setAdapter(adapter);
            // The pinned header view is the one that updateHeader fills while scrolling.
            listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.base_endless_item_header, listView, false));
            // Total count and loaded pages decide whether more pages can be requested.
            if (hasMorePages(((Integer) pair.first).intValue(), i)) {
                adapter.showLoadingFooter();
            } else {
                adapter.setNoMorePages();
            }
            // Only two-pane layouts scroll back to the stored selection on restore.
            if (SimplePoi.getInstance().cams.selected != null && getResources().getBoolean(R.bool.has_two_panes)) {
                scrollToSelectedCam();
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView parent, View view, int position, long id) {
                selectedCam = (Cam) parent.getItemAtPosition(position);
                // On two-pane layouts the clicked cam becomes the shared selection and goes to the
                // listener, but only when a listener is set. On single-pane layouts the selection
                // is stored before a CamDialog is shown.
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    if (listener != null) {
                        SimplePoi.getInstance().cams.selected = selectedCam;
                        listener.onPoiLoaded(selectedCam);
                    }
                    return;
                }
                BaseDialogFragment basedialogfragment = CamDialog.newInstance();
                SimplePoi.getInstance().cams.selected = selectedCam;
                basedialogfragment.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedinstancestate) {
        super.onCreate(savedinstancestate);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        // Menu items are added only on single-pane layouts.
        if (!getResources().getBoolean(R.bool.has_two_panes)) {
            addMenuItems(menu);
        }
    }

    @Override
    public final void onDestroy() {
        // Cancels, with interruption, whichever request the fragment or its adapter started last.
        if (loader != null) {
            loader.cancel(true);
        }
        super.onDestroy();
    }
}
