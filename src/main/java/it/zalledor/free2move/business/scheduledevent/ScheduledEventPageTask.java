/*
 * Fetches one page of scheduled events inside a map box, using index and size for paging and
 * always sending the center point. The constructor stores the endpoint in searchMode and then
 * builds requestBody. doInBackground posts that body and parses the reply into a count and the
 * page of events.
 */
package it.zalledor.free2move.business.scheduledevent;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PagedSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ScheduledEventPageTask extends PagedSearchTask<ScheduledEvent> {

	protected int type;
	
	public ScheduledEventPageTask(LatLngBounds bounds, String endpoint, LatLng location, int index, int size, boolean guess, String token) {
		super(bounds, endpoint, location, index, size, guess, token);
		type = 511;
		// Here searchMode holds the endpoint that fetchPage posts to, while filter is what goes
		// out as "s"; this is the reverse of the list task.
		this.searchMode = endpoint;
		requestBody = buildParams();
	}
	
	private Pair<Integer, ArrayList<ScheduledEvent>> fetchPage() {
		// A null result means the request or parsing failed. A null or empty reply body instead
		// gives count -1 and an empty list.
		Pair<Integer, ArrayList<ScheduledEvent>> scheduledEvents = null;
		try {
			scheduledEvents = ScheduledEvent.parsePage(HttpHelper.send(searchMode, requestBody, secure));
		} catch (Exception ioe) {
		}
		return scheduledEvents;
	}

	@Override
	protected final JSONObject buildParams() {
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
			params.put("type", type);
			params.put("s", filter);
		} catch (Exception e) {
		}
		return params;
	}
	
	@Override
	protected Object doInBackground(Object... arg) {
		return fetchPage();
	}
}
