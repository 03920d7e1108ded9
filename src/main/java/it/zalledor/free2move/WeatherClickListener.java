package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.weather.WeatherDialog;

/**
 * Opens the weather dialog for the POI bound at construction, using the shared weather
 * selection.
 */
final class WeatherClickListener implements View.OnClickListener {
    final MapActivity activity;
    final GenericGeoPOI poi;

    WeatherClickListener(MapActivity activity, GenericGeoPOI poi) {
        this.activity = activity;
        this.poi = poi;
    }

    @Override
    public final void onClick(View detailsButton) {
        // close already open details fragment if any
        if (activity.detailActivity != null)
            activity.detailActivity.finish();
        // launch details fragment
        BaseDialogFragment weatherDialog = WeatherDialog.newInstance();
        Bundle args = new Bundle();
        // Set before show(), because the dialog reads the POI from this field.
        SimplePoi.getInstance().weather.selected = poi;
        // The dialog receives only the caller's class name.
        args.putString("CALLING_ACTIVITY", activity.getClass().getName());
        weatherDialog.setArguments(args);
        weatherDialog.show(activity.getSupportFragmentManager(),
                "dialog");
    }
}
