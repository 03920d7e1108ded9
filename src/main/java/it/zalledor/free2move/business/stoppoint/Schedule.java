/*
 * Models one timetable entry for a route, with a date, a time string and a realtime flag, parsed
 * from JSON and carried in Parcels. After the base fields, the Parcel layout is name, routeId,
 * date, realtime, time, then directionLabel, and readFromParcel must read in that same order.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule extends BasePOI {

	public String name;
	public String routeId;
	public Date date;
	public String time;
	public boolean realtime;
	public String directionLabel;

	public Schedule() {
	}

	public Schedule(Parcel s) {
		super(s);
	}

	private Schedule(JSONObject obj) throws JSONException {
		super(obj);
	}

	/**
	 * Returns null for a null array; otherwise returns one Schedule per element, in array order.
	 */
	public static ArrayList<Schedule> parseList(JSONArray array) throws JSONException {
		ArrayList<Schedule> objects = null;
		if (array != null) {
			objects = new ArrayList<Schedule>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				objects.add(new Schedule(obj));
			}
		}
		return objects;
	}

	@Override
	protected final void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		name = in.readString();
		routeId = in.readString();
		// date and realtime are written with writeValue, so they are read back with readValue and
		// cast. realtime is then unboxed into the primitive field.
		date = (Date) in.readValue(Date.class.getClass().getClassLoader());
		realtime = (Boolean) (in.readValue(Boolean.class.getClass().getClassLoader()));
		time = in.readString();
		directionLabel = in.readString();
	}

	@Override
	public final void readFromJson(JSONObject obj) throws JSONException {
		super.readFromJson(obj);
		name = obj.getString("n");
		routeId = obj.getString("rid");
		// n, rid, d, t and r are required. The time is trimmed, so " 08:15 " is stored as "08:15".
		date = AppUtils.utcMidnightPlus(obj.getLong("d"));
		time = obj.getString("t").trim();
		realtime = obj.getBoolean("r");
		// directionLabel is read only for realtime entries and stays null otherwise. When it is
		// read but the key is absent, it becomes an empty string.
		if (realtime) {
			directionLabel = obj.optString("dl");
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(name);
		out.writeString(routeId);
		out.writeValue(date);
		out.writeValue(realtime);
		out.writeString(time);
		out.writeString(directionLabel);
	}

	public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
		public Schedule createFromParcel(Parcel in) {
			return new Schedule(in);
		}

		public Schedule[] newArray(int size) {
			return new Schedule[size];
		}
	};

}
