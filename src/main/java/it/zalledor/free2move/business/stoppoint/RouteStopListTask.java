/*
 * Loads the stops of one route, as an AsyncTask. The constructor builds the JSON body once from
 * position, getId, routeId and token. doInBackground posts it to endpoint through HttpHelper.send
 * and parses the reply with StopPoint.parseAll. Unlike the paged stop-point tasks, it sends no
 * size or index and uses parseAll rather than a page parser.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class RouteStopListTask extends AsyncTask {

    protected JSONObject params;
    private String endpoint;
    private LatLng location;
    private String routeId;
    private boolean includeInactive;
    private String token;


    public RouteStopListTask(LatLng location, String endpoint, String routeId, boolean includeInactive, String token) {
        this.location = location;
        this.routeId = routeId;
        this.endpoint = endpoint;
        this.includeInactive = includeInactive;
        this.token = token;
        this.params = this.buildParams();
    }

    /**
     * includeInactive is not part of the body; it goes to HttpHelper.send as its own argument.
     */
    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("getId", true);
            params.put("routeId", routeId);
            params.put("s", token);
        }
        catch (Exception ex) {

        }
        return params;
    }

    /**
     * Sends the request and parses the server's reply into a list of {@link StopPoint}s.
     * @return
     *      A {@link java.util.List} of {@link StopPoint} parsed from server's reply, or null on failure.
     */
    private ArrayList<StopPoint> loadStopPoints() {

        ArrayList<StopPoint> results = null;
        try {
            // Exceptions from sending or parsing are swallowed without logging, so a null result
            // is the only sign of failure.
            results = StopPoint.parseAll(HttpHelper.send(endpoint, params, includeInactive));
        }
        catch(Exception ex) {

        }
        return results;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadStopPoints();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
