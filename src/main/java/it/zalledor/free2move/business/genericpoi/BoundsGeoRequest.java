/*
 * Builds the JSON body for a count request over a map rectangle. The constructor hands its
 * arguments to CountTask, keeps the type, sets the endpoint to the operation value and builds the
 * body once, so later field changes are not sent. buildParams sends the south-west corner as
 * llLat/llLon and the north-east corner as urLat/urLon. It adds the distance keys only when the
 * inherited withDistance flag is set.
 */
package it.zalledor.free2move.business.genericpoi;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.CountTask;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BoundsGeoRequest extends CountTask {

    private int type;

    public BoundsGeoRequest(LatLngBounds bounds, String operation, String search, LatLng center, int maxResults, int type, boolean fullDetail, String session) {
        super(bounds, operation, search, center, maxResults, fullDetail, session);
        // type is assigned before buildParams runs because the body reads it; with the order
        // swapped, type would go out as the field default 0.
        this.type = type;
        this.endpoint = operation;
        this.requestBody = buildParams();
    }


    @Override
    protected final JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {

            params.put("llLat", bounds.southwest.latitude);
            params.put("llLon", bounds.southwest.longitude);
            params.put("urLat", bounds.northeast.latitude);
            params.put("urLon", bounds.northeast.longitude);
            params.put("type", type);
            params.put("s", this.searchMode);
            // This block reads center and maxResults, and dt is always sent as 0. With a null
            // center the put throws, the catch below takes it, and the body is returned without
            // cenLat, cenLon and maxResults.
            if (withDistance) {
                params.put("getDist", withDistance);
                params.put("dt", 0);
                params.put("cenLat", center.latitude);
                params.put("cenLon", center.longitude);
                params.put("maxResults", maxResults);
            }
        }catch(JSONException ex){
            this.filterType.toUpperCase(Locale.US);
        }	catch(Exception ex){
            this.filterType.toUpperCase(Locale.US);
        }
        return params;
    }
}
