/*
 * Collects a journey's origin, destination, transport modes and, when the city's journey planner
 * allows it, dates, then starts DirectionsHome. All choices are written into the shared request
 * object SimplePoi.getInstance().directions.requestInfo rather than kept in the dialog.
 * onCreateView shows a loading panel, and onActivityCreated picks how to seed the request: a blank
 * one in by-string mode, the existing one if either endpoint is valid, or one built from a device
 * location fix. Only after that does it call setupViews, which wires every control and restores
 * the fields, toggles and focus from the request.
 */
package it.zalledor.free2move.directions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AddressTextWatcher;
import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.FloatingAutocomplete;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.LocationFinder;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.freetomove.tiemme.R;

import java.util.Date;

public class DirectionsSettingsDialog extends BaseDialogFragment  {
	
	private ImageButton switchButton;
	private ImageButton calendarButton;
	private ImageButton searchButton;
	private ImageButton startPositionButton;
	private ImageButton endPositionButton;
	/**
	 * Assigned in setupViews and null before it runs; the start field's item listener uses
	 * endPointText, which setupViews assigns before any selection can be made.
	 */
	public AutoCompleteTextView startPointText;
	public AutoCompleteTextView endPointText;
	/**
	 * The two adapters are created only when the fields autocomplete inline, that is in by-string
	 * mode or on a tablet; otherwise they stay null.
	 */
	private SuggestionAdapter startAdapter;
	private SuggestionAdapter endAdapter;
	private View rootView;
	
	private ToggleButton bikeToggle;
	private ToggleButton carToggle;
	private ToggleButton walkToggle;
	private ToggleButton publicTransportToggle;
	
	/**
	 * Read from a boolean resource at the top of onActivityCreated, before any call to setupViews.
	 * When true, typed text becomes the endpoint name and the current city's centre becomes its
	 * coordinates, and no address watcher or item listener is attached.
	 */
	private boolean planJourneyByString = false;
	
	/**
	 * requestLocation returns false when no fix can be asked for; callers then fall back to
	 * showNoLocationDialog or to a blank request.
	 */
	protected LocationFinder locationProvider = new LocationFinder();
	/**
	 * Set to true after a selection leaves the matching endpoint valid, and exchanged with
	 * endLocationChosen by the switch button.
	 */
	public boolean startLocationChosen = false;
	public boolean endLocationChosen = false;
	
	  /**
	   * Builds the dialog with no arguments; all state comes from resources, AppSettings and
	   * SimplePoi.
	   */
	  public static DirectionsSettingsDialog newInstance() {
	    	DirectionsSettingsDialog f = new DirectionsSettingsDialog();
	        return f;
	    }
	  
