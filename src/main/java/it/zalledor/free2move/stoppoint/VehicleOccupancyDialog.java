/*
 * Shows a dialog where the user sets a vehicle occupancy on a seek bar and types a line, vehicle
 * and comment, then posts them as JSON to the current city's VehicleOccupancyFeedback service on a
 * background thread. onCreateView inflates the layout into dialogView, and onActivityCreated then
 * looks up its widgets there, so the view must exist first. The seek bar listener keeps the
 * occupancy field up to date. The send button reads that field, builds the request, and hands the
 * server reply, or null on failure, to resultListener, which the caller sets after creating the
 * dialog.
 */
package it.zalledor.free2move.stoppoint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.stoppoint.VehicleOccupancyRequest;
import it.zalledor.freetomove.tiemme.R;

import org.json.JSONObject;

public class VehicleOccupancyDialog extends BaseDialogFragment {

	/**
	 * Inflated layout, kept from onCreateView to onActivityCreated and read again inside the
	 * listeners; it is null until onCreateView runs.
	 */
	View dialogView = null;
	EditText lineInput = null;
	private SeekBar occupancySeekBar = null;
	Thread sendThread = null;
	VehicleOccupancyRequest feedbackRequest = null;
	JsonCallback resultListener = null;

	/**
	 * Fraction written by the seek bar listener; it stays 0 if the bar is never moved, so a send
	 * without touching the bar reports 0.
	 */
	double occupancy;
	
	static VehicleOccupancyDialog newInstance() {
		return new VehicleOccupancyDialog();
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setHasOptionsMenu(true);
    	// Keeps the keyboard hidden when the dialog opens, even though the dialog has text fields.
    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	getDialog().setTitle(getString(R.string.pt_new_data__title));
    	getDialog().setCanceledOnTouchOutside(true);
    	
    	occupancySeekBar = (SeekBar) dialogView.findViewById(R.id.pt_new_data__occupancy);
    	TextView occupancyText = (TextView) dialogView.findViewById(R.id.pt_new_data__occupancy_text);
    	// Starts the label at 0 before any progress event, which matches the initial occupancy
    	// value.
    	occupancyText.setText(String.format(getString(R.string.pt_new_data__occupancy_text), 0, 
    			getString(R.string.pt_new_data__percent)));
    	
    	occupancySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView occupancyText = (TextView) dialogView.findViewById(R.id.pt_new_data__occupancy_text);
		    	occupancyText.setText(String.format(getString(R.string.pt_new_data__occupancy_text), progress, 
		    			getString(R.string.pt_new_data__percent)));
		    	// Scales progress to a fraction: progress 45 gives 0.45, and that value is copied
		    	// into the request when the user sends.
		    	occupancy = progress / 100.0;
			}
		});
    	
	    lineInput = (EditText) dialogView.findViewById(R.id.pt_new_data__line);
	    ImageButton sendButton = (ImageButton) dialogView.findViewById(R.id.pt_new_data__send_data);
	    sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The line field is the only required input; if it is empty, a toast is shown
					// and the dialog stays open without sending.
					if (!lineInput.getText().toString().equals("")) {
						feedbackRequest = new VehicleOccupancyRequest(getString(R.string.global__app_name));
						feedbackRequest.setLatitude(AppSettings.getInstance(getActivity()).currentPosition.position.latitude);
						feedbackRequest.setLongitude(AppSettings.getInstance(getActivity()).currentPosition.position.longitude);
						feedbackRequest.lineId = lineInput.getText().toString();
						feedbackRequest.vehicleId = ((EditText) dialogView.findViewById(R.id.pt_new_data__vehicle)).getText().toString();
						feedbackRequest.occupancy = occupancy;
						feedbackRequest.setComment(((EditText) dialogView.findViewById(R.id.pt_new_data__comment)).getText().toString());
						final AppSettings settings = AppSettings.getInstance(getActivity());
						final String password = getString(R.string.parameters__authentication_password);
						// Network work runs off the UI thread; the thread reads the
						// feedbackRequest and resultListener fields, and feedbackRequest is filled
						// before start.
						sendThread = new Thread() {
		    				@Override
		    			    public void run() {
		    					JSONObject resultJson = null;
		    					try {
		    						String url = settings.getCurrentCity().getService("VehicleOccupancyFeedback").url;
		    						JSONObject json = new JSONObject();
		    						// The session value is a time-based signature computed over
		    						// the configured password, and it is sent next to the feedback
		    						// body.
		    						json.put("session", SignatureUtils.computeTimeSignature(password));
		    						json.put("feedback", feedbackRequest.toJson());
		    						String jsonString = json.toString();
		    						resultJson = HttpHelper.postJson(url, json);
		    						String result = String.format("%s", resultJson);
		    					} catch(Exception e) {
		    						e.printStackTrace();
		    					} finally {
		    						if (resultListener != null) {
		    							resultListener.onJsonResult(resultJson);
		    						}
		    					}
		    				}
		    			};
		    			sendThread.start();
		    			// The dialog is dismissed right after the thread starts, so the reply
		    			// arrives after it is gone and reaches the user only through
		    			// resultListener.
		    			dismiss();
					} else {
						Toast.makeText(getActivity(), getString(R.string.pt_new_data__no_data), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }
	
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	dialogView = inflater.inflate(R.layout.pt_new_data, null);
    	// isTablet comes from the base class; on other devices the view gets a minimum width of
    	// 1000 pixels.
    	if (!isTablet) {
			dialogView.setMinimumWidth(1000);
		}
    	return dialogView;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
