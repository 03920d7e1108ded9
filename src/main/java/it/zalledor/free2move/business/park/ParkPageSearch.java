/*
 * Fetches one page of parks within a region and around a location, using the from and count window
 * passed to PagedSearchTask. The request gets a "type" entry from requestType. The reply is parsed
 * by Park.parseWithCount into a pair of total count and page contents. An empty reply gives (-1,
 * empty list), and an exception gives null.
 */
package it.zalledor.free2move.business.park;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PagedSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ParkPageSearch extends PagedSearchTask<Park> {
    /**
     * 0 by default; only the autoBuffer constructor sets it to 4096.
     */
    protected int requestType = 0;

    public ParkPageSearch(LatLngBounds region, String filter, LatLng location, int from, int count, boolean secure, String endpoint) {
        super(region, filter, location, from, count, secure, endpoint);
    }

    // Same as above, but the request carries type 4096
    public ParkPageSearch(LatLngBounds region, String filter, LatLng location, int from, int count, boolean secure, String endpoint, byte autoBuffer) {
        super(region, filter, location, from, count, secure, endpoint);
        this.requestType = 4096;
        this.requestBody = buildParams();
    }

    /**
     * Returns null when the send or the parse throws. An empty response instead gives (-1, empty
     * list) from parseWithCount.
     */
    private Pair<Integer, ArrayList<Park>> fetchPage() {
        Pair<Integer, ArrayList<Park>> result = null;
        try {
            String rawResult = HttpHelper.send(searchMode, requestBody, secure);
            result = Park.parseWithCount(rawResult);
        } catch (Exception ignored) { }

        return result;
    }

    @Override
    protected final JSONObject buildParams() {
        JSONObject jsonParams = super.buildParams();
        try {
            jsonParams.put("type", requestType);
        } catch (Exception ignored) {}

        return jsonParams;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchPage();
    }
}
