/*
 * Vms models a point of interest read from server JSON, with a display name and a string type, and
 * it can be passed through a Parcel and sorted. parse reads a single object, parseList reads a
 * bare array, and parseWithCount reads an object holding a count and an "objs" array; all three
 * build items through the private JSON constructor. compareTo orders by distance when this item
 * has one, and by name otherwise.
 */
package it.zalledor.free2move.business.vms;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.BaseGeoPOI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vms extends BaseGeoPOI implements Comparable{

    public String name;
    public String type;

    public Vms() {
    }
    /**
     * Builds an item directly from an id, a position and a name without any JSON; type stays null.
     */
    public Vms(String vmsId, LatLng location, String displayName){
        super(vmsId,location);
        this.name = displayName;
    }

    public Vms(Parcel in) {
        super(in);
    }

    private Vms(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Expects one JSON object; malformed text throws JSONException.
     */
    public static Vms parse(String rawJson) throws JSONException {

        return new Vms(new JSONObject(rawJson));
    }

    public static Pair<Integer,ArrayList<Vms>> parseWithCount(String rawJson) throws JSONException {
        Pair<Integer,ArrayList<Vms>> tpResult;
        // Same contract as Traffic.parseWithCount: null or empty text gives the pair (-1, empty
        // list).
        if (rawJson==null || rawJson.equals("")){
            tpResult = new Pair<>(-1, new ArrayList<>());
        }else
        {
            JSONObject mainObj = new JSONObject(rawJson);
            // optInt gives 0 when "c" is absent. The count is passed through unchanged and is not
            // taken from the array size.
            Integer count = mainObj.optInt("c",0);
            JSONArray array = mainObj.optJSONArray("objs");
            ArrayList<Vms> data = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject tElement = array.getJSONObject(i);
                Vms tM = new Vms(tElement);
                data.add(tM);
            }
            tpResult = new Pair<>(count, data);
        }
        return tpResult;
    }

    public static ArrayList<Vms> parseList(String rawJson) throws JSONException{
        JSONArray array = new JSONArray(rawJson);
        ArrayList<Vms> data = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject tElement = array.getJSONObject(i);
            Vms tM = new Vms(tElement);
            data.add(tM);
        }
        return data;
    }

    @Override
    protected final void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Must read name before type, the same order writeToParcel writes them in.
        this.name = in.readString();
        this.type = in.readString();
    }

    @Override
    public final void readFromJson(JSONObject json) throws JSONException {
        super.readFromJson(json);
        // Each run of whitespace becomes one space, so "A  B\n C" becomes "A B C".
        this.name = json.getString("n").replaceAll("\\s+", " ");
        this.type = json.getString("t");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        dest.writeString(this.type);
    }

    public static final Parcelable.Creator<Vms> CREATOR = new Parcelable.Creator<Vms>() {
        @Override
        public Vms createFromParcel(Parcel in) {
            return new Vms(in);
        }

        @Override
        public Vms[] newArray(int size) {
            return new Vms[size];
        }
    };

    @Override
    public int compareTo(Object another) {
        // An argument that is not a Vms throws ClassCastException. Names must be non-null for the
        // string comparisons.
        Vms vmsAnother = (Vms) another;
        // When this item's distance is zero it is ordered by name alone, even if the other item
        // has a distance.
        if(this.getDistance() != 0) {
            // A smaller distance comes first.
            int val = Double.valueOf(this.getDistance()).compareTo(vmsAnother.getDistance());
            if(val == 0)
                return this.name.compareTo(vmsAnother.name);
            return val;
        } else {
            return this.name.compareTo(vmsAnother.name);
        }
    }

}
