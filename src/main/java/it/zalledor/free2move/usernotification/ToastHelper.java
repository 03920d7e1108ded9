/*
 * Shows a short toast whose view is the toast_custom layout, with the given text placed in its
 * text field.
 */
package it.zalledor.free2move.usernotification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.zalledor.freetomove.tiemme.R;

public final class ToastHelper {

	public static void showToast(Context context, String textToShow) {

		// Works from the application context, so the dialog can post this toast after it has been
		// dismissed.
		Context applicationContext = context.getApplicationContext();

		LayoutInflater inflater = (LayoutInflater) applicationContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.toast_custom, null);
		TextView text = (TextView) layout.findViewById(R.id.toast_custom_text);
		text.setText(textToShow);

		Toast toast = new Toast(applicationContext);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();

	}
}
