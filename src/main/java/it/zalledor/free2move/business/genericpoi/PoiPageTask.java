/*
 * Fetches one page of points of interest inside a map rectangle as a background task. The
 * constructor passes bounds, center, index, size and flags to PagedSearchTask, keeps the type,
 * stores href in searchMode and builds the body once. fetchPage sends the body with searchMode as
 * the target. GenericGeoPOI.fromJsonPage then parses the reply into a pair of total count and
 * list.
 */
package it.zalledor.free2move.business.genericpoi;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PagedSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PoiPageTask extends PagedSearchTask<GenericGeoPOI> {

    protected int type;

    public PoiPageTask(LatLngBounds bounds, String href, LatLng center, int index, int size, int type, boolean withDetails, String session) {
        super(bounds, href, center, index, size, withDetails, session);
        this.type = type;
        this.searchMode = href;
        this.requestBody = buildParams();
    }

    /**
     * Returns null on any failure, while an empty reply gives the pair (-1, empty list); a null
     * result and an empty page therefore mean different things.
     */
    private Pair<Integer, ArrayList<GenericGeoPOI>> fetchPage() {
        String response;
        try {
            response = HttpHelper.send(searchMode, requestBody, secure);
            return GenericGeoPOI.fromJsonPage(response);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected final JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {

            params.put("llLat", bounds.southwest.latitude);
            params.put("llLon", bounds.southwest.longitude);
            params.put("urLat", bounds.northeast.latitude);
            params.put("urLon", bounds.northeast.longitude);
            params.put("getId", true);
            params.put("size", size);
            params.put("index", index);
            // Unlike the bounds requests, this body always sends center and getDist. With a null
            // center the put throws, the exception is swallowed, and getDist, type and s are left
            // out.
            params.put("cenLat", center.latitude);
            params.put("cenLon", center.longitude);
            params.put("getDist", withDistance);
            params.put("type", type);
            // Here "s" takes the inherited filter value, because searchMode now holds the target.
            params.put("s", this.filter);
        } catch (Exception ex) {
        }
        return params;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchPage();
    }
}
