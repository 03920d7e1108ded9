/*
 * Collects the fields shared by service requests and serializes them to JSON. The constructor
 * stamps the creation time and sets trust to 4, and the setters fill in the rest before toJson is
 * called.
 */
package it.zalledor.free2move.business;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {

	protected String apiId;
	protected Date time;
	protected String comment;
	protected int trust;
	protected double latitude;
	protected double longitude;
	protected String requestId;

	protected JSONObject json;
	
	public BaseRequest(String apiId) {
		this.apiId = apiId;
		trust = 4;
		time = new Date();
	}

	public JSONObject toJson() {

		// Each call builds a new object and also keeps it in the json field.
		json = new JSONObject();

		try {
			json.put("apid", apiId);
			// Time goes out as milliseconds inside /Date(...)/, so 1000 ms gives "/Date(1000)/".
			json.put("time", String.format(Locale.US, "/Date(%d)/", time.getTime()));
			// A null comment or requestId drops that key, because org.json removes a key that is
			// put with null.
			json.put("com", comment);
			json.put("trust", trust);
			json.put("reqid", requestId);
			json.put("lat", latitude);
			json.put("lon", longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public final void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
