/*
 * Parses a JSON array string into query terms. Each term needs integer tid and lid and a string q,
 * and one missing key fails the whole list with JSONException.
 */
package it.zalledor.free2move.business.query;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryTerm {
	private int typeId;
	private int lineId;
	public String text;
	
	/**
	 * This constructor is private, so parseList is the only way to create terms.
	 */
	private QueryTerm(JSONObject json) throws JSONException {
		this.typeId = json.getInt("tid");
		this.lineId = json.getInt("lid");
		this.text = json.getString("q");
	}
	
	public static ArrayList<QueryTerm> parseList(String payload) throws JSONException {
		JSONArray json = new JSONArray(payload);
        ArrayList<QueryTerm> objects = new ArrayList<QueryTerm>();
        for (int i = 0; i < json.length(); ++i) {
                JSONObject obj = json.getJSONObject(i);
                objects.add(new QueryTerm(obj));
        }
        return objects;
	}
}
