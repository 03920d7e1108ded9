/*
 * Base for background searches over a map rectangle. The constructors store the bounds, sort type,
 * search text and optional distance settings, and buildParams turns them into the JSON parameter
 * object kept in params. The rectangle goes out as its southwest and northeast corners. Distance
 * keys are added only when the constructor that takes a center was used.
 */
package it.zalledor.free2move.business;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BoundsSearchTask<T> extends AsyncTask<Void, Void, ArrayList<T>> {

	protected LatLngBounds bounds;
	private LatLng center;
	private boolean distanceRequested;
	private int maxResults;
	protected String dataType;
	protected String searchString;
	protected JSONObject params;
	protected String sortType;
	protected boolean filterEnabled;
	
	public BoundsSearchTask(LatLngBounds bounds, String sortType, String dataType,
			boolean filterEnabled, String searchString) {

		this.bounds = bounds;
		this.sortType = sortType;
		this.dataType = dataType;
		this.filterEnabled = filterEnabled;
		this.searchString = searchString;
		
		this.params = buildParams();
	}

	protected abstract void executeSearch();
	
	public BoundsSearchTask(LatLngBounds bounds, String sortType, String dataType,
			LatLng center, int maxResults, boolean filterEnabled, String searchString) {
		
		this(bounds, sortType, dataType, filterEnabled, searchString);
		
		this.center = center;
		this.distanceRequested = true;
		this.maxResults = maxResults;
		this.dataType = dataType;
		this.searchString = searchString;
		
		// Rebuilt because the delegated constructor built params while distanceRequested was still
		// false, so the distance keys were missing.
		this.params = buildParams();
	}

	protected JSONObject buildParams() {

		JSONObject params = new JSONObject();

		// Any exception stops the filling and returns the keys added so far; null bounds leave the
		// object empty.
		try {
			params.put("llLat", bounds.southwest.latitude);
			params.put("llLon", bounds.southwest.longitude);
			params.put("urLat", bounds.northeast.latitude);
			params.put("urLon", bounds.northeast.longitude);
			// A null search string or sort type removes that key, because org.json drops a key
			// that is put with null.
			params.put("s", searchString);
			
			if (distanceRequested) {
				
				params.put("getDist", distanceRequested);
				params.put("dt", 0);
				params.put("cenLat", center.latitude);
				params.put("cenLon", center.longitude);
				params.put("maxResults", maxResults);
			}

			params.put("st", sortType);
		} catch (Exception e) {
		}

		return params;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
