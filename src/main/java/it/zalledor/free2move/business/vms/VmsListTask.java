/*
 * Fetches one page of Vms items as a PagedSearchTask. It posts the inherited requestBody with
 * searchMode as the first argument to HttpHelper.send, and returns the count and list from
 * Vms.parseWithCount. It builds no body of its own.
 */
package it.zalledor.free2move.business.vms;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PagedSearchTask;

import java.util.ArrayList;

public abstract class VmsListTask extends PagedSearchTask<Vms> {

    public VmsListTask(LatLngBounds bounds, String text, LatLng center, int size, int index, boolean useCache, String search) {
        super(bounds, text, center, size, index, useCache, search);
    }

    private Pair<Integer, ArrayList<Vms>> loadVms() {
        Pair<Integer, ArrayList<Vms>> data;
        try {
            String raw = HttpHelper.send(this.searchMode, requestBody, secure);
            data = Vms.parseWithCount(raw);
        } catch (Exception e) {
            // null marks a failed request, while (-1, empty list) means the reply was null or
            // empty.
            data = null;
        }
        return data;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadVms();
    }
}
