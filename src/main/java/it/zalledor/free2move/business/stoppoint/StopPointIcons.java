/*
 * Maps a stop-point type code to drawable resource ids, with separate lookups for the plain icon
 * and the pushpin variant.
 */
package it.zalledor.free2move.business.stoppoint;

import it.zalledor.freetomove.tiemme.R;

/**
 * return icons for each stop point type
 */
public final class StopPointIcons {

    public static int getStopPointIcon(int stopPointType) {
        int iconResource = R.drawable.stop_point;
        switch(stopPointType) {
            // Type 2 is the only code with its own drawable. Every other value, including
            // negatives, keeps the default set above.
            case 2:
                iconResource = R.drawable.stop_point_metro;
                break;
            default:
                break;
        }
        return iconResource;
    }

    public static int getStopPointPushpinIcon(int stopPointType) {
        int iconResource = R.drawable.stop_point_pushpin;
        switch(stopPointType) {
            case 2:
                iconResource = R.drawable.stop_point_metro_pushpin;
                break;
            default:
                break;
        }
        return iconResource;
    }
}
