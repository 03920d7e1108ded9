/*
 * Builds a status message that extends the base request JSON with seven boolean confirmation
 * flags, each under its own short key.
 */
package it.zalledor.free2move.business.directions;

import it.zalledor.free2move.business.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class OkStatusRequest extends BaseRequest {
    public boolean okDestination;
    public boolean okLastMile;
    public boolean okEta;
    public boolean okStartPosition;
    public boolean okEndPosition;
    public boolean okStartTime;
    public boolean okEndTime;

    public OkStatusRequest(String sessionId){
        super(sessionId);
    }

	@Override
	public final JSONObject toJson() {
        // Stores the base JSON in the inherited json field and then adds the flags; a
        // JSONException is printed, and the partly filled object is still returned.
        json = super.toJson();
		try {
			json.put("okdest", okDestination);
			json.put("oklm", okLastMile);
			json.put("oketa", okEta);
			json.put("oksspos", okStartPosition);
			json.put("oksepos", okEndPosition);
			json.put("oksstime", okStartTime);
			json.put("oksetime", okEndTime);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
