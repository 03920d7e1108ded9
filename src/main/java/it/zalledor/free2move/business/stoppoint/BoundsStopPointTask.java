package it.zalledor.free2move.business.stoppoint;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PagedSearchTask;

import java.util.ArrayList;

/**
 * Paged stop-point search over map bounds; request body and fields come from PagedSearchTask.
 */
public abstract class BoundsStopPointTask extends PagedSearchTask<StopPoint> {

    public BoundsStopPointTask(LatLngBounds bounds, String endpoint, LatLng location, int index, int size, boolean includeInactive, String token) {
        super(bounds, endpoint, location, index, size, includeInactive, token);
    }

    /**
     * Sends the request and parses the server's reply into a page of {@link StopPoint}s.
     * @return
     *      A {@link Pair} parsed from server's reply, or null on failure.
     */
    private Pair<Integer, ArrayList<StopPoint>> loadStopPoints() {

        // Stays null when the send or the parse throws, and the exception is discarded.
        Pair<Integer, ArrayList<StopPoint>> results = null;
        try {
            results = StopPoint.parsePage(HttpHelper.send(searchMode, requestBody, secure));
        }
        catch(Exception ex) {

        }
        return results;
    }

    /**
     * The execute arguments are ignored; all input comes from the constructor.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return loadStopPoints();
    }
}
