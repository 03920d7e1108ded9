/*
 * Fetches one POI by id for a weather bookmark box and fills in temperature, rain and last update.
 * The loading view is shown before the fetch. Afterwards the fetched description, url and address
 * are copied into the matching wayPoints results entry, and the description's JSON is parsed into
 * the three text lines, with the error text kept for any value that could not be read.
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

final class WeatherLoadTask extends PoiByIdTask {

    final RelativeLayout layout;
    final MapActivity activity;

    WeatherLoadTask(MapActivity activity, String serverUrl,
            LatLng knownUserLocation, String sessionKey, boolean useGzip,
            String cacheRootJsonKey, RelativeLayout layout) {
        super(serverUrl, 139, knownUserLocation,
                sessionKey, useGzip, cacheRootJsonKey);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    protected final void onPreExecute() {
        // This lookup is not null-checked, so the layout must contain the loading view.
        layout.findViewById(R.id.bookmark_weather_box__loading).setVisibility(
                View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object jsonResponse) {
        // update global data
        GenericGeoPOI updatedFavorite = (GenericGeoPOI) jsonResponse;
        if (updatedFavorite != null) {
            // As in the park tasks, if the POI is missing from results, indexOf returns -1 and
            // the global data is left as it is.
            int index = SimplePoi.getInstance().wayPoints.results.second
                    .indexOf(updatedFavorite);
            // The matching wayPoints entry keeps its identity and takes the fetched description,
            // url and address in place.
            if (index != -1) {
                GenericGeoPOI oldFavorite = (GenericGeoPOI) SimplePoi.getInstance().wayPoints.results.second
                        .get(index);
                oldFavorite.description = updatedFavorite.description;
                oldFavorite.url = updatedFavorite.url;
                oldFavorite.address = updatedFavorite.address;
            }
        }
        // hide loading wheel
        layout.findViewById(R.id.bookmark_weather_box__loading).setVisibility(
                View.GONE);
        // The three value lines are made visible before parsing, so on failure they show their
        // error placeholders instead of staying hidden.
        layout.findViewById(R.id.bookmark_weather_box__rain).setVisibility(
                View.VISIBLE);
        layout.findViewById(R.id.bookmark_weather_box__temperature)
                .setVisibility(View.VISIBLE);
        layout.findViewById(R.id.bookmark_weather_box__last_update)
                .setVisibility(View.VISIBLE);
        float rain = -1;
        long date = -1;
        // Each shown value starts as the error text and is overwritten in order as parsing
        // proceeds, so a failure midway keeps the values read so far. For example, with a valid
        // temperature but a rain value of "n/a", Float.valueOf throws; temperature is then shown,
        // while rain and last update keep the error text.
        String temperature = activity
                .getString(R.string.global__retrive_data_error);
        String rainAsString = activity
                .getString(R.string.global__retrive_data_error);
        String lastUpdate = activity
                .getString(R.string.global__retrive_data_error);
        if (updatedFavorite != null)
            try {
                JSONObject description = new JSONObject(
                        updatedFavorite.description);
                temperature = description.getString("temperature");
                rain = Float.valueOf(description.getString("rain"));
                // Any rain above zero reads as yes: 0.4 gives yes, while 0 or a negative value
                // gives no.
                if (rain > 0)
                    rainAsString = activity.getString(R.string.global__yes);
                else
                    rainAsString = activity.getString(R.string.global__no);
                date = description.getLong("lastUpdate");
                // lastUpdate is read as epoch milliseconds and shown as a short date plus a short
                // time in the default locale.
                lastUpdate = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT,
                        Locale.getDefault()).format(new Date(date));
            } catch (Exception e) {
                // keep the error placeholders
            }
        ((TextView) layout.findViewById(R.id.bookmark_weather_box__temperature))
                .setText(activity.getString(
                        R.string.weather_details__temperature, temperature));
        ((TextView) layout.findViewById(R.id.bookmark_weather_box__rain))
                .setText(activity.getString(R.string.weather_details__rain,
                        rainAsString));
        ((TextView) layout.findViewById(R.id.bookmark_weather_box__last_update))
                .setText(activity.getString(
                        R.string.weather_details__last_update, lastUpdate));
    }

}
