/*
 * Shows a dialog where the user picks a trip date, a time, and whether that time is a departure or
 * an arrival, then stores the choice in the shared directions request. onCreateView inflates the
 * layout into rootView, and onActivityCreated then reads the current city's journey-planner
 * settings to fill the time-type spinner. It loads any earlier start or end date from the request
 * and wires the picker, set and cancel buttons. The date and time pickers change the single
 * selectedDate object in place. The set button decides which request field receives that object:
 * startDate for departure, endDate for arrival.
 */
package it.zalledor.free2move.directions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.DatePickerFragment;
import it.zalledor.free2move.TimePickerDialog;
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for choosing the trip date and time and whether it is a departure or an arrival time; the
 * choice is written to AppState.getInstance().directions.requestInfo only when the set button is pressed.
 */
public final class DirectionsDateTimeFragment extends BaseDialogFragment {
	private Button dateButton;
	private Button timeButton;
	private Spinner timeTypeSpinner;
	/**
	 * Holds the date being edited; it is assigned by reference from the request, so picker edits
	 * also change the Date object the request already holds.
	 */
	private Date selectedDate;
	/**
	 * Filled by onCreateView and read throughout onActivityCreated, so onCreateView must run first
	 * or the findViewById calls have no view to search.
	 */
	private View rootView = null;

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		getDialog().setTitle(R.string.directions__header);
		getDialog().setCanceledOnTouchOutside(true);
		this.timeTypeSpinner = (Spinner) this.rootView.findViewById(R.id.directions_date_time__arrival_departure_time_spinner);
		final ArrayAdapter<String> timeTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		final String[] timeStrings = getResources().getStringArray(R.array.directions__arrival_departure_time_array);
		
