/*
 * A CountTask whose request always carries type 4096. requestType is private and its initializer
 * runs only after the super constructor returns. The constructor therefore rebuilds requestBody
 * afterwards, which makes buildParams see 4096 and add it as the "type" entry.
 */
package it.zalledor.free2move.business.park;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.CountTask;

import org.json.JSONObject;

public abstract class TypedParkRequest extends CountTask {
    private int requestType = 4096;

    public TypedParkRequest(LatLngBounds region, String postSearch, String endpoint,
                            LatLng location, int maxResults, boolean secure, String searchMode) {
        super(region, postSearch, endpoint, location, maxResults, secure, searchMode);
        // Rebuilt here, after the field initializer has run, so the "type" entry is 4096.
        this.requestBody = buildParams();
    }

    @Override
    protected final JSONObject buildParams() {
        JSONObject jsonParams = super.buildParams();
        try {
            jsonParams.put("type", requestType);
        } catch (Exception ignored) {}

        return jsonParams;
    }
}
