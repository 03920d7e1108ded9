package it.zalledor.free2move.business.stoppoint;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Paged stop-point request limited to a single route.
 */
public abstract class RouteStopPointTask extends BaseStopPointTask<StopPoint> {

    protected String routeId;

    public RouteStopPointTask(String endpoint, LatLng location, int index, int size, String routeId, boolean includeInactive, String token) {
        super(endpoint, location, index, size, includeInactive, token);
        this.routeId = routeId;
        this.endpoint = endpoint;
        // Params are built again here because the call inside the super constructor ran before
        // routeId was assigned, so that first build held a null routeId.
        this.params = this.buildParams();
    }


    @Override
    protected final JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("lat", location.latitude);
            params.put("lon", location.longitude);
            params.put("size", size);
            params.put("index", index);
            params.put("getId", true);
            params.put("routeId", routeId);
            params.put("s", token);
        }
        catch (Exception ex) {

        }
        return params;
    }


    @Override
    protected void onStart() {

    }

    /**
     * Callback executed on UI thread after loading.
     * Result value is accessible only inside this overload of the method
     */
    @Override
    public void onLoaded() {

    }

    /**
     * Sends the request and parses the server's reply into a page of {@link StopPoint}s.
     * @return
     *      A {@link Pair} parsed from server's reply, or null on failure.
     */
    private Pair<Integer, ArrayList<StopPoint>> loadStopPoints() {

        Pair<Integer, ArrayList<StopPoint>> results = null;
        try {
            // Any exception during send or parse leaves results null and is not logged.
            results = StopPoint.parsePage(HttpHelper.send(endpoint, params, includeInactive));
        }
        catch(Exception ex) {

        }
        return results;
    }

    /**
     * Calls onStart before the base onPreExecute, which calls onStart again, so the hook runs
     * twice per execution.
     */
    @Override
    protected void onPreExecute() {
        onStart();
        super.onPreExecute();
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return loadStopPoints();
    }
}
