/*
 * Collects quality feedback about one traffic event in a dialog and sends it to the current city's
 * "TrafficQualityFeedback" service. onCreateView inflates the layout and keeps its root in
 * dialogView; onActivityCreated runs later in the lifecycle and looks up the send button there. On
 * send, the toggle states and comment are copied into a TrafficFilterOptions, together with the
 * request id and the city's location, and posted as JSON through sendFeedback.
 */
package it.zalledor.free2move.traffic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.FeedbackDialogFragment;
import it.zalledor.free2move.business.traffic.TrafficFilterOptions;
import it.zalledor.freetomove.tiemme.R;

/**
 * The Class TrafficQodFragment.
 */
public class TrafficQodFragment extends FeedbackDialogFragment {
	
	/**
	 * The root view kept from onCreateView, used for all later input lookups.
	 */
	View dialogView;
	
	
	/**
	 * Instantiates a new traffic qod fragment.
	 */
	public TrafficQodFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @return the traffic qod fragment
	 */
	public static TrafficQodFragment newInstance() {
		TrafficQodFragment frag = new TrafficQodFragment();
		return frag;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(getString(R.string.traffic_qod__title));
		getDialog().setCanceledOnTouchOutside(true);
		ImageButton qodButton = (ImageButton)dialogView.findViewById(R.id.traffic_qod__send_button);
		qodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All inputs are read at click time, so each send reflects the toggles and comment
				// as they are at that moment.
				TrafficFilterOptions options = new TrafficFilterOptions(getString(R.string.global__app_name));
				options.setComment(((EditText) dialogView.findViewById(R.id.traffic_qod__comment_text)).getText().toString());
				options.hasAdInfo = ((ToggleButton)dialogView.findViewById(R.id.traffic_qod__additional_info_button)).isChecked();
				options.hasAreaRw = ((ToggleButton)dialogView.findViewById(R.id.traffic_qod__affected_r_w_button)).isChecked();
				options.hasPosRw = ((ToggleButton)dialogView.findViewById(R.id.traffic_qod__pos_r_w_button)).isChecked();
				options.hasPosTr = ((ToggleButton)dialogView.findViewById(R.id.traffic_qod__pos_traffic_button)).isChecked();
				options.hasRwInfo = ((ToggleButton)dialogView.findViewById(R.id.traffic_qod_r_w_info_button)).isChecked();
				options.hasTrInfo = ((ToggleButton)dialogView.findViewById(R.id.traffic_qod__traffic_info_button)).isChecked();
				options.hasTrCause = ((ToggleButton)dialogView.findViewById(R.id.traffic_qod__traffic_cause_button)).isChecked();
				options.setRequestId(callingActivity);
				// The coordinates sent are the current city's location, not the event's position.
				options.setLatitude(AppSettings.getInstance(getActivity()).getCurrentCity().location.latitude);
				options.setLongitude(AppSettings.getInstance(getActivity()).getCurrentCity().location.longitude);
				sendFeedback(AppSettings
						.getInstance(getActivity()).getCurrentCity().getService("TrafficQualityFeedback").url , 
							options.toJson());
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.traffic_qod, null);
		// On non-tablet devices the dialog view gets a minimum width of 1000 pixels.
		if (!isTablet) {
		    dialogView.setMinimumWidth(1000);
		}
		return dialogView;
	}

}
