/*
 * Shows details for the gate held in SimplePoi.getInstance().appState.stopPoints as a dialog. The
 * dialog title shows the gate's name and icon, and the info area is a transparent WebView.
 * onCreateView inflates the layout and keeps it in rootView; onActivityCreated then fills the
 * dialog and wires its buttons, so rootView is already set at that point. A map button, shown
 * under the condition below, stores the gate as the current position and selection, then opens
 * ElectronicGateMapActivity. A notification button, shown when the city supports it, opens a
 * UserNotificationDialog describing the gate.
 */
package it.zalledor.free2move.electronicgate;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.query.TypeCodes;
import it.zalledor.free2move.usernotification.UserNotificationDialog;
import it.zalledor.freetomove.tiemme.R;

public class ElectronicGateDetailsFragment extends AppState {
	/**
	 * Inflated in onCreateView and used later to find the notification button.
	 */
	private View rootView = null;
	private String targetClassName = null;
	private GenericGeoPOI selectedPoi = null;
	private boolean hasOptionalInfo = false;
	
	public static ElectronicGateDetailsFragment newInstance() {
		ElectronicGateDetailsFragment rentDetailsFragment = new ElectronicGateDetailsFragment();
		return rentDetailsFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args != null)
			targetClassName = args.getString("CALLING_ACTIVITY");
		// The caller must store the gate in shared state before showing the dialog; a null value
		// fails at the title line.
		selectedPoi = SimplePoi.getInstance().electronicGates.selected;
		
		getDialog().setTitle(selectedPoi.name);
		getDialog().setCanceledOnTouchOutside(true);
		((TextView) getDialog().findViewById(android.R.id.title))
				.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.electronic_gate, 
						0, 0, 0);
		((TextView) getDialog().findViewById(android.R.id.title)).
			setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
		
		WebView wv = (WebView) getDialog().findViewById(R.id.electronic_gate_details__info);
		getResources();
		wv.loadDataWithBaseURL(null, 
				"-",
				"text/html", "UTF-8", null);
		getDialog().findViewById(R.id.electronic_gate_details__info).setBackgroundColor(0);
		
		// Because && binds tighter than ||, the map button appears whenever the device is not a tablet, or
		// when targetClassName is non-null and matches BookmarksHome or Home, ignoring case.
		if (!isTablet ||
				targetClassName != null && 
						(targetClassName.equalsIgnoreCase(BookmarksHome.class.getName()) ||
						targetClassName.equalsIgnoreCase(Home.class.getName()))) {
			ImageView iv = (ImageView) getDialog().findViewById(R.id.electronic_gate_details__map);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Current position and selection are set before the start, so the map
						// activity finds this gate in shared state.
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(selectedPoi.getLocation(), selectedPoi.name);
						SimplePoi.getInstance().electronicGates.selected = selectedPoi;
						
						Intent i = new Intent(getActivity(), ElectronicGateMapActivity.class);
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		// The button appears only if the current city defines a UserNotificationInsert value and
		// type code 7 is valid.
		if (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("UserNotificationInsert") != null &&
				TypeCodes.isValidType(7)) {
			rootView.findViewById(R.id.electronic_gate_details__usernotification).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.electronic_gate_details__usernotification).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserNotificationDialog userNotificationDialog = UserNotificationDialog.newInstance();
					
					Bundle args = new Bundle();
					// The dialog receives service id 7 plus the gate's id and name; these keys
					// must match those read by UserNotificationDialog.
					args.putInt("USER_NOTIFICATION_SERVICE_ID", 7);
					args.putString("USER_NOTIFICATION_OBJECT_ID", selectedPoi.getPoiId());
					args.putString("USER_NOTIFICATION_OBJECT_NAME", selectedPoi.name);
					userNotificationDialog.setArguments(args);
					
					userNotificationDialog.show(getActivity().getSupportFragmentManager(), 
							ElectronicGateDetailsFragment.class.getName());
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.electronic_gate_details, container, false);
		
		return rootView;
	}
}
