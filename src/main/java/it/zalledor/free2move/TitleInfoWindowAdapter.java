package it.zalledor.free2move;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import it.zalledor.freetomove.tiemme.R;

/**
 * Used as callback to draw the pop-up on the map
 */
public final class TitleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
    /**
     * The activity needed to draw the pop-up
     */
    private Activity activity;
    
    /**
     * Create a new instance
     */
    public TitleInfoWindowAdapter(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker)
    {
        // Inflated with no parent; only the marker title is shown in the pop-up.
        View view = activity.getLayoutInflater().inflate(R.layout.info_window, null);
        ((TextView) view.findViewById(R.id.info_window__title)).setText(marker.getTitle());
        return view;
    }
}
