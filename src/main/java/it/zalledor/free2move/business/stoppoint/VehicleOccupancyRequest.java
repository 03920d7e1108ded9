/*
 * Extends the BaseRequest JSON with a line id, a vehicle id and an occupancy value, under the keys
 * lid, vid and occ.
 */
package it.zalledor.free2move.business.stoppoint;

import it.zalledor.free2move.business.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleOccupancyRequest extends BaseRequest {

    public VehicleOccupancyRequest(String id) {
        super(id);
    }

    public double occupancy; //occ
    public String vehicleId;//vid
    public String lineId; //lid

    @Override
    public final JSONObject toJson() {
        // The puts below write into the inherited json field, and that same field is what this
        // method returns.
        super.toJson();
        try {
            json.put("lid", lineId);
            json.put("vid", vehicleId);
            json.put("occ", occupancy);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

}
