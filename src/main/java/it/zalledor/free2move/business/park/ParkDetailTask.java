/*
 * Fetches the full details of one park in the background. The constructor builds the request JSON
 * once, with the id, coordinates, type and source. doInBackground posts it through
 * HttpHelper.send(endpoint, request, secure) and parses the reply with Park.parseOne. Any failure
 * yields null. onPreExecute calls the onBeforeFetch hook before the fetch begins.
 */
package it.zalledor.free2move.business.park;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import org.json.JSONObject;

public abstract class ParkDetailTask extends AsyncTask {
    protected String source;
    protected JSONObject request;
    private String endpoint;
    private boolean secure;
    private String parkId;
    private LatLng location;
    /**
     * Sent as the "type" entry of the request; 0 unless the autoBuffer constructor sets it.
     */
    private int requestType = 0;

    public ParkDetailTask(String parkId, LatLng location, String endpoint, boolean secure, String source) {
        this.endpoint = endpoint;
        this.location = location;
        this.parkId = parkId;
        this.secure = secure;
        this.source = source;

        // The request is built once here, after all fields are assigned. A null location throws
        // inside buildRequest and is swallowed, leaving a request that holds only "id".
        this.request = buildRequest();
    }

    // Same as above, but the request carries type 4096
    public ParkDetailTask(String parkId, LatLng location, String endpoint, boolean secure, String source, byte autoBuffer) {
        this.endpoint = endpoint;
        this.location = location;
        this.parkId = parkId;
        // 0x00001000 is 4096, the same type value the other park searches use.
        this.requestType = 0x00001000;
        this.secure = secure;
        this.source = source;

        this.request = buildRequest();
    }

    /**
     * Returns the parsed Park, or null if the send or the parse throws.
     */
    private Park fetchPark() {
        Park fullPark = null;
        String rawPark;

        try {
            rawPark = HttpHelper.send(endpoint, request, secure);
            fullPark = Park.parseOne(rawPark);
        } catch (Exception ignored) { }

        return fullPark;
    }

    /**
     * Fields are put in order, so an exception at any step keeps the entries already added and
     * drops the rest.
     */
    private JSONObject buildRequest() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("id", parkId);
            jsonRequest.put("lat",location.latitude);
            jsonRequest.put("lon",location.longitude);
            jsonRequest.put("type",requestType);
            jsonRequest.put("s", source);
        } catch (Exception ignored) {}

        return jsonRequest;
    }

    /**
     * Empty hooks for subclasses to override. onBeforeFetch runs on the UI thread through
     * onPreExecute.
     */
    public void onBeforeFetch() {
    }

    public void onAfterFetch() {
    }

    @Override
    protected Object doInBackground(Object[] parameters) {
        return fetchPark();
    }

    @Override
    protected void onPreExecute() {
        // Calls the hook before the AsyncTask superclass step.
        onBeforeFetch();
        super.onPreExecute();
    }
}
