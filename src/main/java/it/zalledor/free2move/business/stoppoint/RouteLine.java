/*
 * Models one route of a line with its stop points and schedules, parsed from JSON and carried in
 * Parcels. The JSON constructor and the Parcel constructor each call the matching read method
 * after the base constructor. The Parcel order is base fields, name, pattern, elements, title,
 * routeId, then stopPoints. active, showRoute and schedules are set only from JSON.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalledor.free2move.business.BasePOI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteLine extends BasePOI {

	public String name;
	public String pattern;
	private String elements;
	private String title;
	private String routeId;
	private ArrayList<StopPoint> stopPoints;
	public ArrayList<Schedule> schedules;

	private boolean active;
	private boolean showRoute;

	public RouteLine() {
	}

	public RouteLine(Parcel parcelIn) {
		super(parcelIn);
		readFromParcel(parcelIn);
	}

	private RouteLine(JSONObject obj) throws JSONException {
		super(obj);
		readFromJson(obj);
	}

	public static ArrayList<RouteLine> parseList(JSONArray array) throws JSONException {
		ArrayList<RouteLine> objects = null;
		if (array != null) {
			objects = new ArrayList<RouteLine>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				objects.add(new RouteLine(obj));
			}
		}
		return objects;
	}

	/**
	 * Parses a single route from a JSON object string; malformed input throws JSONException.
	 */
	public static RouteLine parse(String json) throws JSONException {
		JSONObject routeJson = new JSONObject(json);
		return new RouteLine(routeJson);
	}

	public static ArrayList<RouteLine> parseAll(String jsonObjectString) throws JSONException {

		JSONArray a = new JSONArray(jsonObjectString);
		ArrayList<RouteLine> results = new ArrayList<RouteLine>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject obj = a.getJSONObject(i);
			results.add(new RouteLine(obj));
		}
		return results;
	}

	@Override
	protected final void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		name = parcel.readString();
		pattern = parcel.readString();
		elements = parcel.readString();
		title = parcel.readString();
		routeId = parcel.readString();
		// readTypedList needs an existing list to fill, so the list is created on the first read.
		if (stopPoints == null) {
			stopPoints = new ArrayList<StopPoint>();
		}
		parcel.readTypedList(stopPoints, StopPoint.CREATOR);
	}

	@Override
	public final void readFromJson(JSONObject obj) throws JSONException {
		super.readFromJson(obj);
		// n and id are required; p, el and t become empty strings when absent.
		name = obj.getString("n");
		pattern = obj.optString("p");
		elements = obj.optString("el");
		title = obj.optString("t");
		routeId = obj.getString("id");
		// If s is present but is not an array, optJSONArray returns null and so does parseList,
		// which leaves stopPoints null.
		if (!obj.isNull("s")) {
			stopPoints = StopPoint.parseList(obj.optJSONArray("s"));
		}
		// The active flag is sent as an int; a missing flag defaults to 1, which means active.
		active = obj.optInt("a", 1) != 0;
		// showRoute changes only when sr is present and not null; otherwise it keeps its prior
		// value, which is false on a new object. "sr":2 makes it true and "sr":0 makes it false.
		if (!obj.isNull("sr")) {
			showRoute = obj.getInt("sr") != 0;
		}
		if (!obj.isNull("sc")) {
			schedules = Schedule.parseList(obj.optJSONArray("sc"));
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		super.writeToParcel(parcel, flag);
		parcel.writeString(name);
		parcel.writeString(pattern);
		parcel.writeString(elements);
		parcel.writeString(title);
		parcel.writeString(routeId);
		parcel.writeTypedList(stopPoints);
	}

	public static final Parcelable.Creator<RouteLine> CREATOR = new Parcelable.Creator<RouteLine>() {
		public RouteLine createFromParcel(Parcel in) {
			return new RouteLine(in);
		}

		public RouteLine[] newArray(int size) {
			return new RouteLine[size];
		}
	};

}
