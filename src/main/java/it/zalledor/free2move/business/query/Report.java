/*
 * Serialises a report about a stop into JSON and embeds each QueryRequest's own JSON under uns.
 * toJson needs units and time to be set, and only the full constructor sets them.
 */
package it.zalledor.free2move.business.query;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Report {
	private int stopId;
	private String itemId;
	private String inputName;
	private Date time;
	private Double latitude;
	private Double longitude;
	private String comment;
	private QueryRequest[] units;
	protected JSONObject json;
	
	public Report() {
	}
	
	public Report(int stopId, String iid, String inputName, Date time, Double latitude, Double longitude, QueryRequest[] uns) {
		this.stopId = stopId;
		this.itemId = iid;
		this.inputName = inputName;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		// comment always starts null here, and no shown code sets it.
		this.comment = null;
		this.units = uns;
	}
	
	public final JSONObject toJson() {
		// The result is also stored in the json field, which is replaced on every call.
		this.json = new JSONObject();
		JSONArray queries = new JSONArray();
		for (QueryRequest t : this.units) {
			queries.put(t.toJson());
		}

		try {
			this.json.put("sid", this.stopId);
			this.json.put("iid", this.itemId);
			this.json.put("in", this.inputName);
			// Time is sent as milliseconds in the /Date(ms)/ form, so 86400000 gives
			// "/Date(86400000)/".
			this.json.put("t", String.format(Locale.US, "/Date(%d)/", this.time.getTime()));
			// Passing null to JSONObject.put removes the key, so a null latitude, longitude or
			// comment is left out of the output.
			this.json.put("lat", this.latitude);
			this.json.put("lon", this.longitude);
			this.json.put("c", this.comment);
			this.json.put("uns", queries);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return this.json;
	}
}
