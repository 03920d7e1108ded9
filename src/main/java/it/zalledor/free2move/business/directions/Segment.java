/*
 * Extends the base segment with an optional list of vehicle tariffs, parsed from "vts" and
 * appended after the base fields when parceled.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Segment extends KingSegment {
    /**
     * No initializer: the super constructor assigns this field through the overridden hooks, and
     * an initializer would run afterwards and reset it.
     */
    public ArrayList<VehicleTariff> tariffs;

    public Segment(JSONObject json) throws JSONException {
        super(json);
    }

	public Segment(Parcel dest) {
		super(dest);
	}

    @Override
    protected final void readFromParcel(Parcel dest) {
        super.readFromParcel(dest);
        if (tariffs == null)
            tariffs = new ArrayList<VehicleTariff>();

        dest.readTypedList(tariffs, VehicleTariff.CREATOR);
    }

    @Override
    protected final void readFromJson(JSONObject json) throws JSONException {
        super.readFromJson(json);

        // A missing or null "vts" leaves tariffs null for JSON-built segments.
        if (!json.isNull("vts"))
            tariffs = VehicleTariff.parseList(json.optJSONArray("vts"));
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Tariffs follow the base fields, matching readFromParcel, which reads them after
		// super.readFromParcel.
		dest.writeTypedList(tariffs);
	}

	public static final Parcelable.Creator<Segment> CREATOR = new Parcelable.Creator<Segment>() {
		@Override
		public Segment createFromParcel(Parcel source) {
			return new Segment(source);
		}

		@Override
		public Segment[] newArray(int size) {
			return new Segment[size];
		}
	};
}
