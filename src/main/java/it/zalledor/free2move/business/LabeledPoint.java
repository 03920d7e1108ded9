/*
 * Pairs a map position with a text label; either constructor sets both fields, building the LatLng
 * from raw coordinates when needed.
 */
package it.zalledor.free2move.business;

import com.google.android.gms.maps.model.LatLng;

public final class LabeledPoint {

	public LatLng position;
	public String label;
	
	public LabeledPoint(double latitude, double longitude, String label) {
		this.label = label;
		this.position = new LatLng(latitude, longitude);
	}

	public LabeledPoint(LatLng position, String label) {
		this.label = label;
		this.position = position;
	}
}
