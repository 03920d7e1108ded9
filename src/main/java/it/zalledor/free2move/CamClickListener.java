/*
 * Opens the camera dialog for the cam bound at construction. Any open detail activity is finished
 * first, the cam becomes the shared cams selection, and a new dialog is shown with only the
 * calling activity's class name in its arguments.
 */
package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.cam.CamDialog;

final class CamClickListener implements View.OnClickListener {
   
	final MapActivity activity;
	final Cam cam;

	CamClickListener(MapActivity activity, Cam cam) {
		this.activity = activity;
		this.cam = cam;
	}

	@Override
    public final void onClick(View v) {
        // close already open details fragment if any
        if (activity.detailActivity != null)
            activity.detailActivity.finish();
        // launch details fragment
        BaseDialogFragment camDialog = CamDialog.newInstance();
        Bundle args = new Bundle();
        // Stored before show(), and kept out of the Bundle, so the selection is set by the time
        // the dialog appears.
        SimplePoi.getInstance().cams.selected = cam;
        args.putString("CALLING_ACTIVITY", activity.getClass().getName());
        camDialog.setArguments(args);
        camDialog.show(activity.getSupportFragmentManager(),
                "dialog");
    }
}
