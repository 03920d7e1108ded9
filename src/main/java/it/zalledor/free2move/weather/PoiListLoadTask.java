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

/**
 * Loads the first page for WeatherListFragment and replaces the fragment's adapter with one built
 * on that page.
 */
final class PoiListLoadTask extends PoiPageTask {
    final WeatherListFragment fragment;

    PoiListLoadTask(final WeatherListFragment paramWeatherListFragment,
                    final LatLngBounds paramGeoBounds,
                    final String paramString1, final LatLng paramLocation,
                    final int paramInt, final boolean usePostMethod,
                    final String paramString2) {
        // This task always requests page 1.
        super(paramGeoBounds, paramString1, paramLocation, 1, paramInt, 139, usePostMethod, paramString2);

        this.fragment = paramWeatherListFragment;
    }

    @Override
    protected final void onBeforeSearch() {
        // The loading view is optional in the current layout, so it is only touched when present.
        if (fragment.getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
            fragment.getActivity()
                    .findViewById(R.id.amazing_list_view__loading)
                    .setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onResults(final Pair<Integer, ArrayList<GenericGeoPOI>> paramPair) {
        super.onResults(paramPair);

        if (paramPair != null) {
            // The page is stored in the shared state before the adapter is built on it, so a
            // recreated fragment reuses it.
            SimplePoi.getInstance().weather.setResults(paramPair);
            fragment.adapter = fragment.new DistanceSectionAdapter(paramPair,
                    center);

            fragment.listView.setAdapter(fragment.adapter);

            // -1 signals a retrieval error, 0 means nothing was found, and any other value allows
            // more pages.
            if (paramPair.first == -1) {
                ((TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
                ((TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found))
                        .setText(R.string.global__retrive_data_error);
                fragment.adapter.setNoMorePages();
            } else if (paramPair.first == 0) {
                TextView localTextView = (TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found);
                localTextView.setVisibility(View.VISIBLE);

                fragment.adapter.setNoMorePages();
            } else {
                TextView localTextView = (TextView) fragment.getActivity()
                        .findViewById(R.id.no_items_found);
                localTextView.setVisibility(View.GONE);

                fragment.adapter.showLoadingFooter();
            }
        } else {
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
        fragment.showNoNetworkDialog();
    }
}
