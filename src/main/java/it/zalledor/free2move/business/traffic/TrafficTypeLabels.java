/*
 * Maps a traffic type flag to its display string resource.
 */
package it.zalledor.free2move.business.traffic;

import it.zalledor.freetomove.tiemme.R;

public final class TrafficTypeLabels {

    /**
     * Accepts 0 or a single power of two from 1 to 256. A combined value such as 3 (1 + 2), or any
     * other unlisted value, falls to the default and gets the same "none" label as 0.
     */
    public static int typeLabel(int pos) {
        switch (pos) {
            case 0:
                return R.string.traffic__type_none;
            case 1:
                return R.string.traffic__type_accident;
            case 2:
                return R.string.traffic__type_general_obstruction;
            case 4:
                return R.string.traffic__type_abnormal_traffic;
            case 8:
                return R.string.traffic__type_activities;
            case 16:
                return R.string.traffic__type_maintenance_works;
            case 32:
                return R.string.traffic__type_construction_works;
            case 64:
                return R.string.traffic__type_road_assistance;
            case 128:
                return R.string.traffic__type_traffic_related_situation;
            case 256:
                return R.string.traffic__type_market;
            default:
                return R.string.traffic__type_none;
        }
    }
}
