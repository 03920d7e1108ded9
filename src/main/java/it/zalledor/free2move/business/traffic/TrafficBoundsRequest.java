/*
 * Builds the JSON body for a traffic query over a map bounding box on top of CountTask. The
 * constructor fixes the type mask and stores the result of buildParams in requestBody. The body
 * always holds the box corners, the type mask and the search mode. It adds the centre, the
 * distance flag and the result limit only when withDistance is set.
 */
package it.zalledor.free2move.business.traffic;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.CountTask;

import org.json.JSONObject;

public abstract class TrafficBoundsRequest extends CountTask {

    private int typeMask;

    public TrafficBoundsRequest(LatLngBounds bounds, String text, String additionalInfo, LatLng center, int size, boolean distOrScore, String searchMode) {
        super(bounds, text, additionalInfo, center, size, distOrScore, searchMode);
        // 0x01FF is 511, which sets the nine low bits (the flags 1 through 256). It must be
        // assigned before buildParams reads it.
        this.typeMask = 0x01FF;
        this.requestBody = buildParams();
    }

    @Override
    protected final JSONObject buildParams() {
        JSONObject obj  = null;
        try {
            obj = new JSONObject();
            //bounding box
            obj.put("llLat", this.bounds.southwest.latitude);
            obj.put("llLon", this.bounds.southwest.longitude);
            obj.put("urLat", this.bounds.northeast.latitude);
            obj.put("urLon", this.bounds.northeast.longitude);
            //common parmas
            obj.put("type", this.typeMask);
            obj.put("s", this.searchMode);
            if (this.withDistance){
                obj.put("getDist", this.withDistance);
                obj.put("dt", 0);
                obj.put("cenLat", this.center.latitude);
                obj.put("cenLon", this.center.longitude);
                obj.put("maxResults", this.maxResults);
            }

        } catch (Exception e) {
            // Any failure, such as a null center while withDistance is true, makes the whole body
            // null instead of partly filled.
            obj  = null;
        }
        return obj;

    }
}
