/*
 * Builds a query item from one JSON object in which every key is required, so a missing or
 * mistyped field throws JSONException. qt holds a JSON array string of terms.
 */
package it.zalledor.free2move.business.query;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueryItem {
	public int itemId;
	private int stopId;
	public int type;
	public QueryTerm query;
	private double latitude;
	private double longitude;
	private int status;
	
	public QueryItem(JSONObject json) throws JSONException {
		this.itemId = json.getInt("id");
		this.stopId = json.getInt("sid");
		this.type = json.getInt("t");
		
		ArrayList<QueryTerm> terms = QueryTerm.parseList(json.getString("qt"));
		// Only the first term is kept, and an empty array leaves query null.
		this.query = terms.size() > 0 ? terms.get(0) : null;
		
		this.latitude = json.getDouble("lat");
		this.longitude = json.getDouble("lon");
		this.status = json.getInt("s");
	}
}
