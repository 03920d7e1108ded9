/*
 * Opens the park info dialog for the park bound at construction. Any open detail activity is
 * finished first, the park becomes the shared parks selection, and a new dialog is shown whose
 * arguments carry only the calling activity's class name.
 */
package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.park.ParkInfoDialog;

final class ParkClickListener implements View.OnClickListener {
    final MapActivity activity;
    final Park park;

    ParkClickListener(MapActivity activity, Park park) {
		this.activity = activity;
		this.park = park;
	}

	@Override
    public final void onClick(View v) {
        // close already open details fragment if any
        if (activity.detailActivity != null)
            activity.detailActivity.finish();
        // launch details fragment
        BaseDialogFragment parkDialog = ParkInfoDialog.newInstance();
        Bundle args = new Bundle();
        // Handed over through the SimplePoi singleton rather than the Bundle, and set before
        // show().
        SimplePoi.getInstance().parks.selected = park;
        args.putString("CALLING_ACTIVITY", activity.getClass().getName());
        parkDialog.setArguments(args);
        parkDialog.show(activity.getSupportFragmentManager(),
                "dialog");
    }
}
