/*
 * Dialog fragment that shows the details of the event held in SimplePoi's
 * scheduledEventState.selectedEvent. onCreateView inflates the layout and keeps it in view, and
 * onActivityCreated, which runs after it, fills the dialog title, the icon and the text fields
 * from that event. Each field is filled only when its source value is present and non-empty;
 * otherwise the layout's own text stays.
 */
package it.zalledor.free2move.scheduledvent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.zalledor.free2move.AppState;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.business.traffic.TrafficTypeLabels;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;

public final class ScheduledEventDialogFactory extends AppState {
	private View view = null;
	protected ScheduledEvent event;
	
	/**
	 * Takes no arguments: the event comes from shared state, so selectedEvent must be set before
	 * the dialog is shown.
	 */
	public final static ScheduledEventDialogFactory newInstance() {
		ScheduledEventDialogFactory fragment = new ScheduledEventDialogFactory();
		
		return fragment;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		event = SimplePoi.getInstance().scheduledEvents.selected;
		getDialog().setTitle(TrafficTypeLabels.typeLabel(event.type));
		getDialog().setCanceledOnTouchOutside(true);
		
    	((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.scheduled_event, 0, 0, 0);
    	((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
    	
		// With both dates, the validity string gets both. With only a start date, it uses the
		// from-string with the user's date format. With no start date, the field is left as
		// inflated.
		if(event.startDate != null && event.endDate != null) {
			((TextView)view.findViewById(R.id.scheduled_event_details__validity)).setText(String.format(getString(R.string.scheduled_event__validity), event.startDate, event.endDate));
		}
		else if(event.startDate != null) {
			DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());
			((TextView)view.findViewById(R.id.scheduled_event_details__validity)).setText(String.format(getString(R.string.scheduled_event__validity_from), format.format(event.startDate)));
		}
		if(event.location2 != null && !event.location2.equals("")) {
			((TextView)view.findViewById(R.id.scheduled_event_details__locality)).setText(String.format(getString(R.string.scheduled_event__locality), event.location2));
		}
		if(event.phone != null && !event.phone.equals("")) {
			((TextView)view.findViewById(R.id.scheduled_event_details__periodicity)).setText(String.format(event.phone));
		}

		if(event.description != null && !event.description.equals("")) {
			((TextView)view.findViewById(R.id.scheduled_event_details__description)).setText(event.description);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.scheduled_event_details, container, false);

		return view;
	}

}
