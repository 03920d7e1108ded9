/*
 * Abstract feedback dialog that collects five star ratings and a comment into a RatesRequest.
 * onCreateView inflates rootView, and onActivityCreated then wires its send button. On send, the
 * feedback is wrapped with a time signature into JSON, posted on a background thread to the
 * current city's "QoSFeedback" service URL, and the outcome is passed to resultListener. The
 * "CALLING_ACTIVITY" argument becomes the request id.
 */
package it.zalledor.free2move;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.RatesRequest;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.ToggleListener;
import it.zalledor.freetomove.tiemme.R;

import org.json.JSONObject;

public abstract class QosFeedbackDialog extends BaseDialogFragment {

	View rootView;
	Thread feedbackThread = null;
	JSONObject feedbackJson = null;
	/**
	 * Replaced in onActivityCreated by the argument; Bundle.getString returns null when the key is
	 * absent, so the default does not survive in that case.
	 */
	String callingActivity = "QoS";

	/**
	 * onToggled runs on the worker thread, with false on any failure, so an implementation must
	 * move UI work to the main thread.
	 */
	public ToggleListener resultListener = null;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (this.getDialog() != null) {
			this.getDialog().setTitle(R.string.qos__title);
			this.getDialog().setCanceledOnTouchOutside(true);
		}

		// Keeps the soft keyboard hidden when the dialog opens, even though it contains a comment
		// field.
		this.getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		callingActivity = getArguments().getString(
				"CALLING_ACTIVITY");

		View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				RatesRequest feedback = new RatesRequest(
						getString(R.string.global__app_name));

				feedback.setComment(((EditText) rootView
						.findViewById(R.id.qos__comment_text)).getText()
						.toString());
				// Ratings are truncated, so 3.5 stars sends 3. The bars map as follows: data
				// quality to driveRate, response time to routeRate, service quality to stopRate,
				// reliability to stopRouteRate, and user interface to userInfoRate.
				feedback.driveRate = (int) ((RatingBar) rootView
						.findViewById(R.id.qos__data_quality_rating))
						.getRating();
				feedback.routeRate = (int) ((RatingBar) rootView
						.findViewById(R.id.qos__response_time_rating))
						.getRating();
				feedback.stopRate = (int) ((RatingBar) rootView
						.findViewById(R.id.qos__service_quality_rating))
						.getRating();
				feedback.stopRouteRate = (int) ((RatingBar) rootView
						.findViewById(R.id.qos__service_reliability_rating))
						.getRating();
				feedback.userInfoRate = (int) ((RatingBar) rootView
						.findViewById(R.id.qos__user_interface_rating))
						.getRating();

				feedback.setRequestId(callingActivity);

				feedback.setLatitude(AppSettings.getInstance(
						QosFeedbackDialog.this.getActivity()).getCurrentCity().location.latitude);
				feedback.setLongitude(AppSettings.getInstance(
						QosFeedbackDialog.this.getActivity()).getCurrentCity().location.longitude);

				// Json Request
				feedbackJson = new JSONObject();

				try {

					// The session value is computed by SignatureUtils from the configured
					// authentication password.
					feedbackJson.put("session", SignatureUtils
							.computeTimeSignature(getString(R.string.parameters__authentication_password)));
					feedbackJson.put("feedback", feedback.toJson());
					feedbackJson.toString();
					// Keeps the HTTP post off the main thread; the service URL is looked up inside
					// the thread.
					feedbackThread = new Thread() {
						@Override
						public void run() {
							boolean success = false;
							try {
								JSONObject postResult = HttpHelper
										.postJson(
												AppSettings
														.getInstance(
																QosFeedbackDialog.this
																		.getActivity())
														.getCurrentCity()
														.getService("QoSFeedback").url,
												feedbackJson);
								
								String.format("%s", postResult.toString());
								// success becomes true only when the response carries
								// SendQoSFeedbackResult as true; a missing key throws and leaves
								// it false.
								success = postResult.getBoolean("SendQoSFeedbackResult");
								
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								// Report the result
								if (resultListener != null)
									resultListener.onToggled(success);
							}
						}
					};

					feedbackThread.start();
					// The dialog closes right after the thread starts; the result arrives later
					// through resultListener.
					dismiss();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		ImageButton sendButton = (ImageButton) rootView
				.findViewById(R.id.qos__send_button);
		sendButton.setOnClickListener(sendButtonClickListener);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.qos, null);

		// isTablet is inherited; on phones a minimum width of 1000 pixels widens the dialog.
		if (!isTablet) {
			rootView.setMinimumWidth(1000);
		}
		return rootView;
	}
}
