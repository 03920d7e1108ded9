/*
 * Requests weather points inside the bounds via BoundsPoiRequest and saves them into the AppState
 * group keyed "WeatherCount". A non-null list overwrites the group's pois, and rank is set to the
 * count. The weather layer is then refreshed and the listener told, while a null list shows the
 * no-network dialog.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.genericpoi.BoundsPoiRequest;

import java.util.ArrayList;

final class WeatherSearchTask extends BoundsPoiRequest {
    final MapFragment mapFragment;

    WeatherSearchTask(MapFragment mapFragment, LatLngBounds bounds, String url, LatLng position, int maxResults, boolean usePostMethod, String signature) {
        // The fixed value 139 fills the slot after maxResults in the BoundsPoiRequest constructor.
        super(bounds, url, position, maxResults, 139, usePostMethod, signature);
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
            // Clearing before addAll makes each search replace, rather than extend, the weather
            // group.
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).pois.clear();
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).pois.addAll(list);
            AppState.getInstance().searchResults.get(AppState.getInstance().searchResults.indexOf(new PoiGroup("WeatherCount"))).rank = list.size();
            this.mapFragment.refreshWeather();
            if (this.mapFragment.searchListener != null) {
                this.mapFragment.searchListener.onWeatherLoaded();
            }
        }
        else {
            this.mapFragment.showNoNetworkDialog();
        }
    }
}
