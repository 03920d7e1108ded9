/*
 * Extends the base segment with an optional list of vehicle tariffs, parsed from "vts", and a
 * ride's details, parsed from "sd", both appended after the base fields when parceled.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalledor.free2move.business.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Segment extends KingSegment {
    /** Segment types, as "t" gives them. */
    public static final int SEGMENT_FOOT = 1, SEGMENT_UNDERGROUND = 2, SEGMENT_CAR = 4, SEGMENT_BICYCLE = 8,
            SEGMENT_TRAIN = 16, SEGMENT_BUS = 32, SEGMENT_TAXI = 64;

    /** A ride's line, where to get on and off, its heading and times, from "sd"; null on foot. */
    public Details details;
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
        details = (Details) dest.readValue(Details.class.getClassLoader());
    }

    @Override
    protected final void readFromJson(JSONObject json) throws JSONException {
        super.readFromJson(json);

        // A missing or null "vts" leaves tariffs null for JSON-built segments.
        if (!json.isNull("vts"))
            tariffs = VehicleTariff.parseList(json.optJSONArray("vts"));
        if (!json.isNull("sd"))
            details = new Details(json.getJSONObject("sd"));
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
		dest.writeValue(details);
	}

	public static class Details implements Parcelable {
		public String name, fromName, getOffName, towards, direction;
		public Date departureTime, arrivalTime;

		Details(JSONObject json) throws JSONException {
			name = json.getString("n");
			fromName = json.getString("f");
			getOffName = json.getString("o");
			towards = json.optString("tw");
			direction = json.optString("dir");
			// Times are ms after today's UTC midnight, as for the vehicle.
			departureTime = AppUtils.utcMidnightPlus(json.getLong("st"));
			arrivalTime = AppUtils.utcMidnightPlus(json.getLong("et"));
		}

		Details(Parcel source) {
			name = source.readString();
			fromName = source.readString();
			getOffName = source.readString();
			towards = source.readString();
			direction = source.readString();
			departureTime = (Date) source.readValue(Date.class.getClassLoader());
			arrivalTime = (Date) source.readValue(Date.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(fromName);
			dest.writeString(getOffName);
			dest.writeString(towards);
			dest.writeString(direction);
			dest.writeValue(departureTime);
			dest.writeValue(arrivalTime);
		}

		public static final Parcelable.Creator<Details> CREATOR = new Parcelable.Creator<Details>() {
			@Override
			public Details createFromParcel(Parcel source) {
				return new Details(source);
			}

			@Override
			public Details[] newArray(int size) {
				return new Details[size];
			}
		};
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
