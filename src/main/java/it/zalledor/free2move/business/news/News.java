/*
 * Models a news item with a title, content, author and start date, built from server JSON or from
 * a Parcel. fromJson reads a single object. fromJsonPage reads a page object holding a total count
 * and an "objs" array, and each element goes through readFromJson. The Parcel fields follow the
 * BasePOI part in a fixed order, and items sort by their id string.
 */
package it.zalledor.free2move.business.news;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.BasePOI;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends BasePOI implements Comparable {

    public String title;
    public String content;
    public String author;
    public Date startDate;


    public News() {
    }

    /**
     * Unlike GenericGeoPOI, this passes nothing to a superclass JSON constructor; readFromJson
     * alone sets the fields, including poiId.
     */
    private News(JSONObject json) throws JSONException {
        this.readFromJson(json);
    }

    public News(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected final void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        title = parcel.readString();
        content = parcel.readString();
        author = parcel.readString();
        // Reads the date with readValue to match writeValue in writeToParcel. The order title,
        // content, author, startDate must stay the same on both sides.
        startDate = (Date) parcel.readValue(Date.class.getClassLoader());
    }

    @Override
    public final void readFromJson(JSONObject json) throws JSONException {
        if (!json.isNull("id")) {
            poiId = json.getString("id");
        }
        // Title and start date are required and throw JSONException when missing. optString
        // returns an empty string for a missing key, so content and author are never null after
        // parsing.
        title = json.getString("t").replaceAll("\\s+", " ");
        content = json.optString("c").replaceAll("\\s+", " ");
        author = json.optString("a").replaceAll("\\s+", " ");
        startDate = AppUtils.parseJsonDate(json.getString("start"));
    }

    public static News fromJson(String response) throws JSONException {
        return new News(new JSONObject(response));
    }

    public static Pair<Integer, ArrayList<News>> fromJsonPage(String response) throws JSONException {
        // A null or empty reply yields count -1 and an empty list; otherwise a missing "c" gives
        // 0.
        Pair<Integer, ArrayList<News>> page = new Pair<>(-1, new ArrayList<News>());
        if(response!=null && !response.equals("")) {
            JSONObject json = new JSONObject(response);
            Integer count = json.optInt("c", 0);
            JSONArray array = json.optJSONArray("objs");
            ArrayList<News> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject result = array.getJSONObject(i);
                list.add(new News(result));
            }
            page = new Pair<>(count, list);
        }
        return page;
    }

    @Override
    public int compareTo(Object another) {
        News an = (News) another;
        // Ids compare as strings, so "10" sorts before "9". poiId is set only when the JSON had an
        // id.
        return this.getPoiId().compareTo(an.getPoiId());
    }


    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(author);
        parcel.writeValue(startDate);
    }
}
