/*
 * Collects trip-quality feedback in a dialog and sends it as JSON. When the send button is
 * pressed, the comment text and the toggle buttons are copied into an OkStatusRequest together
 * with the calling activity's request id and the current city's location. The result goes to the
 * URL of the city's JPQualityFeedback service through sendFeedback.
 */
package it.zalledor.free2move.directions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.FeedbackDialogFragment;
import it.zalledor.free2move.business.directions.OkStatusRequest;
import it.zalledor.freetomove.tiemme.R;

public class FeedbackFragment extends FeedbackDialogFragment {
	View rootView;

	public static FeedbackFragment newInstance() {
		final FeedbackFragment fragment = new FeedbackFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(getString(R.string.directions_qod__title));
		getDialog().setCanceledOnTouchOutside(true);

		((ImageButton) rootView.findViewById(R.id.directions_qod__send_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The app name is passed as the request's constructor argument.
				String note = getString(R.string.global__app_name);
				OkStatusRequest params = new OkStatusRequest(note);	        		
				params.setComment(((EditText) rootView.findViewById(R.id.directions_qod__comment_text)).getText().toString());
				params.okDestination 	= ((ToggleButton)rootView.findViewById(R.id.directions_qod__destination_button)).isChecked();
				// The last-mile flag has no toggle in this dialog and is always sent as true.
				params.okLastMile 		= true;
				params.okEta 			= ((ToggleButton) rootView.findViewById(R.id.directions_qod__eta_button)).isChecked();
				params.okStartPosition	= ((ToggleButton) rootView.findViewById(R.id.directions_qod__segment_start_pos_button)).isChecked();
				params.okEndPosition	= ((ToggleButton) rootView.findViewById(R.id.directions_qod__segment_end_pos_button)).isChecked();
				params.okStartTime 		= ((ToggleButton) rootView.findViewById(R.id.directions_qod__segment_start_time_button)).isChecked();
				params.okEndTime 		= ((ToggleButton) rootView.findViewById(R.id.directions_qod__segment_end_time_button)).isChecked();
				
				params.setRequestId(callingActivity);
				// The position sent is the current city's configured location, not the device's.
				params.setLatitude(AppSettings.getInstance(getActivity()).getCurrentCity().location.latitude);
				params.setLongitude(AppSettings.getInstance(getActivity()).getCurrentCity().location.longitude);
				sendFeedback(AppSettings.getInstance(getActivity()).getCurrentCity().getService("JPQualityFeedback").url, params.toJson());
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated with no parent, so the root's own layout parameters are not applied; when
		// isTablet is false the minimum width of 1000 pixels sets the size instead.
		rootView = inflater.inflate(R.layout.directions_qod, null);
		if (!isTablet) {
			rootView.setMinimumWidth(1000);
		}
		return rootView;
	}
}
