/*
 * Holds a POI identifier and converts it to and from Parcel and JSON. Subclasses extend
 * readFromParcel, readFromJson, toJson and writeToParcel by calling these versions first, so the
 * id leads every encoding.
 */
package it.zalledor.free2move.business;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe base per la definizione di un POI.
 */
public class BasePOI implements Parcelable {

	protected String poiId;

	public BasePOI() {
	}
	
	public BasePOI(String poiId) {
		this.poiId = poiId;
	}

	public BasePOI(Parcel p) {
		// Calls the overridable reader, so a subclass override runs here before the subclass
		// constructor body.
		this.readFromParcel(p);
	}

	public BasePOI(JSONObject json) throws JSONException {
		this.readFromJson(json);
	}

	protected void readFromParcel(Parcel p){
		poiId = p.readString();
	}

	public final void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public void readFromJson(JSONObject json) throws JSONException {
		// A missing or null "id" leaves poiId unchanged, which is null for a new object.
		if (! json.isNull("id"))
			poiId = json.getString("id");
	}

	public JSONObject toJson() {

		JSONObject json = new JSONObject();

		try {
			json.put("id", poiId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public final String getPoiId() {
		return poiId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Equality depends only on poiId, so two POIs with the same id but different data compare
		// equal.
		if (!(o instanceof BasePOI))
			return false;
		String otherId = ((BasePOI)o).poiId;
		return poiId == null ? otherId == null : poiId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return poiId == null ? 0 : poiId.hashCode();
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(poiId);
	}
}
