/*
 * Fetches fresh data for one stop point and redraws its bookmark box. A loading view is shown
 * before the fetch and hidden afterwards. On success the bound stop takes the fetched type and
 * schedules, its name gets the matching icon, the shared results entry gets the schedules, and
 * MapActivity.updateStopPointBox redraws the box. On failure the box shows the error text in its
 * no-schedules view.
 */
package it.zalledor.free2move;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointIcons;
import it.zalledor.free2move.business.stoppoint.StopPointTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

final class StopPointLoadTask extends StopPointTask {

    final StopPoint stopPoint;
    final RelativeLayout layout;
    final MapActivity activity;

    StopPointLoadTask(MapActivity activity, LatLng knownUserLocation,
            String sessionKey, boolean useGzip, String cacheRootJsonKey,
            RelativeLayout layout, StopPoint stopPoint) {
        // Unlike the park tasks, no server URL is passed on to the superclass.
        super(knownUserLocation, sessionKey, useGzip, cacheRootJsonKey);
        this.activity = activity;
        this.layout = layout;
        this.stopPoint = stopPoint;

    }

    @Override
    protected final void onPreExecute() {
        // The loading view may be missing from the layout, so it is null-checked here and again
        // when it is hidden.
        if (layout.findViewById(R.id.bookmark_stop_box__loading) != null)
            layout.findViewById(R.id.bookmark_stop_box__loading)
                    .setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object jsonResponse) {
        StopPoint newStopPoint = (StopPoint) jsonResponse;
        // The loading view is hidden before either branch runs.
        if (layout.findViewById(R.id.bookmark_stop_box__loading) != null)
            layout.findViewById(R.id.bookmark_stop_box__loading).setVisibility(
                    View.GONE);
        // On success, the fetched type selects the icon drawn at the left of the name view: the
        // first of the four compound-drawable slots, where 0 means no drawable.
        if (newStopPoint != null) {
            // update stop with type
            stopPoint.type = newStopPoint.type;
            // update stop type icon in bookmarks box
            ((TextView) layout.findViewById(R.id.bookmark_stop_box__name))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            StopPointIcons.getStopPointIcon(stopPoint.type), 0,
                            0, 0);
            // update stop with schedules
            stopPoint.schedules = newStopPoint.schedules;
            // update global stop point favorites list
            int id = SimplePoi.getInstance().stopPoints.results.second
                    .indexOf(stopPoint);
            // Only schedules are copied into the shared results entry, not type, and nothing
            // happens when indexOf finds no match (-1). The box is then redrawn from the bound
            // stop.
            if (id != -1)
                SimplePoi.getInstance().stopPoints.results.second
                        .get(id).schedules = newStopPoint.schedules;
            // populate detail layout with schedules update msg
            MapActivity.updateStopPointBox(activity, layout, stopPoint);
        } else {
            // On failure the no-schedules view is reused to show the error text; the name icon and
            // the bound stop keep their earlier values.
            layout.findViewById(R.id.bookmark_stop_box__no_shedules)
                    .setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.bookmark_stop_box__no_shedules))
                    .setText(activity
                            .getString(R.string.global__retrive_data_error));
        }
    }
}
