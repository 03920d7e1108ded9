/*
 * Holds one URL for a stop with its protocol and urbanity. It is parsed from the JSON objects in a
 * stop's uds array and written to a Parcel as urbanity code, URL, then protocol code.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlDetail implements Parcelable {

	public enum Protocol {
		HTTP(0x1), FTP(0x2), MAIL(0x4);

		private int code;

		Protocol(int c) {
			code = c;
		}

		/**
		 * Does a linear search over the three values; an unknown code such as 3 gives null.
		 */
		static Protocol fromCode(int code) {
			for (Protocol ut : Protocol.values()) {
				if (ut.code == code)
					return ut;
			}
			return null;
		}

	}

	public enum Urbanity {
		UNKNOWN(0x0), URBAN(0x1), NOT_URBAN(0x2);

		private int code;

		Urbanity(int c) {
			code = c;
		}
	}

	public Urbanity urbanity;
	public String url;
	public Protocol protocol;

	private UrlDetail(JSONObject object) throws JSONException {
		url = object.getString("u");
		protocol = Protocol.fromCode(object.getInt("ut"));
		// udt is used as an index into values(). This matches the codes because each code equals
		// its ordinal, so 2 gives NOT_URBAN. Any value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		urbanity = Urbanity.values()[object.getInt("udt")];
	}

	public static ArrayList<UrlDetail> parseList(JSONArray array) throws JSONException {
		ArrayList<UrlDetail> objects = null;
		if (array != null) {
			objects = new ArrayList<UrlDetail>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				objects.add(new UrlDetail(obj));
			}
		}
		return objects;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(urbanity.code);
		out.writeString(url);
		out.writeInt(protocol.code);
	}
}
