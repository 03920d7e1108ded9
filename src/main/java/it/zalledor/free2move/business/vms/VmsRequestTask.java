/*
 * Loads a single Vms by its id and position in an AsyncTask. The constructor stores its arguments
 * and builds the JSON body once, and onPreExecute calls the onBeforeLoad hook. doInBackground then
 * sends the body through HttpHelper.send and parses the reply with Vms.parse, returning the item
 * or null.
 */
package it.zalledor.free2move.business.vms;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.HttpHelper;

import org.json.JSONObject;

public abstract class VmsRequestTask  extends AsyncTask {

    private String vmsId;
    private LatLng location;
    private String text;
    private boolean useCache;
    private String search;
    protected JSONObject params;

  public VmsRequestTask(String vmsId, LatLng location, String text, boolean useCache, String search){
          this.vmsId = vmsId;
          this.location = location;
          this.text = text;
          this.useCache= useCache;
          this.search = search;
          // Must come after the field assignments, because buildParams reads vmsId, location and
          // search.
          this.params = buildParams();
  }

    private JSONObject buildParams() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("vmsid", vmsId);
            // If location is null, the exception is caught here and the body holds only "vmsid".
            obj.put("lat", this.location.latitude);
            obj.put("lon", this.location.longitude);
            obj.put("s", this.search);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;

    }

    /**
     * Empty hook that onPreExecute calls before the background work starts.
     */
    public void onBeforeLoad(){

    }

    public void onAfterLoad(){

    }

    private Vms loadVms() {
        Vms data;
        try {
            // useCache is passed as the third argument. The body sent is the field built in the
            // constructor, not the doInBackground arguments.
            String raw = HttpHelper.send(text, params, useCache);
            data = Vms.parse(raw);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadVms();
    }

    @Override
    protected void onPreExecute() {
        onBeforeLoad();
        super.onPreExecute();
    }
}