	  /**
	   * Asks the user what to do when no location fix can be requested. The positive button closes
	   * this dialog and opens the system location settings. The negative button sets the app's
	   * current position to the current city's centre, labelled as a custom position, and builds
	   * the views anyway. Any exception, for example from a detached fragment with no activity, is
	   * printed and ignored.
	   */
	  protected void showNoLocationDialog() {
			try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.global__no_location))
			       .setPositiveButton(R.string.global__wireless_settings, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dismiss();
			        	   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			           }
			       })
			       .setNegativeButton(R.string.global__go_on, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   	dialog.cancel(); 
			        	   	AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(
			        		AppSettings.getInstance(getActivity()).getCurrentCity().location,
			        		getString(R.string.global__custom_position));
			        	   	// Needed because the loading panel from onCreateView is still showing;
			        	   	// setupViews hides it and shows the form.
			        	   	setupViews();
			        	   
			           }
			       });
			// Create the AlertDialog object and show it
			builder.create().show();
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	  
	  
		/**
		 * Must run after onCreateView has set rootView and after requestInfo holds a non-null
		 * request. The form's state lives in requestInfo, so every listener below reads and writes
		 * that shared object instead of local fields.
		 */
		final void setupViews() {
			((LinearLayout) rootView.findViewById(R.id.directions_settings__loading)).setVisibility(View.GONE);
			((RelativeLayout) rootView.findViewById(R.id.directions_settings__container)).setVisibility(View.VISIBLE);
			
			// Start Point
			if(getResources().getBoolean(R.bool.parameters__show_directions_label)){
			rootView.findViewById(R.id.directions_settings__from_label).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.directions_settings__to_label).setVisibility(View.VISIBLE);}
			startPointText = (AutoCompleteTextView) rootView.findViewById(R.id.directions_settings__start_point_txt);
			// In by-string mode the hint asks for city, address and number. Otherwise the "choose
			// an address" hint is set only while the origin still equals the origin of a freshly
			// made RequestInfo, i.e. nothing has been picked yet.
			if(planJourneyByString)
				startPointText.setHint(getString(R.string.directions__city_address_number));
			else if(SimplePoi.getInstance().directions.requestInfo.origin.equals( new RequestInfo().origin))
				startPointText.setHint(getString(R.string.directions__choose_an_address));
			// On phones in address mode the field cannot be typed into. A tap opens
			// FloatingAutocomplete for a result instead, and request code 49373 marks the start
			// field (49372 marks the end field).
			if(planJourneyByString == false && ! isTablet){
				startPointText.setFocusable(false);
				startPointText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent= new Intent(getActivity(),FloatingAutocomplete.class);
				    	startActivityForResult(intent,49373);
					}
				});
			}else{
			startAdapter = new SuggestionAdapter(getActivity(),
					R.layout.autocomplete_item_plus);
			startPointText.setAdapter(startAdapter);

			if(planJourneyByString == false){
			// Each text change feeds the adapter through AddressTextWatcher and switches the
			// window to resize mode so the keyboard does not cover the suggestions.
			startPointText.addTextChangedListener(new AddressTextWatcher(getActivity(),startAdapter) {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					super.onTextChanged(s, start, before, count);
					(getDialog().getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					// The spinner shows only once the text is longer than the threshold. For
					// example, with a threshold of 3, "Via " (4 chars) shows it and "Via" hides
					// it.
					if(s.length() > getResources().getInteger(R.integer.parameters__address_completion_threshold))
						((ProgressBar) rootView.findViewById(R.id.directions_settings__start_progress)).setVisibility(View.VISIBLE);
					else
						((ProgressBar) rootView.findViewById(R.id.directions_settings__start_progress)).setVisibility(View.GONE);
				}
			});
			
			//ON CLICK LISTENER FOR START AUTOCOMPLETE 
			startPointText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A suggestion may be a Park, a StopPoint or a geocoder Address. Each is
					// accepted only when findCityId returns something other than -1 for its
					// coordinates. The name and coordinates are then written into the existing
					// origin object in place, and both chosen flags are refreshed from isValid. A
					// point outside any known city gets a toast and clears the field back to the
					// "choose an address" hint.
					if (parent.getItemAtPosition(position) instanceof Park) {
						Park selectedPark = (Park)parent.getItemAtPosition(position);
						try{
							if(AppSettings.getInstance(getActivity()).findCityId(selectedPark.getLocation())!= -1){
								// The origin object is mutated rather than replaced, so anything
								// else holding the same JourneyLocation sees the change.
								SimplePoi.getInstance().directions.requestInfo.origin.name = selectedPark.name;
								SimplePoi.getInstance().directions.requestInfo.origin.latLng = selectedPark.getLocation();
								startPointText.setText(selectedPark.name);
								if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
								startLocationChosen = true;
								if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
								endLocationChosen = true;
							}else{
								Toast.makeText(getActivity(),
										 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
								startPointText.setText("");
								startPointText.setHint(getString(R.string.directions__choose_an_address));
								startPointText.clearFocus();
							}
						}catch(Exception sonosilù){
							(DirectionsSettingsDialog.this).getClass().getName();
						}
					} else if (parent.getItemAtPosition(position) instanceof StopPoint) {
						StopPoint selectedStopPoint = (StopPoint)parent.getItemAtPosition(position);
						try{
							if(AppSettings.getInstance(getActivity()).findCityId(selectedStopPoint.getLocation())!= -1){
								SimplePoi.getInstance().directions.requestInfo.origin.name = selectedStopPoint.name;
								SimplePoi.getInstance().directions.requestInfo.origin.latLng = selectedStopPoint.getLocation();
								startPointText.setText(selectedStopPoint.name);
								if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
								startLocationChosen = true;
								if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
								endLocationChosen = true;
							}else{
								Toast.makeText(getActivity(),
										 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
								startPointText.setText("");
								startPointText.setHint(getString(R.string.directions__choose_an_address));
								startPointText.clearFocus();
							}
						}catch(Exception oupsilù){
							(DirectionsSettingsDialog.this).getClass().getName();
						}
					} else if (parent.getItemAtPosition(position) instanceof Address) {
						if(parent.getItemAtPosition(position) != null){
						Address address = (Address)parent.getItemAtPosition(position);
						// Address suggestions carry no name of their own, so the displayed name
						// comes from AppUtils.formatAddress and the coordinates from the address's
						// latitude and longitude.
						String addressString = AppUtils.formatAddress(address);
						LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
						try{
							if(AppSettings.getInstance(getActivity()).findCityId(latLng)!= -1){
								SimplePoi.getInstance().directions.requestInfo.origin.name = addressString;
								SimplePoi.getInstance().directions.requestInfo.origin.latLng = latLng;
								startPointText.setText(addressString);
								if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
								startLocationChosen = true;
								if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
								endLocationChosen = true;
							}else{
								Toast.makeText(getActivity(),
										 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
								startPointText.setText("");
								startPointText.setHint(getString(R.string.directions__choose_an_address));
								startPointText.clearFocus();
							}
						}catch(Exception aaaarg){
							(DirectionsSettingsDialog.this).getClass().getName();
						}
						}
					}
					((ProgressBar) rootView.findViewById(R.id.directions_settings__start_progress)).setVisibility(View.INVISIBLE);
					startPointText.clearFocus();
					endPointText.requestFocus();
				}
			});}
			}
			
			// The my-position buttons appear only when initialized is true. onActivityCreated sets
			// it true only when a device fix falls inside the current city, and sets it false in
			// by-string mode.
			if (AppSettings.getInstance(getActivity()).initialized) {
				startPositionButton = (ImageButton) rootView.findViewById(R.id.directions_settings__start_myposition_btn);
				startPositionButton.setVisibility(View.VISIBLE);
				startPositionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							((ProgressBar) rootView.findViewById(R.id.directions_settings__start_progress)).setVisibility(View.VISIBLE);
							// requestLocation answers asynchronously through the callback. The fix
							// replaces the whole origin object with a new JourneyLocation labelled
							// "my position". That label is shown as the hint with an empty text,
							// so restoring the form later can tell it apart from a typed name.
							if(!locationProvider.requestLocation(getActivity(), new LocationFinder.LocationCallback() {
								@Override
								public void onLocation(Location location) {
									// A fix is accepted only if it maps to the same city id as the
									// city currently selected. A fix in another city, even one the
									// app knows, is rejected with a toast.
									if (AppSettings.getInstance(getActivity()).findCityIdForLocation(
											location) == AppSettings.getInstance(getActivity()).getCurrentCity().id) {
										// Set new from location
										SimplePoi.getInstance().directions.requestInfo.origin = new JourneyLocation(
												new LatLng(location.getLatitude(),location.getLongitude()), getString(R.string.global__my_position));
										startPointText.setHint(getString(R.string.global__my_position));
										startPointText.setText("");
									}else{
										Toast.makeText(getActivity(),
														getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show();
										startPointText.setHint(getString(R.string.directions__choose_an_address));
										startPointText.setText("");
									}
									((ProgressBar) rootView
											.findViewById(R.id.directions_settings__start_progress))
											.setVisibility(View.INVISIBLE);
								}
							})) {
								// A false return means no fix can be requested at all, so the user
								// is offered the location settings.
								showNoLocationDialog();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
			
			endPointText = (AutoCompleteTextView) rootView.findViewById(R.id.directions_settings__end_point_txt);
			// Unlike the start field, the end field gets no "choose an address" hint here in
			// address mode; it keeps the hint from the layout unless the restore step below
			// changes it.
			if(planJourneyByString)
				endPointText.setHint(getString(R.string.directions__city_address_number));
			// Mirrors the start field: phones in address mode open FloatingAutocomplete with
			// request code 49372 so the result can be told apart from the start field's 49373.
			if(planJourneyByString == false && !isTablet){
				endPointText.setFocusable(false);
				endPointText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent1= new Intent(getActivity(),FloatingAutocomplete.class);
						startActivityForResult(intent1,49372);
					}
				});
			}else{
			endAdapter = new SuggestionAdapter(getActivity(),
					R.layout.autocomplete_item_plus);
			endPointText.setAdapter(endAdapter);


			if(planJourneyByString == false){
			endPointText.addTextChangedListener(new AddressTextWatcher(getActivity(),endAdapter) {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					super.onTextChanged(s, start, before, count);
					(getDialog().getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					if(s.length() > getResources().getInteger(R.integer.parameters__address_completion_threshold))
						((ProgressBar) rootView.findViewById(R.id.directions_settings__end_progress)).setVisibility(View.VISIBLE);
					else
						((ProgressBar) rootView.findViewById(R.id.directions_settings__end_progress)).setVisibility(View.GONE);
				}
			});
			//ON CLICK LISTENER FOR END AUTOCOMPLETE 
			endPointText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Same acceptance rules as the start field, but writing into the destination
					// object. Both flags are still recomputed, because either endpoint may have
					// become valid earlier.
					if (parent.getItemAtPosition(position) instanceof Park) {
						Park selectedPark = (Park)parent.getItemAtPosition(position);
						try{
							if(AppSettings.getInstance(getActivity()).findCityId(selectedPark.getLocation())!= -1){
								SimplePoi.getInstance().directions.requestInfo.destination.name = selectedPark.name;
								SimplePoi.getInstance().directions.requestInfo.destination.latLng = selectedPark.getLocation();
								endPointText.setText(selectedPark.name);
								if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
								startLocationChosen = true;
								if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
								endLocationChosen = true;
							}else{
								Toast.makeText(getActivity(),
										 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
								endPointText.setText("");
								endPointText.setHint(getString(R.string.directions__choose_an_address));
								endPointText.clearFocus();
							}
						}catch(Exception sonosilù){
							(DirectionsSettingsDialog.this).getClass().getName();
						}
					} else if (parent.getItemAtPosition(position) instanceof StopPoint) {
						StopPoint selectedStopPoint = (StopPoint)parent.getItemAtPosition(position);
						try{
							if(AppSettings.getInstance(getActivity()).findCityId(selectedStopPoint.getLocation())!= -1){
								SimplePoi.getInstance().directions.requestInfo.destination.name = selectedStopPoint.name;
								SimplePoi.getInstance().directions.requestInfo.destination.latLng = selectedStopPoint.getLocation();
								endPointText.setText(selectedStopPoint.name);
								if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
								startLocationChosen = true;
								if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
								endLocationChosen = true;
							}else{
								Toast.makeText(getActivity(),
										 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
								endPointText.setText("");
								endPointText.setHint(getString(R.string.directions__choose_an_address));
								endPointText.clearFocus();
							}
						}catch(Exception oupsilù){
							(DirectionsSettingsDialog.this).getClass().getName();
						}
					} else if (parent.getItemAtPosition(position) instanceof Address) {
						if(parent.getItemAtPosition(position) != null){
						Address address = (Address)parent.getItemAtPosition(position);
						String addressString = AppUtils.formatAddress(address);
						LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
						try{
							if(AppSettings.getInstance(getActivity()).findCityId(latLng)!= -1){
								SimplePoi.getInstance().directions.requestInfo.destination.name = addressString;
								SimplePoi.getInstance().directions.requestInfo.destination.latLng = latLng;
								endPointText.setText(addressString);
								if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
								startLocationChosen = true;
								if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
								endLocationChosen = true;
							}else{
								Toast.makeText(getActivity(),
										 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
								endPointText.setText("");
								endPointText.setHint(getString(R.string.directions__choose_an_address));
								endPointText.clearFocus();
							}
						}catch(Exception aaaarg){
							(DirectionsSettingsDialog.this).getClass().getName();
						}
						}
					}
					((ProgressBar) rootView.findViewById(R.id.directions_settings__end_progress)).setVisibility(View.INVISIBLE);
					endPointText.clearFocus();
					searchButton.requestFocus();
				}
			});}
			}
			//MYPOSITION BUTTON END.
			if (AppSettings.getInstance(getActivity()).initialized) {
				endPositionButton = (ImageButton) rootView.findViewById(R.id.directions_settings__end_myposition_btn);
				endPositionButton.setVisibility(View.VISIBLE);
				// Set listeners for action buttons
				endPositionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							((ProgressBar) rootView.findViewById(R.id.directions_settings__end_progress)).setVisibility(View.VISIBLE);
							if(!locationProvider.requestLocation(getActivity(), new LocationFinder.LocationCallback() {
								@Override
								public void onLocation(Location location) {
									if (AppSettings.getInstance(getActivity()).findCityIdForLocation(
											location) == AppSettings.getInstance(getActivity()).getCurrentCity().id) {
										// Set new destination
										SimplePoi.getInstance().directions.requestInfo.destination = new JourneyLocation(
												new LatLng(location.getLatitude(),location.getLongitude()), getString(R.string.global__my_position));
										endPointText.setHint(getString(R.string.global__my_position));
										endPointText.setText("");
									}else{
										Toast.makeText(getActivity(),
														getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show();
										endPointText.setHint(getString(R.string.directions__choose_an_address));
										endPointText.setText("");								
									}
									((ProgressBar) rootView.findViewById(R.id.directions_settings__end_progress)).setVisibility(View.INVISIBLE);
								}
							})) {
								showNoLocationDialog();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
				});
			}
			//END MY POSITION BUTTON END.
			
			switchButton = (ImageButton) rootView.findViewById(R.id.directions_settings__switch_btn);
			// The swap exchanges hints, texts, the name and coordinates inside the origin and
			// destination objects, and the chosen flags. The start side is saved to temporaries
			// first because it is overwritten before the end side is written. For example, origin
			// "Station" and destination "Museum" become origin "Museum" and destination "Station",
			// each object keeping its identity.
			switchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CharSequence tempStartHint = startPointText.getHint();
					String tempStartText = startPointText.getText().toString();
					String tempStartName = SimplePoi.getInstance().directions.requestInfo.origin.name;
					LatLng tempStartLatLng = SimplePoi.getInstance().directions.requestInfo.origin.latLng;
					boolean tempStartLocationChosen = startLocationChosen;
					
					startPointText.setHint(endPointText.getHint());
					startPointText.setText(endPointText.getText());
					
					SimplePoi.getInstance().directions.requestInfo.origin.name = SimplePoi.getInstance().directions.requestInfo.destination.name;
					SimplePoi.getInstance().directions.requestInfo.origin.latLng = SimplePoi.getInstance().directions.requestInfo.destination.latLng;
					
					startLocationChosen = endLocationChosen;
					
					endPointText.setHint(tempStartHint);
					endPointText.setText(tempStartText);
					
					SimplePoi.getInstance().directions.requestInfo.destination.name = tempStartName;
					SimplePoi.getInstance().directions.requestInfo.destination.latLng = tempStartLatLng;
					
					endLocationChosen = tempStartLocationChosen;
					
					((ProgressBar) rootView.findViewById(R.id.directions_settings__start_progress)).setVisibility(View.INVISIBLE);
					((ProgressBar) rootView.findViewById(R.id.directions_settings__end_progress)).setVisibility(View.INVISIBLE);
					endPointText.clearFocus();
					startPointText.clearFocus();
				}
			});
			
			searchButton = (ImageButton) rootView.findViewById(R.id.directions_settings__search_btn);
			//ON CLICK SEARCH BUTTON
			searchButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// In by-string mode the typed texts are stored as the endpoint names,
							// both with the current city's centre as coordinates. The check runs
							// findCityId on that centre, so it fails only if the city's own centre
							// is not inside a known city.
							if(planJourneyByString){
							try{
								if(AppSettings.getInstance(getActivity()).findCityId(	AppSettings.getInstance(getActivity()).getCurrentCity().location)!= -1){
									SimplePoi.getInstance().directions.requestInfo.origin.name = startPointText.getText().toString();
									SimplePoi.getInstance().directions.requestInfo.origin.latLng = AppSettings.getInstance(getActivity()).getCurrentCity().location;
									startPointText.setText(startPointText.getText().toString());
									if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
									startLocationChosen = true;
									if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
									endLocationChosen = true;
								}else{
									Toast.makeText(getActivity(),
											 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
									startPointText.setText("");
									startPointText.setHint(getString(R.string.directions__choose_an_address));
									startPointText.clearFocus();
								}
							}catch(Exception sonosilù){
								(DirectionsSettingsDialog.this).getClass().getName();
							}
							try{
								if(AppSettings.getInstance(getActivity()).findCityId(	AppSettings.getInstance(getActivity()).getCurrentCity().location)!= -1){
									SimplePoi.getInstance().directions.requestInfo.destination.name = endPointText.getText().toString();
									SimplePoi.getInstance().directions.requestInfo.destination.latLng = AppSettings.getInstance(getActivity()).getCurrentCity().location;
									endPointText.setText(endPointText.getText().toString());
									if(SimplePoi.getInstance().directions.requestInfo.origin.isValid())
									startLocationChosen = true;
									if(SimplePoi.getInstance().directions.requestInfo.destination.isValid())
									endLocationChosen = true;
								}else{
									Toast.makeText(getActivity(),
											 getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show(); 
									endPointText.setText("");
									endPointText.setHint(getString(R.string.directions__choose_an_address));
									endPointText.clearFocus();
								}
							}catch(Exception oupsilù){
								(DirectionsSettingsDialog.this).getClass().getName();
							}
							}
							boolean checkTransportType = true;
							boolean checkPoints = true;
							// Modality bits: walk 1, bike 2, public transport 4, car 8
							int modality = 0;
							if (walkToggle.isChecked())
								modality = modality + 1;
							if (bikeToggle.isChecked())
								modality = modality + 2;
							if (carToggle.isChecked())
								modality = modality + 8;
							if (publicTransportToggle.isChecked())
								modality = modality + 4;
							
							// With no toggle checked, requestInfo.modes keeps its previous value
							// and only the warning toast is shown.
							if(modality != 0){
								checkTransportType= true;
								SimplePoi.getInstance().directions.requestInfo.modes = modality;
							}
							else
								checkTransportType= false;
							
							// Both endpoints must be valid and their names must differ ignoring
							// case. For example, "Station" to "station" is rejected as the same
							// place.
							if (SimplePoi.getInstance().directions.requestInfo.origin.isValid() && SimplePoi.getInstance().directions.requestInfo.destination.isValid() && !(SimplePoi.getInstance().directions.requestInfo.origin.name.equalsIgnoreCase(SimplePoi.getInstance().directions.requestInfo.destination.name)))
									checkPoints = true; 
							else
								checkPoints = false;
							
							if (!checkTransportType)
								Toast.makeText(getActivity().getApplicationContext(), getString(R.string.directions__modality_type_choice), Toast.LENGTH_SHORT).show();
							if (!checkPoints)
								Toast.makeText(getActivity(), getString(R.string.directions__choose_an_address_warning), Toast.LENGTH_SHORT).show();
							
							// The request goes ahead only when both checks pass; otherwise the
							// toasts above are the only result of the tap.
							if (checkTransportType && checkPoints) {
								//Dates not after now are replaced by now
								Date today = new Date();
					        	// Seconds are zeroed so that a date picked for the current minute
					        	// compares against the minute, not against the exact instant.
					        	today.setSeconds(0);
								// Unless past trips are enabled by resource, a start or end date
								// at or before now is moved to now. A null date is left null.
								if (!getResources().getBoolean(R.bool.parameters__enable_trip_in_the_past)){
									if(SimplePoi.getInstance().directions.requestInfo.startDate != null && (SimplePoi.getInstance().directions.requestInfo.startDate.before(today) || SimplePoi.getInstance().directions.requestInfo.startDate.equals(today))){
				            			SimplePoi.getInstance().directions.requestInfo.startDate = today;
									
				            		}
									if(SimplePoi.getInstance().directions.requestInfo.endDate != null && (SimplePoi.getInstance().directions.requestInfo.endDate.before(today) || SimplePoi.getInstance().directions.requestInfo.endDate.equals(today))){
				            			SimplePoi.getInstance().directions.requestInfo.endDate = today;
				            			}
								}
								// Resets any previous directionsOptions on the shared directions
								// object before DirectionsHome starts.
								SimplePoi.getInstance().directions.directionsOptions = null;
								Intent intent = new Intent(getActivity(),DirectionsHome.class);
								startActivity(intent);
							}
						
						}
					}
				);
			
			// The flag starts as "the city has a journey-planner service". If the service has a
			// DepartureTime parameter, its value decides instead: Boolean.parseBoolean gives true
			// only for "true" in any case, so "yes" gives false. startDate is also reset to now
			// whenever that parameter exists.
			boolean jpdeparture = (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner) != null );
			if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("DepartureTime") != null){
				jpdeparture= Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("DepartureTime").value);
				SimplePoi.getInstance().directions.requestInfo.startDate = new Date();
			}
			// Same rule for ArrivalTime, which resets endDate to now when the parameter is
			// present.
			boolean jpArrival = (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner) != null );
			if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("ArrivalTime") != null){
				jpArrival= Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("ArrivalTime").value);
				SimplePoi.getInstance().directions.requestInfo.endDate = new Date();
			}
			// The calendar button appears only if departure or arrival times may be set. It opens
			// DirectionsDateTimeFragment through the support fragment manager.
			if(jpdeparture || jpArrival){
				calendarButton = (ImageButton) rootView.findViewById(R.id.directions_settings__set_calendar_btn);
				calendarButton.setVisibility(View.VISIBLE);
				calendarButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DirectionsDateTimeFragment newFragment = new DirectionsDateTimeFragment();
					    //and call show to run the dialog
						newFragment.show(getSherlockActivity().getSupportFragmentManager(), "dialog");	
						
					}
				});
			}
			
			
			// 15 sets all four mode bits, so every toggle is offered unless the journey planner's
			// TransportModalityType parameter narrows it. That value goes through
			// Integer.parseInt, so a non-numeric value throws here.
			int globalModality =15;	
			if((SimplePoi.getInstance().directions.requestInfo != null) && AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType") != null){
				globalModality = Integer.parseInt(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType").value);
				
			}
			int modality = 0;
			// The modes already in the request win. Zero means none have been saved yet, so the
			// city's allowed set is used as the selection too.
			if(SimplePoi.getInstance().directions.requestInfo != null && SimplePoi.getInstance().directions.requestInfo.modes != 0)
				modality = SimplePoi.getInstance().directions.requestInfo.modes;
			else
				modality = globalModality;
		
			
			bikeToggle = (ToggleButton) rootView.findViewById(R.id.directions_settings__bike);
			carToggle = (ToggleButton) rootView.findViewById(R.id.directions_settings__car);
			walkToggle = (ToggleButton) rootView.findViewById(R.id.directions_settings__walk);
			publicTransportToggle = (ToggleButton) rootView.findViewById(R.id.directions_settings__pt);
			int elementNumber = 0;
			
			// A toggle is shown when its bit is in the allowed set, and checked when the bit is
			// also in the selection. For example, allowed 5 with selection 4 shows walk and public
			// transport, with only public transport checked.
			if((globalModality & 2) > 0 ){
				bikeToggle.setVisibility(View.VISIBLE);
				if(( modality & 2) > 0)
					bikeToggle.setChecked(true);
				elementNumber++;
			} 
			if((globalModality & 8) > 0){
				carToggle.setVisibility(View.VISIBLE);
				elementNumber++;
				if(( modality & 8) > 0)
				carToggle.setChecked(true);
			}
			if((globalModality & 4) > 0){
				publicTransportToggle.setVisibility(View.VISIBLE);
				elementNumber++;
				if(( modality & 4) > 0)
				publicTransportToggle.setChecked(true);
			}
			if((globalModality & 1) > 0){
				walkToggle.setVisibility(View.VISIBLE);
				elementNumber++;
				if(( modality & 1) > 0)
					walkToggle.setChecked(true);
			}
			
			// With fewer than two modes on offer there is nothing to choose, so the container is
			// hidden. INVISIBLE keeps its space in the layout.
			if(elementNumber < 2)
				rootView.findViewById(R.id.directions_settings__transport_container).setVisibility(View.INVISIBLE);
			
			//SET TEXTBOX FROM CURRENT REQUEST
			if(SimplePoi.getInstance().directions.requestInfo.origin.isValid()){
				if(!SimplePoi.getInstance().directions.requestInfo.origin.name.equals(getString(R.string.global__my_position)))
					startPointText.setText(SimplePoi.getInstance().directions.requestInfo.origin.name);
				if(SimplePoi.getInstance().directions.requestInfo.origin.name.equals(getString(R.string.global__my_position)))
					startPointText.setHint(SimplePoi.getInstance().directions.requestInfo.origin.name);
				((ProgressBar) rootView.findViewById(R.id.directions_settings__start_progress)).setVisibility(View.INVISIBLE);
				
			}
			if(SimplePoi.getInstance().directions.requestInfo.destination.isValid()){
				if(!SimplePoi.getInstance().directions.requestInfo.destination.name.equals(getString(R.string.global__my_position)))
					endPointText.setText(SimplePoi.getInstance().directions.requestInfo.destination.name);
				if(SimplePoi.getInstance().directions.requestInfo.destination.name.equals(getString(R.string.global__my_position)))
					endPointText.setHint(SimplePoi.getInstance().directions.requestInfo.destination.name);
				((ProgressBar) rootView.findViewById(R.id.directions_settings__end_progress)).setVisibility(View.INVISIBLE);
				
			}
			
			
			//FOCUS ON TEXVIEWS
			if(startPointText.getText().toString() != null && ! startPointText.getText().toString().equals("")){
				endPointText.requestFocus();
			}else if((endPointText.getText().toString() == null || endPointText.getText().toString().equals("")) &&
						SimplePoi.getInstance().directions.requestInfo.origin.isValid()){
				if(startPointText.getHint().toString().equals(getString(R.string.directions__choose_an_address))){
					startPointText.requestFocus();
				}else if(endPointText.getHint().toString().equals(getString(R.string.directions__choose_an_address))){
					endPointText.requestFocus();
				}
			}else{
				startPointText.requestFocus();	
			}
			
			
		}

		
		/**
		 * Chooses how to seed the shared request before building the form. By-string mode always
		 * starts a new blank request and hides the my-position buttons. An existing request with
		 * at least one valid endpoint is kept as it is. Otherwise a location fix is requested, and
		 * setupViews runs only once the fix arrives or the request fails, so the loading panel
		 * stays visible until then.
		 */
		public void onActivityCreated(Bundle savedInstanceState) {
		        super.onActivityCreated(savedInstanceState);
		        planJourneyByString = getResources().getBoolean(R.bool.parameters__plan_a_journey_by_string);
				if(planJourneyByString){
					RequestInfo info = new RequestInfo();
					SimplePoi.getInstance().directions.requestInfo = info;
		        	AppSettings.getInstance(getActivity()).initialized = false;
		        	setupViews();
				}
				else if (SimplePoi.getInstance().directions.requestInfo != null && ((SimplePoi.getInstance().directions.requestInfo != null && 
						(SimplePoi.getInstance().directions.requestInfo.origin.isValid() || 	SimplePoi.getInstance().directions.requestInfo.destination.isValid()))
						 )){
		            setupViews();
		        } else {
		            try {
		                if(!locationProvider.requestLocation(getActivity(), new LocationFinder.LocationCallback() {
							@Override
							public void onLocation(Location location) {
								RequestInfo info = new RequestInfo();
								// The callback may deliver null. A fix inside the current city
								// updates the app's current position, marks it initialized and
								// becomes the origin; anything else leaves a blank request with
								// initialized false.
								if (location != null && AppSettings.getInstance(getActivity()).findCityIdForLocation(location) == AppSettings.getInstance(getActivity()).getCurrentCity().id) {
				        			AppSettings.getInstance(getActivity()).updateCurrentPosition(location);
									AppSettings.getInstance(getActivity()).initialized = true;
									LabeledPoint point = AppSettings.getInstance(getActivity()).currentPosition;
									info.origin = new JourneyLocation(point.position, point.label);
									SimplePoi.getInstance().directions.requestInfo = info;
								} else {
									AppSettings.getInstance(getActivity()).initialized = false;
									SimplePoi.getInstance().directions.requestInfo = info;
								}
								setupViews();
							}
						}))
		                {
		                	// If no fix can be requested, the form is built at once with a blank
		                	// request, without the settings prompt that the my-position buttons
		                	// show.
		                	RequestInfo info = new RequestInfo();
				        	SimplePoi.getInstance().directions.requestInfo = info;
		                	setupViews();
		                }
		            } catch (Exception ex) {
						ex.printStackTrace();
					}
		        }
		        // getDialog is null when the fragment is shown embedded rather than as a dialog,
		        // so the title and outside-tap cancelling apply only in dialog form.
		        if(getDialog() != null) {
		        	getDialog().setTitle(R.string.directions__home_title);
		        	getDialog().setCanceledOnTouchOutside(true);
		        }
		        
			}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated without a parent. The layout starts on its loading panel, labelled with the
			// localization text, and setupViews later hides that panel and shows the form.
			rootView =  inflater.inflate(R.layout.directions_settings ,null);
			((TextView) rootView.findViewById(R.id.loading_view__loading_text)).setText(R.string.global__localization);
			return rootView;
		}
	  
  
}
