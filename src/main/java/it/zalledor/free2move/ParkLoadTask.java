/*
 * Fetches fresh details for one park and redraws its bookmark box. It shows the loading view and
 * hides capacity before the fetch, then reverses that. On success it merges the result into the
 * shared parks results and passes it to the static MapActivity.updateParkBox; on a null result it
 * calls showLoadError.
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

final class ParkLoadTask extends ParkDetailTask {
    /**
     * The park the box was built for; indexOf matches it against the shared results through
     * equals.
     */
    final Park park;
    final RelativeLayout layout;
    final MapActivity activity;

    ParkLoadTask(MapActivity activity, String serverUrl,
            LatLng knownUserLocation, String sessionKey,
            boolean useGzip, String cacheRootJsonKey, Park aPark,
            RelativeLayout layout) {
        super(serverUrl, knownUserLocation, sessionKey, useGzip,
                cacheRootJsonKey);
        this.activity = activity;
        this.park = aPark;
        this.layout = layout;
    }

    @Override
    public final void onBeforeFetch() {
        // These views may be absent from the layout, so each lookup is checked before the cast.
        if (layout.findViewById(R.id.bookmark_park_box__loading) != null) {
            ((LinearLayout) layout.findViewById(R.id.bookmark_park_box__loading))
                    .setVisibility(View.VISIBLE);
        }
        if (layout.findViewById(R.id.bookmark_park_box__capacity) != null)
            ((TextView) layout.findViewById(R.id.bookmark_park_box__capacity))
                    .setVisibility(View.GONE);
    }

    @Override
    public final void onAfterFetch() {
        if (layout.findViewById(R.id.bookmark_park_box__loading) != null)
            ((LinearLayout) layout.findViewById(R.id.bookmark_park_box__loading)).setVisibility(
                    View.GONE);
        if (layout.findViewById(R.id.bookmark_park_box__capacity) != null)
            ((TextView) layout.findViewById(R.id.bookmark_park_box__capacity))
                    .setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Park aPark = (Park) result;
        // Visibility is restored before either branch runs, so the loading view never stays on.
        onAfterFetch();
        if (aPark != null) {
            int id = SimplePoi.getInstance().parks.results.second.indexOf(park);
            if (id != -1) {
                // The slot now holds the fetched object, and the copies below update the bound
                // park as well. When the park is not found (index -1), both steps are skipped, yet
                // the box is still redrawn from the fetched park.
                SimplePoi.getInstance().parks.results.second.set(id,
                        aPark);
                park.id = aPark.id;
                park.freeSlots = aPark.freeSlots;
                park.dynamicTariffFlag = aPark.dynamicTariffFlag;
                park.rating = aPark.rating;
                park.description = aPark.description;
                park.tollable = aPark.tollable;
                park.type = aPark.type;
            }
            // display details
            MapActivity.updateParkBox(activity, layout, aPark);
        } else {
            activity.showLoadError();
        }
    }
}
