/*
 * Refreshes one VMS bookmark box. Before loading it shows the loading view and hides the message
 * text, and after loading it reverses that. A returned sign's type becomes both the message text
 * and the bound sign's type; a null result calls showLoadError.
 */
package it.zalledor.free2move;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.business.vms.VmsRequestTask;
import it.zalledor.freetomove.tiemme.R;

final class VmsLoadTask extends VmsRequestTask {
    final MapActivity activity;
    final RelativeLayout layout;
    final Vms vms;

    VmsLoadTask(MapActivity activity, String serverUrl,
            LatLng userLocation, String stationId, boolean refresh,
            String cacheRootJsonKey, RelativeLayout layout, Vms vms) {
        // stationId and refresh go straight to VmsRequestTask; this class only adds the views and
        // the bound sign.
        super(serverUrl, userLocation, stationId, refresh, cacheRootJsonKey);
        this.activity = activity;
        this.layout = layout;
        this.vms = vms;
    }

    @Override
    public final void onBeforeLoad() {
        // Either view may be absent from the layout, so each lookup is checked before the cast.
        if (layout.findViewById(R.id.bookmark_vms_box__loading) != null)
            ((LinearLayout) layout.findViewById(R.id.bookmark_vms_box__loading)).setVisibility(
                    View.VISIBLE);
        if (layout.findViewById(R.id.bookmark_vms_box__message) != null)
            ((TextView) layout.findViewById(R.id.bookmark_vms_box__message)).setVisibility(
                    View.GONE);
    }

    @Override
    public final void onAfterLoad() {
        if (layout.findViewById(R.id.bookmark_vms_box__loading) != null)
            ((LinearLayout) layout.findViewById(R.id.bookmark_vms_box__loading)).setVisibility(
                    View.GONE);
        if (layout.findViewById(R.id.bookmark_vms_box__message) != null)
            ((TextView) layout.findViewById(R.id.bookmark_vms_box__message)).setVisibility(
                    View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // This local shadows the vms field, which is reached below through this.vms.
        final Vms vms = (Vms) result;
        onAfterLoad();
        if (vms != null) {
            ((TextView) layout.findViewById(R.id.bookmark_vms_box__message))
                    .setText(vms.type);
            // Only type is copied onto the bound sign, the same value just shown in the message
            // view.
            this.vms.type = vms.type;
        } else {
            activity.showLoadError();
        }
    }
}
