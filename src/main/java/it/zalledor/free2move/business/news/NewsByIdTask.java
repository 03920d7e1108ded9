/*
 * Loads a single news item by id as a background task with before and after hooks. The constructor
 * builds the request body once from the id, location and session. onPreExecute calls beforeFetch
 * on the UI thread, and doInBackground sends the body and parses a News. onPostExecute hands the
 * result to onFetched, whose default calls afterFetch.
 */
package it.zalledor.free2move.business.news;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import org.json.JSONObject;

public abstract class NewsByIdTask extends AsyncTask {

    protected JSONObject params;
    private String query;
    private String id;
    private LatLng location;
    private boolean withDetails;
    private String session;

    public NewsByIdTask(String id, LatLng location, String href, boolean withDetails, String session) {
        this.id = id;
        this.location = location;
        this.query = href;
        this.withDetails = withDetails;
        this.session = session;
        params = buildParams();
    }


    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("s", this.session);
        } catch (Exception ex) {
        }
        return params;
    }

    /**
     * Prints the stack trace and returns null on any failure, so onFetched receives null rather
     * than an exception.
     */
    private News fetchNews() {
        News retval;
        String response;
        try {
            response = HttpHelper.send(query, params, withDetails);
            retval = News.fromJson(response);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return retval;
    }

    public void beforeFetch() {
    }
    ;

    /**
     * A subclass that overrides this must call afterFetch itself, or go through super, for that
     * hook to run.
     */
    public void onFetched(News data) {
        this.afterFetch();
    }

    public void afterFetch() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchNews();
    }


    @Override
    public void onPostExecute(Object o) {
        News news = (News) o;
        this.onFetched(news);
    }

    @Override
    protected void onPreExecute() {
        beforeFetch();
        super.onPreExecute();

    }
}
