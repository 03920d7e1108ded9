/*
 * Lists electronic gates page by page, grouped into distance bands around a position, and keeps
 * everything it loads in the shared SimplePoi.electronicGates cache. When that cache is empty,
 * onActivityCreated starts a PoiPageTask for page 1; otherwise it rebuilds the SectionedPoiAdapter
 * from the cache without any request. The adapter's loadPage fetches each later page and appends
 * it both to its own items and to the cache, so a recreated fragment starts with every page
 * already loaded. A click first stores the item as the shared selection, then hands it to the
 * listener in two-pane layouts or to a details dialog in one-pane layouts.
 */
package it.zalledor.free2move.electronicgate;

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
import com.foound.widget.AmazingListView;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiPageTask;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class ElectronicGateListFragment
extends BaseListFragment {
    /**
     * Current page request. Each loadPage replaces it, and onDestroy cancels it.
     */
    private PoiPageTask loadTask = null;
    /**
     * Told about a click only in two-pane layouts. If it is null there, a click only updates
     * selectedPoi.
     */
    PoiListener<GenericGeoPOI> listener = null;
    private GenericGeoPOI selectedPoi = null;

    static ElectronicGateListFragment newInstance() {
        return new ElectronicGateListFragment();
    }

    /**
     * Checks the row of the shared selection and scrolls the list so the row above it is at the
     * top. For example, position 5 is checked and setSelection(4) is called, while position 0 is
     * checked with no scrolling.
     */
    @TargetApi(value=11)
    public final void highlightSelectedItem() {
        // The selection is the shared selected value; indexOf gives -1 when it is not in the
        // cached list, and setItemChecked then receives -1.
        int position = SimplePoi.getInstance().electronicGates.results.second.indexOf(SimplePoi.getInstance().electronicGates.selected);
        this.listView.setItemChecked(position, true);
        if (position <= 0) return;
        AmazingListView amazingListView = this.listView;
        amazingListView.setSelection(position - 1);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The cache counts as empty when results, its list, or the list's size is null or zero; a
        // network request is made only in that case.
        if (SimplePoi.getInstance().electronicGates.results == null || SimplePoi.getInstance().electronicGates.results.second == null || SimplePoi.getInstance().electronicGates.results.second.size() == 0) {
            // Without a known position nothing is requested, and the list is left with no adapter.
            if (AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition != null) {
                LatLng currentPosition = AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition.position;
                // Resets the shared cache before the first page is requested.
                SimplePoi.getInstance().electronicGates.clear();
                // Requests page 1 around the current position, using the configured page size. The
                // signature is computed from the password resource at the moment the task is
                // built.
                this.loadTask = new PoiPageTask(AppSettings.getInstance(this.getActivity()).getCurrentCity().bounds, AppSettings.getInstance(this.getActivity()).getCurrentCity().getService("PagedElectronicGate").url, currentPosition, 1, this.getActivity().getResources().getInteger(R.integer.parameters__page_size), 122, this.getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(this.getString(R.string.parameters__authentication_password))){

                    @Override
                    protected final void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> pair) {
                        super.onResults(pair);
                        if (pair != null) {
                            // The first page replaces the cached results. The task's center
                            // becomes the adapter's origin, from which later pages are requested.
                            SimplePoi.getInstance().electronicGates.setResults(pair);
                            ElectronicGateListFragment.this.adapter = ElectronicGateListFragment.this.new SectionedPoiAdapter(pair, this.center);
                            ElectronicGateListFragment.this.listView.setAdapter(ElectronicGateListFragment.this.adapter);
                            // pair.first of -1 marks a failed fetch and 0 an empty one, and both
                            // stop paging. Any other value hides the empty message and shows the
                            // loading footer so the next page can load.
                            if (pair.first == -1) {
                                ((TextView)ElectronicGateListFragment.this.getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                                ((TextView)ElectronicGateListFragment.this.getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
                                ElectronicGateListFragment.this.adapter.setNoMorePages();
                            } else if (pair.first == 0) {
                                ((TextView)ElectronicGateListFragment.this.getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                                ElectronicGateListFragment.this.adapter.setNoMorePages();
                            } else {
                                ((TextView)ElectronicGateListFragment.this.getActivity().findViewById(R.id.no_items_found)).setVisibility(View.GONE);
                                ElectronicGateListFragment.this.adapter.showLoadingFooter();
                            }
                        } else {
                            // A null pair means no response at all, so the no-network dialog is
                            // shown instead of the empty message.
                            ElectronicGateListFragment.this.showNoNetworkDialog();
                        }
                    }

                    @Override
                    protected final void runSearch() {
                        ElectronicGateListFragment.this.showNoNetworkDialog();
                    }

                    @Override
                    public final void onSearchFinished() {
                        // The loading view is looked up in the activity and may be missing from
                        // the current layout, so both callbacks check for null.
                        if (ElectronicGateListFragment.this.getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
                            ElectronicGateListFragment.this.getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected final void onBeforeSearch() {
                        if (ElectronicGateListFragment.this.getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
                            ElectronicGateListFragment.this.getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.VISIBLE);
                        }
                    }
                };
                this.loadTask.execute(new Void[0]);
            }
        } else {
            Pair pair = SimplePoi.getInstance().electronicGates.results;
            LatLng currentPosition = AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition.position;
            // The page count comes from the number of cached items. For example, 45 items with a
            // page size of 20 give ceil(45 / 20.0) = 3. The Double divisor prevents integer
            // division, which would give 2.
            int pages = (int)Math.ceil(((ArrayList)pair.second).size() / Double.valueOf(this.getActivity().getResources().getInteger(R.integer.parameters__page_size)));
            // On this cached path, distances are shown from the current position, not from the
            // center of the original request.
            this.adapter = new SectionedPoiAdapter(pair, currentPosition);
            this.adapter.pageCount = pages;
            this.adapter.init();
            this.listView.setAdapter(this.adapter);
            // Inflates the pinned header with the list as its parent but does not attach it, so
            // the list positions it itself.
            this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.base_endless_item_header, this.listView, false));
            // hasMorePages compares the cached pair.first with the page count to choose between
            // the loading footer and the end of the list.
            if (this.hasMorePages(((Integer)pair.first).intValue(), pages)) {
                this.adapter.showLoadingFooter();
            } else {
                this.adapter.setNoMorePages();
            }
            // The selection is highlighted only in two-pane layouts.
            if (SimplePoi.getInstance().electronicGates.selected != null && this.getResources().getBoolean(R.bool.has_two_panes)) {
                this.highlightSelectedItem();
            }
        }
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ElectronicGateListFragment.this.selectedPoi = (GenericGeoPOI)parent.getItemAtPosition(position);
                if (ElectronicGateListFragment.this.getResources().getBoolean(R.bool.has_two_panes)) {
                    if (ElectronicGateListFragment.this.listener != null) {
                        // selected is set before the listener or dialog runs, because both read
                        // the selection from SimplePoi.
                        SimplePoi.getInstance().electronicGates.selected = ElectronicGateListFragment.this.selectedPoi;
                        ElectronicGateListFragment.this.listener.onPoiLoaded(ElectronicGateListFragment.this.selectedPoi);
                    }
                } else {
                    BaseDialogFragment dialog = ElectronicGateDetailsFragment.newInstance();
                    SimplePoi.getInstance().electronicGates.selected = ElectronicGateListFragment.this.selectedPoi;
                    dialog.show(ElectronicGateListFragment.this.getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Menu items are added only in single-pane layouts.
        if (!this.getResources().getBoolean(R.bool.has_two_panes)) {
            this.addMenuItems(menu);
        }
    }

    @Override
    public final void onDestroy() {
        if (this.loadTask != null) {
            // Stops a page request that is still running when the fragment is destroyed.
            this.loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * A distance band in meters. first is the inclusive lower bound and second the exclusive upper
     * bound; Integer.MAX_VALUE marks the open last band.
     */
    public final class DistanceRange
    extends Pair<Integer, Integer> {
        public DistanceRange(Integer from, Integer to) {
            super(from, to);
        }
    }

    protected final class SectionedPoiAdapter
    extends BaseListAdapter<GenericGeoPOI> {
        /**
         * Point that distances are measured from. Every later page request reuses it.
         */
        private LatLng origin = null;

        public SectionedPoiAdapter(Pair<Integer, ArrayList<GenericGeoPOI>> pair, LatLng latLng) {
            super(pair);
            this.origin = latLng;
        }

        @Override
        public final View getItemView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new row otherwise.
            if (convertView == null) {
                convertView = ElectronicGateListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.poi_endless_item, null);
            }
            TextView textView = (TextView)convertView.findViewById(R.id.poi_endless_item__stop);
            TextView textView2 = (TextView)convertView.findViewById(R.id.poi_endless_item__distance);
            GenericGeoPOI poiSignStop = (GenericGeoPOI)this.getItem(position);
            textView.setText(poiSignStop.name);
            // A distance of exactly 0.0 hides the distance text completely.
            if (poiSignStop.getDistance() == 0.0) {
                textView2.setVisibility(View.GONE);
                return convertView;
            }
            textView2.setVisibility(View.VISIBLE);
            // Above 1000 m the distance is shown in kilometers using the pattern resource; for
            // example, 2500.0 is formatted as 2.5. Distances of 1000 m or less are shown as whole
            // meters, truncated by the int cast, so 850.7 shows as 850.
            if (poiSignStop.getDistance() > 1000.0) {
                DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());
                decimalFormat.applyPattern(ElectronicGateListFragment.this.getString(R.string.parameters__decimal_pattern));
                textView2.setText(String.format(ElectronicGateListFragment.this.getString(R.string.global__list_poi_distance), new Object[]{decimalFormat.format(poiSignStop.getDistance() / 1000.0), ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_kilometers)}));
                return convertView;
            }
            textView2.setText(String.format(ElectronicGateListFragment.this.getString(R.string.global__list_poi_distance), new Object[]{(int)poiSignStop.getDistance(), ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_meters)}));
            return convertView;
        }

        /**
         * Builds one band per radius value plus a final open band, parsing the resource again on
         * every call. For example, values 500, 1000, 2000 give [0,500), [500,1000), [1000,2000)
         * and [2000,MAX_VALUE). The array needs at least one numeric entry, because entry 0 is
         * always read and Integer.valueOf throws on non-numeric text.
         */
        private DistanceRange[] buildRanges() {
            String[] stringArray = ElectronicGateListFragment.this.getResources().getStringArray(R.array.preferences__electronic_gate_radius_values);
            DistanceRange[] distanceRangeArray = new DistanceRange[stringArray.length + 1];
            distanceRangeArray[0] = new DistanceRange(0, Integer.valueOf(stringArray[0]));
            int n = 0;
            while (n < stringArray.length - 1) {
                distanceRangeArray[n + 1] = new DistanceRange(Integer.valueOf(stringArray[n]), Integer.valueOf(stringArray[n + 1]));
                ++n;
            }
            distanceRangeArray[distanceRangeArray.length - 1] = new DistanceRange(Integer.valueOf(stringArray[stringArray.length - 1]), Integer.MAX_VALUE);
            return distanceRangeArray;
        }

        @Override
        public final void bindSectionHeader(View view, int position) {
            TextView textView = (TextView)view;
            // The open last band has no upper bound to print, so it uses the last-header format
            // with only its lower bound.
            if (this.buildRanges()[this.getSectionForPosition(position)].second == Integer.MAX_VALUE) {
                textView.setText(String.format(ElectronicGateListFragment.this.getString(R.string.global__list_last_header), new Object[]{this.buildRanges()[this.getSectionForPosition(position)].first, ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_meters)}));
                return;
            }
            textView.setText(String.format(ElectronicGateListFragment.this.getString(R.string.global__list_header), new Object[]{this.buildRanges()[this.getSectionForPosition(position)].first, ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_meters), this.buildRanges()[this.getSectionForPosition(position)].second, ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_meters)}));
        }

        @Override
        protected final void updateHeader(View view, int position, boolean displayHeader) {
            // Writes the same text as bindSectionHeader into the pinned header. When displayHeader
            // is false, the header is only hidden.
            if (displayHeader) {
                view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);
                TextView textView = (TextView)view.findViewById(R.id.base_endless_item_header__header);
                if (this.buildRanges()[this.getSectionForPosition(position)].second == Integer.MAX_VALUE) {
                    textView.setText(String.format(ElectronicGateListFragment.this.getString(R.string.global__list_last_header), new Object[]{this.buildRanges()[this.getSectionForPosition(position)].first, ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_meters)}));
                    return;
                }
                textView.setText(String.format(ElectronicGateListFragment.this.getString(R.string.global__list_header), new Object[]{this.buildRanges()[this.getSectionForPosition(position)].first, ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_meters), this.buildRanges()[this.getSectionForPosition(position)].second, ElectronicGateListFragment.this.getString(R.string.preferences__decimal_system_meters)}));
                return;
            }
            view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
        }

        @Override
        public final int getSectionForPosition(int position) {
            // The lower bound is inclusive and the upper bound exclusive; a distance that matches
            // no band falls back to section 0.
            int section = 0;
            // With the example bands, an item at 750 m falls in section 1 and one at exactly 2000
            // m in section 3.
            while (section < this.buildRanges().length) {
                if (((GenericGeoPOI)this.items.get(position)).getDistance() >= (double)((Integer)this.buildRanges()[section].first).intValue() && ((GenericGeoPOI)this.items.get(position)).getDistance() < (double)((Integer)this.buildRanges()[section].second).intValue()) {
                    return section;
                }
                ++section;
            }
            return 0;
        }

        @Override
        public final Object[] getSections() {
            // The section objects are the band pairs themselves, rebuilt on every call.
            return this.buildRanges();
        }

        @Override
        protected final void loadPage(final int page) {
            // cancel(false) lets a running request finish but marks it as cancelled; that
            // request's onResults checks isCancelled before appending anything.
            if (ElectronicGateListFragment.this.loadTask != null) {
                ElectronicGateListFragment.this.loadTask.cancel(false);
            }
            // Later pages use the adapter's origin, so every page is measured from the same point.
            ElectronicGateListFragment.this.loadTask = new PoiPageTask(AppSettings.getInstance(ElectronicGateListFragment.this.getActivity()).getCurrentCity().bounds, AppSettings.getInstance(ElectronicGateListFragment.this.getActivity()).getCurrentCity().getService("PagedElectronicGate").url, this.origin, page, ElectronicGateListFragment.this.getActivity().getResources().getInteger(R.integer.parameters__page_size), 122, ElectronicGateListFragment.this.getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(ElectronicGateListFragment.this.getString(R.string.parameters__authentication_password))){

                @Override
                protected final void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> pair) {
                    // A null pair sets the error text and shows it. A status of 0 or below only
                    // reveals the message and keeps whatever text it already had.
                    if (pair == null || pair.first <= 0) {
                        if (pair != null) {
                            ElectronicGateListFragment.this.getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
                        } else {
                            ((TextView)ElectronicGateListFragment.this.getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
                            ElectronicGateListFragment.this.getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ElectronicGateListFragment.this.adapter.notifyDataSetChanged();
                        // A cancelled request appends nothing, so items from a replaced request
                        // are dropped.
                        if (this.isCancelled()) return;
                        SectionedPoiAdapter.this.items.addAll(pair.second);
                        // Appending to the cache as well keeps its size in step with the pages
                        // loaded; the page count on recreation is computed from that size.
                        SimplePoi.getInstance().electronicGates.results.second.addAll(pair.second);
                        SectionedPoiAdapter.this.nextPage();
                        ElectronicGateListFragment.this.listView.requestLayout();
                        // Here the number of the page just loaded is passed, whereas the cached
                        // path passes the page count.
                        if (ElectronicGateListFragment.this.hasMorePages(pair.first, page)) {
                            ElectronicGateListFragment.this.listView.getLoadingView().setVisibility(View.VISIBLE);
                            SectionedPoiAdapter.this.showLoadingFooter();
                        } else {
                            SectionedPoiAdapter.this.setNoMorePages();
                        }
                    }
                }

                @Override
                protected final void runSearch() {
                }
            };
            ElectronicGateListFragment.this.loadTask.execute(new Void[0]);
        }

        @Override
        public final int getPositionForSection(int sectionIndex) {
            // Clamps the requested section to the available bands: with four bands, -2 becomes 0
            // and 10 becomes 3. Returns the first item, in list order, that falls in that band, or
            // 0 when no item does.
            int index = sectionIndex < 0 ? 0 : sectionIndex;
            int section = index >= this.buildRanges().length ? this.buildRanges().length - 1 : index;
            int position = 0;
            while (position < this.items.size()) {
                if (((GenericGeoPOI)this.items.get(position)).getDistance() >= (double)((Integer)this.buildRanges()[section].first).intValue() && ((GenericGeoPOI)this.items.get(position)).getDistance() < (double)((Integer)this.buildRanges()[section].second).intValue()) {
                    return position;
                }
                ++position;
            }
            return 0;
        }
    }

}
