package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.trainstation.DialogFactory;

/**
 * Opens the train station details dialog for the POI bound at construction, using the shared
 * trainStations selection.
 */
final class TrainStationClickListener implements View.OnClickListener {
    final MapActivity activity;
    final GenericGeoPOI poi;

    TrainStationClickListener(MapActivity activity, GenericGeoPOI poi) {
        this.activity = activity;
        this.poi = poi;
    }

    @Override
    public final void onClick(View detailsButton) {
        // close already open details fragment if any
        if (activity.detailActivity != null)
            activity.detailActivity.finish();
        // launch details fragment
        BaseDialogFragment stopsDialog = DialogFactory
                .newInstance();
        Bundle args = new Bundle();
        // Set before show() so the dialog finds the station when it builds itself.
        SimplePoi.getInstance().trainStations.selected = poi;
        // The dialog receives only the caller's class name, not the POI.
        args.putString("CALLING_ACTIVITY", activity.getClass().getName());
        stopsDialog.setArguments(args);
        stopsDialog.show(activity.getSupportFragmentManager(),
                "dialog");
    }
}
