/*
 * Background task that passes the inherited filter, request body and secure flag to
 * HttpHelper.send, then parses the reply as a plain JSON array of cams. doInBackground returns
 * that list, or null when sending or parsing fails.
 */
package it.zalledor.free2move.business.cam;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

public abstract class CamListTask extends PoiSearchTask {
	public CamListTask(LatLngBounds bounds, String filter, boolean secure, String searchMode) {
		super(bounds, filter, secure, searchMode);
	}
	
	public CamListTask(LatLngBounds bounds, String filter, LatLng userLocation, int maxResults, boolean secure, String searchMode) {
		super(bounds, filter, userLocation, maxResults, secure, searchMode);
	}
	
    private ArrayList<Cam> fetchCams() {
        ArrayList<Cam> cams = null;
        try {
            // Any exception, whether from the network or from parsing, is swallowed here and
            // leaves cams null.
            String response = HttpHelper.send(this.filter, this.requestBody, this.secure);
            cams = Cam.parseList(response);
        } catch (Exception ex) {
        }
        return cams;
    }
    
	@Override
	protected Object doInBackground(Object[] args) {
        return this.fetchCams();
    }
}
