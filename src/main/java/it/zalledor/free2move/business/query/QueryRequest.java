/*
 * Holds a query id and a value and serialises them as {"qid", "v"}; Report embeds these objects
 * under uns.
 */
package it.zalledor.free2move.business.query;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueryRequest {
	private int queryId;
	public String value;
	
	public QueryRequest(int queryId, String value) {
		this.queryId = queryId;
		this.value = value;
	}
	
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("qid", this.queryId);
			json.put("v", this.value);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json;
	}
}
