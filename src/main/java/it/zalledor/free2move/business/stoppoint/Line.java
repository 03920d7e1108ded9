/*
 * Models a transit line with its routes, parsed from server JSON and carried in Parcels. Lists
 * come from a JSON array, a plain array string or a paged object, and each element is built by the
 * JSON constructor, which runs readFromJson after the base constructor. The Parcel layout is base
 * fields, name, timeWindow, routes, then sortRank, and readFromParcel must keep that order.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import it.zalledor.free2move.business.BasePOI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Line extends BasePOI {

	public String name;
	private String timeWindow;
	public ArrayList<RouteLine> routes;
	public int sortRank;

	public Line() {
	}

	/**
	 * Copies the fields one by one. routes is assigned by reference, so the copy and the original
	 * share one route list, and a change to either list shows in both.
	 */
	public Line(Line old) {
		super();
		setPoiId(old.getPoiId());
		name = old.name;
		timeWindow = old.timeWindow;
		routes = old.routes;
		sortRank = old.sortRank;
	}

	public Line(Parcel s) {
		super(s);
	}

	private Line(JSONObject obj) throws JSONException {
		super(obj);
		readFromJson(obj);
	}

	/**
	 * A null array gives null, not an empty list, so callers must check the result for null.
	 */
	public static ArrayList<Line> parseList(JSONArray array) throws JSONException {
		ArrayList<Line> objects = null;
		if (array != null) {
			objects = new ArrayList<Line>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				objects.add(new Line(obj));
			}
		}
		return objects;
	}

	/**
	 * Follows the same rules as the other paged parsers: "c" defaults to 0, and a null or empty
	 * body gives count -1 with an empty list.
	 */
	public static Pair<Integer, ArrayList<Line>> parsePage(String jsonObjectString) throws JSONException {
		if (jsonObjectString == null || jsonObjectString.equals(""))
			return new Pair<Integer, ArrayList<Line>>(-1, new ArrayList<Line>());
		JSONObject page = new JSONObject(jsonObjectString);
		Integer count = page.optInt("c", 0);
		JSONArray objectsArray = page.optJSONArray("objs");
		ArrayList<Line> objects = new ArrayList<Line>();
		for (int i = 0; i < objectsArray.length(); i++) {
			JSONObject obj = objectsArray.getJSONObject(i);
			objects.add(new Line(obj));
		}
		return new Pair<Integer, ArrayList<Line>>(count, objects);
	}

	public static ArrayList<Line> parseAll(String jsonObjectString) throws JSONException {
		JSONArray results = new JSONArray(jsonObjectString);
		ArrayList<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject obj = results.getJSONObject(i);
			lines.add(new Line(obj));
		}
		return lines;
	}

	@Override
	protected final void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		name = in.readString();
		timeWindow = in.readString();
		// readTypedList fills an existing list, so a list is created first when routes is still
		// null.
		if (routes == null) {
			routes = new ArrayList<RouteLine>();
		}
		in.readTypedList(routes, RouteLine.CREATOR);
		sortRank = in.readInt();
	}

	@Override
	public final void readFromJson(JSONObject obj) throws JSONException {
		super.readFromJson(obj);
		// The "id" value overrides any poiId the base class set. ln is required, tw becomes an
		// empty string when absent, routes is null when r is absent, and sortRank defaults to -1.
		poiId = obj.getString("id");
		name = obj.getString("ln");
		timeWindow = obj.optString("tw");
		routes = RouteLine.parseList(obj.optJSONArray("r"));
		sortRank = obj.optInt("sr", -1);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(name);
		out.writeString(timeWindow);
		out.writeTypedList(routes);
		out.writeInt(sortRank);
	}

	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
		public Line createFromParcel(Parcel in) {
			return new Line(in);
		}

		public Line[] newArray(int size) {
			return new Line[size];
		}
	};

}
