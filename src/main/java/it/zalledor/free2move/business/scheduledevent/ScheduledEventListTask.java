/*
 * Fetches a flat list of scheduled events inside a map box. Each constructor sets type and filter
 * before building requestBody. doInBackground then posts that body to the filter endpoint and
 * parses the reply as a JSON array of events.
 */
package it.zalledor.free2move.business.scheduledevent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ScheduledEventListTask extends PoiSearchTask {

	private int type;
	
	public ScheduledEventListTask(LatLngBounds box, String endpoint, LatLng location, int range, boolean guess, String token) {
		super(box, endpoint, location, range, guess, token);
		type = 511;
		// filter holds the endpoint that fetchList posts to; buildParams sends searchMode, not
		// filter, as "s".
		this.filter = endpoint;
		requestBody = buildParams();
	}
	
	public ScheduledEventListTask(LatLngBounds screenBounds, String endpoint, boolean guess, String token) {
		super(screenBounds, endpoint, guess, token);
		type = 511;
		this.filter = endpoint;
		requestBody = buildParams();
	}
	
	private ArrayList<ScheduledEvent> fetchList() {
		// Any failure in sending or parsing is swallowed, so the task result is null rather than
		// an exception. An empty JSON array gives an empty list.
		ArrayList<ScheduledEvent> scheduledEvents = null;
		try {
			scheduledEvents = ScheduledEvent.parseAll(HttpHelper.send(filter, requestBody, secure));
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
			params.put("type", type);
			params.put("s", searchMode);
			if(withDistance){
				params.put("getDist", withDistance);
				params.put("dt", 0);
				params.put("cenLat", center.latitude);
				params.put("cenLon", center.longitude);
				params.put("maxResults", maxResults);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}
	
	@Override
	protected Object doInBackground(Object... arg) {
		return fetchList();
	}
}
