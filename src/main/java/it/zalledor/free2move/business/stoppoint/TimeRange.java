/*
 * Reads a start time and an end time as longs from the vs and ve keys of a JSON object; a missing
 * or non-numeric key throws JSONException.
 */
package it.zalledor.free2move.business.stoppoint;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeRange {

    public TimeRange(JSONObject json) throws JSONException {
        this.startTime = json.getLong("vs");
        this.endTime = json.getLong("ve");
    }

    public long startTime; //vs
    public long endTime; //ve

}
