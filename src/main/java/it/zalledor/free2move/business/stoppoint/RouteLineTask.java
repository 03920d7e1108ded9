/*
 * Loads a single route line by route id, as an AsyncTask. The constructor builds the JSON body
 * once from position, routeId, the getPoly flag and token. doInBackground posts it to endpoint
 * through HttpHelper.send and parses the reply with RouteLine.parse. Any exception is printed and
 * yields a null result. Delivering the result in onPostExecute is left to subclasses.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import org.json.JSONObject;

public abstract class RouteLineTask extends AsyncTask {

    /**
     * Protected so subclasses can add keys before execute; the object is posted as it stands in
     * the background.
     */
    protected JSONObject params;
    private String endpoint;
    private LatLng location;
    private String routeId;
    private boolean polyRequested;
    private boolean includeInactive;
    private String token;

    public RouteLineTask(LatLng location, String endpoint, String routeId, boolean withPoly, boolean includeInactive, String token) {
        this.location = location;
        this.routeId = routeId;
        this.polyRequested = withPoly;
        this.endpoint = endpoint;
        this.includeInactive = includeInactive;
        this.token = token;
        this.params = this.buildParams();
    }

    /**
     * withPoly reaches the body as getPoly. includeInactive stays out of the body and goes to
     * HttpHelper.send instead. A JSONException skips the later puts.
     */
    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("routeId", routeId);
            params.put("getPoly", polyRequested);
            params.put("s", token);
        }
        catch (Exception ex) {

        }
        return params;
    }

    /**
     * Sends the request and parses the server's reply into a {@link RouteLine}.
     * @return
     *      The {@link RouteLine} parsed from server's reply, or null on failure.
     */
    private RouteLine loadRouteLine() {

        RouteLine routeLine = null;
        try {
            routeLine = RouteLine.parse(HttpHelper.send(endpoint, params, includeInactive));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return routeLine;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadRouteLine();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
