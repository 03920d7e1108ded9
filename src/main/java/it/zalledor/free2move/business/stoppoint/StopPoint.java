/*
 * Models a stop with a location, the lines that serve it, upcoming schedules and related URLs,
 * parsed from server JSON and carried in Parcels. The parsers build each stop through the JSON
 * constructor, and readFromJson in turn builds the nested Line, Schedule and UrlDetail lists.
 * compareTo orders stops by distance when this stop's distance is nonzero and by name otherwise.
 * Of this class's own fields, only name, lines and schedules go into the Parcel, in that order
 * after the base fields.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BaseGeoPOI;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopPoint extends BaseGeoPOI implements Comparable {

	public String name;
	public ArrayList<Line> lines;
	public ArrayList<Schedule> schedules;
	public ArrayList<UrlDetail> urlDetails;
	public Date lastUpdate;
	public int type;

	public StopPoint() {
	}

	public StopPoint(Parcel s) {
		super(s);
	}

	public StopPoint(String poiId, LatLng p, String name) {
		super(poiId, p);
		this.name = name;
	}

	private StopPoint(JSONObject obj) throws JSONException {
		super(obj);
	}

	public static ArrayList<StopPoint> parseList(JSONArray array) throws JSONException {
		ArrayList<StopPoint> objects = null;
		if (array != null) {
			objects = new ArrayList<StopPoint>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				objects.add(new StopPoint(obj));
			}
		}
		return objects;
	}

	public static Pair<Integer, ArrayList<StopPoint>> parsePage(String jsonObjectString) throws JSONException {
		if (jsonObjectString == null || jsonObjectString.equals(""))
			return new Pair<Integer, ArrayList<StopPoint>>(-1, new ArrayList<StopPoint>());
		JSONObject page = new JSONObject(jsonObjectString);
		Integer count = page.optInt("c", 0);
		JSONArray objectsArray = page.optJSONArray("objs");
		ArrayList<StopPoint> objects = new ArrayList<StopPoint>();
		for (int i = 0; i < objectsArray.length(); i++) {
			JSONObject obj = objectsArray.getJSONObject(i);
			objects.add(new StopPoint(obj));
		}
		return new Pair<Integer, ArrayList<StopPoint>>(count, objects);
	}

	public static ArrayList<StopPoint> parseAll(String jsonObjectString) throws JSONException {
		JSONArray a = new JSONArray(jsonObjectString);
		ArrayList<StopPoint> results = new ArrayList<StopPoint>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject obj = a.getJSONObject(i);
			results.add(new StopPoint(obj));
		}
		return results;
	}

	public static StopPoint parse(String jsonString) throws JSONException {
		JSONObject a = new JSONObject(jsonString);
		return new StopPoint(a);
	}

	@Override
	protected final void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		name = in.readString();
		// readTypedList fills an existing list, so empty lists are created first. Each nested item
		// is rebuilt through its own CREATOR.
		if (lines == null) {
			lines = new ArrayList<Line>();
		}
		in.readTypedList(lines, Line.CREATOR);
		if (schedules == null) {
			schedules = new ArrayList<Schedule>();
		}
		in.readTypedList(schedules, Schedule.CREATOR);
	}

	@Override
	public final void readFromJson(JSONObject obj) throws JSONException {
		super.readFromJson(obj);
		// Runs of whitespace collapse into one space, so "Main\n  Street" becomes "Main Street".
		// Each nested list is null when its key is absent, and type defaults to 8 when t is
		// missing.
		name = obj.getString("n").replaceAll("\\s+", " ");
		lines = Line.parseList(obj.optJSONArray("l"));
		schedules = Schedule.parseList(obj.optJSONArray("s"));
		urlDetails = UrlDetail.parseList(obj.optJSONArray("uds"));
		type = obj.optInt("t", 8);
		// lastUpdate stays null when lu is absent. A present but non-numeric lu gives optLong's 0.
		if(obj.has("lu"))
			lastUpdate = AppUtils.utcMidnightPlus(obj.optLong("lu"));
	}

	@Override
	public int compareTo(Object another) {
		StopPoint anotherStop = (StopPoint) another;
		int compare;
		if (getDistance() != 0) {
			//inverted sorting: consider -x (x axis at 180 degree)
			compare = Double.valueOf(anotherStop.getDistance()).compareTo(getDistance());
			if (compare == 0)
				compare = this.name.compareTo(anotherStop.name);
		} else {
			compare = this.name.compareTo(anotherStop.name);
		}

		return compare;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match readFromParcel: base fields, then name, lines and schedules.
		super.writeToParcel(out, flags);
		out.writeString(name);
		out.writeTypedList(lines);
		out.writeTypedList(schedules);
	}

	public static final Parcelable.Creator<StopPoint> CREATOR = new Parcelable.Creator<StopPoint>() {
		public StopPoint createFromParcel(Parcel in) {
			return new StopPoint(in);
		}

		public StopPoint[] newArray(int size) {
			return new StopPoint[size];
		}
	};
}
