/*
 * Loads parking results for a map area through ParkListSearch and writes them into the AppState
 * group keyed "ParkCount". A non-null list replaces the group's pois and rank. The fragment's park
 * layer is then redrawn before the optional listener hears onParksLoaded, and a null list shows
 * the no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.park.ParkListSearch;

import java.util.ArrayList;

final class ParkSearchTask extends ParkListSearch {
    final MapFragment mapFragment;

    ParkSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        super(bounds, url, position, maxResults, usePostMethod, signature);
        this.mapFragment = mapFragment;
    }

    @Override
    protected final void runSearch() {
        this.mapFragment.showNoNetworkDialog();
    }

    @Override
    protected final void onPostExecute(final Object o) {
        // The cast accepts null, which the check below turns into the no-network dialog; a result
        // that is not an ArrayList would throw ClassCastException.
        final ArrayList list = (ArrayList)o;
        if (list != null) {
            // Clearing first keeps old parks from piling up when the area is searched again.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"))).rank = list.size();
            this.mapFragment.refreshParks();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onParksLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
