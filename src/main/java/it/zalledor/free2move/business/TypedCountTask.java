/*
 * Count task that adds a type key "t" to the request body, chosen from the filter name ignoring
 * case: "CamCount" gives "cam", "VmsCount" gives "vms", and any other name gives null.
 */
package it.zalledor.free2move.business;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import org.json.JSONObject;

public abstract class TypedCountTask extends CountTask {

	private String typeParam;

	public TypedCountTask(LatLngBounds poiBounds, String endpoint, String filterName, LatLng center, int maxResults, boolean secure, String searchMode) {
		super(poiBounds, endpoint, filterName, center, maxResults, secure, searchMode);

		typeParam = filterName.equalsIgnoreCase("CamCount") ? "cam" : filterName.equalsIgnoreCase("VmsCount") ? "vms" : null;
		this.endpoint = endpoint;
		// Rebuilt because the superclass constructors called this override before typeParam was
		// set, so the bodies built then carried a null type.
		this.requestBody = buildParams();
	}

	@Override
	public final JSONObject buildParams() {
		JSONObject params = new JSONObject();

		try {
			params = super.buildParams();
			params.put("t", typeParam);
		} catch (Exception e) {
			filterType.toUpperCase(Locale.US);
		}

		return params;
	}
}
