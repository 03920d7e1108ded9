/*
 * Traffic models one traffic point of interest that is read from server JSON and passed between
 * Android components as a Parcelable. The two static parsers turn a response string into a list of
 * Traffic items: one takes a bare JSON array, and the other takes an object that also holds a
 * count. Each element is built through the private JSON constructor. On top of the base fields it
 * adds a description and an integer type, and readFromParcel and writeToParcel must handle those
 * two fields in the same order.
 */
package it.zalledor.free2move.business.traffic;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import it.zalledor.free2move.business.BaseGeoPOI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Traffic extends BaseGeoPOI {

    /**
     * Set from the "ty" key or from the parcel; this class has no getter for it.
     */
    private int type;
    public String description;

    public Traffic() {
    }

    public Traffic(Parcel in) {
        super(in);
    }

    private Traffic(JSONObject json) throws JSONException {
        super(json);
    }

    public static Pair<Integer,ArrayList<Traffic>> parseWithCount(String rawJson) throws JSONException {
        Pair<Integer,ArrayList<Traffic>> tpResult;
        // A null or empty response gives count -1 with an empty list, so callers can tell a
        // missing reply from a real count of 0.
        if (rawJson==null || rawJson.equals("")){
            tpResult = new Pair<>(-1, new ArrayList<>());
        }else
        {
            JSONObject mainObj = new JSONObject(rawJson);
            // A missing "c" gives 0. The count is passed on as sent and is not taken from the
            // array length, so {"c":42,"objs":[{..},{..}]} returns 42 with two items.
            Integer count = mainObj.optInt("c",0);
            JSONArray array = mainObj.optJSONArray("objs");
            ArrayList<Traffic> data = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject tElement = array.getJSONObject(i);
                Traffic tM = new Traffic(tElement);
                data.add(tM);
            }
            tpResult = new Pair<>(count, data);
        }
        return tpResult;
    }

    public static ArrayList<Traffic> parseList(String rawJson) throws JSONException{
        // The text must be a top-level JSON array; any element that is not an object makes
        // getJSONObject throw, and the whole parse fails.
        JSONArray array = new JSONArray(rawJson);
        ArrayList<Traffic> data = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject tElement = array.getJSONObject(i);
            Traffic tM = new Traffic(tElement);
            data.add(tM);
        }
        return data;
    }

    @Override
    protected final void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reading description before type mirrors writeToParcel; swapping the order would put each
        // value into the wrong field.
        this.description = in.readString();
        this.type = in.readInt();
    }

    @Override
    public final void readFromJson(JSONObject json) throws JSONException {
        super.readFromJson(json);
        // getString and getInt throw JSONException when "desc", "ty" or "n" is missing, and that
        // aborts the whole list parse.
        this.description = json.getString("desc");
        this.type = json.getInt("ty");
        // poiId is set from "n" after the base read, so this value overrides any poiId the base
        // class assigned.
        this.poiId = json.getString("n");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.description);
        dest.writeInt(this.type);
    }

    public static final Parcelable.Creator<Traffic> CREATOR = new Parcelable.Creator<Traffic>() {
        @Override
        public Traffic createFromParcel(Parcel in) {
            return new Traffic(in);
        }

        @Override
        public Traffic[] newArray(int size) {
            return new Traffic[size];
        }
    };
}
