/*
 * Loads traffic items for a map area via TrafficListRequest and places them in the AppState group
 * keyed "TrafficTypeCount". A non-null list replaces that group's pois and rank. The fragment then
 * refreshes traffic and the listener receives onTrafficTypesLoaded, while a null list shows the
 * no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.traffic.TrafficListRequest;

import java.util.ArrayList;

final class TrafficSearchTask extends TrafficListRequest {
    final MapFragment mapFragment;

    TrafficSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        super(bounds, url, position, maxResults, usePostMethod, signature);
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
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).pois.addAll(list);
            // For example, with 4 traffic items, pois holds those 4 and rank becomes 4.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("TrafficTypeCount"))).rank = list.size();
            this.mapFragment.refreshTraffics();
            // searchListener may be null, so it is checked on every call; the map refresh happens
            // either way.
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onTrafficTypesLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
