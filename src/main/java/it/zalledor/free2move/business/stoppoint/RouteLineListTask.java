/*
 * Fetches a list of route lines for one line id, as an AsyncTask. The constructor builds the JSON
 * body from position, lineId and token. The public final setters then add optional keys (stopId,
 * date, getStops, getSchedules, getActive) to that same params object. Call them before execute,
 * because doInBackground posts params to endpoint through HttpHelper.send and parses the reply
 * with RouteLine.parseAll. onPreExecute calls the onBeforeLoad hook first. On failure it prints a
 * stack trace and returns null.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class RouteLineListTask extends AsyncTask {

    protected JSONObject params;
    private String endpoint;
    private LatLng location;
    private String lineId;
    private boolean includeInactive;
    private String token;

    public RouteLineListTask(LatLng location, String endpoint, String lineId, boolean includeInactive, String token) {
        this.location = location;
        this.lineId = lineId;
        this.endpoint = endpoint;
        this.includeInactive = includeInactive;
        this.token = token;
        this.params = this.buildParams();
    }

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("lineId", lineId);
            params.put("s", token);
        }
        catch (Exception ex) {

        }
        return params;
    }

    protected void onBeforeLoad() {

    }

    public final void setStopId(String stopId) {
        try {
            params.put("stopId", stopId);
        }
        catch (Exception ex) {

        }
    }

    public final void setDate(Date date) {
        try {
            // The pattern is ddMMyyyy: two-digit day, two-digit month and four-digit year, with no
            // separators. It is computed in UTC, so an instant near local midnight can give the
            // neighbouring day's string. A null date makes format throw, and then the key is not
            // set.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            params.put("date", sdf.format(date));
        }
        catch (Exception ex) {

        }
    }

    public void onAfterLoad() {

    }

    /**
     * Each flag setter overwrites any earlier value for its key, so the last call wins. getStops
     * and getSchedules are absent from the body unless these setters are called.
     */
    public final void excludeStops() {
        try {
            params.put("getStops", false);
        }
        catch (Exception ex) {

        }
    }

    public final void includeSchedules() {
        try {
            params.put("getSchedules", true);
        }
        catch (Exception ex) {

        }
    }
    public final void excludeActive() {
        try {
            params.put("getActive", false);
        }
        catch (Exception ex) {

        }
    }


    /**
     * Sends the request and parses the server's reply into a list of {@link RouteLine}s.
     * @return
     *      A {@link java.util.List} of {@link RouteLine} parsed from server's reply, or null on failure.
     */
    private ArrayList<RouteLine> loadRouteLines() {

        ArrayList<RouteLine> routeLines = null;
        try {
            routeLines = RouteLine.parseAll(HttpHelper.send(endpoint, params, includeInactive));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return routeLines;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadRouteLines();
    }

    @Override
    protected void onPreExecute() {
        onBeforeLoad();
        super.onPreExecute();
    }
}
