/*
 * Describes the vehicle used on a segment: codes, energy type, labels, a session id and a usage
 * time window. The JSON constructor turns the server's time offsets into absolute Dates. The
 * Parcel constructor reads fields in the order writeToParcel writes them: the strings first, then
 * the two dates, then sessionId last.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle implements Parcelable {
    public Date startTime;
    public Date endTime;
    public String code;
    public String serviceCode;
    public String energyType;
    public String label;
    public String typeName;
    public String sessionId;

    public Vehicle() {
	}

    public Vehicle(JSONObject json) throws JSONException {
        // The calendar starts at the current instant in UTC; zeroing the hour, minute, second and
        // millisecond leaves the start of today's UTC day.
        Calendar midnight = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        code = json.getString("d");
        serviceCode = json.getString("s");
        energyType = json.getString("e");
        label = json.getString("l");
        typeName = json.getString("t");
        // optString does not throw when "sid" is missing, unlike the required keys above.
        sessionId = json.optString("sid");
        // "st" and "et" are offsets from today's UTC midnight
        startTime = new Date(json.getLong("st") + (midnight.getTime().getTime()));
        // For example, "st" 3600000 and "et" 5400000 give 01:00 and 01:30 UTC of the day on which
        // the object is built.
        endTime = new Date(json.getLong("et") + (midnight.getTime().getTime()));
    }


    public Vehicle(Parcel dest) {
        code = dest.readString();
        serviceCode = dest.readString();
        energyType = dest.readString();
        label = dest.readString();
        typeName = dest.readString();
        startTime = (Date) dest.readValue(Date.class.getClassLoader());
        endTime = (Date) dest.readValue(Date.class.getClassLoader());
        // sessionId is read last because writeToParcel writes it after the dates.
        sessionId = dest.readString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(serviceCode);
        dest.writeString(energyType);
        dest.writeString(label);
        dest.writeString(typeName);
        dest.writeValue(startTime);
        dest.writeValue(endTime);
        dest.writeString(sessionId);
	}

	public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {

		@Override
		public Vehicle createFromParcel(Parcel source) {
			return new Vehicle(source);
		}

		@Override
		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};

}
