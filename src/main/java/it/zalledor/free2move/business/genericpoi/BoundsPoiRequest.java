/*
 * Fetches points of interest inside a map rectangle as a background task. Each constructor passes
 * its arguments to PoiSearchTask, stores the type, copies the search value into filter and builds
 * the request body once; the second constructor also passes a center and a result limit. When the
 * task runs, doInBackground calls fetchPois. fetchPois sends the body with the filter value as the
 * target and parses the reply as a plain JSON array of GenericGeoPOI.
 */
package it.zalledor.free2move.business.genericpoi;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BoundsPoiRequest extends PoiSearchTask {

    private int type;

    public BoundsPoiRequest(LatLngBounds bounds, String search, int type, boolean fullDetail, String session) {
        super(bounds, search, fullDetail, session);
        this.type = type;
        this.filter = search;
        this.requestBody = buildParams();
    }

    public BoundsPoiRequest(LatLngBounds bounds, String search, LatLng center, int maxResults, int type, boolean fullDetail, String session) {
        super(bounds, search, center, maxResults, fullDetail, session);
        this.type = type;
        this.filter = search;
        this.requestBody = buildParams();
    }

    /**
     * Returns null on any failure, whether the send throws or the reply is not a JSON array. An
     * empty array in the reply gives an empty list, so callers can tell the two cases apart.
     */
    private ArrayList<GenericGeoPOI> fetchPois() {
        String response;
        try {
            response = HttpHelper.send(filter, requestBody, secure);
            return GenericGeoPOI.fromJsonArray(response);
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
            // Unlike the count request, this body always asks for ids through getId;
            // GenericGeoPOI.readFromJson stores an id as poiId when the reply has one.
            params.put("getId", true);
            params.put("type", type);
            params.put("s", this.searchMode);
            if (withDistance) {
                params.put("getDist", withDistance);
                params.put("dt", 0);
                params.put("cenLat", center.latitude);
                params.put("cenLon", center.longitude);
                params.put("maxResults", maxResults);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return params;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchPois();
    }
}
