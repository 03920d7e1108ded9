/*
 * Dialog click handler that makes the city at the chosen list index current, then reruns the
 * version check that opens the start screen.
 */
package it.zalledor.free2move;

import android.content.DialogInterface;

final class CitySelectionListener implements DialogInterface.OnClickListener {
	final BaseActivity activity;

	CitySelectionListener(final BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		AppSettings.getInstance(this.activity).setCurrentCity(which);
	
		BaseActivity.checkVersionAndStart(activity);
	}
};
