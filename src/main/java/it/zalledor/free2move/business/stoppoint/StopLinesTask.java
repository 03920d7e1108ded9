/*
 * Fetches one page of lines serving a location. The constructor stores withRoutes, endpoint and
 * active before calling buildParams, because the body copies them. doInBackground posts params to
 * endpoint and parses the reply into a count and a list of lines.
 */
package it.zalledor.free2move.business.stoppoint;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class StopLinesTask extends BaseStopPointTask<Line> {

	protected boolean active;
	protected boolean withRoutes;

	public StopLinesTask(String endpoint, LatLng location, int index, int size, boolean withRoutes, boolean active, boolean all, String token) {
		super(endpoint, location, index, size, all, token);
		this.withRoutes = withRoutes;
		this.endpoint = endpoint;
		this.active = active;
		params = buildParams();
	}

	private Pair<Integer, ArrayList<Line>> fetchLines() {
		// A null result means the request or parsing failed. A null or empty reply body yields
		// count -1 and an empty list.
		Pair<Integer, ArrayList<Line>> lines = null;
		try {
			lines = Line.parsePage(HttpHelper.send(endpoint, params, includeInactive));
		} catch (Exception ioe) {
		}
		return lines;
	}

	@Override
	protected final JSONObject buildParams() {
		JSONObject params = new JSONObject();
		try {
			params.put("lat", location.latitude);
			params.put("lon", location.longitude);
			params.put("size", size);
			params.put("index", index);
			params.put("getId", true);
			params.put("getRoutes", withRoutes);
			params.put("getActive", active);
			// The token field is sent as "s". A failure while filling the body is printed, and the
			// partly filled body is still returned.
			params.put("s", token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	@Override
	protected Object doInBackground(Object... arg) {
		return fetchLines();
	}
}
