/*
 * Loads the list of news sources for a location as a background task. The constructor builds a
 * request body with lat, lon and s once. doInBackground sends the body to the query target with
 * HttpHelper and parses the reply with Sources.parseList.
 */
package it.zalledor.free2move.business.news;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class SourcesTask extends AsyncTask {


    protected LatLng location;
    protected JSONObject params;
    protected String query;
    private String session;
    private boolean withDetails;

    public SourcesTask(LatLng loc, String href, boolean withDetails, String session) {
        this.location = loc;
        this.query = href;
        this.withDetails = withDetails;
        this.session = session;
        params = buildParams();
    }

    /**
     * Runs from the constructor, so location must already be set. A null location throws inside
     * the try, the exception is swallowed, and the body is left empty.
     */
    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("s", this.session);
        } catch (Exception ex) {
        }
        return params;
    }

    /**
     * Returns null on any exception, and parseList also returns null for a null reply; an empty
     * JSON array gives an empty list.
     */
    private ArrayList<Sources> fetchSources() {
        String response;
        try {
            response = HttpHelper.send(query, params, withDetails);
            return Sources.parseList(response);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchSources();
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }
}
