/*
 * Fetches the first page of train stations near a position and fills the station list with it. The
 * base task drives the callbacks. onBeforeSearch shows the loading view, onResults stores the page
 * in the shared SimplePoi state and builds a new adapter on the fragment, and onSearchFinished
 * hides the loading view again. The page's first value picks the outcome: -1 shows a retrieval
 * error, 0 shows the empty message, and any other value hides that message and shows the loading
 * footer for later pages.
 */
package it.zalledor.free2move.trainstation;

import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiPageTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

final class FirstPageLoadTask extends PoiPageTask {
    final StationListFragment fragment;

    FirstPageLoadTask(StationListFragment poiListFragment, LatLngBounds bounds, String url, LatLng from, int pageSize, boolean usePost,
            String oauthSign) {
        // Always asks for page 1; later pages are requested by the adapter's loadPage.
        super(bounds, url, from, 1, pageSize, 108, usePost, oauthSign);
        this.fragment = poiListFragment;
    }

    @Override
    protected void onBeforeSearch() {
        // The loading view may be missing from the activity's layout, so it is shown only when
        // found.
        if (((LinearLayout) this.fragment.getActivity().findViewById(R.id.amazing_list_view__loading)) != null) {
            ((LinearLayout) this.fragment.getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> result) {
        super.onResults(result);

        if (result != null) {

            SimplePoi.getInstance().trainStations.setResults(result);

            // center is inherited from the base task; it becomes the position around which the
            // adapter loads further pages.
            this.fragment.adapter = this.fragment.new PoiListAdapter(result, center);

            this.fragment.listView.setAdapter(this.fragment.adapter);

            if (result.first == -1) {

                ((TextView) this.fragment.getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                ((TextView) this.fragment.getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
                // On an error no further pages are requested, so the footer is closed.
                this.fragment.adapter.setNoMorePages();

            } else if (result.first == 0) {
                ((TextView) this.fragment.getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                this.fragment.adapter.setNoMorePages();

            } else {
                ((TextView) this.fragment.getActivity().findViewById(R.id.no_items_found)).setVisibility(View.GONE);
                this.fragment.adapter.showLoadingFooter();
            }
        } else {
            // A null result is treated as a network failure.
            this.fragment.showNoNetworkDialog();
        }
    }

    @Override
    public void onSearchFinished() {
        if (((LinearLayout) this.fragment.getActivity().findViewById(R.id.amazing_list_view__loading)) != null) {
            ((LinearLayout) this.fragment.getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.GONE);
        }
    }

    @Override
    protected void runSearch() {
        // Shows the no-network dialog whenever the base task calls runSearch.
        this.fragment.showNoNetworkDialog();
    }

    @Override
    protected void onPostExecute(Object result) {
        onResults((Pair) result);
    }

}
