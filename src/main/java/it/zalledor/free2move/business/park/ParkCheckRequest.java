/*
 * Builds a request that carries ten yes/no check flags. toJson adds the flags, under short keys,
 * to the JSON produced by BaseRequest.
 */
package it.zalledor.free2move.business.park;

import it.zalledor.free2move.business.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParkCheckRequest extends BaseRequest {
    public boolean okAvailable;
    public boolean okEtr;
    public boolean okFee;
    public boolean okHours;
    public boolean okMax;
    public boolean okPark;
    public boolean okPayment;
    public boolean okTitle;
    public boolean okType;
    public boolean okVehicle;

    public ParkCheckRequest(String id) {
        super(id);
    }

    @Override
    public final JSONObject toJson() {
        json = super.toJson();

        try {
            json.put("okvehi", okVehicle);
            json.put("okavb", okAvailable);
            json.put("oketr", okEtr);
            json.put("okfee", okFee);
            json.put("okhrs", okHours);
            json.put("okmax", okMax);
            json.put("okprk", okPark);
            json.put("okpay", okPayment);
            json.put("okttl", okTitle);
            json.put("oktyp", okType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
