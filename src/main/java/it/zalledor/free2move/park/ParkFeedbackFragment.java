/*
 * Shows a dialog where the user rates a parking spot with toggle buttons and a free-text comment,
 * and sends the rating to the server. onCreateView inflates the layout into rootView, and
 * onActivityCreated then wires the send button inside it, so the two must run in that order. On
 * send, the button's listener builds a ParkCheckRequest from the widgets and the stored current
 * position, serialises it to JSON and hands it to the inherited sendFeedback with the current
 * city's "ParkQualityFeedback" service URL.
 */
package it.zalledor.free2move.park;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.FeedbackDialogFragment;
import it.zalledor.free2move.business.park.ParkCheckRequest;
import it.zalledor.freetomove.tiemme.R;

public class ParkFeedbackFragment extends FeedbackDialogFragment {

	View rootView;

	public static ParkFeedbackFragment newInstance() {
		return new ParkFeedbackFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog exists only once the fragment is shown as a dialog, so title and
		// outside-touch cancelling are set here rather than in onCreateView.
		this.getDialog().setTitle(this.getString(R.string.park_qod__title));

		this.getDialog().setCanceledOnTouchOutside(true);

		// Looked up in rootView, which onCreateView must already have inflated.
		final ImageButton send = (ImageButton) rootView
				.findViewById(R.id.park_qod__send_button);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParkCheckRequest parkQuality = new ParkCheckRequest(
						getString(R.string.global__app_name));
				parkQuality
						.setComment(((EditText) rootView
								.findViewById(R.id.park_qod__comment_text))
								.getText().toString());
				// Only the availability, fees, hours, total and type flags come from toggle
				// buttons; the others are always sent as true.
				parkQuality.okVehicle = true;
				parkQuality.okAvailable = ((ToggleButton) rootView
						.findViewById(R.id.park_qod__availability_button))
						.isChecked();
				parkQuality.okEtr = true;
				parkQuality.okFee = ((ToggleButton) rootView
						.findViewById(R.id.park_qod__fees_button)).isChecked();
				parkQuality.okHours = ((ToggleButton) rootView
						.findViewById(R.id.park_qod__hours_button))
						.isChecked();
				parkQuality.okMax = true;
				parkQuality.okPark = true;
				parkQuality.okPayment = true;
				parkQuality.okTitle = ((ToggleButton) rootView
						.findViewById(R.id.park_qod__total_button)).isChecked();
				parkQuality.okType = ((ToggleButton) rootView
						.findViewById(R.id.park_qod__type_button)).isChecked();
				// callingActivity is an inherited field; here it is sent as the request id.
				parkQuality.setRequestId(callingActivity);
				// Reads currentPosition from AppSettings when the button is pressed, not when the
				// dialog opens.
				parkQuality.setLatitude(AppSettings
						.getInstance(getActivity()).currentPosition.position.latitude);
				parkQuality.setLongitude(AppSettings.getInstance(
						getActivity()).currentPosition.position.longitude);
				// invia al server il JSON relativo al feedback della qualità
				ParkFeedbackFragment.super
						.sendFeedback(
								AppSettings.getInstance(getActivity())
										.getCurrentCity()
										.getService("ParkQualityFeedback").url,
								parkQuality.toJson());
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.park_qod, null);

		// A minimum width is forced only when the inherited isTablet flag is false.
		if (!isTablet)
			rootView.setMinimumWidth(1000);
		return this.rootView;
	}
}
