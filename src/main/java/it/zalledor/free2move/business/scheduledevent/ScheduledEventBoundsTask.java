/*
 * Builds the JSON request body for counting scheduled events inside a map box, with optional
 * distance data around a center point. The body is made once, in the constructor, and kept in
 * requestBody.
 */
package it.zalledor.free2move.business.scheduledevent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.CountTask;

import org.json.JSONObject;

public abstract class ScheduledEventBoundsTask extends CountTask {

	private int type;
	
	public ScheduledEventBoundsTask(LatLngBounds bounds, String endpoint, String token, LatLng anchorPoint, int range, boolean dist, String tok) {
		super(bounds, endpoint, token, anchorPoint, range, dist, tok);
		// type must be set before buildParams runs, because the body copies it; with the two steps
		// reversed, "type" would be sent as 0.
		this.type = 511;
		this.requestBody = buildParams();
	}
	
	@Override
	protected final JSONObject buildParams() {
		JSONObject params = new JSONObject();
		try{
			params.put("llLat", bounds.southwest.latitude);
			params.put("llLon", bounds.southwest.longitude);
			params.put("urLat", bounds.northeast.latitude);
			params.put("urLon", bounds.northeast.longitude);
			params.put("type", type);
			params.put("s", searchMode);
			if(withDistance){
				params.put("getDist", withDistance);
				params.put("dt", 0);
				params.put("cenLat", center.latitude);
				params.put("cenLon", center.longitude);
				params.put("maxResults", maxResults);
			}
		}catch(Exception e){
			params = null;
		}
		return params;
	}
}
