/*
 * A ticket tariff of a trip segment: its name, its price as the server writes it, and the URL
 * where the ticket is bought. Parsed from the segment's "vts" array.
 */
package it.zalledor.free2move.business.directions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both constructors fill name, price and url in that order, and the Parcel constructor must read
 * them in the same order that writeToParcel writes them, or the values land in the wrong fields.
 */
public class VehicleTariff implements Parcelable {
    public String name;
    public String price;
    public String url;

    /**
     * getString throws JSONException if "n", "p" or "u" is missing, so one incomplete tariff makes
     * parseList fail for the whole array.
     */
    public VehicleTariff(JSONObject json) throws JSONException {
        name = json.getString("n");
        price = json.getString("p");
        url = json.getString("u");
    }

    public VehicleTariff(Parcel dest) {
        name = dest.readString();
        price = dest.readString();
        url = dest.readString();
    }

    /**
     * The list keeps the array's order; an empty array gives an empty list, not null.
     */
    public static ArrayList<VehicleTariff> parseList(JSONArray array) throws JSONException {
        ArrayList<VehicleTariff> tariffs = new ArrayList<VehicleTariff>();
        for (int i = 0; i < array.length(); i++)
            tariffs.add(new VehicleTariff(array.getJSONObject(i)));
        return tariffs;
    }

	@Override
	public int describeContents() {
		// Only strings are written to the parcel, with no file descriptors, so no content flags
		// are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(url);
	}

	/**
	 * Android looks up this CREATOR field when it rebuilds tariffs from a parcel, and
	 * createFromParcel hands the parcel to the Parcel constructor.
	 */
	public static final Parcelable.Creator<VehicleTariff> CREATOR = new Parcelable.Creator<VehicleTariff>() {
		@Override
		public VehicleTariff createFromParcel(Parcel source) {
			return new VehicleTariff(source);
		}

		@Override
		public VehicleTariff[] newArray(int size) {
			return new VehicleTariff[size];
		}
	};
}
