/*
 * Refreshes the live state of an already loaded Park in place. The constructor builds a request
 * from the park's id and location plus a type and a source. doInBackground sends it through
 * HttpHelper.send(sessionToken, request, useCache) and copies the reply's "status" into
 * park.rating and its "lastUpdate" into park.lastUpdate. It returns the same Park instance, or
 * null on failure.
 */
package it.zalledor.free2move.business.park;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.AppUtils;

import java.util.Date;

import org.json.JSONObject;

public abstract class ParkRefreshTask extends AsyncTask {
    protected String source;
    protected JSONObject request;
    private Park park;
    private String sessionToken;
    private String parkId;
    private LatLng location;
    /**
     * Despite its name, this is sent as the request's "type" entry: 0 by default, 4096 with the
     * autoBuffer constructor.
     */
    private int bufferSize = 0;
    private boolean useCache;

    /**
     * park must be non-null, since its location and id are read immediately.
     */
    public ParkRefreshTask(Park park, String sessionToken, boolean useCache, String source) {
        this.sessionToken = sessionToken;
        this.location = park.getLocation();
        this.parkId = park.getPoiId();
        this.park = park;
        this.useCache = useCache;
        this.source = source;

        this.request = buildRequest();
    }

    // Same as above, but the request carries type 4096
    public ParkRefreshTask(Park park, String sessionToken, boolean useCache, String source, byte autoBuffer) {
        this.sessionToken = sessionToken;
        this.location = park.getLocation();
        this.parkId = park.getPoiId();
        // Makes the request's "type" entry 4096.
        this.bufferSize = 4096;
        this.park = park;
        this.useCache = useCache;
        this.source = source;

        this.request = buildRequest();
    }

    /**
     * Mutates the Park passed to the constructor rather than building a new one.
     */
    private Park fetchPark() {
        Park fullPark = null;
        String rawPark;

        try {
            rawPark = HttpHelper.send(sessionToken, request, useCache);
            JSONObject jsonStatus = new JSONObject(rawPark);
            // A missing "status" keeps the current rating. Because Park.compareTo sorts by rating,
            // a refresh can change where this park sorts.
            park.rating = jsonStatus.optInt("status", park.rating);

            // getString throws if "lastUpdate" is missing. The rating has already been updated by
            // then, so the park can change even though null is returned.
            String tmp = jsonStatus.getString("lastUpdate");
            Date lastUpdate = AppUtils.parseJsonDate(tmp);
            park.lastUpdate = lastUpdate;

            fullPark = park;
        } catch (Exception ignored) { }

        return fullPark;
    }

    /**
     * A null location throws here and is swallowed, so the request would hold only "id".
     */
    private JSONObject buildRequest() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("id", parkId);
            jsonRequest.put("lat",location.latitude);
            jsonRequest.put("lon",location.longitude);
            jsonRequest.put("type", bufferSize);
            jsonRequest.put("s", source);
        } catch (Exception ignored) {}

        return jsonRequest;
    }

    /**
     * Empty hooks for subclasses. onBeforeFetch runs on the UI thread through onPreExecute.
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
        onBeforeFetch();
        super.onPreExecute();
    }
}
