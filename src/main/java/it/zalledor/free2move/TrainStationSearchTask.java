/*
 * Requests train stations inside the bounds via BoundsPoiRequest and stores them in the AppState
 * group keyed "TrainStationCount". A returned list replaces the group's pois and sets its rank.
 * The station layer is then redrawn and the optional listener notified, and a null result shows
 * the no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;

import java.util.ArrayList;

final class TrainStationSearchTask extends BoundsPoiRequest {
    final MapFragment mapFragment;

    TrainStationSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        // The fixed value 108 goes in the slot after maxResults, where each BoundsPoiRequest
        // subclass here passes its own number.
        super(bounds, url, position, maxResults, 108, usePostMethod, signature);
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
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).pois.addAll(list);
            // Rank mirrors the new count, so a search returning 12 stations sets rank to 12.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrainStationCount"))).rank = list.size();
            this.mapFragment.refreshTrainStations();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onTrainStationsLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
