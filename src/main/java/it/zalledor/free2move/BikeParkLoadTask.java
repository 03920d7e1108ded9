/*
 * Fetches fresh details for one bike park and redraws its bookmark box. Before the fetch it shows
 * the loading view and hides the capacity text, and afterwards it reverses that. On success it
 * merges the fetched park into the shared parkFavorites results and hands it to
 * MapActivity.updateBikeParkBox; when nothing comes back it calls showLoadError.
 */
package it.zalledor.free2move;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkDetailTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

final class BikeParkLoadTask extends ParkDetailTask {
    /**
     * The park object the box was built for. It is looked up in the shared results with indexOf,
     * so equals decides which entry gets replaced.
     */
    final Park park;
    final RelativeLayout layout;
    final MapActivity activity;

    BikeParkLoadTask(MapActivity activity, String serverUrl,
            LatLng knownUserLocation, String sessionKey, boolean useGzip,
            String cacheRootJsonKey, Park park, RelativeLayout layout) {
        super(serverUrl, knownUserLocation, sessionKey, useGzip, cacheRootJsonKey);
        this.activity = activity;
        this.park = park;
        this.layout = layout;
    }

    @Override
    public final void onBeforeFetch() {
        // The box layout may lack these views, so each lookup is null-checked before the cast and
        // the visibility change.
        if (layout.findViewById(R.id.bookmark_bike_park_box__loading) != null)
            ((LinearLayout) layout.findViewById(R.id.bookmark_bike_park_box__loading))
                    .setVisibility(View.VISIBLE);
        if (layout.findViewById(R.id.bookmark_bike_park_box__capacity) != null)
            ((TextView) layout.findViewById(R.id.bookmark_bike_park_box__capacity))
                    .setVisibility(View.GONE);
    }

    @Override
    public final void onAfterFetch() {
        if (layout.findViewById(R.id.bookmark_bike_park_box__loading) != null)
            ((LinearLayout) layout.findViewById(R.id.bookmark_bike_park_box__loading))
                    .setVisibility(View.GONE);
        if (layout.findViewById(R.id.bookmark_bike_park_box__capacity) != null)
            ((TextView) layout.findViewById(R.id.bookmark_bike_park_box__capacity))
                    .setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Park aPark = (Park) result;
        // Loading view and capacity text are restored first, on both the success and the failure
        // path.
        onAfterFetch();
        if (aPark != null) {
            int id = SimplePoi.getInstance().parkFavorites.results.second.indexOf(park);
            if (id != -1) {
                // The list slot now holds the fetched object, and the field copies below bring the
                // bound park up to date too. When the park is not in results (index -1), neither
                // happens, but the box is still redrawn from the fetched data.
                SimplePoi.getInstance().parkFavorites.results.second.set(id,
                        aPark);
                park.id = aPark.id;
                park.rating = aPark.rating;
                park.description = aPark.description;
                park.dynamic = aPark.dynamic;
                park.status = aPark.status;
                park.operator = aPark.operator;
                park.type = aPark.type;
            }
            // display details
            activity.updateBikeParkBox(layout, aPark);
        } else {
            activity.showLoadError();
        }

    }
}
