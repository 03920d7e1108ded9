/*
 * Runs a background search for parks inside a map region, on top of BoundsSearchTask. buildParams
 * adds a "type" entry taken from requestType. doInBackground sends the params through HttpHelper
 * and parses the reply as a JSON array of parks. Any failure yields null instead of a list.
 */
package it.zalledor.free2move.business.park;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.BoundsSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ParkAreaSearch extends BoundsSearchTask {
    /**
     * Stays 0 unless a constructor that sets it to 4096 is used. The initializer runs after the
     * super constructor returns.
     */
    protected int requestType = 0;

    public ParkAreaSearch(LatLngBounds region, String postSearch, String endpoint, boolean secure, String searchMode) {
        super(region, postSearch, endpoint, secure, searchMode);
    }

    // Same as above, but the request carries type 4096
    public ParkAreaSearch(LatLngBounds region, String postSearch, String endpoint, boolean secure, String searchMode, byte autoBuffer) {
        super(region, postSearch, endpoint, secure, searchMode);
        this.requestType = 4096;
        this.params = buildParams();
    }

    /**
     * This location-and-limit variant always sets the request type to 4096 and rebuilds params.
     */
    public ParkAreaSearch(LatLngBounds region, String postSearch, String endpoint,
                          LatLng location, int maxResults, boolean secure, String searchMode) {
        super(region, postSearch, endpoint, location, maxResults, secure, searchMode);
        this.requestType = 4096;
        this.params = buildParams();
    }

    /**
     * Any exception from sending or parsing is swallowed and gives null, so callers must treat
     * null as failure, distinct from an empty list.
     */
    private ArrayList<Park> fetchParkList() {
        ArrayList<Park> result;

        try {
            String rawResult = HttpHelper.send(dataType, params, filterEnabled);
            result = Park.parseList(rawResult);
            return result;
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    protected final JSONObject buildParams() {
        JSONObject jsonParams = super.buildParams();
        try {
            jsonParams.put("type", requestType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonParams;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchParkList();
    }
}
