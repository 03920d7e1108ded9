/*
 * Describes a directions request: origin, destination, a modes integer and an optional start or
 * end date. DirectionsTask reads it to build the request body, and it is parceled field by field
 * in a fixed order.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class RequestInfo implements Parcelable {
	public JourneyLocation origin;
	public JourneyLocation destination;
	public int modes;
	public Date startDate = null;
	public Date endDate = null;

    /**
     * Starts with placeholder locations that JourneyLocation.isValid reports as invalid, and with
     * both dates null.
     */
    public RequestInfo() {
        origin = new JourneyLocation();
        destination = new JourneyLocation();
        this.modes = 0;
    }

    public RequestInfo(JourneyLocation origin, JourneyLocation destination, int modes, Date startDate) {
        this.origin = origin;
        this.destination = destination;
        this.modes = modes;
        this.startDate = startDate;
        // endDate is always cleared, so a request built this way is based on its start date.
        endDate = null;
    }

	/**
	 * Reads origin, destination, modes, startDate and endDate in the order writeToParcel writes
	 * them; null values written with writeValue come back as null.
	 */
	public RequestInfo(Parcel parcel) {
        origin = (JourneyLocation) parcel.readValue(JourneyLocation.class.getClassLoader());
        destination = (JourneyLocation) parcel.readValue(JourneyLocation.class.getClassLoader());
		modes = parcel.readInt();
        startDate = (Date) parcel.readValue(Date.class.getClassLoader());
        endDate = (Date) parcel.readValue(Date.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(origin);
        dest.writeValue(destination);
        dest.writeInt(modes);
        dest.writeValue(startDate);
        dest.writeValue(endDate);
	}

	public static final Parcelable.Creator<RequestInfo> CREATOR = new Parcelable.Creator<RequestInfo>() {
		@Override
		public RequestInfo createFromParcel(Parcel source) {
			return new RequestInfo(source);
		}

		@Override
		public RequestInfo[] newArray(int size) {
			return new RequestInfo[size];
		}
	};
}
