/*
 * Loads one stop point, as an AsyncTask. The constructor seeds params with position, getSchedule,
 * token and getId. The public final setters add optional keys (getLine, nodeID, getActive, code,
 * lineId, agency) and must be called before execute. doInBackground posts params to endpoint with
 * HttpHelper.send and parses the reply with StopPoint.parse, returning null on any exception.
 */
package it.zalledor.free2move.business.stoppoint;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import org.json.JSONObject;

public class StopPointTask extends AsyncTask {

    private String endpoint;
    private LatLng location;
    /**
     * Created at field initialisation, so the constructor and every setter write into the same
     * object that doInBackground later posts.
     */
    protected JSONObject params = new JSONObject();
    private boolean includeInactive;
    private boolean scheduleRequested;
    private String token;

    public StopPointTask(LatLng location, String endpoint, boolean includeInactive, String token) {
        super();
        this.endpoint = endpoint;
        this.location = location;
        // scheduleRequested is always true here, so both getSchedule and getId are sent.
        this.scheduleRequested = true;
        this.includeInactive = includeInactive;
        this.token = token;
        try {
            params.put("lat", this.location.latitude);
            params.put("lon", this.location.longitude);
            params.put("getSchedule", scheduleRequested);
            params.put("s", this.token);
            // automatically added if a schedule is requested
            if (scheduleRequested)
                params.put("getId", true);
        }
        catch (Exception ex) {

        }
    }

    /**
     * Sends the request and parses the server's reply into a {@link StopPoint}.
     * @return
     *      The {@link StopPoint} parsed from server's reply, or null on failure.
     */
    private StopPoint loadStopPoint() {

        StopPoint result = null;
        try {
            result = StopPoint.parse(HttpHelper.send(endpoint, params, this.includeInactive));
        }
        catch(Exception ex) {

        }
        return result;
    }

    public final void requestLine() {
        try {
            params.put("getLine", true);
        }
        catch (Exception ex) {

        }
    }

    /**
     * A null argument leaves params unchanged, so any earlier value for the key is kept rather
     * than cleared. The same holds for setCode, setLineId and setAgency.
     */
    public final void setNodeId(String nodeId) {
        try {
            if (nodeId != null) {
                params.put("nodeID", nodeId);
            }
        }
        catch (Exception ex) {

        }
    }

    /**
     * Unlike the id setters, this always writes getActive and overwrites any earlier value.
     */
    public final void setActive(boolean active) {
        try {
            params.put("getActive", active);
        }
        catch (Exception ex) {

        }
    }

    public final void setCode(String code) {
        try {
            if (code != null) {
                params.put("code", code);
            }
        }
        catch (Exception ex) {

        }
    }

    public final void setLineId(String lineId) {
        try {
            if (lineId != null) {
                params.put("lineId", lineId);
            }
        }
        catch (Exception ex) {

        }
    }

    public final void setAgency(String agency) {
        try {
            if (agency != null) {
                params.put("agency", agency);
            }
        }
        catch (Exception ex) {

        }
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return loadStopPoint();
    }
}
