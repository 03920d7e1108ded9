/*
 * Models a scheduled event with a location, parsed from server JSON and passed between Android
 * components as a Parcel. The static parsers turn either a JSON array or a paged object into a
 * list, building each element through the JSON constructor. readFromJson fills the event fields
 * after the base class fields. Parcel writing and reading must keep the same order: base fields
 * first, then description, then type.
 */
package it.zalledor.free2move.business.scheduledevent;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BaseGeoPOI;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledEvent extends BaseGeoPOI {

	public int type;
	public Date startDate;
	public Date endDate;
	public String description;
	public String name;
	public String location2;
	public String phone;

	public ScheduledEvent() {
	}

	public ScheduledEvent(Parcel parcel) {
		super(parcel);
	}

	private ScheduledEvent(JSONObject obj) throws JSONException {
		super(obj);
	}
	
	/**
	 * Returns a pair of the count from "c" (0 if absent) and the events from "objs". A null or
	 * empty body gives count -1 and an empty list, so callers can tell a missing response from an
	 * empty page. For {"c":12,"objs":[a,b]} the result is (12, [a,b]); the count is not checked
	 * against the list size.
	 */
	public static Pair<Integer, ArrayList<ScheduledEvent>> parsePage(String jsonObjectString) throws JSONException {
		if(jsonObjectString == null || jsonObjectString.equals(""))
			return new Pair<Integer, ArrayList<ScheduledEvent>>(-1, new ArrayList<ScheduledEvent>());
		JSONObject page = new JSONObject(jsonObjectString);
		Integer count = page.optInt("c", 0);
		JSONArray objectsArray = page.optJSONArray("objs");
		ArrayList<ScheduledEvent> objects = new ArrayList<ScheduledEvent>();
		for (int i = 0; i < objectsArray.length(); i++) {
			JSONObject obj = objectsArray.getJSONObject(i);
			objects.add(new ScheduledEvent(obj));
		}
		return new Pair<Integer, ArrayList<ScheduledEvent>>(count, objects);
	}

	public static ArrayList<ScheduledEvent> parseAll(String jsonObjectString) throws JSONException {
		JSONArray a = new JSONArray(jsonObjectString);
		ArrayList<ScheduledEvent> results = new ArrayList<ScheduledEvent>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject obj = a.getJSONObject(i);
			results.add(new ScheduledEvent(obj));
		}
		return results;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: base fields, then description, then type.
	 * Of this class's own fields, only these two travel through the Parcel.
	 */
	@Override
	protected final void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		description = in.readString();
		type = in.readInt();
	}

	@Override
	public final void readFromJson(JSONObject obj) throws JSONException {
		super.readFromJson(obj);
		description = obj.getString("desc");
		type = obj.getInt("ty");
		name = obj.getString("n");
		if (!obj.isNull("s")) {
			startDate = AppUtils.parseJsonDate(obj.getString("s"));
		}
		if (!obj.isNull("e")) {
			endDate = AppUtils.parseJsonDate(obj.getString("e"));
		}
		location2 = obj.getString("l");
		phone = obj.getString("p");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(description);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<ScheduledEvent> CREATOR = new Parcelable.Creator<ScheduledEvent>() {

		@Override
		public ScheduledEvent[] newArray(int size) {
			return new ScheduledEvent[size];
		}

		@Override
		public ScheduledEvent createFromParcel(Parcel source) {
			return new ScheduledEvent(source);
		}
	};
}
