/*
 * Loads scheduled events for a map area and saves them in the AppState group keyed
 * "ScheduledEventCount". On a non-null list the group's pois are replaced and its rank set to the
 * count. The map layer is then refreshed and the listener informed, while a null list shows the
 * no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.scheduledevent.ScheduledEventListTask;

import java.util.ArrayList;

final class ScheduledEventSearchTask extends ScheduledEventListTask {
    final MapFragment mapFragment;

    ScheduledEventSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        super(bounds, url, position, maxResults, usePostMethod, signature);
        this.mapFragment = mapFragment;
    }

    @Override
    protected final void runSearch() {
        // Calling runSearch on this task only shows the fragment's no-network dialog.
        this.mapFragment.showNoNetworkDialog();
    }

    @Override
    protected final void onPostExecute(final Object o) {
        final ArrayList list = (ArrayList)o;
        if (list != null) {
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("ScheduledEventCount"))).rank = list.size();
            // The refresh runs after the group is updated so the layer sees the new events, and
            // the listener is called last.
            this.mapFragment.refreshScheduledEvents();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onScheduledEventsLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
