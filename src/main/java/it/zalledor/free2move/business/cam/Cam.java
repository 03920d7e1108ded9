/*
 * Models a camera point of interest that adds a display name and a URL to the shared BaseGeoPOI
 * fields, and turns server JSON into lists of cams. parseCamPage and parseList build each cam
 * through the private JSON constructor, and readFromJson sets name and url from keys n and u after
 * the base class reads its own fields. Parcel round-trips write and read the base fields first,
 * then name, then url. compareTo orders cams by distance, then by name.
 */
package it.zalledor.free2move.business.cam;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.BaseGeoPOI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cam extends BaseGeoPOI implements Comparable {

	public String name;
	public String url;
	
	public Cam() {
	}
	
	public Cam(Parcel in) {
		super(in);
	}
	
	public Cam(String id, LatLng position, String name, String url) {
		super(id, position);
		this.name = name;
		this.url = url;
	}
	
	private Cam(JSONObject json) throws JSONException {
		super(json);
	}
	
	public static Pair<Integer, ArrayList<Cam>> parseCamPage(String payload) throws JSONException {
		// The default result is (-1, empty list) and is returned for a null or empty payload; a
		// parsed payload carries the c count instead, which is 0 when c is absent.
		Pair<Integer, ArrayList<Cam>> p = new Pair<Integer, ArrayList<Cam>>(-1, new ArrayList<Cam>());
		if (payload != null && !payload.equals("")) {
			JSONObject json = new JSONObject(payload);
			// The count is taken as sent and is not checked against the size of objs. For example,
			// c=120 with 20 entries in objs gives (120, 20 cams).
			int count = json.optInt("c", 0);
			JSONArray json2 = json.optJSONArray("objs");
			ArrayList<Cam> objects = new ArrayList<Cam>();
			for (int i = 0; i < json2.length(); ++i) {
				JSONObject obj = json2.getJSONObject(i);
				objects.add(new Cam(obj));
			}
			p = new Pair<Integer, ArrayList<Cam>>(count, objects);
		}
		return p;
	}
	
	public static ArrayList<Cam> parseList(String payload) throws JSONException {
		// Unlike parseCamPage, this has no guard for an empty payload, so a payload that is not a
		// JSON array throws JSONException.
		JSONArray json = new JSONArray(payload);
        ArrayList<Cam> objects = new ArrayList<Cam>();
        for (int i = 0; i < json.length(); ++i) {
                JSONObject obj = json.getJSONObject(i);
                objects.add(new Cam(obj));
        }
        return objects;
	}
	
	@Override
	protected final void readFromParcel(Parcel in) {
		super.readFromParcel(in);
        this.name = in.readString();
        this.url = in.readString();
	}
	
	@Override
	public final void readFromJson(JSONObject json) throws JSONException {
		super.readFromJson(json);
        // Runs of whitespace, including tabs and newlines, collapse to one space, so "Via  Roma\n
        // Nord" becomes "Via Roma Nord". getString throws if n or u is missing.
        this.name = json.getString("n").replaceAll("\\s+", " ");
        this.url = json.getString("u");
    }
	
	public static final Parcelable.Creator<Cam> CREATOR = new Parcelable.Creator() {
        @Override
        public Cam createFromParcel(Parcel in) {
               return new Cam(in);
        }
 
        @Override
        public Cam[] newArray(int size) {
               return new Cam[size];
        }
	};

	@Override
	public int compareTo(Object another) {
		Cam cam2 = (Cam) another;
		int res = 0;
		// A distance of exactly 0.0 on this cam counts as unset, so ordering falls back to name
		// alone.
		if (this.getDistance() != 0.0) {
			// Smaller distances sort first. name must not be null.
			res = Double.valueOf(this.getDistance()).compareTo(Double.valueOf(cam2.getDistance()));
			if (res == 0) {
				res = this.name.compareTo(cam2.name);
			}
		} else {
			res = this.name.compareTo(cam2.name);
		}
		return res;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first, then name and url; readFromParcel reads in this same order, so the
		// two methods must change together.
		super.writeToParcel(dest, flags);
		dest.writeString(this.name);
		dest.writeString(this.url);
	}
}
