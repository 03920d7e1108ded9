/*
 * Callback that receives a single JSON object result.
 */
package it.zalledor.free2move.business;

import org.json.JSONObject;

public interface JsonCallback {
	public void onJsonResult(JSONObject result);
}
