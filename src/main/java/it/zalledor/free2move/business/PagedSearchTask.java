package it.zalledor.free2move.business;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONObject;

// T param is the data type
public abstract class PagedSearchTask<T> extends AsyncTask {

	protected LatLngBounds bounds;
	protected LatLng center;
	protected String searchMode;
	protected int index, size;
	protected JSONObject requestBody;
	protected boolean withDistance;
	protected boolean secure;
	protected String filter;

	/**
	 * Paged requests always ask for distance, so center must not be null.
	 */
	public PagedSearchTask(LatLngBounds poiBounds, String searchMode, LatLng center, int index, int size, boolean secure, String filter) {
		this.bounds = poiBounds;
		this.center = center;
		this.index = index;
		this.size = size;
		this.withDistance = true;
		this.searchMode = searchMode;
		this.secure = secure;
		this.filter = filter;
		this.requestBody = buildParams();
	}

	protected abstract void runSearch();

	/**
	 * Called after the results have been handled; override in child classes.
	 */
	protected void onSearchFinished() {
	}

	/**
	 * Called before the search starts; override in child classes.
	 */
	protected void onBeforeSearch() {
	}

	/**
	 * Passes the (count, items) pair produced by the background work to onResults.
	 * 
	 * @param results
	 *            generic typed data; values will be casted inside this method
	 */
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object results) {
		// doInBackground in subclasses must return a Pair of count and items, or this cast fails.
		Pair<Integer, ArrayList<T>> pair = (Pair<Integer, ArrayList<T>>) results;
		onResults(pair);
	}

	protected JSONObject buildParams() {
		JSONObject params = new JSONObject();

		try {
			params.put("llLat", bounds.southwest.latitude);
			params.put("llLon", bounds.southwest.longitude);
			params.put("urLat", bounds.northeast.latitude);
			params.put("urLon", bounds.northeast.longitude);
			params.put("getId", true);
			params.put("size", size);
			params.put("index", index);
			params.put("cenLat", center.latitude);
			params.put("cenLon", center.longitude);
			params.put("getDist", withDistance);
			// The "s" key here carries filter, not searchMode as in the other tasks.
			params.put("s", filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	/**
	 * Handles the search result; by default only signals that the search has finished.
	 * 
	 * @param result
	 */
	protected void onResults(Pair<Integer, ArrayList<T>> result) {
		// Subclasses that override this must call super to keep onSearchFinished firing.
		onSearchFinished();
	}

	@SuppressWarnings("deprecation")
	protected void onPreExecute() {
		onBeforeSearch();
		super.onPreExecute();
	}
}
