/*
 * Shows a form, prefilled from the park currently selected in SimplePoi, where the user sets a
 * real-time capacity with a seek bar, a disabled capacity, a tariff text, a park type and a
 * comment, then sends it all as a ParkRequest. onCreateView inflates the layout into rootView, and
 * onActivityCreated, which the fragment lifecycle runs afterwards, wires every widget against that
 * view. Pressing send writes the form into the park field, wraps it with the comment, starts a
 * background thread that posts signed JSON to the city's ParkUserFeedback service, and dismisses
 * the dialog at once. The optional callback field receives the server reply, or null on failure,
 * from that worker thread.
 */
package it.zalledor.free2move.park;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkRequest;
import it.zalledor.free2move.business.park.ParkResources;
import it.zalledor.freetomove.tiemme.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment with the form to add a Park data.
 */
public class NewParkDialog extends BaseDialogFragment {

	/** The root view. */
	View rootView = null;

	/** The temporary park. */
	Park park;

	/** The capacity seek bar. */
	SeekBar capacitySeekBar;

	/** The save thread. */
	Thread saveThread = null;

	/** The feedback. */
	ParkRequest feedback = null;

	/** The type spinner. */
	Spinner typeSpinner;

	/** The callback. */
	JsonCallback callback = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getDialog().setTitle(getString(R.string.park_new_data__title));
		getDialog().setCanceledOnTouchOutside(true);

		// A new Park is built from the park selected in the shared SimplePoi state, and every form
		// value is written to this object, which the send handler then posts.
		park = new Park(SimplePoi.getInstance().parks.selected);

