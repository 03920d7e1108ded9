/*
 * Opens the stop point dialog for the stop bound at construction. Any open detail activity is
 * finished first. The stop is then stored as the shared stopPoints selection, and a new dialog is
 * shown whose arguments carry only the calling activity's class name.
 */
package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.stoppoint.StopPointDialogFragment;

final class StopPointClickListener implements View.OnClickListener {

    final MapActivity activity;
    final StopPoint stopPoint;

    StopPointClickListener(MapActivity activity, StopPoint stopPoint) {
        this.activity = activity;
        this.stopPoint = stopPoint;
    }

    @Override
    public final void onClick(View detailsButton) {
        // close already open details fragment if any
        if (activity.detailActivity != null)
            activity.detailActivity.finish();
        // launch details fragment
        BaseDialogFragment stopsDialog = StopPointDialogFragment
                .newInstance();
        Bundle args = new Bundle();
        // The stop travels through the SimplePoi singleton rather than the Bundle, and it is set
        // before show() so the selection already exists when the dialog is shown.
        SimplePoi.getInstance().stopPoints.selected = stopPoint;
        args.putString("CALLING_ACTIVITY", activity.getClass().getName());
        stopsDialog.setArguments(args);
        stopsDialog.show(activity.getSupportFragmentManager(),
                "dialog");
    }
}
