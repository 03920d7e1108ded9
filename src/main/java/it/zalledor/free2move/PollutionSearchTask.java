/*
 * Requests pollution points inside the bounds through BoundsPoiRequest and stores them in the
 * AppState group keyed "PollutionCount". A returned list overwrites the group's pois, and rank is
 * set to the list size. The fragment then redraws pollution and calls the listener if it has one,
 * while a null result only shows the no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;

import java.util.ArrayList;

final class PollutionSearchTask extends BoundsPoiRequest {
    final MapFragment mapFragment;

    PollutionSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        // The fixed value 140 fills the slot after maxResults in the BoundsPoiRequest constructor.
        super(bounds, url, position, maxResults, 140, usePostMethod, signature);
        this.mapFragment = mapFragment;
    }

    @Override
    protected final void runSearch() {
        this.mapFragment.showNoNetworkDialog();
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final ArrayList list = (ArrayList)o;
        if (list != null) {
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).pois.clear();
            // addAll puts the list's items into pois; an empty list still clears the group, sets
            // rank to 0 and triggers the refresh and the listener.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("PollutionCount"))).rank = list.size();
            this.mapFragment.refreshPollution();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onPollutionLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