		((TextView) rootView.findViewById(R.id.park_new_data__real_time_capacity_max))
				.setText(String.format(
						getString(R.string.park_new_data__real_time_capacity_max),
						park.id));
		((TextView) rootView.findViewById(R.id.park_new_data__real_time_capacity_text))
				.setText(String.format(
						getString(R.string.park_new_data__real_time_capacity),
						park.rating));
		capacitySeekBar = ((SeekBar) rootView
				.findViewById(R.id.park_new_data__real_time_capacity));
		// The listener is attached before setMax and setProgress below, so those calls can already
		// fire onProgressChanged and refresh the capacity label.
		capacitySeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Rewrites the capacity label with the current progress on every change,
					// whether it comes from the user or from code.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						((TextView) rootView
								.findViewById(R.id.park_new_data__real_time_capacity_text))
								.setText(String
										.format(getString(R.string.park_new_data__real_time_capacity),
												progress));
					}
				});

		// The bar's maximum comes from park.id and its start value from park.rating, matching the
		// two labels filled above.
		capacitySeekBar.setMax(park.id);
		capacitySeekBar.setProgress(park.rating);

		FragmentActivity context = getActivity();
		// park type codes offered in the spinner
		List<ParkTypeItem> parkTypeValues = new ArrayList<ParkTypeItem>();
		// Each entry pairs a type code with its label from ParkResources; list order is the
		// spinner order, and only the type code is stored on save.
		parkTypeValues.add(new ParkTypeItem(8, getString(ParkResources.typeStringRes(8))));
		parkTypeValues.add(new ParkTypeItem(256, getString(ParkResources.typeStringRes(256))));
		parkTypeValues.add(new ParkTypeItem(128, getString(ParkResources.typeStringRes(128))));
		parkTypeValues.add(new ParkTypeItem(32, getString(ParkResources.typeStringRes(32))));
		parkTypeValues.add(new ParkTypeItem(512, getString(ParkResources.typeStringRes(512))));
		parkTypeValues.add(new ParkTypeItem(2048, getString(ParkResources.typeStringRes(2048))));
		parkTypeValues.add(new ParkTypeItem(2, getString(ParkResources.typeStringRes(2))));
		parkTypeValues.add(new ParkTypeItem(16, getString(ParkResources.typeStringRes(16))));
		parkTypeValues.add(new ParkTypeItem(1, getString(ParkResources.typeStringRes(1))));
		parkTypeValues.add(new ParkTypeItem(64, getString(ParkResources.typeStringRes(64))));
		parkTypeValues.add(new ParkTypeItem(1024, getString(ParkResources.typeStringRes(1024))));
		parkTypeValues.add(new ParkTypeItem(4, getString(ParkResources.typeStringRes(4))));
		parkTypeValues.add(new ParkTypeItem(8192, getString(ParkResources.typeStringRes(8192))));
		parkTypeValues.add(new ParkTypeItem(0, getString(ParkResources.typeStringRes(0))));

		ArrayAdapter<ParkTypeItem> adapter = new ArrayAdapter<ParkTypeItem>(context,
				android.R.layout.simple_spinner_item, parkTypeValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner = (Spinner) rootView.findViewById(R.id.park_new_data__park_type);
		typeSpinner.setAdapter(adapter);

		// ParkTypeItem.equals compares only typeCode, so this probe item finds the entry for
		// park.type whatever its text is.
		int position = adapter.getPosition(new ParkTypeItem(park.type, getString(ParkResources.typeStringRes(park.type))));
		typeSpinner.setSelection(position);

		((ImageButton) rootView.findViewById(R.id.park_new_data__send_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							park.id = capacitySeekBar.getProgress();
							TextView tvDisabledCapacity = ((TextView) rootView
									.findViewById(R.id.park_new_data__disabled_capacity));
							// Empty fields keep the prefilled values; a non-numeric disabled
							// capacity makes Integer.valueOf throw, which the outer catch logs, so
							// nothing is sent and the dialog stays open.
							if (!tvDisabledCapacity.getText().toString()
									.equals("")) {
								park.freeSlots = Integer
										.valueOf(tvDisabledCapacity.getText()
												.toString());
							}

							TextView tvTariff = ((TextView) rootView
									.findViewById(R.id.park_new_data__tariffs));
							if (!tvTariff.getText().toString().equals("")) {
								park.description = (tvTariff.getText()
										.toString());
							}
							
							// The selected spinner item carries the numeric type code, not the
							// label shown to the user.
							park.type = ((ParkTypeItem)typeSpinner.getSelectedItem()).typeCode;

							// The request is tagged with the app name string and carries the
							// comment text plus the edited park.
							feedback = new ParkRequest(
									getString(R.string.global__app_name));

							feedback.setComment(((EditText) rootView
									.findViewById(R.id.park_new_data__comment_text))
									.getText().toString());
							feedback.park = park;

							// The network post runs off the UI thread; the dialog is dismissed
							// right after start, so the thread must not depend on the dialog's
							// views.
							// The url and password are read here on the UI thread, while the
							// fragment is still attached.
							final String url = AppSettings
									.getInstance(getActivity())
									.getCurrentCity()
									.getService("ParkUserFeedback").url;
							final String password = getString(R.string.parameters__authentication_password);
							// The worker captures url, password and the feedback field, so
							// dismissing the dialog right after start does not stop the post.
							saveThread = new Thread() {

								@Override
								public void run() {
									JSONObject feedbackData = null;
									// Any failure while building or posting leaves feedbackData
									// null, and the finally block still reports it, so a set
									// callback is called once per send with null meaning failure.
									try {
										JSONObject request = new JSONObject();
										request.put(
												"session",
												SignatureUtils
														.computeTimeSignature(password));

										request.put("feedback", feedback.toJson());

										String data = request.toString();
										feedbackData = HttpHelper.postJson(url,
												request);

										data = (String.format("%s",
												feedbackData));

									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										// This call runs on the worker thread, not the UI thread,
										// so a callback that updates views has to switch threads
										// itself.
										if (callback != null) {
											callback.onJsonResult(feedbackData);
										}
									}
								};
							};

							saveThread.start();
							
							// The dialog closes as soon as the thread starts, without waiting for
							// the reply.
							dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Instantiates a new park dialog.
	 * 
	 * @return the new park dialog
	 */
	static NewParkDialog newInstance() {
		NewParkDialog f = new NewParkDialog();
		return f;
	}

	/**
	 * {@inheritDoc} <br>
	 * <br>
	 * The layout to use in the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent and kept in rootView, which onActivityCreated
		// reads; on non-tablets a minimum width is also set on the root.
		rootView = inflater.inflate(R.layout.park_new_data, null);
		if (!isTablet) {
			rootView.setMinimumWidth(1000);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Spinner entry whose toString gives the shown label and whose equals matches on typeCode
	 * alone, which is what lets adapter.getPosition find the park's current type. The constructor
	 * overwrites both field defaults.
	 */
	private final class ParkTypeItem{
		public ParkTypeItem(int typeCode, String text) {
			this.typeCode = typeCode;
			this.text = text;
		}
		int typeCode = 1024;
		private String text = getString(ParkResources.typeStringRes(8));	
		@Override
		public String toString() {
			return text;
		}
		@Override
		public boolean equals(Object o) {
			return (((ParkTypeItem)o).typeCode == typeCode);
		}
	}
}
