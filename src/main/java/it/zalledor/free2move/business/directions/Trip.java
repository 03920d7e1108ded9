/*
 * Represents one itinerary option: distance, duration, start and end times, mode, CO2 emission, a
 * walk-first flag and its ordered segments. parseList builds trips from the server's JSON array,
 * and the Parcel constructor mirrors writeToParcel field by field.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalledor.free2move.business.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Parcelable {

    public int distance;
    public int duration;
    public Date startTime;
    public Date endTime;
    public ArrayList<Segment> segments;
    public int co2Emission;
    public boolean walkFirst;
    /** Set where a trip's distance means nothing to the user; the server sends no such flag. */
    public boolean hideDistance;
	int mode;

	public Trip() {
	}

    /**
     * "d", "du", "s", "e", "m" and "segs" are required; a missing one throws and, through
     * parseList, aborts the whole list.
     */
    private Trip(JSONObject json) throws JSONException {
        distance = json.getInt("d");
        duration = json.getInt("du");
        // The raw longs are passed to AppUtils.utcMidnightPlus, and the Dates it returns are
        // stored.
        startTime = AppUtils.utcMidnightPlus(json.getLong("s"));
        endTime = AppUtils.utcMidnightPlus(json.getLong("e"));
        mode = json.getInt("m");
        segments = Segment.parseSegments(json.getJSONArray("segs"));
        // A missing "co" gives a co2Emission of -1 (none), and a missing "dwf" sets walkFirst to false.
        co2Emission = json.optInt("co", -1);
        walkFirst = json.optBoolean("dwf");
    }

    @SuppressWarnings("unchecked")
	public Trip(Parcel dest) {
        distance = dest.readInt();
        duration = dest.readInt();
        startTime = (Date) dest.readValue(Date.class.getClassLoader());
        endTime = (Date) dest.readValue(Date.class.getClassLoader());
        mode = dest.readInt();

        if (segments == null)
            segments = new ArrayList<Segment>();

        // Segment.CREATOR is needed so that the tariffs written by Segment.writeToParcel are read
        // back.
        dest.readTypedList(segments, Segment.CREATOR);
        co2Emission = dest.readInt();
        walkFirst = (Boolean) dest.readValue(Boolean.class.getClassLoader());
        hideDistance = (Boolean) dest.readValue(Boolean.class.getClassLoader());
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(distance);
		dest.writeInt(duration);
		dest.writeValue(startTime);
		dest.writeValue(endTime);
		dest.writeInt(mode);
		dest.writeTypedList(segments);
		dest.writeInt(co2Emission);
		dest.writeValue(walkFirst);
		dest.writeValue(hideDistance);
	}

	public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
		@Override
		public Trip createFromParcel(Parcel source) {
			return new Trip(source);
		}

		@Override
		public Trip[] newArray(int size) {
			return new Trip[size];
		}

	};

	/**
	 * Unlike the other list parsers, this one requires a non-null array and always returns a list,
	 * which is empty for an empty array.
	 */
	public static ArrayList<Trip> parseList(JSONArray list) throws JSONException {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		JSONObject json;
        for(int i=0; i<list.length(); i++) {
            json = list.getJSONObject(i);
            trips.add(new Trip(json));
		}
		return trips;
	}
}
