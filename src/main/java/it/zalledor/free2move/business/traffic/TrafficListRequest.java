/*
 * Fetches an unpaged list of traffic items inside a map box as a PoiSearchTask. Each constructor
 * stores the text as filter, fixes the type mask and builds the request body once. doInBackground
 * then sends that body to filter through HttpHelper and parses the reply with Traffic.parseList.
 * The result is that list, or null if sending or parsing failed.
 */
package it.zalledor.free2move.business.traffic;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class TrafficListRequest extends PoiSearchTask {

    private int typeMask;

    public TrafficListRequest(LatLngBounds bounds, String text, LatLng center, int size, boolean useCache, String search) {
        super(bounds, text, center, size, useCache, search);
        // Must be set before buildParams, which reads it. 0x01FF selects the nine flags 1 through
        // 256.
        this.typeMask = 0x01FF;
        // filter also becomes the first argument to HttpHelper.send in loadList.
        this.filter = text;
        this.requestBody = buildParams();
    }

    public TrafficListRequest(LatLngBounds bounds, String text, boolean useCache, String search) {
        super(bounds,text,useCache,search);
        this.typeMask = 0x01FF;
        this.filter = text;
        this.requestBody = buildParams();
    }

    @Override
    protected final JSONObject buildParams() {
        JSONObject obj = new JSONObject();
        try {
            //bounding box
            obj.put("llLat", this.bounds.southwest.latitude);
            obj.put("llLon", this.bounds.southwest.longitude);
            obj.put("urLat", this.bounds.northeast.latitude);
            obj.put("urLon", this.bounds.northeast.longitude);
            //common parmas
            obj.put("getId", true);
            //filter strings
            obj.put("type", this.typeMask);
            obj.put("s", this.searchMode);
            // The centre, distance flag and result limit are added only in distance mode.
            if (this.withDistance){
                obj.put("getDist", this.withDistance);
                obj.put("dt", 0);
                obj.put("cenLat", this.center.latitude);
                obj.put("cenLon", this.center.longitude);
                obj.put("maxResults", this.maxResults);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;

    }

    private ArrayList<Traffic> loadList() {
        ArrayList<Traffic> data;
        try {
            String raw = HttpHelper.send(this.filter, requestBody, secure);
            data = Traffic.parseList(raw);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        return loadList();
    }
}
