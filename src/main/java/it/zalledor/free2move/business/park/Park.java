/*
 * Models one parking point of interest and converts it between server JSON, Android Parcels and
 * in-memory copies. The static parse helpers turn response text into one Park, a list of Parks, or
 * a total-count-plus-list pair, each through the private JSON constructor. readFromJson and
 * readFromParcel both call the BaseGeoPOI version first and then fill the park-specific fields.
 * writeToParcel and readFromParcel must keep exactly the same field order and read/write kinds.
 * compareTo orders parks by rating, highest first.
 */
package it.zalledor.free2move.business.park;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.BaseGeoPOI;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Park extends BaseGeoPOI implements Comparable {

    public String name;
    public String description;
    public Date lastUpdate;

    public int id;
    public Boolean tollable;
    public int type;
    private int capacity;
    public int rating;

    public boolean dynamic;
    public String operator;
    private String bookingSystem;

    /**
     * Set to -1 by readFromJson when the "dc" key is missing, so -1 means "unknown" rather than
     * "full".
     */
    public int freeSlots;
    public int status;
    public Boolean dynamicTariffFlag;

    private String address;
    private String availability;
    private String url;
    private Double height;
    private String assistance;
    private String surcharge;
    private String spaces;
    private String adText;
    private String title;
    private String tariffPlan;
    private String pointType;
    private ArrayList<String> attributes;
    private ArrayList<String> points;
    private String openingHours;
    private String areaId;
    private String instructions;

    /**
     * readFromJson defaults this to true when "v" is absent; it can still be null after the copy
     * or Parcel paths.
     */
    private Boolean visible;

    /**
     * Leaves every field at its Java default (nulls, zeros, false).
     */
    public Park() {

    }

    /**
     * Used by CREATOR.createFromParcel; only the base Parcel constructor is called here.
     */
    public Park(Parcel in) {
        super(in);
    }

    /**
     * Copies field by field; the attributes and points lists are assigned by reference, so the
     * copy and the source share the same list objects.
     */
    public Park(Park in) {
        poiId = in.poiId;
        location = in.location;

        id = in.id;
        freeSlots = in.freeSlots;
        dynamicTariffFlag = in.dynamicTariffFlag;
        name = in.name;
        description = in.description;
        tollable = in.tollable;
        type = in.type;
        rating = in.rating;
        status = in.status;
        dynamic = in.dynamic;
        operator = in.operator;
        url = in.url;
        openingHours = in.openingHours;
        address = in.address;
        height = in.height;
        availability = in.availability;
        assistance = in.assistance;
        surcharge = in.surcharge;
        spaces = in.spaces;
        capacity = in.capacity;
        adText = in.adText;
        title = in.title;
        tariffPlan = in.tariffPlan;
        pointType = in.pointType;
        attributes = in.attributes;
        points = in.points;
        areaId = in.areaId;
        instructions = in.instructions;
        bookingSystem = in.bookingSystem;
        visible = in.visible;
    }

    /**
     * Builds a minimal park from an id, a position and a name; all other fields stay at their
     * defaults.
     */
    public Park(String poiId, LatLng location, String name) {
        super(poiId, location);
        this.name = name;
    }

    /**
     * Private so that parks are built from JSON only through parseOne, parseList and
     * parseWithCount.
     */
    private Park(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Expects a single JSON object; malformed text throws JSONException to the caller.
     */
    public static Park parseOne(String rawPark) throws JSONException {
        JSONObject jsonPark = new JSONObject(rawPark);
        return new Park(jsonPark);
    }

    /**
     * Returns a (count, parks) pair. A null or empty response gives (-1, empty list), so -1 marks
     * "no response" as distinct from a real count of 0. For example, {"c":12,"objs":[three
     * objects]} gives (12, three parks), and a missing "c" gives a count of 0. At this top level
     * "c" is the total count, while inside each park object readFromJson reads "c" as the id.
     */
    public static Pair<Integer, ArrayList<Park>> parseWithCount(String rawParks) throws JSONException {
        if (rawParks == null || rawParks.equals("")) {
            return new Pair<Integer, ArrayList<Park>>(-1, new ArrayList<Park>());
        }

        JSONObject jsonParks = new JSONObject(rawParks);
        Integer count = jsonParks.optInt("c", 0);
        JSONArray parkList = jsonParks.optJSONArray("objs");
        ArrayList<Park> parks = new ArrayList<Park>();
        for (int i = 0; i < parkList.length(); i++) {
            JSONObject jsonPark = parkList.getJSONObject(i);
            parks.add(new Park(jsonPark));
        }

        return new Pair<Integer, ArrayList<Park>>(count, parks);
    }

    /**
     * Expects a top-level JSON array of park objects; any element that is not an object makes
     * getJSONObject throw.
     */
    public static ArrayList<Park> parseList(String rawParks) throws JSONException {
        JSONArray jsonParks = new JSONArray(rawParks);
        ArrayList<Park> parks = new ArrayList<Park>();
        for (int i = 0; i < jsonParks.length(); i++) {
            JSONObject jsonPark = jsonParks.getJSONObject(i);
            parks.add(new Park(jsonPark));
        }

        return parks;
    }

    /**
     * A null input gives an empty list rather than null. Otherwise the text must be a JSON array,
     * so for example ["A","B"] becomes a two-element list.
     */
    private static ArrayList<String> parseStringList(String rawList) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        if (rawList != null) {
            JSONArray jsonList = new JSONArray(rawList);
            for (int i = 0; i < jsonList.length(); i++) {
                list.add(jsonList.getString(i));
            }
        }

        return list;
    }

    @Override
    protected final void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        id = in.readInt();
        freeSlots = in.readInt();
        dynamicTariffFlag = (Boolean) in.readValue(Boolean.class.getClassLoader());
        name = in.readString();
        description = in.readString();
        tollable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        type = in.readInt();
        rating = in.readInt();
        status = in.readInt();
        dynamic = (Boolean) in.readValue(Boolean.class.getClassLoader());
        operator = in.readString();
        url = in.readString();
        openingHours = in.readString();
        address = in.readString();
        height = (Double) in.readValue(Double.class.getClassLoader());
        availability = in.readString();
        assistance = in.readString();
        surcharge = in.readString();
        spaces = in.readString();
        capacity = in.readInt();
        adText = in.readString();
        title = in.readString();
        tariffPlan = in.readString();
        pointType = in.readString();
        areaId = in.readString();
        attributes = in.createStringArrayList();
        points = in.createStringArrayList();
        instructions = in.readString();
        bookingSystem = in.readString();
        visible = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public final void readFromJson(JSONObject json) throws JSONException {
        super.readFromJson(json);

        id = json.getInt("c");
        freeSlots = json.optInt("dc", -1);
        dynamicTariffFlag = json.isNull("dt") ? null : json.getBoolean("dt");
        // Collapses every run of whitespace into one space, so a name like "Park  Nord" with a
        // line break or a double space becomes "Park Nord".
        name = json.getString("n").replaceAll("\\s+", " ");

        // A literal "null" or empty text means no description; escaped line breaks are unescaped
        String desc = json.getString("ta");
        // For example, the text Line1\r\nLine2, with literal backslashes, loses the \r and becomes
        // Line1, then the platform line separator, then Line2.
        description = !desc.equalsIgnoreCase("null") && !desc.isEmpty() ?
                desc.replaceAll("\\\\r", "").replaceAll("\\\\n", System.getProperty("line.separator"))
                : null;

        // isNull is true both for a missing key and for a JSON null, so either case leaves
        // tollable null instead of throwing.
        tollable = json.isNull("t") ? null : json.getBoolean("t");
        type = json.getInt("ty");
        rating = json.getInt("rc");
        status = json.optInt("st", 0);
        dynamic = json.optBoolean("isDyn", false);
        // Unlike the keys below, no fallback is given here, so a missing "op" yields an empty
        // string, not null.
        operator = json.optString("op");
        url = json.optString("u",null);
        openingHours = json.optString("oh", null);
        address = json.optString("a", null);

        height = json.isNull("h") ? null : json.getDouble("h");
        availability = json.optString("av",null);
        assistance = json.optString("as",null);
        surcharge = json.optString("su",null);
        spaces = json.optString("sp",null);
        // A missing "cp" gives -1, the same sentinel convention as freeSlots.
        capacity = json.optInt("cp",-1);
        adText = json.optString("ad", null);
        title = json.optString("tt",null);
        tariffPlan = json.optString("tp",null);
        pointType = json.optString("pt",null);
        areaId = json.optString("ai",null);

        // optString turns an array value into its JSON text, which parseStringList parses back
        // into strings. A missing key gives an empty list.
        attributes = parseStringList(json.optString("at", null));
        points = parseStringList(json.optString("pts", null));
        instructions = json.optString("is", null);
        bookingSystem = json.optString("bs", null);
        visible = json.optBoolean("v", true);
    }

    @Override
    public int compareTo(Object another) {
        Park anotherPark = (Park) another;
        Integer anotherRating = anotherPark.rating;
        Integer myRating = rating;
        return anotherRating.compareTo(myRating);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(id);
        out.writeInt(freeSlots);
        out.writeValue(dynamicTariffFlag);
        out.writeString(name);
        out.writeString(description);
        out.writeValue(tollable);
        out.writeInt(type);
        out.writeInt(rating);
        out.writeInt(status);
        out.writeValue(dynamic);
        out.writeString(operator);
        out.writeString(url);
        out.writeString(openingHours);
        out.writeString(address);
        out.writeValue(height);
        out.writeString(availability);
        out.writeString(assistance);
        out.writeString(surcharge);
        out.writeString(spaces);
        out.writeInt(capacity);
        out.writeString(adText);
        out.writeString(title);
        out.writeString(tariffPlan);
        out.writeString(pointType);
        out.writeString(areaId);
        out.writeStringList(attributes);
        out.writeStringList(points);
        out.writeString(instructions);
        out.writeString(bookingSystem);
        out.writeValue(visible);
    }

    /**
     * Parcelable lookup object; newArray only allocates and createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Park> CREATOR
            = new Parcelable.Creator<Park>() {
        public Park createFromParcel(Parcel in) {
            return new Park(in);
        }

        public Park[] newArray(int size) {
            return new Park[size];
        }
    };
}
