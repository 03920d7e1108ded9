package it.zalledor.free2move;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import it.zalledor.freetomove.tiemme.R;

/**
 * Shown when the city's registry asks for a newer version of the app: the user can only update
 * or leave.
 */
public final class VersionDialog extends BaseDialogFragment {
	/** The activity that shows the dialog; it is closed either way. */
	public Context context;

	public static VersionDialog newInstance() {
		return new VersionDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		if (context == null) {
			context = getActivity();
		}
		return new AlertDialog.Builder(context).setMessage(R.string.version_dialog__message)
				.setPositiveButton(R.string.version_dialog__update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
						} catch (ActivityNotFoundException e) {
							// No app can open the store page; the activity is closed all the same.
						}
						((Activity) context).finish();
					}
				}).setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				}).create();
	}
}
