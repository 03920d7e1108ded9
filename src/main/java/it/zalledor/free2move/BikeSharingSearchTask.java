/*
 * Fetches bike-sharing points for a map area and stores them in the shared AppState group keyed
 * "BikeSharingCount". When onPostExecute gets a list, it replaces that group's pois, sets rank to
 * the list size, redraws the fragment's bike-sharing layer and then notifies the optional search
 * listener. A null result shows the no-network dialog and leaves the group as it was.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.park.ParkListSearch;

import java.util.ArrayList;

final class BikeSharingSearchTask extends ParkListSearch {
    final MapFragment mapFragment;

    BikeSharingSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        // The extra (byte)0 argument selects a different ParkListSearch constructor from the
        // six-argument one that ParkSearchTask uses.
        super(bounds, url, position, maxResults, usePostMethod, signature, (byte)0);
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
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("BikeSharingCount"))).rank = list.size();
            this.mapFragment.refreshBikeSharing();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onBikeSharingLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
