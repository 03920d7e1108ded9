/*
 * Searches for parks on top of PoiSearchTask, either within a region only or also near a location
 * with a result limit. buildParams adds a "type" entry from requestType. doInBackground sends
 * requestBody through HttpHelper with the inherited filter and secure values, then parses the
 * reply as a JSON array of parks. It returns null on any failure.
 */
package it.zalledor.free2move.business.park;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ParkListSearch extends PoiSearchTask {
    /**
     * 0 by default; only the autoBuffer constructors change it to 4096.
     */
    protected int requestType = 0;

    public ParkListSearch(LatLngBounds region, String postSearch, LatLng location, int maxResults, boolean secure, String searchMode) {
        super(region, postSearch, location, maxResults, secure, searchMode);
    }

    // Same as above, but the request carries type 4096
    public ParkListSearch(LatLngBounds region, String postSearch, LatLng location, int maxResults, boolean secure, String searchMode, byte autoBuffer) {
        super(region, postSearch, location, maxResults, secure, searchMode);
        this.requestType = 4096;
        this.requestBody = buildParams();

    }

    /**
     * The region-only variant; the request keeps type 0.
     */
    public ParkListSearch(LatLngBounds region, String postSearch, boolean secure, String searchMode) {
        super(region, postSearch, secure, searchMode);
    }

    // Same as above, but the request carries type 4096
    public ParkListSearch(LatLngBounds region, String postSearch, boolean secure, String searchMode, byte autoBuffer) {
        super(region, postSearch, secure, searchMode);
        this.requestType = 4096;
        this.requestBody = buildParams();
    }

    /**
     * Exceptions from the send or the parse are swallowed and give null, so callers must treat
     * null as failure, not as no results.
     */
    private ArrayList<Park> fetchParkList() {
        ArrayList<Park> result;

        try {
            String rawResult = HttpHelper.send(filter, requestBody, secure);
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
        } catch (Exception ignored) {
        }

        return jsonParams;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchParkList();
    }
}
