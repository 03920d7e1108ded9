/*
 * Callback that receives a chosen location as address text, map coordinates and an integer type.
 */
package it.zalledor.free2move;

import com.google.android.gms.maps.model.LatLng;

public interface LocationSelectionListener
{
    void onLocationSelected(String address, LatLng position, int type);
}
