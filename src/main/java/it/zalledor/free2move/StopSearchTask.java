/*
 * Fetches stop points within the bounds through StopListBoundsTask and records them in the
 * AppState group keyed "StopCount". A returned list replaces the group's pois and sets rank to its
 * size. The stop layer is then redrawn and onStopsLoaded is sent to the listener if set, while a
 * null list triggers the no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.stoppoint.StopListBoundsTask;

import java.util.ArrayList;

final class StopSearchTask extends StopListBoundsTask {
    /**
     * Holds the fragment so onPostExecute can redraw its layer, reach its listener and show its
     * dialog.
     */
    final MapFragment mapFragment;

    StopSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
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
            // The group is found by comparing against a new PoiGroup built from the key, so the
            // match depends on PoiGroup equality.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("StopCount"))).rank = list.size();
            this.mapFragment.refreshStops();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onStopsLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
