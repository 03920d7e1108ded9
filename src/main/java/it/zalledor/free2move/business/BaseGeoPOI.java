/*
 * Extends the POI identifier with a map position and a distance, and keeps the Parcel encoding and
 * the JSON read and write in step. Each override calls the BasePOI version first, so the id always
 * comes before the geographic fields. The Parcel and JSON constructors only forward to BasePOI,
 * whose constructors call readFromParcel or readFromJson. Virtual dispatch runs the overrides
 * here, so location and distance are filled while the superclass is being constructed.
 */
package it.zalledor.free2move.business;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe base per la definizione di un POI geografico.
 */
public abstract class BaseGeoPOI extends BasePOI {

	protected double distance;
	protected LatLng location;
	
	public BaseGeoPOI() {
	}

	public BaseGeoPOI(String poiId, LatLng location) {
		super(poiId);
		this.location = location;
	}

	public BaseGeoPOI(Parcel parcelable) {
		super(parcelable);
	}

	public BaseGeoPOI(JSONObject json) throws JSONException {
		super(json);
	}

	public final LatLng getLocation() {
		return location;
	}

	@Override
	protected void readFromParcel(Parcel p){
		super.readFromParcel(p);

		// Reads latitude and then longitude, the order writeToParcel writes them. The two
		// readDouble calls are evaluated left to right, so swapping them would swap the axes.
		location = new LatLng(p.readDouble(), p.readDouble());
		distance = p.readDouble();
	}
	
	public final void setLocation(LatLng location) {
		this.location = location;
	}

	@Override
	public void readFromJson(JSONObject json) throws JSONException {
		super.readFromJson(json);

		// The JSON uses y for latitude and x for longitude, so y goes into LatLng first.
		location = new LatLng(json.getDouble("y"), json.getDouble("x"));
		// Distance is optional: when "d" is absent or null the field keeps its current value,
		// which is 0.0 for a new object.
		if (! json.isNull("d"))
			distance = json.getDouble("d");
	}

	public final double getDistance() {
		return distance;
	}


	/**
	 * Esporta l'oggetto in formato Json. Il risultato è di questo tipo:
	 * 
	 * {
	 * 	id: "string"
	 * 	x: longitudine
	 * 	y: latitudine
	 * 	d: distanza
	 * }
	 * 
	 */
	@Override
	public final JSONObject toJson() {

		JSONObject json = super.toJson();

		try {
			json.put("y", location.latitude);
			json.put("x", location.longitude);
			json.put("d", distance);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		super.writeToParcel(p, flags);

		p.writeDouble(location.latitude);
		p.writeDouble(location.longitude);
		p.writeDouble(distance);
	}
}
