/*
 * Describes a news source with an id and a display name, parsed from a JSON array reply or read
 * back from a Parcel. Only the id travels through a Parcel, so a source rebuilt from one has a
 * null name. Equality uses the id, while ordering uses names when the other source has one.
 */
package it.zalledor.free2move.business.news;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sources implements Parcelable, Comparable {

    public String id;
    public String name;

    public Sources() {
    }

    public Sources(String id) {
        this.id = id;
    }

    /**
     * Both keys are optional; an absent or null key leaves that field null.
     */
    private Sources(JSONObject json) throws JSONException {
        if (!json.isNull("id")) {
            id = json.getString("id");
        }
        if (!json.isNull("n")) {
            name = json.getString("n").replaceAll("\\s+", " ");
        }
    }

    public Sources(Parcel parcel) {
        id = parcel.readString();
    }

    /**
     * A null reply returns null rather than an empty list, while an empty JSON array returns an
     * empty list.
     */
    public static ArrayList<Sources> parseList(String response) throws JSONException {
        ArrayList<Sources> sourcesList = null;
        if(response!=null) {
            JSONArray array = new JSONArray(response);
            sourcesList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject result = array.getJSONObject(i);
                sourcesList.add(new Sources(result));
            }
        }
        return sourcesList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
    }

    public static final Parcelable.Creator<Sources> CREATOR = new Parcelable.Creator<Sources>() {
        public Sources createFromParcel(Parcel in) {
            return new Sources(in);
        }

        public Sources[] newArray(int size) {
            return new Sources[size];
        }
    };

    @Override
    public int compareTo(Object another) {
        Sources an = (Sources) another;
        // Names are compared only when the other source has a non-empty name, and that comparison
        // needs this source's name to be non-null; otherwise ids are compared.
        if(an.name!=null && !an.name.isEmpty()){
            return this.name.compareTo(an.name);
        }
        return this.id.compareTo(an.id);
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two sources with the same id but different names are equal.
        if(o!=null) {
            Sources src = (Sources) o;
            return this.id.equals(src.id);
        }else{
            return false;
        }
    }
}
