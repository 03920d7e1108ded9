/*
 * Fetches camera points for a map area and puts them in the AppState group found with a PoiGroup
 * keyed "CamCount". A non-null list replaces the group's pois and sets its rank. The fragment then
 * redraws its cams and, if a listener is set, reports them loaded. A null list brings up the
 * no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.cam.CamListTask;

import java.util.ArrayList;

final class CamSearchTask extends CamListTask {
    final MapFragment mapFragment;

    CamSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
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
            // Each of these three statements redoes the indexOf lookup; if no group equals the
            // key, indexOf gives -1 and get throws.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("CamCount"))).rank = list.size();
            this.mapFragment.refreshCams();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onCamsLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
