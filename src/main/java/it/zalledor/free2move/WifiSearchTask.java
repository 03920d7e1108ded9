/*
 * Requests Wi-Fi points inside the bounds via BoundsPoiRequest and stores them in the AppState
 * group keyed "WiFiCount". A returned list replaces the group's pois and rank. The fragment then
 * redraws Wi-Fi and informs the listener if present, while a null result shows the no-network
 * dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;

import java.util.ArrayList;

final class WifiSearchTask extends BoundsPoiRequest {
    final MapFragment mapFragment;

    WifiSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        // The fixed value 118 fills the slot after maxResults in the BoundsPoiRequest constructor.
        super(bounds, url, position, maxResults, 118, usePostMethod, signature);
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
            // The key must match "WiFiCount" exactly, including its capital F, for indexOf to find
            // the group; otherwise it gives -1 and get throws.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WiFiCount"))).rank = list.size();
            this.mapFragment.refreshWifi();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onWifiLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
