/*
 * Background task that sends a JSON body describing a map area, a service id, a language and a
 * search mode, then parses the reply into QueryItems. doInBackground returns the list, or null if
 * sending, array parsing or any single item fails.
 */
package it.zalledor.free2move.business.query;

import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class QueryTask extends PoiSearchTask {
	private int serviceId;
	private String lang;

	public QueryTask(LatLngBounds bounds, String filter, int serviceId, String lang, boolean encode, String searchMode) {
		super(bounds, filter, encode, searchMode);
		this.serviceId = serviceId;
		this.lang = lang;
		// This must come after the two assignments above, because buildParams reads serviceId and
		// lang.
		this.requestBody = this.buildParams();
	}
	
	private ArrayList<QueryItem> fetchItems() {
		ArrayList<QueryItem> items = null;
		try {
			String response = HttpHelper.send(this.filter, this.requestBody, this.secure);
			JSONArray json = new JSONArray(response);
			items = new ArrayList<QueryItem>();
			for (int i = 0; i < json.length(); ++i) {
				JSONObject obj = json.getJSONObject(i);
				items.add(new QueryItem(obj));
			}
		}
		catch (Exception ex) {
			// A single bad item discards the whole batch.
			items = null;
		}
		return items;
	}
	
	@Override
	protected final JSONObject buildParams() {
		JSONObject json = new JSONObject();
		try {
			// ll is the southwest (lower-left) corner and ur the northeast (upper-right) corner of
			// the bounds.
			json.put("llLat", this.bounds.southwest.latitude);
			json.put("llLon", this.bounds.southwest.longitude);
			json.put("urLat", this.bounds.northeast.latitude);
			json.put("urLon", this.bounds.northeast.longitude);
			json.put("serviceId", this.serviceId);
			json.put("lang", this.lang);
			json.put("s", this.searchMode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return this.fetchItems();
    }
}
