package it.zalledor.free2move;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.freetomove.tiemme.R;

/**
 * A class for maps
 */
public abstract class BaseMapFragment extends SupportMapFragment
{
    protected float markerColor = -1.0F;
    
    /**
     * The map we manage
     */
    public GoogleMap map;
    /** The marker of the user's position, as the last placeUserMarker put it. */
    private Marker userMarker;

    /**
     * Initialize the map once it is available
     */
    private void buildParams()
    {
        // Runs from both onActivityCreated and onResume; the null check makes the setup happen
        // only once, on the first call where the map is available.
        if (map == null)
        {
            // May still return null while the map is not ready, in which case a later onResume
            // tries again.
            map = getMap();
            if (map != null)
            {
                // Create a custom info window besides the default one
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
                {
                    @Override
                    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker)
                    {
                        // Inflated with no parent and only the marker title filled in.
                        View view = getActivity().getLayoutInflater().inflate(R.layout.info_window, null);
                        ((TextView) view.findViewById(R.id.info_window__title)).setText(marker.getTitle());
                        return view;
                    }
                });

                // Set the map type from the settings
                map.setMapType(AppSettings.getInstance(getActivity()).getMapType());
                
                // Do the specific initialization
                onMapSetUp();
            }
        }
    }

    /**
     * Perform the specific map initialization
     */
    public abstract void onMapSetUp();

    /**
     * Display the no network dialog offering the wireless settings
     */
    public final void showNoNetworkDialog()
    {
        try
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.global__no_network_connection))
                   .setPositiveButton(R.string.global__wireless_settings, new DialogInterface.OnClickListener()
                   {
                       public final void onClick(DialogInterface dialog, int which)
                       {
                           startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                       }
                   }).setNegativeButton(R.string.global__close, new DialogInterface.OnClickListener()
                   {
                       public final void onClick(DialogInterface dialog, int which)
                       {
                           dialog.cancel();
                       }
                   });
            builder.create().show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Puts the user's position marker on the map in place of the one put before, so a camera move
     * does not stack them.
     */
    protected final void placeUserMarker()
    {
        if (userMarker != null)
            userMarker.remove();
        userMarker = map.addMarker(createMarkerOptions());
    }

    /**
     * Create MarkerOptions for current position according to configuration
     */
    protected final MarkerOptions createMarkerOptions()
    {
        MarkerOptions markerOptions = new MarkerOptions();

        // The customized marker options
        try
        {
            // When the current position has a name other than the current city, that name becomes
            // the title; otherwise a fixed label is the title and the name becomes the snippet.
            if (!AppSettings.getInstance(getActivity()).currentPosition.label.equals(AppSettings.getInstance(getActivity()).getCurrentCity().name))
            {
                markerOptions.position(AppSettings.getInstance(getActivity()).currentPosition.position).title(AppSettings.getInstance(getActivity()).currentPosition.label);
            }
            else
            {
                markerOptions.position(AppSettings.getInstance(getActivity()).currentPosition.position).title(getString(R.string.global__my_position)).snippet(AppSettings.getInstance(getActivity()).currentPosition.label);
            }
            // The custom pushpin icon replaces the default marker only when the resource flag is
            // off.
            if (!getResources().getBoolean(R.bool.parameters__use_default_pushpin))
            {
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.pushpin));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return markerOptions;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        buildParams();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        buildParams();
    }
}
