/*
 * Background task that asks a remote endpoint how many points lie in a latitude/longitude box,
 * optionally also sending a centre point and a result cap. The constructor builds the JSON request
 * body, doInBackground makes the network call, and the count comes back as the task's result for
 * subclasses to handle.
 */
package it.zalledor.free2move.business;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;

public abstract class CountTask extends AsyncTask {

	protected LatLngBounds bounds;
	protected LatLng center;
	protected int maxResults;
	protected String endpoint;
	protected String filterType;
	protected boolean withDistance;
	protected JSONObject requestBody;
	protected String searchMode;
	protected int count;
	protected boolean secure;

	/**
	 * Builds the body without distance fields; the public constructor then sets the centre and
	 * rebuilds it.
	 */
	private CountTask(LatLngBounds bounds, String endpoint, String filter, boolean secure, String searchMode) {
		this.filterType = filter;
		this.bounds = bounds;
		this.withDistance = false;
		this.endpoint = endpoint;
		this.secure = secure;
		this.searchMode = searchMode;
		this.requestBody = buildParams();
	}

	public CountTask(LatLngBounds poiBounds, String endpoint, String filter, LatLng center, int maxResults, boolean secure, String searchMode) {
		this(poiBounds, endpoint, filter, secure, searchMode);
		this.center = center;
		this.maxResults = maxResults;
		this.withDistance = true;
		this.endpoint = endpoint;
		this.secure = secure;
		this.searchMode = searchMode;

		// Rebuilt because the first build ran before center and maxResults were set.
		requestBody = buildParams();
	}

	/**
	 * Example: a box from (45.0, 7.6) to (45.1, 7.7) gives llLat 45.0, llLon 7.6, urLat 45.1 and
	 * urLon 7.7. Distance keys are added only when withDistance is set, and JSON errors are
	 * ignored, so the keys already put are returned.
	 */
	protected JSONObject buildParams() {
		JSONObject params = new JSONObject();

		try {
			params.put("llLat", bounds.southwest.latitude);
			params.put("llLon", bounds.southwest.longitude);
			params.put("urLat", bounds.northeast.latitude);
			params.put("urLon", bounds.northeast.longitude);
			params.put("getId", true);
			params.put("s", searchMode);

			if (withDistance) {
				params.put("getDist", withDistance);
				params.put("dt", 0);
				params.put("cenLat", center.latitude);
				params.put("cenLon", center.longitude);
				params.put("maxResults", maxResults);
			}
		} catch (Exception e) {
		}

		return params;
	}

	/**
	 * Parses the reply text, minus its last character, as an integer. On any failure count keeps
	 * its previous value, which is 0 on a fresh task.
	 */
	private Integer fetchCount() {
		try {
			String json = HttpHelper.send(endpoint, requestBody, secure);
			String filterType = this.filterType;
			json = json.substring(0, json.length() - 1); // Drop the trailing character
			PoiGroup group = new PoiGroup(Integer.parseInt(json), filterType);
			count = group.rank;
		} catch (Exception e) {
		}

		return count;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchCount();
	}

	@SuppressWarnings("deprecation")
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
