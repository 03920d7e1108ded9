/*
 * Wraps one Park in a request. toJson nests the park's JSON under the "park" key of the
 * BaseRequest JSON.
 */
package it.zalledor.free2move.business.park;

import it.zalledor.free2move.business.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParkRequest extends BaseRequest {
    public Park park;

    public ParkRequest(String id) {
        super(id);
    }

    @Override
    public final JSONObject toJson() {
        json = super.toJson();

        try {
            json.put("park", park.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
