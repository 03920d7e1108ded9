package it.zalledor.free2move;

import android.widget.Toast;

import it.zalledor.freetomove.tiemme.R;

/**
 * Base of the detail dialogs of a single point of interest.
 */
public class AppState extends BaseDialogFragment {
	/**
	 * Tells the user that the point's details could not be loaded.
	 */
	protected final void showLoadingError() {
		Toast.makeText(getActivity(), R.string.global__retrive_data_error, Toast.LENGTH_SHORT).show();
	}
}
