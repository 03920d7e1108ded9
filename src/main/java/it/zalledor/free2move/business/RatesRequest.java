/*
 * Request that adds five integer rate fields to the base request JSON. toJson stores the combined
 * object in the inherited json field and returns it. A JSON error is printed and the partly filled
 * object is returned.
 */
package it.zalledor.free2move.business;

import org.json.JSONException;
import org.json.JSONObject;

public final class RatesRequest extends BaseRequest {
	public int driveRate;
	public int routeRate;
	public int stopRate;
	public int stopRouteRate;
	public int userInfoRate;

	public RatesRequest(String serial) {
		super(serial);
	}

	@Override
	public final JSONObject toJson() {
		this.json = super.toJson();
		try {
			json.put("drate", driveRate);
			json.put("rrate", routeRate);
			json.put("srate", stopRate);
			json.put("srrate", stopRouteRate);
			json.put("uirate", userInfoRate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
