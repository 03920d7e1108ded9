/*
 * TrafficReport holds one user traffic report and turns it into JSON for sending, and labelForType
 * maps its type code to a string resource. A new report starts with id -1, trust 4, and creation
 * and modification times set to the moment of construction. Callers fill in apId, location, type
 * and comment before calling toJson.
 */
package it.zalledor.free2move.business.traffic;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.freetomove.tiemme.R;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficReport {

    private JSONObject json;

    private int id;
    public String apId;
    private Date time;
    private Date modified;
    public LatLng location;
    private int trust;
    public int type;
    public String comment;

    public TrafficReport() {
        this.id = -1;
        trust = 4;
        time = new Date();
        // Both fields refer to the same Date object.
        modified = time;
    }

    public static int labelForType(int type) {
        int value;
        switch (type) {
            case 2:
                value = R.string.traffic_new_data__accident;
                break;
            case 4:
                value = R.string.traffic_new_data__obstruction;
                break;
            case 8:
                value = R.string.traffic_new_data__road_weather;
                break;
            case 16:
                value = R.string.traffic_new_data__road_work;
                break;
            // Any code other than 2, 4, 8 or 16, including 0 and 1, falls back to the
            // abnormal-traffic label.
            default:
                value = R.string.traffic_new_data__abnormal_traffic;
                break;
        }
        return value;
    }

    public JSONObject toJson() {
        json = new JSONObject();
        try {
            json.put("id", id);
            json.put("apid", apId);
            // The time is written as milliseconds since the epoch in the "/Date(ms)/" form, so
            // 1000 ms gives "/Date(1000)/". Locale.US keeps the digits ASCII.
            json.put("time", String.format(Locale.US, "/Date(%d)/", time.getTime()));
            // location must be set first, because a NullPointerException here is not caught by the
            // JSONException handler.
            json.put("lat", location.latitude);
            json.put("lon", location.longitude);
            json.put("com", comment);
            json.put("trust", trust);
            json.put("type", type);
            json.put("mod", String.format(Locale.US, "/Date(%d)/", modified.getTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
