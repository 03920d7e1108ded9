/*
 * Opens the bike-sharing details dialog for the park bound at construction. A click first finishes
 * any open detail activity. It then stores the park as the shared parkFavorites selection and
 * shows a new dialog whose arguments carry only the calling activity's class name.
 */
package it.zalledor.free2move;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.bikesharing.BikeSharingDetailsFragment;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;

final class BikeParkClickListener implements View.OnClickListener {
    final MapActivity activity;
    final Park park;

    BikeParkClickListener(MapActivity activity, Park park) {
		this.activity = activity;
		this.park = park;
	}

	 @Override
     public final void onClick(View v) {
         // close already open details fragment if any
         if (activity.detailActivity != null)
             activity.detailActivity.finish();
         // launch details fragment
         BaseDialogFragment bikeParkDialog = BikeSharingDetailsFragment
                 .newInstance();
         Bundle args = new Bundle();
         // The park does not go into the Bundle: it is handed over through the SimplePoi
         // singleton, and it is set before show() so the selection is already in place when the
         // dialog is shown.
         SimplePoi.getInstance().parkFavorites.selected = park;
         args.putString("CALLING_ACTIVITY", activity.getClass().getName());
         bikeParkDialog.setArguments(args);
         bikeParkDialog.show(activity.getSupportFragmentManager(),
        		 "dialog");
     }
}
