/*
 * Background search for points inside a latitude/longitude box. The constructor builds the request
 * body, and subclasses perform the search through runSearch. The task yields a list of items of
 * the subclass's type.
 */
package it.zalledor.free2move.business;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PoiSearchTask<T> extends AsyncTask<Void, Void, ArrayList<T>> {
	protected LatLngBounds bounds;
	protected LatLng center;
	protected int maxResults;
	protected String filter;
	protected boolean withDistance;
	protected JSONObject requestBody;
	protected String searchMode;
	protected boolean secure;

	public PoiSearchTask(LatLngBounds poiBounds, String filter, boolean secure, String searchMode) {
		this.bounds = poiBounds;
		this.withDistance = false;
		this.searchMode = searchMode;
		this.secure = secure;

		this.filter = filter;
		this.requestBody = buildParams();
	}

	/**
	 * Chains to the box-only constructor, which builds a body without distance keys, then rebuilds
	 * the body once center and maxResults are set.
	 */
	public PoiSearchTask(LatLngBounds poiBounds, String filter, LatLng center, int maxResults, boolean secure, String searchMode) {
		this(poiBounds, filter, secure, searchMode);
		this.center = center;
		this.maxResults = maxResults;
		this.withDistance = true;
		this.searchMode = searchMode;
		this.secure = secure;

		this.filter = filter;
		this.requestBody = buildParams();
	}

	protected abstract void runSearch();

	@SuppressWarnings("deprecation")
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * The "s" key carries searchMode; filter is stored but is not part of the body. With distance
	 * enabled, dt is always sent as 0.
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
}
