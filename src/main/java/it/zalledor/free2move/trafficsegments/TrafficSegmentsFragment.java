/*
 * Sets up the map for traffic segments once the base map is ready: it applies the city's native
 * traffic layer setting, installs the overlays and centres the camera on the current position.
 */
package it.zalledor.free2move.trafficsegments;

import com.google.android.gms.maps.CameraUpdateFactory;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.freetomove.tiemme.R;

/**
 * Traffic segments.
 */
public final class TrafficSegmentsFragment extends BaseMapFragment {

	public static TrafficSegmentsFragment newInstance() {
		return new TrafficSegmentsFragment();
	}

	@Override
	public final void onMapSetUp() {
		// If the city has no traffic segments service config, setTrafficEnabled is never called.
		// If the UseNativeTrafficLayer parameter is missing, the layer defaults to true; otherwise
		// Boolean.parseBoolean decides, so "TRUE" gives true and "yes" gives false.
		if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.trafficSegments) != null) {
			// native traffic layer is enabled unless the parameter says otherwise
			boolean isNativeTrafficLayer = AppSettings.getInstance(getActivity()).getCurrentCity()
					.getService(ListTypes.trafficSegments).findParam("UseNativeTrafficLayer") != null
				? Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity()
					.getService(ListTypes.trafficSegments).findParam("UseNativeTrafficLayer").value)
				: true;
			map.setTrafficEnabled(isNativeTrafficLayer);
		}
		map.clear();
		// The zoom level comes from the integer resource wifi__min_zoom_level.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(
			AppSettings.getInstance(getActivity()).currentPosition.position,
					getResources().getInteger(R.integer.wifi__min_zoom_level)
				));
	}

}
