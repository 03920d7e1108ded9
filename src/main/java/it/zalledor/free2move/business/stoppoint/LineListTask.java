/*
 * Loads the lines that serve one stop, as an AsyncTask. The constructor stores the stop id,
 * position, active flag and token, and builds the JSON body once. doInBackground posts that body
 * to endpoint through HttpHelper.send and parses the reply with Line.parseAll. On failure it
 * prints a stack trace and yields null. Handling the result in onPostExecute is left to
 * subclasses.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class LineListTask extends AsyncTask {

    private String stopId;
    protected String endpoint;
    private LatLng location;
    protected boolean activeOnly;
    protected JSONObject params;
    private boolean includeInactive;
    private String token;


    public LineListTask(String stopId, String endpoint, LatLng location, boolean activeOnly, boolean includeInactive, String token) {
        this.location = location;
        this.stopId = stopId;
        this.endpoint = endpoint;
        this.activeOnly = activeOnly;
        this.includeInactive = includeInactive;
        this.token = token;
        this.params = buildParams();
    }

    /**
     * includeInactive is not put in the body; HttpHelper.send receives it as a separate argument.
     * A JSONException stops the later puts and leaves a partial body.
     */
    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("st", stopId);
            params.put("getActive", activeOnly);
            params.put("s", token);
        }
        catch (Exception ex) {

        }
        return params;
    }


    protected abstract void onPrepare();

    /**
     * Parses server response and creates a {@link Line} list.
     * @return
     *      A {@link java.util.List} of {@link Line} parsed from server's reply.
     */
    private ArrayList<Line> loadLines() {

        ArrayList<Line> results = null;
        try {
            // Any exception from sending or parsing is caught below, so the task returns null
            // instead of failing.
            results = Line.parseAll(HttpHelper.send(endpoint, params, includeInactive));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return loadLines();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
