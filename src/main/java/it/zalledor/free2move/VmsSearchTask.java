/*
 * Loads VMS points for a map area via VmsListRequest and writes them into the AppState group keyed
 * "VmsCount". A non-null list replaces the group's pois and rank. The fragment then redraws its
 * VMS layer and notifies the listener if one is set, and a null list shows the no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.vms.VmsListRequest;

import java.util.ArrayList;

final class VmsSearchTask extends VmsListRequest {
    final MapFragment mapFragment;

    VmsSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        super(bounds, url, position, maxResults, usePostMethod, signature);
        this.mapFragment = mapFragment;
    }

    @Override
    protected final void runSearch() {
        this.mapFragment.showNoNetworkDialog();
    }

    @Override
    protected final void onPostExecute(final Object o) {
        // A null cast result is allowed here and handled by the else branch below.
        final ArrayList list = (ArrayList)o;
        if (list != null) {
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("VmsCount"))).rank = list.size();
            this.mapFragment.refreshVms();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onVmsLoaded();
            }
        }
        else {
            // A null result writes nothing, so the VmsCount group keeps its previous pois and
            // rank.
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
