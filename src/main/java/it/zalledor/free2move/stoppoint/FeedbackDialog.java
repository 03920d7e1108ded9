/*
 * Shows a quality-of-service questionnaire with toggle buttons for arrivals, lines and stops plus
 * a comment, and sends the answers to the current city's PTQualityFeedback service. onCreateView
 * inflates the layout into dialogView before onActivityCreated wires the send button to it. A
 * click builds a StopPointFilterRequest from the widgets and passes its JSON to sendFeedback from
 * FeedbackDialogFragment, which performs the send.
 */
package it.zalledor.free2move.stoppoint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.FeedbackDialogFragment;
import it.zalledor.free2move.business.stoppoint.StopPointFilterRequest;
import it.zalledor.freetomove.tiemme.R;

public class FeedbackDialog extends FeedbackDialogFragment {
	
	View dialogView;
	
	public static FeedbackDialog newInstance() {
		return new FeedbackDialog();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	getDialog().setTitle(getString(R.string.pt_qod__title));
    	getDialog().setCanceledOnTouchOutside(true);
    	
    	ImageButton sendButton = (ImageButton) dialogView.findViewById(R.id.pt_qod__send_button);
    	sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				StopPointFilterRequest feedbackRequest = new StopPointFilterRequest(getString(R.string.global__app_name));
				feedbackRequest.setComment(((EditText) dialogView.findViewById(R.id.pt_qod__comment_text)).getText().toString());
				feedbackRequest.arrivalsOk = ((ToggleButton) dialogView.findViewById(R.id.pt_qod__arrivals_button)).isChecked();
				feedbackRequest.linesOk = ((ToggleButton) dialogView.findViewById(R.id.pt_qod__lines_button)).isChecked();
				// Schedules have no toggle in this layout, so they are always reported as fine.
				feedbackRequest.schedulesOk = true;
				feedbackRequest.stopsOk = ((ToggleButton) dialogView.findViewById(R.id.pt_qod__stop_button)).isChecked();
				// callingActivity is not declared here, so it comes from FeedbackDialogFragment.
				feedbackRequest.setRequestId(callingActivity);
				feedbackRequest.setLatitude(AppSettings.getInstance(getActivity()).currentPosition.position.latitude);
				feedbackRequest.setLongitude(AppSettings.getInstance(getActivity()).currentPosition.position.longitude);
				
				// The endpoint is looked up at click time, so it follows whichever city is current
				// when the user sends.
				String url = AppSettings.getInstance(getActivity()).getCurrentCity().getService("PTQualityFeedback").url;
				sendFeedback(url, feedbackRequest.toJson());
			}
		});
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	dialogView = inflater.inflate(R.layout.pt_qod, null);
    	// On non-tablet devices the view gets a minimum width of 1000 pixels, as in the occupancy
    	// dialog.
    	if (!isTablet) {
			dialogView.setMinimumWidth(1000);
		}
    	return dialogView;
    }
}
