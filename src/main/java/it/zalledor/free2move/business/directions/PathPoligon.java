/*
 * Wraps a single polyline string, read from the JSON key "c" and parceled as one string.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PathPoligon implements Parcelable {
    public String polyline;

    public PathPoligon() {
	}

	public PathPoligon(JSONObject json) throws JSONException {
        // getString throws JSONException when "c" is missing, and that makes the enclosing
        // segment's parse fail too.
        polyline = json.getString("c");
	}

	/**
	 * Reads back the single string written by writeToParcel.
	 */
	public PathPoligon(Parcel dest) {
        polyline = dest.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(polyline);
	}

	public static final Parcelable.Creator<PathPoligon> CREATOR = new Parcelable.Creator<PathPoligon>() {

		@Override
		public PathPoligon createFromParcel(Parcel source) {
			return new PathPoligon(source);
		}

		@Override
		public PathPoligon[] newArray(int size) {
			return new PathPoligon[size];
		}
	};

}
