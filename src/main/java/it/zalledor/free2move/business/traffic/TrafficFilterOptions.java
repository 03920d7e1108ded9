/*
 * Adds seven traffic filter flags to the JSON from BaseRequest.toJson, one boolean key per public
 * field. The fields default to false, so callers set the ones they want before calling toJson.
 */
package it.zalledor.free2move.business.traffic;

import it.zalledor.free2move.business.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficFilterOptions extends BaseRequest {

    public boolean hasAdInfo;
    public boolean hasAreaRw;
    public boolean hasPosRw;
    public boolean hasPosTr;
    public boolean hasRwInfo;
    public boolean hasTrInfo;
    public boolean hasTrCause;

    public TrafficFilterOptions(String apId) {
        super(apId);
    }

    @Override
    public final JSONObject toJson() {
        // The result is stored in the inherited json field and also returned.
        json = super.toJson();
        try{
            json.put("okadinfo", hasAdInfo);
            json.put("okafarearw", hasAreaRw);
            json.put("okposrw", hasPosRw);
            json.put("okpostr", hasPosTr);
            json.put("okrwinfo", hasRwInfo);
            json.put("oktrinfo", hasTrInfo);
            json.put("oktrcause", hasTrCause);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return json;
    }
}
