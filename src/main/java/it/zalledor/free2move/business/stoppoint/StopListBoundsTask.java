package it.zalledor.free2move.business.stoppoint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.PoiSearchTask;

import java.util.ArrayList;

/**
 * Loads the stop points inside map bounds through PoiSearchTask, with or without location and
 * size.
 */
public abstract class StopListBoundsTask extends PoiSearchTask {

    public StopListBoundsTask(LatLngBounds bounds, String endpoint, LatLng location, int size, boolean active, String token) {
        super(bounds, endpoint, location, size, active, token);
    }
    public StopListBoundsTask(LatLngBounds bounds, String endpoint, boolean active, String token) {
        super(bounds, endpoint, active, token);
    }

    /**
     * Sends the request and parses the server's reply into a list of {@link StopPoint}s.
     * @return
     *      A {@link java.util.List} of {@link StopPoint} parsed from server's reply, or null on failure.
     */
    private ArrayList<StopPoint> onMapSetUp() {

        ArrayList<StopPoint> results = null;
        try {
            // The active flag takes the place of includeInactive in the send call. The result is
            // null on any exception.
            results = StopPoint.parseAll(HttpHelper.send(filter, requestBody, secure));
        }
        catch(Exception ex) {

        }
        return results;
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return onMapSetUp();
    }
}
