package it.zalledor.free2move;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import it.zalledor.freetomove.tiemme.R;

/**
 * Base of the app's dialogs.
 */
public class BaseDialogFragment extends SherlockDialogFragment {
	/**
	 * True where lists and maps are shown side by side (R.bool.has_two_panes).
	 */
	protected boolean isTablet = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isTablet = getResources().getBoolean(R.bool.has_two_panes);
		super.onCreate(savedInstanceState);
	}
}
