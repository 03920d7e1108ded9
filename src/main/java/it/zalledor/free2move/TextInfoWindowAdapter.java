package it.zalledor.free2move;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import it.zalledor.freetomove.tiemme.R;

/**
 * Used as callback to draw the pop-up on the map as plain text
 */
public final class TextInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
    /**
     * The activity needed to draw the pop-up
     */
    private Activity activity;
    
    /**
     * Create a new instance
     */
    public TextInfoWindowAdapter(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker)
    {
        // Builds the pop-up in code rather than from a layout, showing only the marker title in
        // small bold style.
        final TextView view = new TextView(activity);
        view.setTextAppearance(activity, R.style.f2m_TextAppearance_Small_Bold);
        view.setText(marker.getTitle());
        return view;
    }
}
