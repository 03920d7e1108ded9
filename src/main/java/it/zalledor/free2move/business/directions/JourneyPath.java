/*
 * Describes one path piece of a route, parsed from compact JSON keys and passed between components
 * as a Parcelable. parseList turns a JSON array into instances, and the Parcel constructor must
 * read fields in exactly the order writeToParcel writes them.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyPath implements Parcelable {
    public int routeTypeCode;
    public int minutes;
    public int distance;
    public String label;

    public boolean multiCarrier;
    int type;
    double latitude;
    double longitude;

	public JourneyPath() {
	}

    private JourneyPath(JSONObject json) throws JSONException {
        latitude = json.getDouble("y");
        longitude = json.getDouble("x");
        distance = json.getInt("d");
        minutes = json.getInt("m");
        label = json.getString("f");
        type = json.getInt("b");
        // A missing "rtc" defaults to 1 and a missing "mc" to false; every other key is required
        // and throws JSONException if absent.
        routeTypeCode = json.optInt("rtc", 1);
        multiCarrier = json.optBoolean("mc");
    }

    /**
     * Returns null for a null array and an empty list for an empty one; one malformed element
     * aborts the whole parse.
     */
    public static ArrayList<JourneyPath> parseList(JSONArray paths) throws JSONException {
        ArrayList<JourneyPath> list = null;
        if(paths != null) {
            list = new ArrayList<JourneyPath>();
            for(int i=0; i<paths.length(); i++) {
                JSONObject path = paths.getJSONObject(i);
                list.add(new JourneyPath(path));
            }
        }
        return list;
    }

    public JourneyPath(Parcel dest) {
        latitude = dest.readDouble();
        longitude = dest.readDouble();
        distance = dest.readInt();
        minutes = dest.readInt();
        label = dest.readString();
        type = dest.readInt();
        routeTypeCode = dest.readInt();
        // multiCarrier travels as a boxed Boolean through writeValue and is unboxed here.
        multiCarrier = (Boolean)dest.readValue(Boolean.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order is latitude, longitude, distance, minutes, label, type, routeTypeCode,
	 * multiCarrier; any change here needs the same change in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(distance);
        dest.writeInt(minutes);
        dest.writeString(label);
        dest.writeInt(type);
        dest.writeInt(routeTypeCode);
        dest.writeValue(multiCarrier);
	}

	public static final Parcelable.Creator<JourneyPath> CREATOR = new Parcelable.Creator<JourneyPath>() {

		@Override
		public JourneyPath createFromParcel(Parcel source) {
			return new JourneyPath(source);
		}

		@Override
		public JourneyPath[] newArray(int size) {
			return new JourneyPath[size];
		}
	};

}
