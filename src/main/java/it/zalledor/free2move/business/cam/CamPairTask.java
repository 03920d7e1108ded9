/*
 * Background task that passes searchMode, the request body and the secure flag to HttpHelper.send,
 * then parses the reply as one page of cams. doInBackground returns a (count, cams) pair, or null
 * on failure. An empty response still yields (-1, empty list), because parseCamPage handles that
 * case.
 */
package it.zalledor.free2move.business.cam;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PagedSearchTask;

import java.util.ArrayList;

public abstract class CamPairTask extends PagedSearchTask<Cam> {
	public CamPairTask(LatLngBounds bounds, String filter, LatLng userLocation, int startIndex, int pageSize, boolean secure, String searchMode) {
		super(bounds, filter, userLocation, startIndex, pageSize, secure, searchMode);
	}
	
    private Pair<Integer, ArrayList<Cam>> fetchCamPair() {
        Pair<Integer, ArrayList<Cam>> p = null;
        try {
            String response = HttpHelper.send(this.searchMode, this.requestBody, this.secure);
            // An exception from sending or parsing skips this assignment, so p stays null.
            p = Cam.parseCamPage(response);
        } catch (Exception ex) {
        }
        return p;
    }
    
	@Override
	protected Object doInBackground(Object[] args) {
        return this.fetchCamPair();
    }
}
