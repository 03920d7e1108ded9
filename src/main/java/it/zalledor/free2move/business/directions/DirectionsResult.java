/*
 * Carries one journey-planner reply; fetchDirections fills resultId, origin, destination and trips
 * and leaves the two time fields unset.
 */
package it.zalledor.free2move.business.directions;

import java.util.ArrayList;
import java.util.Date;

public final class DirectionsResult {
    public ArrayList<Trip> trips;
    public Date endTime;
    public Date startTime;
    public JourneyLocation destination;
    public JourneyLocation origin;
    public String resultId;

    public DirectionsResult() {
    }

}
