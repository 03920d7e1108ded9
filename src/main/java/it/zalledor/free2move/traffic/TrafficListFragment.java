/*
 * Builds a paged, sectioned list of traffic items fetched from the current city's "PagedTraffics"
 * service. When the activity is created, the fragment rebuilds the list from results already
 * cached in AppState. If there is no cache and a current position is known, it clears the cache
 * and starts a TrafficListTask for page 1. Later pages come from the adapter's loadPage, which
 * appends each page both to the adapter and to the shared AppState results. Rows are grouped into
 * distance sections built from a resource array of radius values. A click notifies
 * selectionListener in two-pane mode; otherwise it opens a feedback dialog whose JSON reply comes
 * back through onJsonResult.
 */
package it.zalledor.free2move.traffic;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.free2move.business.traffic.TrafficListTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficListFragment
    extends BaseListFragment
    implements JsonCallback
{
    /**
     * The single running list request. loadPage cancels it before replacing it, and onDestroy
     * cancels it.
     */
    private TrafficListTask trafficTask = null;
    /**
     * Package-visible hook notified of a clicked item, used only in two-pane mode. While it is
     * null, two-pane clicks neither store the selection nor notify anyone.
     */
    PoiListener<Traffic> selectionListener = null;

    /**
     * The most recently clicked item. Its POI id is passed to the feedback dialog.
     */
    private Traffic selectedTraffic = null;

    static TrafficListFragment newInstance()
    {
        final TrafficListFragment fragment = new TrafficListFragment();

        return fragment;
    }

    /**
     * A lower and upper distance bound. The section headers label both bounds in meters. An upper
     * bound of Integer.MAX_VALUE marks the open-ended last range.
     */
    public final class DistanceRange
        extends Pair<Integer, Integer>
    {
        public DistanceRange(final Integer first, final Integer last)
        {
            super(first, last);
        }
    }

    /**
     * Notified only once, for the first page loaded in onActivityCreated, and never for pages
     * fetched by loadPage.
     */
    protected PageListener<Traffic> pageListener = null;

    public final void setPageListener(final PageListener<Traffic> pageListener)
    {
        this.pageListener = pageListener;
    }

    /**
     * Adapter that shows traffic rows grouped by distance section. center is the position sent
     * with every later page request.
     */
    protected final class TrafficAdapter
        extends BaseListFragment.BaseListAdapter<Traffic>
    {
        private LatLng center = null;

        public TrafficAdapter(final Pair<Integer, ArrayList<Traffic>> data, final LatLng center)
        {
            super(data);

            this.center = center;
        }

        /**
         * Builds one range more than there are configured radius values. For example, values
         * {"500","1000","2000"} give (0,500), (500,1000), (1000,2000) and (2000,MAX_VALUE). The
         * array is re-read and re-parsed on every call. Each entry must parse as an integer, and
         * an empty array makes entries[0] throw.
         */
        private DistanceRange[] getRadiusRanges()
        {
            final String[] entries =
                    TrafficListFragment.this.getResources().getStringArray(R.array.preferences__traffic_radius_values);

            final DistanceRange[] ranges = new DistanceRange[entries.length + 1];

            ranges[0] = new DistanceRange(0, Integer.valueOf(entries[0]));
            for (int index = 0; index < entries.length - 1; index++)
            {
                ranges[index + 1] = new DistanceRange(Integer.valueOf(entries[index]),
                        Integer.valueOf(entries[index + 1]));
            }
            ranges[ranges.length - 1] =
                    new DistanceRange(Integer.valueOf(entries[entries.length - 1]), Integer.MAX_VALUE);

            return ranges;
        }

        /**
         * Reuses the recycled row when one is given and inflates poi_endless_item otherwise, then
         * fills in the description and distance.
         */
        @Override
        public final View getItemView(final int position, final View theConvertView, final ViewGroup parent)
        {
            View convertView = theConvertView;

            if (convertView == null)
            {
                convertView = TrafficListFragment.this.getActivity().getLayoutInflater()
                        .inflate(R.layout.poi_endless_item, null);
            }

            final TextView tvStop = (TextView) convertView.findViewById(R.id.poi_endless_item__stop);
            final TextView tvDistance = (TextView) convertView.findViewById(R.id.poi_endless_item__distance);

            final Traffic traffic = this.getItem(position);

            tvStop.setText(traffic.description);
            // A distance of exactly 0.0 hides the distance label entirely.
            if (traffic.getDistance() == 0.0)
            {
                tvDistance.setVisibility(View.GONE);
            }
            else
            {
                tvDistance.setVisibility(View.VISIBLE);
                // Distances above 1000 are shown in kilometers using the configured decimal
                // pattern, so 2500 is formatted from 2.5. Anything else is shown as whole meters,
                // with the fraction cut off, so 999.7 becomes 999.
                if (traffic.getDistance() > 1000)
                {
                    final DecimalFormat decimalFormat =
                            (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());

                    decimalFormat.applyPattern(TrafficListFragment.this.getString(R.string.parameters__decimal_pattern));
                    tvDistance.setText(String.format(TrafficListFragment.this
                            .getString(R.string.global__list_poi_distance),
                            decimalFormat.format(traffic.getDistance() / 1000),
                            TrafficListFragment.this.getString(R.string.preferences__decimal_system_kilometers)));
                }
                else
                {
                    tvDistance.setText(String.format(TrafficListFragment.this
                            .getString(R.string.global__list_poi_distance), (int) traffic.getDistance(),
                            TrafficListFragment.this.getString(R.string.preferences__decimal_system_meters)));
                }
            }

            return convertView;
        }

        @Override
        protected final void loadPage(final int nextPage)
        {
            // cancel(false) lets a running request finish without interrupting it; its results are
            // then dropped by the isCancelled check below.
            if (TrafficListFragment.this.trafficTask != null)
            {
                TrafficListFragment.this.trafficTask.cancel(false);
            }
            // The request uses the city bounds, the PagedTraffics URL, the stored center, the page
            // number, the configured page size, the POST flag and a time-based signature computed
            // from the configured password.
            TrafficListFragment.this.trafficTask = new TrafficListTask(
                    AppSettings.getInstance(TrafficListFragment.this.getActivity()).getCurrentCity().bounds,
                    AppSettings.getInstance(TrafficListFragment.this.getActivity()).getCurrentCity()
                            .getService("PagedTraffics").url,
                    this.center,
                    nextPage,
                    TrafficListFragment.this.getActivity().getResources()
                            .getInteger(R.integer.parameters__page_size),
                    TrafficListFragment.this.getResources()
                            .getBoolean(R.bool.parameters__use_post_method),
                    SignatureUtils.computeTimeSignature(TrafficListFragment.this
                            .getString(R.string.parameters__authentication_password)))
            {
                @Override
                protected final void onResults(final Pair<Integer, ArrayList<Traffic>> data)
                {
                    // A null result means the request failed, and it leads to the no-network
                    // dialog through runSearch.
                    if (data != null)
                    {
                        TrafficListFragment.this.adapter.notifyDataSetChanged();
                        // A task that was cancelled in the meantime does not append its page, so a
                        // superseded request cannot add duplicate rows.
                        if (!isCancelled())
                        {
                            TrafficAdapter.this.items.addAll(data.second);
                            // Mirrors the page into the shared AppState results, which
                            // onActivityCreated later uses to rebuild the list. This relies on
                            // results having been set by the first-page load.
                            AppState.getInstance().traffic.results.second.addAll(data.second);
                            TrafficAdapter.this.nextPage();
                            TrafficListFragment.this.listView.requestLayout();
                            // hasMorePages compares the total count from the response with the
                            // page just loaded to decide between showing the loading footer and
                            // ending paging.
                            if (TrafficListFragment.this.hasMorePages(data.first, nextPage))
                            {
                                TrafficListFragment.this.listView.getLoadingView().setVisibility(View.VISIBLE);
                                TrafficAdapter.this.showLoadingFooter();
                            }
                            else
                            {
                                TrafficAdapter.this.setNoMorePages();
                            }
                        }
                    }
                    else
                    {
                        this.runSearch();
                    }
                }

                @Override
                protected final void runSearch()
                {
                    TrafficListFragment.this.showNoNetworkDialog();
                }
            };
            TrafficListFragment.this.trafficTask.execute();
        }

        /**
         * The last, open-ended range uses the last-header text with only its lower bound. Every
         * other range shows both bounds in meters.
         */
        @Override
        public final void bindSectionHeader(final View view, final int position)
        {
            final TextView tvHeader = (TextView) view;

            if (this.getRadiusRanges()[this.getSectionForPosition(position)].second == Integer.MAX_VALUE)
            {
                tvHeader.setText(String.format(TrafficListFragment.this.getString(R.string.global__list_last_header),
                        this.getRadiusRanges()[this.getSectionForPosition(position)].first,
                        TrafficListFragment.this.getString(R.string.preferences__decimal_system_meters)));
            }
            else
            {
                tvHeader.setText(String.format(TrafficListFragment.this.getString(R.string.global__list_header),
                        this.getRadiusRanges()[this.getSectionForPosition(position)].first,
                        TrafficListFragment.this.getString(R.string.preferences__decimal_system_meters),
                        this.getRadiusRanges()[this.getSectionForPosition(position)].second,
                        TrafficListFragment.this.getString(R.string.preferences__decimal_system_meters)));
            }
        }

        /**
         * Same header text as bindSectionHeader, written to the header TextView inside view. The
         * header is hidden when visible is false.
         */
        @Override
        protected final void updateHeader(final View view, final int position, final boolean visible)
        {
            if (visible)
            {
                view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);

                final TextView tvHeader = (TextView) view.findViewById(R.id.base_endless_item_header__header);

                if (this.getRadiusRanges()[this.getSectionForPosition(position)].second == Integer.MAX_VALUE)
                {
                    tvHeader.setText(String.format(TrafficListFragment.this.getString(R.string.global__list_last_header),
                            this.getRadiusRanges()[this.getSectionForPosition(position)].first,
                            TrafficListFragment.this.getString(R.string.preferences__decimal_system_meters)));
                }
                else
                {
                    tvHeader.setText(String.format(TrafficListFragment.this.getString(R.string.global__list_header),
                            this.getRadiusRanges()[this.getSectionForPosition(position)].first,
                            TrafficListFragment.this.getString(R.string.preferences__decimal_system_meters),
                            this.getRadiusRanges()[this.getSectionForPosition(position)].second,
                            TrafficListFragment.this.getString(R.string.preferences__decimal_system_meters)));
                }
            }
            else
            {
                view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
            }
        }

        @Override
        public final int getPositionForSection(final int sectionIndex)
        {
            // Returns the index of the first item whose distance lies strictly between the
            // section's bounds, or 0 when no item does.
            int result = 0;
            int section = sectionIndex;

            // Out-of-range section indexes are clamped to the first or last range. For example,
            // with four ranges, -2 becomes 0 and 7 becomes 3.
            if (section < 0)
            {
                section = 0;
            }
            if (section >= this.getRadiusRanges().length)
            {
                section = this.getRadiusRanges().length - 1;
            }

            for (int index = 0; index < this.items.size(); index++)
            {
                // Both comparisons are strict, so an item lying exactly on a bound never matches.
                // With range (500,1000) and distances [100,700,800], the result is 1.
                if (this.items.get(index).getDistance() > this.getRadiusRanges()[section].first &&
                        this.items.get(index).getDistance() < this.getRadiusRanges()[section].second)
                {
                    result = index;
                    break;
                }
            }

            return result;
        }

        @Override
        public final int getSectionForPosition(final int position)
        {
            // Falls back to section 0 when no range strictly contains the distance, which is what
            // happens for a distance of 0 or one exactly on a bound. With ranges (0,500),
            // (500,1000), (1000,2000), a distance of 1500 gives 2, while exactly 500 gives 0.
            int result = 0;

            for (int index = 0; index < this.getRadiusRanges().length; index++)
            {
                if (this.items.get(position).getDistance() > this.getRadiusRanges()[index].first &&
                        this.items.get(position).getDistance() < this.getRadiusRanges()[index].second)
                {
                    result = index;
                    break;
                }
            }

            return result;
        }

        /**
         * The DistanceRange array itself serves as the section objects, so the section count is
         * the number of radius values plus one.
         */
        @Override
        public final Object[] getSections()
        {
            return this.getRadiusRanges();
        }
    }

    /**
     * Receives the reply from the feedback dialog, since the dialog's listener is set to this
     * fragment. The toast is posted to the UI thread. A null result or a false
     * "SendTmdataFeedbackResult" shows the not-sent message. A missing key throws JSONException,
     * which is printed, and then no toast appears.
     */
    @Override
    public final void onJsonResult(final JSONObject result)
    {
        this.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    String text = "";

                    if (result != null && result.getBoolean("SendTmdataFeedbackResult"))
                    {
                        text = TrafficListFragment.this.getString(R.string.global__feedback_sent);
                    }
                    else
                    {
                        text = TrafficListFragment.this.getString(R.string.global__feedback_not_sent);
                    }

                    Toast.makeText(TrafficListFragment.this.getActivity(), text, Toast.LENGTH_SHORT).show();
                }
                catch (final JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the row holding the selected item in the cached results. It then scrolls to the row
     * above it, so the selection is not pinned to the very top. For the first row (position 0) no
     * scrolling happens.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void selectTraffic()
    {
        // select the item in the list
        final int pos = AppState.getInstance().traffic.results.second
                .indexOf(AppState.getInstance().traffic.selected);

        this.listView.setItemChecked(pos, true);
        if (pos > 0)
        {
            this.listView.setSelection(pos - 1);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // set the fragment has option menu so we set the callback method for
        // the options menu creation
        this.setHasOptionsMenu(true);

        // This branch rebuilds the list from non-empty cached results without a network request.
        if (AppState.getInstance().traffic.results != null && AppState.getInstance().traffic.results.second != null &&
                AppState.getInstance().traffic.results.second.size() != 0)
        {
            final Pair<Integer, ArrayList<Traffic>> data = AppState.getInstance().traffic.results;
            final LatLng position =
                    AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition.position;

            // instantiate the traffic list adapter
            final int cnt = (int) Math.ceil((double) data.second.size() /
                    this.getActivity().getResources().getInteger(R.integer.parameters__page_size));

            this.adapter = new TrafficAdapter(data, position);
            this.adapter.pageCount = cnt;
            this.adapter.init();
            this.listView.setAdapter(this.adapter);
            this.listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity())
                    .inflate(R.layout.base_endless_item_header, this.listView, false));
            // hasMorePages gets the total count (data.first) and the cached page count. It decides
            // whether the loading footer appears or paging stops.
            if (this.hasMorePages(data.first, cnt))
            {
                this.adapter.showLoadingFooter();
            }
            else
            {
                this.adapter.setNoMorePages();
            }

            // The earlier selection is restored only in the two-pane layout.
            if (AppState.getInstance().traffic.selected != null)
            {
                if (this.getResources().getBoolean(R.bool.has_two_panes))
                {
                    this.selectTraffic();
                }
            }
        }
        else
        {
            // Without a known current position nothing is requested, and the list stays without an
            // adapter.
            if (AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition != null)
            {
                final LatLng position =
                        AppSettings.getInstance(this.getActivity().getApplicationContext()).currentPosition.position;

                // The shared traffic state is cleared before page 1 is requested, and the new
                // results replace it in onResults.
                AppState.getInstance().traffic.clear();

                this.trafficTask = new TrafficListTask(
                        AppSettings.getInstance(this.getActivity()).getCurrentCity().bounds,
                        AppSettings.getInstance(this.getActivity()).getCurrentCity()
                                .getService("PagedTraffics").url,
                        position,
                        1,
                        this.getActivity().getResources()
                                .getInteger(R.integer.parameters__page_size),
                        this.getResources()
                                .getBoolean(R.bool.parameters__use_post_method),
                        SignatureUtils.computeTimeSignature(TrafficListFragment.this
                                .getString(R.string.parameters__authentication_password)))
                {
                    @Override
                    protected final void onBeforeSearch()
                    {
                        // The loading indicator is toggled only when the activity layout contains
                        // it.
                        if ((LinearLayout) TrafficListFragment.this.getActivity()
                                .findViewById(R.id.amazing_list_view__loading) != null)
                        {
                            ((LinearLayout) TrafficListFragment.this.getActivity()
                                    .findViewById(R.id.amazing_list_view__loading))
                                    .setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    protected final void onResults(final Pair<Integer, ArrayList<Traffic>> data)
                    {
                        super.onResults(data);
                        if (data != null)
                        {
                            // Stores page 1 as the shared results that later pages append to. A
                            // new adapter is then built around it with the task's center.
                            AppState.getInstance().traffic.setResults(data);
                            TrafficListFragment.this.listView.setAdapter(
                                    TrafficListFragment.this.adapter =
                                            TrafficListFragment.this.new TrafficAdapter(data, this.center));
                            // data.first carries the total count. -1 shows the retrieve-error
                            // message and 0 shows the empty message, and both stop paging. Any
                            // other value hides the message and shows the loading footer.
                            if (data.first == -1)
                            {
                                ((TextView) TrafficListFragment.this.getActivity().findViewById(R.id.no_items_found))
                                        .setVisibility(View.VISIBLE);
                                ((TextView) TrafficListFragment.this.getActivity().findViewById(R.id.no_items_found))
                                        .setText(R.string.global__retrive_data_error);
                                TrafficListFragment.this.adapter.setNoMorePages();
                            }
                            else if (data.first == 0)
                            {
                                ((TextView) TrafficListFragment.this.getActivity().findViewById(R.id.no_items_found))
                                        .setVisibility(View.VISIBLE);
                                TrafficListFragment.this.adapter.setNoMorePages();
                            }
                            else
                            {
                                ((TextView) TrafficListFragment.this.getActivity().findViewById(R.id.no_items_found))
                                        .setVisibility(View.GONE);
                                TrafficListFragment.this.adapter.showLoadingFooter();
                            }
                            // The page listener receives page index 0, the first page's items and
                            // the total count.
                            if (TrafficListFragment.this.pageListener != null)
                            {
                                TrafficListFragment.this.pageListener.onPageLoaded(0, data.second, data.first);
                            }
                        }
                        else
                        {
                            TrafficListFragment.this.showNoNetworkDialog();
                        }
                    }

                    @Override
                    public final void onSearchFinished()
                    {
                        if ((LinearLayout) TrafficListFragment.this.getActivity()
                                .findViewById(R.id.amazing_list_view__loading) != null)
                        {
                            ((LinearLayout) TrafficListFragment.this.getActivity()
                                    .findViewById(R.id.amazing_list_view__loading)).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected final void runSearch()
                    {
                        TrafficListFragment.this.showNoNetworkDialog();
                    }
                };
                this.trafficTask.execute();
            }
        }

        // The click listener is registered in every case, whether the list came from cache, from a
        // request, or was not loaded.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id)
            {
                TrafficListFragment.this.selectedTraffic =
                        (Traffic) parent.getItemAtPosition(position);

                // In two-pane mode the clicked item becomes the shared selection, which
                // selectTraffic uses to restore the check. This happens only while a selection
                // listener is set.
                if (TrafficListFragment.this.getResources().getBoolean(R.bool.has_two_panes))
                {
                    if (TrafficListFragment.this.selectionListener != null)
                    {
                        AppState.getInstance().traffic.selected = TrafficListFragment.this.selectedTraffic;

                        TrafficListFragment.this.selectionListener
                                .onPoiLoaded(TrafficListFragment.this.selectedTraffic);
                    }
                }
                else
                {
                    // In single-pane mode the feedback dialog opens only when the current city
                    // offers a "TrafficQualityFeedback" service. The item's POI id is passed under
                    // "CALLING_ACTIVITY", and the listener is set so the reply reaches
                    // onJsonResult.
                    if (AppSettings.getInstance(TrafficListFragment.this.getActivity())
                            .getCurrentCity().getService("TrafficQualityFeedback") != null)
                    {
                        final TrafficQodFragment dialog =
                                TrafficQodFragment.newInstance();
                        final Bundle args = new Bundle();
                        args.putString("CALLING_ACTIVITY",
                                TrafficListFragment.this.selectedTraffic.getPoiId());
                        dialog.setArguments(args);
                        dialog.show(TrafficListFragment.this.getActivity().getSupportFragmentManager(),
                                TrafficQodFragment.class.getName());
                        dialog.listener = TrafficListFragment.this;
                    }
                }
            }
        });
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // Extra menu items are added only in single-pane mode.
        if (!this.getResources().getBoolean(R.bool.has_two_panes))
        {
            this.addMenuItems(menu);
        }
    }

    @Override
    public final void onDestroy()
    {
        // async task must be explicitly cancelled too
        if (this.trafficTask != null)
        {
            // Unlike loadPage, cancel(true) also interrupts a request that is already running.
            this.trafficTask.cancel(true);
        }
        super.onDestroy();
    }

}
