package it.zalledor.free2move.business.stoppoint;

import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.BoundsSearchTask;

import java.util.ArrayList;

/**
 * Bounds search for stop points; dataType is passed as the endpoint and filterEnabled as the third
 * send argument.
 */
public abstract class StopPointSearchTask extends BoundsSearchTask {


    public StopPointSearchTask(LatLngBounds bounds, String sortOrder, String dataType, boolean filterEnabled, String openTag) {
        super(bounds, sortOrder, dataType, filterEnabled, openTag);
    }

    /**
     * Sends the request and parses the server's reply into a list of {@link StopPoint}s.
     * @return
     *      A {@link java.util.List} of {@link StopPoint} parsed from server's reply, or null on failure.
     */
    private ArrayList<StopPoint> loadStopPoints() {

        ArrayList<StopPoint> stopPoints = null;
        try {
            // Any exception leaves the result null.
            stopPoints = StopPoint.parseAll(HttpHelper.send(dataType, params, filterEnabled));
        }
        catch(Exception ex) {

        }

        return stopPoints;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadStopPoints();
    }
}
