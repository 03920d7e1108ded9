/*
 * Builds the map rectangle that bounds the park widget search, using four coordinates stored as
 * string resources and parsed as floats.
 */
package it.zalledor.free2move.widget;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.freetomove.tiemme.R;

public final class WidgetBounds {

    /**
     * Reads the lower-left and upper-right corners. A resource that is not a number makes
     * Float.parseFloat throw NumberFormatException back to the caller.
     */
    public static LatLngBounds getBounds(Context context) {
        final float ll_lat =
                Float.parseFloat(context.getResources().getString(R.string.widget_parameters__ll_lat));
        final float ll_lng =
                Float.parseFloat(context.getResources().getString(R.string.widget_parameters__ll_lng));
        final float ur_lat =
                Float.parseFloat(context.getResources().getString(R.string.widget_parameters__ur_lat));
        final float ur_lng =
                Float.parseFloat(context.getResources().getString(R.string.widget_parameters__ur_lng));

        // LatLngBounds takes the south-west corner first, and its constructor rejects a lower-left
        // latitude that lies above the upper-right one.
        LatLngBounds BOGOTA = new LatLngBounds(new LatLng(ll_lat, ll_lng), new LatLng(ur_lat, ur_lng));
        return BOGOTA;
    }
}
