/*
 * Loads one page of news near a location as a background task. The constructor fixes the order to
 * startDate descending with complete set to false, then builds the request body once from those
 * values and its arguments. Changing the protected fields afterwards does not change what is sent.
 * onPreExecute calls beforeFetch, and doInBackground sends the body and parses it with
 * News.fromJsonPage. onPostExecute then passes the page to onFetched, whose default calls
 * afterFetch.
 */
package it.zalledor.free2move.business.news;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class NewsListTask extends AsyncTask {

    protected LatLng location;
    protected JSONObject params;
    protected String sources;
    protected int index;
    protected int size;
    protected String orderBy;
    protected boolean complete;
    protected boolean desc;
    protected boolean withDetails;
    protected String endpoint;
    protected String session;

    public NewsListTask(String url, LatLng loc, int index, int size, String sources, boolean withDetails, String session) {
        this.sources = sources;
        this.location = loc;
        this.index = index;
        this.size = size;
        // These defaults must be set before buildParams, which reads them into orderby, complete
        // and desc.
        this.orderBy = "startDate";
        this.complete = false;
        this.desc = true;
        this.endpoint = url;
        this.withDetails = withDetails;
        this.session = session;
        params = buildParams();
    }

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("size", size);
            params.put("index", index);
            params.put("sources", sources);
            params.put("orderby", orderBy);
            params.put("complete", complete);
            params.put("desc", desc);
            params.put("s", this.session);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return params;
    }

    /**
     * Returns null on any failure; an empty reply instead gives the pair (-1, empty list), and
     * onFetched receives whichever one results.
     */
    private Pair<Integer, ArrayList<News>> fetchNews() {
        String response;
        try {
            response = HttpHelper.send(endpoint, params, withDetails);
            return News.fromJsonPage(response);
        } catch (Exception ex) {
            return null;
        }
    }

    public void beforeFetch() {
    }
    ;

    public void onFetched(Pair<Integer, ArrayList<News>> data) {
        this.afterFetch();
    }

    public void afterFetch() {
    }
    ;


    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchNews();
    }


    @Override
    public void onPostExecute(Object o) {
        // The cast is unchecked; o holds whatever doInBackground returned, which here is a page
        // pair or null.
        Pair<Integer, ArrayList<News>> mpois = (Pair<Integer, ArrayList<News>>) o;
        this.onFetched(mpois);
    }

    @Override
    protected void onPreExecute() {
        beforeFetch();
        super.onPreExecute();

    }
}
