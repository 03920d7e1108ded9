package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.directions.DirectionsDialog;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;

/**
 * Opens the route dialog for the RequestInfo stored in the clicked view's tag.
 */
final class DirectionsClickListener implements View.OnClickListener {
	
	final MapActivity activity;
	
	DirectionsClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	 @Override
     public final void onClick(View v) {
         // close already open details fragment if any
         if (activity.detailActivity != null)
             activity.detailActivity.finish();
         // launch route dialog
         BaseDialogFragment routesDialog = DirectionsDialog
                 .newInstance();
         // The tag must be a RequestInfo. The dialog reads it from SimplePoi.directions, so it is stored
         // there before show().
         RequestInfo requestInfo = (RequestInfo) v.getTag();
         SimplePoi.getInstance().directions.requestInfo = requestInfo;
         // The fragment tag is the settings dialog class name, even though a DirectionsDialog is
         // shown.
         routesDialog.show(activity.getSupportFragmentManager(),
        		 DirectionsSettingsDialog.class.getName());
     }

}
