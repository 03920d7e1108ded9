/*
 * Opens the pollution dialog for the POI bound at construction. Any open detail activity is
 * finished first. The POI is then stored as the shared hazards selection, and a dialog from
 * PollutionDialogFactory is shown whose arguments carry only the calling activity's class name.
 */
package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.pollution.PollutionDialogFactory;

final class PollutionClickListener implements View.OnClickListener {
    final MapActivity activity;
    final GenericGeoPOI poi;

    PollutionClickListener(MapActivity activity, GenericGeoPOI poi) {
        this.activity = activity;
        this.poi = poi;
    }

    @Override
    public final void onClick(View detailsButton) {
        // close already open details fragment if any
        if (activity.detailActivity != null)
            activity.detailActivity.finish();
        // launch details fragment
        BaseDialogFragment weatherDialog = PollutionDialogFactory
                .newInstance();
        Bundle args = new Bundle();
        // Kept out of the Bundle and handed over through the SimplePoi singleton; it is stored
        // before show() so the selection is in place when the dialog opens.
        SimplePoi.getInstance().hazards.selected = poi;
        args.putString("CALLING_ACTIVITY", activity.getClass().getName());
        weatherDialog.setArguments(args);
        weatherDialog.show(activity.getSupportFragmentManager(),
                "dialog");
    }
}
