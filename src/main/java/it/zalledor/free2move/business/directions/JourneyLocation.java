/*
 * Holds a named map point that can come from a JSON object, explicit values or a Parcel, and can
 * be written back to a Parcel; the empty constructor yields the placeholder that isValid rejects.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyLocation implements Parcelable {
    public String name;
    public LatLng latLng;

	public JourneyLocation() {
        name = "";
        latLng = new LatLng(-1.0, -1.0);
    }

    public JourneyLocation(LatLng latLng, String name) {
        this.latLng = latLng;
        this.name = name;
    }

    /**
     * "n" may be absent or null, which leaves name null; "y" is read as latitude and "x" as
     * longitude, and a missing coordinate throws JSONException.
     */
    public JourneyLocation(JSONObject json) throws JSONException {
        if(!json.isNull("n"))
            name = json.getString("n");
        latLng = new LatLng(json.getDouble("y"), json.getDouble("x"));
    }

    public JourneyLocation(Parcel parcel) {
		name = parcel.readString();
        // Java evaluates arguments left to right, so the first double read is the latitude,
        // matching the order in writeToParcel.
        latLng = new LatLng(parcel.readDouble(), parcel.readDouble());
	}

	// (-1, -1) is the placeholder position of an empty location
	public final boolean isValid() {
		return (name != null) && (name.length() != 0) && (latLng.latitude != -1.0) && (latLng.longitude != -1.0);
	}

	public static final Parcelable.Creator<JourneyLocation> CREATOR = new Parcelable.Creator<JourneyLocation>() {

		@Override
		public JourneyLocation createFromParcel(Parcel source) {
			return new JourneyLocation(source);
		}

		@Override
		public JourneyLocation[] newArray(int size) {
			return new JourneyLocation[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Coordinates must match exactly, while names are compared ignoring case.
	 */
	@Override
	public boolean equals(Object o) {
        if (!(o instanceof JourneyLocation))
            return false;
        if (!latLng.equals(((JourneyLocation) o).latLng))
            return false;
        if (name == null)
            return ((JourneyLocation) o).name == null;
		return name.equalsIgnoreCase(((JourneyLocation) o).name);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
        dest.writeDouble(latLng.latitude);
        dest.writeDouble(latLng.longitude);
	}
}
