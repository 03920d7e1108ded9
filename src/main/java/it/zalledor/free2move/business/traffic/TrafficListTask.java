/*
 * Fetches one page of traffic items inside a map box as a PagedSearchTask, with the page size and
 * index in the body. The constructor copies text into searchMode and builds the body once.
 * doInBackground posts the body through HttpHelper.send with searchMode as the first argument. It
 * returns the count and list from Traffic.parseWithCount, or null on failure.
 */
package it.zalledor.free2move.business.traffic;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PagedSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class TrafficListTask extends PagedSearchTask<Traffic> {

    protected int typeMask;

    public TrafficListTask(LatLngBounds bounds, String text, LatLng center, int size, int index, boolean useCache, String search) {
        super(bounds, text, center, size, index, useCache, search);
        this.typeMask = 0x01FF;
        // This overwrites searchMode. loadTraffic passes it to HttpHelper.send, while the body's
        // "s" key takes filter.
        this.searchMode = text;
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
            // Unlike the other builders, this one sends the centre and getDist on every request,
            // so center has to be set.
            obj.put("size", this.size);
            obj.put("index", this.index);
            obj.put("cenLat", this.center.latitude);
            obj.put("cenLon", this.center.longitude);
            obj.put("getDist", this.withDistance);
            //filter strings
            obj.put("type", this.typeMask);
            obj.put("s", this.filter);

        } catch (Exception e) {
        }
        return obj;

    }

    private Pair<Integer, ArrayList<Traffic>> loadTraffic() {
        Pair<Integer, ArrayList<Traffic>> data;
        try {
            String raw = HttpHelper.send(searchMode, requestBody, secure);
            data = Traffic.parseWithCount(raw);
        } catch (Exception e) {
            e.printStackTrace();
            // null marks a failed request, while the (-1, empty list) pair from parseWithCount
            // means the reply was null or empty.
            data = null;
        }
        return data;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadTraffic();
    }
}
