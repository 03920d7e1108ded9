/*
 * Fetches the first page of weather POIs for the list fragment and installs it. The loading
 * indicator is shown before the search and hidden after it. The results are stored in SimplePoi
 * and wrapped in a new DistanceSectionAdapter, and the page's count field chooses between the
 * error view, the empty view and the loading footer. Later pages are fetched by the adapter's
 * loadPage with its own PoiPageTask, which appends instead of replacing.
 */
package it.zalledor.free2move.weather;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiPageTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

final class PoiListLoadTask extends PoiPageTask {
    final WeatherListFragment fragment;

    PoiListLoadTask(final WeatherListFragment fragment,
                    final LatLngBounds bounds,
                    final String url, final LatLng center,
                    final int pageSize, final boolean usePostMethod,
                    final String signature) {
        // The fixed 1 sits in the argument that loadPage fills with its requested page number, so
        // this task asks for the first page.
        super(bounds, url, center, 1, pageSize, 139, usePostMethod, signature);

        this.fragment = fragment;
    }

    @Override
    protected final void onBeforeSearch() {
        // The loading view may be absent from the current layout, so it is looked up and checked
        // for null before its visibility is changed.
        if (fragment.getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
            fragment.getActivity()
                    .findViewById(R.id.amazing_list_view__loading)
                    .setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onResults(final Pair<Integer, ArrayList<GenericGeoPOI>> page) {
        super.onResults(page);

        if (page != null) {
            // Storing the page in SimplePoi lets onActivityCreated rebuild the list from this
            // cache without a new request.
            SimplePoi.getInstance().weather.setResults(page);
            fragment.adapter = fragment.new DistanceSectionAdapter(page,
                    center);

            fragment.listView.setAdapter(fragment.adapter);

            // A count of -1 shows the retrieve-error text and stops paging; 0 shows the empty view
            // and stops paging; any other value hides the empty view and shows the loading footer
            // so the adapter can request more pages.
            if (page.first == -1) {
                ((TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                ((TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found))
                        .setText(R.string.global__retrive_data_error);
                fragment.adapter.setNoMorePages();
            } else if (page.first == 0) {
                TextView emptyView = (TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found);
                emptyView.setVisibility(View.VISIBLE);

                fragment.adapter.setNoMorePages();
            } else {
                TextView emptyView = (TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found);
                emptyView.setVisibility(View.GONE);

                fragment.adapter.showLoadingFooter();
            }
        } else {
            // A null page is reported as a network failure, and no adapter is installed.
            fragment.showNoNetworkDialog();
        }
    }

    @Override
    public final void onSearchFinished() {
        if (fragment.getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
            fragment.getActivity()
                    .findViewById(R.id.amazing_list_view__loading)
                    .setVisibility(View.GONE);
        }
    }

    @Override
    protected final void runSearch() {
        // Unlike the later-page task in loadPage, whose runSearch does nothing, this one answers
        // runSearch with the no-network dialog.
        fragment.showNoNetworkDialog();
    }
}
