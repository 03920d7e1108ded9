/*
 * Dialog where the user picks a departure or arrival date and time and the transport modes for a
 * journey-planner request, then starts the results screen. onCreateView inflates the layout into
 * rootView, and onActivityCreated fills it from two sources: the city's journey-planner parameters
 * decide which time types and modes are offered, and the request held in the SimplePoi singleton
 * decides what is preselected. Edits change selectedDate and the toggles; only the Set button
 * writes the time type and mode mask back to the shared request, resets the directions state and
 * opens DirectionsHome. onPause closes an open date picker.
 */
package it.zalledor.free2move.directions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.DatePickerFragment;
import it.zalledor.free2move.TimePickerDialog;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DirectionsDialog extends AppState {

  private ToggleButton bikeToggle, carToggle, ptToggle, walkToggle;
  private Button timeButton, dateButton;
  /**
   * Holds the date and time being edited; when the request already has a time, this is that same
   * Date object, so the picker listeners change the request's time directly.
   */
  private Date selectedDate;
  private Spinner timeTypeSpinner;
  /**
   * Stays null until onCreateView runs, and onActivityCreated reads every view from it, so
   * inflation must happen first.
   */
  private View rootView = null;

  public static DirectionsDialog newInstance() {
    return new DirectionsDialog();
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    this.setHasOptionsMenu(true);
    this.getDialog().setTitle(R.string.directions__header);
    this.getDialog().setCanceledOnTouchOutside(true);

    timeTypeSpinner = (Spinner) rootView
        .findViewById(R.id.bookmarks_directions_settings__arrival_departure_time_spinner);

    ArrayAdapter<String> timeTypeAdapter = new ArrayAdapter<String>(
        getActivity(), android.R.layout.simple_spinner_item);

    String[] spinnerOptions = getResources().getStringArray(
        R.array.directions__arrival_departure_time_array);

    // The departure option is shown by default whenever a journey-planner service exists, and a
    // "DepartureTime" parameter replaces that with its parsed boolean; "ArrivalTime" below works
    // the same way for the arrival option.
    boolean xd = AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner )!=null;

    if (xd && AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("DepartureTime")!=null)
      xd = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("DepartureTime").value);

    if(xd)
      timeTypeAdapter.add(spinnerOptions[0]);

    boolean xa = AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner )!=null;

    if (xa && AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("ArrivalTime")!=null)
      xa = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("ArrivalTime").value);

    if(xa)
      timeTypeAdapter.add(spinnerOptions[1]);
    timeTypeAdapter
    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    timeTypeSpinner.setAdapter(timeTypeAdapter);
    // Preselection follows the request: departure time first, then arrival time, otherwise the
    // current moment, which is also written back as the departure time so the request always has a
    // time after this.
    if (SimplePoi.getInstance().directions.requestInfo.startDate!=null) {
      selectedDate = SimplePoi.getInstance().directions.requestInfo.startDate;
      timeTypeSpinner.setSelection(0);
    } else if (SimplePoi.getInstance().directions.requestInfo.endDate!=null) {
      selectedDate =SimplePoi.getInstance().directions.requestInfo.endDate;
      timeTypeSpinner.setSelection(1);
    } else {
      selectedDate = new Date();
      timeTypeSpinner.setSelection(0);
      SimplePoi.getInstance().directions.requestInfo.startDate=selectedDate;
    }
    
    // With only one time type on offer the spinner is locked, since there is nothing to choose.
    if(timeTypeAdapter.getCount()<2) timeTypeSpinner.setEnabled(false);

    timeButton = (Button) rootView
        .findViewById(R.id.bookmarks_directions_settings__time_txt);
    dateButton = (Button) rootView
        .findViewById(R.id.bookmarks_directions_settings__date_txt);

    dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG).format(
        selectedDate));
    timeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
        selectedDate));

    dateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        DatePickerFragment newFragment = DatePickerFragment.newInstance(
            getActivity(), Calendar.getInstance());
        DatePickerFragment.setDateSetListener(new DatePickerFragment.OnDateSelectedListener() {
          @Override
          public final void onDateSet2(int year, int monthOfYear,
              int dayOfMonth) {
            // start from the first day so that the month change cannot overflow
            selectedDate.setDate(1);
            // For example, with selectedDate on 31 January and 15 February picked, setting the
            // month first would give 31 February, which rolls over to early March; going through
            // the 1st gives 1 February and then 15 February.
            selectedDate.setMonth(monthOfYear);
            // java.util.Date counts years from 1900, so 2024 from the picker is stored as 124.
            selectedDate.setYear(year - 1900);
            selectedDate.setDate(dayOfMonth);

            dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG)
                .format(selectedDate));
            timeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(selectedDate));
          }
        });
        newFragment.show(getFragmentManager(), "date_picker_dialog_fragment");
      }
    });

    timeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        TimePickerDialog newFragment = TimePickerDialog.newInstance(getActivity(),
            Calendar.getInstance());
        TimePickerDialog.setTimeSetListener(new TimePickerDialog.OnTimeSelectedListener() {
          @Override
          public final void onTimeSet(int hour, int minute) {
            // Only the hour and minute change; the day stays as picked, and both labels are
            // refreshed because one Date backs them.
            selectedDate.setHours(hour);
            selectedDate.setMinutes(minute);

            dateButton.setText(DateFormat.getDateInstance(DateFormat.LONG)
                .format(selectedDate));
            timeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(selectedDate));
          }
        });
        newFragment.show(getFragmentManager(), "time_picker_dialog_fragment");
      }
    });

    ((Button) rootView
        .findViewById(R.id.bookmarks_directions_settings__set_btn))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            boolean ok = true;
            // The choice is made by comparing the shown text with the first entry of the options
            // array; any other entry sets arrival. Exactly one of departure and arrival time is
            // non-null afterwards.
            if (((String) timeTypeSpinner.getSelectedItem())
                .equals(getResources().getStringArray(
                    R.array.directions__arrival_departure_time_array)[0])) {
              SimplePoi.getInstance().directions.requestInfo.startDate=selectedDate;
              SimplePoi.getInstance().directions.requestInfo.endDate = null;
            } else {
              SimplePoi.getInstance().directions.requestInfo.startDate=null;
              SimplePoi.getInstance().directions.requestInfo.endDate = selectedDate;
            }
            
            // bit mask: walk 1, bike 2, public transport 4, car 8
            int ttype = 0;
            // For example, bike and public transport checked give 2 + 4 = 6; with nothing checked
            // the sum stays 0.
            if(bikeToggle.isChecked()) ttype += 2; 
            if(carToggle.isChecked()) ttype += 8; 
            if(walkToggle.isChecked()) ttype += 1;
            if(ptToggle.isChecked()) ttype += 4;
            
            // A zero mask is rejected with a toast and the request's previous modes are kept, so
            // the user must pick at least one mode.
            if(ttype == 0){
              ok = false;
              Toast.makeText(getActivity().getApplicationContext(),
                  getString(R.string.directions__modality_type_choice),
                  Toast.LENGTH_SHORT).show();
            }
            else
              SimplePoi.getInstance().directions.requestInfo.modes = ttype;    
            
            if (ok) {
              // The directions state is reset only after a valid mask is stored, then the results
              // screen is started with this class name as CALLING_ACTIVITY, which DirectionsHome
              // forwards to its trip list.
              SimplePoi.getInstance().reset();
              
              Intent i = new Intent(getActivity(), it.zalledor.free2move.directions.DirectionsHome.class);
              i.putExtra("CALLING_ACTIVITY", DirectionsDialog.this.getClass().getName());
              startActivity(i);
            }
          }
        });
    ((Button) rootView
        .findViewById(R.id.bookmarks_directions_settings__cancel_btn))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
        });
    
    // The default 15 sets all four bits (1 + 2 + 4 + 8), offering walk, bike, public transport and
    // car unless a TransportModalityType parameter gives a different mask as an integer.
    int modality = 15;
    
    if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner ) != null
        && AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("TransportModalityType") != null) {
      modality = Integer.parseInt(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner ).findParam("TransportModalityType").value);
    }
    
    // The request's current mode mask decides which of the offered toggles start checked.
    int ttype = SimplePoi.getInstance().directions.requestInfo.modes;   
    
    bikeToggle = (ToggleButton) rootView.findViewById(R.id.bookmarks_directions_settings__bike);
    carToggle = (ToggleButton) rootView.findViewById(R.id.bookmarks_directions_settings__car);
    walkToggle = (ToggleButton) rootView.findViewById(R.id.bookmarks_directions_settings__walk);
    ptToggle = (ToggleButton) rootView.findViewById(R.id.bookmarks_directions_settings__pt);
    
    int types = 0;
    
    // Each mode whose bit is in the allowed mask is shown and counted; for example, a mask of 5
    // offers walk and public transport, and a request mask of 4 then checks only public transport.
    if((modality & 2) > 0){
      bikeToggle.setVisibility(View.VISIBLE);
      types++;
      
      if((ttype & 2) > 0) bikeToggle.setChecked(true);
    }
    
    if((modality & 8) > 0){
      carToggle.setVisibility(View.VISIBLE);
      types++;
      
      if((ttype & 8) > 0) carToggle.setChecked(true);
    }
    
    if((modality & 4) > 0){
      ptToggle.setVisibility(View.VISIBLE);
      types++;
      
      if((ttype & 4) > 0) ptToggle.setChecked(true);
    }
    
    if((modality & 1) > 0){
      walkToggle.setVisibility(View.VISIBLE);
      types++;
      
      if((ttype & 1) > 0) walkToggle.setChecked(true);
    }
    
    // With fewer than two modes on offer the command container is hidden, and INVISIBLE keeps its
    // space in the layout.
    if(types < 2)
      rootView.findViewById(R.id.bookmarks_directions_settings__command_container).setVisibility(View.INVISIBLE);
    
    }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The view is stored so that onActivityCreated can find its widgets; it is not attached to the
    // container here.
    rootView = inflater.inflate(R.layout.bookmarks_directions_settings,
        container, false);
    return rootView;
  }

  @Override
  public final void onPause() {
    // Only the date picker is looked up, by the tag used when it was shown, and closed if it is
    // still open.
    DatePickerFragment newFragment = (DatePickerFragment) getFragmentManager()
        .findFragmentByTag("date_picker_dialog_fragment");
    if (newFragment != null) {
      newFragment.dismiss();
    }
    super.onPause();
  }

}