		// toadd is true when the city has a journey-planner service; it is the default used when
		// the service has no DepartureTime parameter.
		boolean toadd = AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner) != null;
		
		// The parameter value goes through Boolean.parseBoolean, so only a case-insensitive "true"
		// adds the departure option; with no parameter the option is added exactly when toadd is
		// true.
		String value = (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("DepartureTime") != null) ? AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("DepartureTime").value : Boolean.toString(toadd);
		if(Boolean.parseBoolean(value))
			timeTypeAdapter.add(timeStrings[0]);
		
		// Same rule for the arrival option, using the ArrivalTime parameter; arrival is always
		// added after departure, so it is the last adapter item when present.
		toadd = AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner) != null;
		value = (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("ArrivalTime") != null) ? AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("ArrivalTime").value : Boolean.toString(toadd);
		if(Boolean.parseBoolean(value))
			timeTypeAdapter.add(timeStrings[1]);
		
		timeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.timeTypeSpinner.setAdapter(timeTypeAdapter);

		// An existing start date selects item 0 (departure when that option was added), and an
		// existing end date selects the last item (arrival).
		if (AppState.getInstance().directions.requestInfo.startDate != null) {
			this.selectedDate = AppState.getInstance().directions.requestInfo.startDate;
			this.timeTypeSpinner.setSelection(0);
		} else if(AppState.getInstance().directions.requestInfo.endDate != null) {
			this.selectedDate = AppState.getInstance().directions.requestInfo.endDate; 
			this.timeTypeSpinner.setSelection(timeTypeAdapter.getCount() - 1);
		} else {
			// With no earlier choice the current time is written to startDate at once, so the
			// request holds a departure time even if the dialog is then cancelled.
			this.selectedDate = new Date();
			this.timeTypeSpinner.setSelection(0);
			AppState.getInstance().directions.requestInfo.startDate = this.selectedDate;
		}
		// With one option or none there is nothing to choose, so the spinner is disabled.
		if (timeTypeAdapter.getCount() < 2)
			this.timeTypeSpinner.setEnabled(false);
		this.timeButton = (Button) this.rootView.findViewById(R.id.directions_date_time__time_txt);
		this.dateButton = (Button) this.rootView.findViewById(R.id.directions_date_time__date_txt);
		this.dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG).format(this.selectedDate));
		this.timeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(this.selectedDate));
		this.dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				// The picker starts from Calendar.getInstance(), the current date, not from
				// selectedDate; the listener is set through a static method on DatePickerFragment.
				final DatePickerFragment newFragment = DatePickerFragment.newInstance(getActivity(), Calendar.getInstance());
				DatePickerFragment.setDateSetListener(new DatePickerFragment.OnDateSelectedListener() {
					@Override
					public final void onDateSet2(final int year, final int monthOfYear, final int dayOfMonth) {
						// Setting the day to 1 first stops month overflow: from 31 January,
						// setMonth(1) alone would roll to 3 March, while day 1 gives 1 February
						// before the real day is applied.
						DirectionsDateTimeFragment.this.selectedDate.setDate(1);
						DirectionsDateTimeFragment.this.selectedDate.setMonth(monthOfYear);
						// Date.setYear counts years from 1900, so a picked year of 2024 is stored
						// as 124.
						DirectionsDateTimeFragment.this.selectedDate.setYear(year - 1900);
						DirectionsDateTimeFragment.this.selectedDate.setDate(dayOfMonth);
						DirectionsDateTimeFragment.this.dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG).format(DirectionsDateTimeFragment.this.selectedDate));
						DirectionsDateTimeFragment.this.timeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(DirectionsDateTimeFragment.this.selectedDate));
					}
				});
				newFragment.show(getSherlockActivity().getSupportFragmentManager(), "date_picker_dialog_fragment");
			}
		});
		this.timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				// Like the date picker, this starts from the current time; only hour and minute
				// are copied into selectedDate, so the chosen day is kept.
				final it.zalledor.free2move.TimePickerDialog newFragment = it.zalledor.free2move.TimePickerDialog.newInstance(getActivity(), Calendar.getInstance());
				TimePickerDialog.setTimeSetListener(new TimePickerDialog.OnTimeSelectedListener() {
					@Override
					public final void onTimeSet(final int hour, final int min) {
						// The date label is refreshed too, although only the time changed, so both
						// labels always show selectedDate.
						DirectionsDateTimeFragment.this.selectedDate.setHours(hour);
						DirectionsDateTimeFragment.this.selectedDate.setMinutes(min);
						DirectionsDateTimeFragment.this.dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG).format(DirectionsDateTimeFragment.this.selectedDate));
						DirectionsDateTimeFragment.this.timeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(DirectionsDateTimeFragment.this.selectedDate));
					}
				});
				newFragment.show(getFragmentManager(), "time_picker_dialog_fragment");
			}
		});

		((Button)this.rootView.findViewById(R.id.directions_date_time__set_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				final String[] timeStrings = getResources().getStringArray(R.array.directions__arrival_departure_time_array);
				// The spinner item is compared with the first array string: a match means
				// departure and fills startDate; any other item, or none, clears startDate and
				// fills endDate, so only one of the two is ever set by this button.
				if (timeStrings[0].equals(DirectionsDateTimeFragment.this.timeTypeSpinner.getSelectedItem())) {
					AppState.getInstance().directions.requestInfo.startDate = DirectionsDateTimeFragment.this.selectedDate;
					AppState.getInstance().directions.requestInfo.endDate = null;
				}
				else {
					AppState.getInstance().directions.requestInfo.startDate = null;
					AppState.getInstance().directions.requestInfo.endDate = DirectionsDateTimeFragment.this.selectedDate; 
				}
				DirectionsDateTimeFragment.this.dismiss();
			}
		});
		((Button)this.rootView.findViewById(R.id.directions_date_time__cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				DirectionsDateTimeFragment.this.dismiss();
			}
		});
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.directions_date_time, container, false);
		// When isTablet is false the dialog root is given a minimum width of 1000 pixels.
		if (!this.isTablet) {
			this.rootView.setMinimumWidth(1000);
		}
		return this.rootView;
	}
}
