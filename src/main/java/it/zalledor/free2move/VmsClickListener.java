/*
 * Opens the VMS dialog for the sign bound at construction. Any open detail activity is finished
 * first, the sign becomes the shared vmsData selection, and a new dialog is shown whose arguments
 * carry only the calling activity's class name.
 */
package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.vms.VmsDialog;

final class VmsClickListener implements View.OnClickListener {
    final MapActivity activity;
    final Vms vms;

    VmsClickListener(MapActivity activity, Vms vms) {
        this.activity = activity;
        this.vms = vms;
    }

    @Override
    public final void onClick(View v) {
        // close already open details fragment if any
        if (activity.detailActivity != null)
            activity.detailActivity.finish();
        // launch details fragment
        BaseDialogFragment routesDialog = VmsDialog.newInstance();
        Bundle args = new Bundle();
        // Handed over through the SimplePoi singleton rather than the Bundle, and set before
        // show().
        SimplePoi.getInstance().vmsData.selected = vms;
        args.putString("CALLING_ACTIVITY", activity.getClass().getName());
        routesDialog.setArguments(args);
        routesDialog.show(activity.getSupportFragmentManager(),
                "dialog");
    }
}
