/*
 * Requests charging stations inside the given bounds through BoundsPoiRequest and publishes them
 * to the AppState group keyed "ChargingStationCount". On success the group's contents and rank are
 * replaced, the map layer is refreshed, and the listener is told when one is present. A null
 * result shows the no-network dialog instead.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;

import java.util.ArrayList;

final class ChargingStationSearchTask extends BoundsPoiRequest {
    final MapFragment mapFragment;

    ChargingStationSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        // The fixed value 125 goes in the slot after maxResults; the sibling BoundsPoiRequest
        // tasks pass other numbers there.
        super(bounds, url, position, maxResults, 125, usePostMethod, signature);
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
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).pois.addAll(list);
            // Rank equals the result count: for example, 7 stations give rank 7, and an empty list
            // gives 0.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ChargingStationCount"))).rank = list.size();
            this.mapFragment.refreshChargingStations();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onChargingStationsLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
