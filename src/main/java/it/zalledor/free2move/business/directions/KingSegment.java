/*
 * Models a trip segment with its distance, duration, type, optional polyline, optional vehicle and
 * list of paths. Both constructors delegate to the protected readFromJson and readFromParcel
 * hooks, so a subclass that overrides them, as Segment does, extends parsing while the base fields
 * keep their order. parseSegments builds Segment instances, not KingSegment ones.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KingSegment implements Parcelable {
    public int duration;
    public int type;
    public PathPoligon polygon;
    public Vehicle vehicle;
    public ArrayList<JourneyPath> paths;
    int distance;


	public KingSegment() {
	}

	public KingSegment(JSONObject json) throws JSONException {
        readFromJson(json);
	}

    public KingSegment(Parcel dest) {
        readFromParcel(dest);
	}

    /**
     * Null input gives null, and an empty array gives an empty list.
     */
    public static ArrayList<Segment> parseSegments(JSONArray segments) throws JSONException {
        ArrayList<Segment> list = null;
        if(segments != null) {
            list = new ArrayList<Segment>();
            for(int i=0; i<segments.length(); i++) {
                JSONObject segment = segments.getJSONObject(i);
                list.add(new Segment(segment));
            }
        }
        return list;
    }

    protected void readFromParcel(Parcel parcel) {
        distance = parcel.readInt();
        duration = parcel.readInt();
        type = parcel.readInt();
        polygon = (PathPoligon) parcel.readValue(PathPoligon.class.getClassLoader());
        vehicle = (Vehicle) parcel.readValue(Vehicle.class.getClassLoader());
        // The list is created here because readTypedList fills an existing list rather than
        // returning a new one.
        if (paths == null)
            paths = new ArrayList<JourneyPath>();
        parcel.readTypedList(paths, JourneyPath.CREATOR);
    }

    protected void readFromJson(JSONObject json) throws JSONException {
        distance = json.getInt("d");
        duration = json.getInt("du");
        type = json.getInt("t");

        if (!json.isNull("po"))
            polygon = new PathPoligon(json.getJSONObject("po"));

        if (!json.isNull("v"))
            vehicle = new Vehicle(json.getJSONObject("v"));

        // When "ps" is absent, optJSONArray returns null, so paths stays null for JSON-built
        // segments without paths.
        paths = JourneyPath.parseList(json.optJSONArray("ps"));
    }

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order distance, duration, type, polygon, vehicle, paths must mirror readFromParcel;
	 * subclasses append their own fields after it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(distance);
		dest.writeInt(duration);
		dest.writeInt(type);
		dest.writeValue(polygon);
		dest.writeValue(vehicle);
		dest.writeTypedList(paths);
	}

	public static final Parcelable.Creator<KingSegment> CREATOR = new Parcelable.Creator<KingSegment>() {

		@Override
		public KingSegment createFromParcel(Parcel source) {
			return new KingSegment(source);
		}

		@Override
		public KingSegment[] newArray(int size) {
			return new KingSegment[size];
		}
	};
}
