/*
 * Models a located point of interest with a name, description, link, address, type and end date,
 * built either from server JSON or from a Parcel. The static parsers turn a reply into one object,
 * a plain list, or a page that pairs a total count with the list; each element goes through
 * readFromJson. writeToParcel and readFromParcel handle the fields after the BaseGeoPOI part in
 * the same fixed order. compareTo orders by distance and then by name.
 */
package it.zalledor.free2move.business.genericpoi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.BaseGeoPOI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericGeoPOI extends BaseGeoPOI implements Comparable {
    public String name;
    public String description;
    public String url;
    public String address;
    public int type;
    private String endDate;

    public GenericGeoPOI() {
    }

    public GenericGeoPOI(String add, LatLng loc, String name) {
        super(add, loc);
        this.name = name;
    }

    /**
     * Used only by the static parsers: the BaseGeoPOI part is filled first, then readFromJson sets
     * the remaining fields.
     */
    private GenericGeoPOI(JSONObject json) throws JSONException {
        super(json);
        this.readFromJson(json);
    }

    public GenericGeoPOI(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected final void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        name = parcel.readString();
        description = parcel.readString();
        url = parcel.readString();
        address = parcel.readString();
        type = parcel.readInt();
        endDate = parcel.readString();
    }

    @Override
    public final void readFromJson(JSONObject json) throws JSONException {
        // The "p" object and the "n" key are required and throw JSONException when missing. Every
        // other key is optional and is skipped when absent or JSON null, which leaves its field
        // unchanged.
        JSONObject poi = json.getJSONObject("p");
        // LatLng takes latitude first, so "y" becomes the latitude and "x" the longitude.
        location = new LatLng(poi.getDouble("y"), poi.getDouble("x"));
        if(!json.isNull("id")){
            poiId = json.getString("id");
        }
        if (!json.isNull("d")) {
            distance = json.getDouble("d");
        }
        // Collapses each run of whitespace, including newlines and tabs, to one space; for example
        // "Via\n  Roma" becomes "Via Roma".
        name = json.getString("n").replaceAll("\\s+"," ");
        if (!json.isNull("ds")) {
            description = json.getString("ds").replaceAll("\\s+"," ");
        }
        if (!json.isNull("u")) {
            url = json.getString("u");
        }
        if (!json.isNull("adr")) {
            address = json.getString("adr").replaceAll("\\s+"," ");
        }
        if (!json.isNull("t")) {
            type = json.getInt("t");
        }
        if (!json.isNull("ed")) {
            endDate = json.getString("ed").replaceAll("\\s+"," ");
        }
    }

    public static GenericGeoPOI fromJson(String response) throws JSONException {
        return new GenericGeoPOI(new JSONObject(response));
    }

    public static Pair<Integer, ArrayList<GenericGeoPOI>> fromJsonPage(String response) throws JSONException {
        // A null or empty reply yields count -1 with an empty list. A parsed reply without "c"
        // gets count 0 instead.
        Pair<Integer, ArrayList<GenericGeoPOI>> page = new Pair<>(-1, new ArrayList<GenericGeoPOI>());
        if(response!=null && !response.equals("")) {
            JSONObject json = new JSONObject(response);
            Integer count = json.optInt("c", 0);
            JSONArray array = json.optJSONArray("objs");
            ArrayList<GenericGeoPOI> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject result = array.getJSONObject(i);
                list.add(new GenericGeoPOI(result));
            }
            page = new Pair<>(count, list);
        }
        return page;
    }

    public static ArrayList<GenericGeoPOI> fromJsonArray(String response) throws JSONException {
        JSONArray array = new JSONArray(response);
        ArrayList<GenericGeoPOI> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject result = array.getJSONObject(i);
            list.add(new GenericGeoPOI(result));
        }
        return list;
    }

    @Override
    public int compareTo(Object another) {
        int retval;
        GenericGeoPOI an = (GenericGeoPOI) another;
        if (this.getDistance() != 0) {
            // The operands are swapped, so larger distances sort first. With this at 5 and the
            // other at 2, Double(2).compareTo(5) is -1 and this comes first. Only this object's
            // distance picks the branch; when it is 0, names alone decide.
            retval = new Double(an.getDistance()).compareTo(new Double(this.getDistance()));
            if(retval == 0){
                retval = this.name.compareTo(an.name);
            }
        } else {
            retval = this.name.compareTo(an.name);
        }
        return retval;
    }


    public static final Parcelable.Creator<GenericGeoPOI> CREATOR = new Parcelable.Creator<GenericGeoPOI>() {
        public GenericGeoPOI createFromParcel(Parcel in) {
            return new GenericGeoPOI(in);
        }

        public GenericGeoPOI[] newArray(int size) {
            return new GenericGeoPOI[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeString(url);
        parcel.writeString(address);
        parcel.writeInt(type);
        parcel.writeString(endDate);
    }
}
