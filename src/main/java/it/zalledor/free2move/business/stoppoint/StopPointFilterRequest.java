/*
 * Adds four boolean filter flags to the JSON built by BaseRequest, under the keys okarr, oklin,
 * okstp and oksch.
 */
package it.zalledor.free2move.business.stoppoint;

import it.zalledor.free2move.business.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class StopPointFilterRequest extends BaseRequest {

    public boolean arrivalsOk;
    public boolean linesOk;
    public boolean stopsOk;
    public boolean schedulesOk;

    public StopPointFilterRequest(String id) {
        super(id);
    }

    @Override
    public final JSONObject toJson() {
        // The base result is assigned to the inherited json field before the flags are added, so
        // json also holds the full object afterwards.
        json = super.toJson();
        try {
            json.put("okarr", arrivalsOk);
            json.put("oklin", linesOk);
            json.put("okstp", stopsOk);
            json.put("oksch", schedulesOk);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
