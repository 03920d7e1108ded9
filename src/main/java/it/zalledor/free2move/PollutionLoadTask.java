/*
 * Fetches one POI by id for a pollution bookmark box and shows its last-update date. The loading
 * view is shown before the fetch. Afterwards the fetched description is copied into the matching
 * hazards results entry. The date is then read from the description's JSON, and the error text is
 * shown when no usable date is found.
 */
package it.zalledor.free2move;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiByIdTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class PollutionLoadTask extends PoiByIdTask {

    final MapActivity activity;
    final RelativeLayout layout;

    PollutionLoadTask(MapActivity activity, String serverUrl,
            LatLng knownUserLocation, String sessionKey, boolean useGzip,
            String cacheRootJsonKey, RelativeLayout layout) {
        super(serverUrl, 140,
                knownUserLocation, sessionKey, useGzip, cacheRootJsonKey);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    protected final void onPreExecute() {
        // This lookup is not null-checked, so the layout must contain the loading view.
        layout.findViewById(R.id.bookmark_pollution_box__loading)
                .setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object jsonResponse) {
        // update global data
        GenericGeoPOI updatedFavorite = (GenericGeoPOI) jsonResponse;
        if (updatedFavorite != null) {
            // If the POI is missing from hazards results, indexOf returns -1 and the global data
            // is left as it is.
            int index = SimplePoi.getInstance().hazards.results.second
                    .indexOf(updatedFavorite);
            if (index != -1) {
                // The matching entry is updated in place, and only its description changes; it is
                // not swapped for the fetched object.
                GenericGeoPOI oldFavorite = (GenericGeoPOI) SimplePoi.getInstance().hazards.results.second
                        .get(index);
                oldFavorite.description = updatedFavorite.description;
            }
        }
        // hide loading wheel
        layout.findViewById(R.id.bookmark_pollution_box__loading)
                .setVisibility(View.GONE);
        // The last-update line is shown whether or not data arrived, so a failure displays the
        // error text in it.
        layout.findViewById(R.id.bookmark_pollution_box__last_update)
                .setVisibility(View.VISIBLE);
        long date = -1;
        // Starts as the error text and is replaced only when the whole parse succeeds. A null POI,
        // an unparsable or null description, or a missing lastUpdate key all end in the catch and
        // leave it unchanged.
        String lastUpdate = activity
                .getString(R.string.global__retrive_data_error);
        if (updatedFavorite != null)
            try {
                JSONObject description = new JSONObject(
                        updatedFavorite.description);
                date = description.getLong("lastUpdate");
                // lastUpdate is read as epoch milliseconds and formatted as a long-style date in
                // the default locale, with no time of day.
                lastUpdate = DateFormat.getDateInstance(
                        DateFormat.LONG, Locale.getDefault()).format(
                        new Date(date));
            } catch (Exception e) {
                // keep the error placeholder
            }
        ((TextView) layout
                .findViewById(R.id.bookmark_pollution_box__last_update))
                .setText(activity.getString(R.string.global__last_update,
                        lastUpdate));
    }

}
