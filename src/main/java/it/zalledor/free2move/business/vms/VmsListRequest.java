/*
 * Fetches an unpaged list of Vms items as a PoiSearchTask. doInBackground sends requestBody to
 * filter through HttpHelper.send and parses the reply with Vms.parseList. It sets neither field
 * itself, so it uses filter and requestBody exactly as the base class leaves them.
 */
package it.zalledor.free2move.business.vms;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

public abstract class VmsListRequest extends PoiSearchTask {

    public VmsListRequest(LatLngBounds bounds, String text, LatLng center, int size, boolean useCache, String search) {
        super(bounds, text, center, size, useCache, search);
    }

    public VmsListRequest(LatLngBounds bounds, String text, boolean useCache, String search) {
        super(bounds,text,useCache,search);
    }

    private ArrayList<Vms> loadList() {
        try {
            String raw = HttpHelper.send(this.filter, requestBody, secure);
            return Vms.parseList(raw);
        } catch (Exception e) {
            //do nothing
        }
        // Any send or parse failure, including a reply that is not a JSON array, ends here with
        // null.
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadList();
    }
}
