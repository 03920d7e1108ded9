/*
 * Loads one point of interest by id as a background task. The constructor stores the id, type,
 * location, target and detail flag, then builds the request body once. doInBackground sends the
 * body with HttpHelper and parses the reply as a single GenericGeoPOI object.
 */
package it.zalledor.free2move.business.genericpoi;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import org.json.JSONObject;

public abstract class PoiByIdTask extends AsyncTask {

    protected JSONObject params;
    private String session;
    private String poiId;
    private LatLng location;
    private int type = 0;
    private String query;
    private boolean withDetails;

    public PoiByIdTask(String id, int type, LatLng loc, String href, boolean withDetails, String session) {
        this.query = href;
        this.type = type;
        this.poiId = id;
        this.location = loc;
        this.withDetails = withDetails;
        this.session = session;
        params = buildParams();
    }

    /**
     * Any failure in sending or parsing gives null instead of throwing, so the task result is
     * either a POI or null.
     */
    private GenericGeoPOI fetchPoi() {
        String response;
        try {
            response = HttpHelper.send(query, params, withDetails);
            return GenericGeoPOI.fromJson(response);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the fields the constructor sets, so it must run after those assignments. An exception
     * here, such as one from a null location, is swallowed, and the body keeps only the keys put
     * before it.
     */
    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("id", poiId);
            params.put("type", type);
            params.put("s", this.session);

        } catch (Exception ex) {
        }
        return params;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchPoi();
    }
}
