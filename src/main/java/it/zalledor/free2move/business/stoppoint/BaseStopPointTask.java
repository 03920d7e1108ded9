/*
 * Shared base for paged stop-point loads run as an AsyncTask. The constructor stores the search
 * position, page index, page size and token, then builds the JSON request body once into params.
 * Subclasses supply doInBackground. onPreExecute calls the onStart hook on the UI thread.
 * onPostExecute casts the background result to a count/list pair and passes it to handleResult,
 * which by default only calls onLoaded.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseStopPointTask<T> extends AsyncTask {

    protected String endpoint;
    protected LatLng location;
    protected int index, size;
    protected boolean includeInactive;
    protected String token;
    protected JSONObject params;

    public BaseStopPointTask(String endpoint, LatLng location, int index, int size, boolean includeInactive, String token) {
        this.location = location;
        this.index = index;
        this.size = size;
        this.endpoint = endpoint;
        this.includeInactive = includeInactive;
        this.token = token;
        // This must run after every assignment above, since buildParams reads location, size,
        // index and token.
        this.params = this.buildParams();
    }

    /**
     * Neither endpoint nor includeInactive goes into the body. A JSONException stops the remaining
     * puts, so a partial object is returned.
     */
    protected JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("size", size);
            params.put("index", index);
            params.put("getId", true);
            params.put("s", token);
        }
        catch (Exception ex) {

        }
        return params;
    }

    protected void onStart() {

    }

    @Override
    protected void onPreExecute() {
        onStart();
        super.onPreExecute();
    }

    /**
     * Callback executed on UI thread after loading.
     * Result value is accessible only inside this overload of the method
     */
    public void onLoaded() {

    }

    protected void handleResult(Pair<Integer, ArrayList<T>> result) {
        onLoaded();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast is unchecked, so doInBackground must return a Pair of Integer and ArrayList, or
        // null.
        handleResult((Pair<Integer, ArrayList<T>>)result);
    }
}
