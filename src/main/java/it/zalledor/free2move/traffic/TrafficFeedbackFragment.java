/*
 * Shows a dialog where the user reports a traffic event: they pick a location, choose one of five
 * event types and may add a description. Each way of picking a location (the device position, the
 * map picker, the autocomplete activity or inline suggestions) stores the result in
 * selectedPosition, but only after checking the point against the app's configured cities. The
 * send button, or a keyword match in a voice recognition result, turns the choice into a type code
 * and calls sendFeedback. sendFeedback posts a JSON request on a background thread and passes the
 * outcome to feedbackListener. The static pendingDismiss flag decides whether the dialog closes at
 * once or later in onResume.
 */
package it.zalledor.free2move.traffic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AddressTextWatcher;
import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.FloatingAutocomplete;
import it.zalledor.free2move.PickPositionMapActivity;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.LocationFinder;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.StateListener;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.traffic.TrafficReport;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class TrafficFeedbackFragment extends BaseDialogFragment
	implements TextToSpeech.OnInitListener {
	
	/**
	 * Shown and wired up only when AppSettings reports it is initialized.
	 */
	private ImageButton useMyPositionButton;		// this button uses the current position as report location
	private EditText descriptionField;
	
	/**
	 * Its five entries follow the order of the type codes 1, 2, 4, 8 and 16, built in
	 * onActivityCreated.
	 */
	Spinner trafficTypeSpinner;
	
	/**
	 * Inflated in onCreateView; every view lookup in onActivityCreated and in the listeners goes
	 * through it, so it must be set first.
	 */
	View rootView = null;
	
	private Thread feedbackThread;
	/**
	 * Created only when voice input matches no keyword, to speak the error; shut down before it is
	 * replaced and in onDestroy.
	 */
	private TextToSpeech textToSpeech;
	private SuggestionAdapter placesAdapter;
	
	/**
	 * Supplies the one-off location fix used by the my-position button.
	 */
	LocationFinder locationHelper = new LocationFinder();		// used to retrieve my position
	
	/**
	 * Static, so its value is shared by every instance of this dialog. True means the dialog
	 * should close in onResume instead of straight after sending.
	 */
	static boolean pendingDismiss = false;
	/**
	 * Null until a location is accepted; sendFeedback refuses to send while it is null.
	 */
	private LatLng selectedPosition = null;
	private TrafficReport feedbackData = null;
	/**
	 * Case-insensitive pattern that matches when the formatted keyword occurs anywhere in the
	 * text. The keyword is inserted as regex, not as a literal.
	 */
	private final String addressPattern = "(?i).*%s.*";
	private String speechMessage = "";
	
	/**
	 * Package-visible and set from outside; when null, the outcome of the send is dropped.
	 */
	StateListener feedbackListener = null;
	
	/**
	 * The argument is one of the type codes 1, 2, 4, 8 or 16. Any exception thrown while building
	 * the request is printed, and the dialog stays open.
	 */
	final void sendFeedback(int t_type) {
		try {
			if(selectedPosition==null) {
				Toast.makeText(getActivity(), R.string.global__position_not_available, Toast.LENGTH_SHORT).show();				
				return;
			}
			String comment = descriptionField.getText().toString();

			// retrieve current position and description from fields
			feedbackData = new TrafficReport();
			
			feedbackData.apId = getString(R.string.global__app_name);
			feedbackData.comment = comment;
			feedbackData.location = selectedPosition;
			feedbackData.type = t_type;				

			// Read here on the UI thread, because the dialog may be dismissed and detached before
			// the thread runs.
			final Activity activity = getActivity();
			final String authPassword = getString(R.string.parameters__authentication_password);

			// The network call runs off the UI thread. The listener is invoked from this
			// background thread, not the UI thread.
			feedbackThread = new Thread() {  
				@Override 
				public void run() {
					boolean success = false;
					try {
						// Any failure, such as a missing "TrafficFeedback" service, a network
						// error or a missing result key, counts as an unsuccessful send.
						Region city = AppSettings.getInstance(activity).getCurrentCity();
						String websiteUrl = city.getService("TrafficFeedback").url;

						JSONObject requestData = new JSONObject();
						// Together with the report JSON, the request carries a time-based
						// signature made from the configured password.
						requestData.put("session", SignatureUtils.computeTimeSignature(
								authPassword));
						requestData.put("trafficFeedback", feedbackData.toJson());
						
						final JSONObject response = HttpHelper.postJson(websiteUrl, requestData);
						success = response.getBoolean("SendTrafficResult");
						
					} catch(Exception e) {
						success = false;
						e.printStackTrace();
					}
					finally{
						// Runs on success and on failure alike. It passes the value pendingDismiss
						// holds at that moment, so the listener can tell a button send from a
						// voice send.
						if (feedbackListener != null ) feedbackListener.onStateChanged(success, pendingDismiss);
					}
				}
			};
			feedbackThread.start();

			// The send button clears the flag first, so that path dismisses here. The voice path
			// sets it before calling, so dismissal waits for onResume.
			if(!pendingDismiss) {
				this.dismiss();
			}
			else {
				pendingDismiss = true;
			}
		} catch (Exception e_onSendComment) {
			e_onSendComment.printStackTrace();
		}	
	}
	
	/**
	 * findCityId returns -1 for a point outside every known city. Such a point is refused: the
	 * field is cleared and selectedPosition is left as it was.
	 */
	final void setLocation(final String addrHint, final LatLng position) {
		try {
			int cityId = AppSettings.getInstance(getActivity()).findCityId(position);
			if(cityId != -1){
				this.currentLocationView.setText(addrHint);
				selectedPosition = position;
			}
			else{
				Toast.makeText(getActivity(), getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show();
				currentLocationView.setText("");
				currentLocationView.setHint(getString(R.string.directions__choose_an_address));
				currentLocationView.clearFocus();
			}
			
				
		} catch (Exception e) {
			// the position could not be checked; the field is left unchanged
		}
	}
	
	AutoCompleteTextView currentLocationView;    

	/**
	 * Factory that takes no arguments; the fragment reads all of its state from AppSettings and
	 * from its views.
	 */
	static TrafficFeedbackFragment newInstance() {
		return new TrafficFeedbackFragment();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeps the keyboard hidden when the dialog opens; the tablet text watcher switches the
		// mode to resize once typing starts.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getDialog().setTitle(getString(R.string.traffic_new_data__title));
		getDialog().setCanceledOnTouchOutside(true);
		// Resets the shared static flag, because a previous instance may have left it set to true.
		pendingDismiss = false;

		trafficTypeSpinner = (Spinner) rootView.findViewById(R.id.traffic_new_data__traffic_type);
		// Labels come from TrafficReport for codes 1, 2, 4, 8 and 16. The send handler maps them
		// back by comparing them with string resources, so the two lists must stay in step.
		String[] trafficTypes = {
				getString(TrafficReport.labelForType(1)), 
				getString(TrafficReport.labelForType(2)), 
				getString(TrafficReport.labelForType(4)),
				getString(TrafficReport.labelForType(8)),
				getString(TrafficReport.labelForType(16))
		};
       
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(trafficTypes)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		trafficTypeSpinner.setAdapter(adapter);
		
		currentLocationView = (AutoCompleteTextView) rootView.findViewById(R.id.traffic_new_data__current_location);
		// On phones the field cannot be edited directly; a tap opens the autocomplete activity,
		// and its result arrives under request code 49371. Tablets get inline suggestions instead.
		if(!isTablet) {
			currentLocationView.setFocusable(false);
			currentLocationView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent it = new Intent(getActivity(), FloatingAutocomplete.class);
					it.putExtra("POI_TO_SEARCH_FOR", false);
					startActivityForResult(it, 49371);
				}
			});
		}
		else {					
			placesAdapter = new SuggestionAdapter(getActivity(), R.layout.autocomplete_item_plus);
			currentLocationView.setAdapter(placesAdapter);
			
			currentLocationView.addTextChangedListener(new AddressTextWatcher(getActivity(), placesAdapter, false) {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					super.onTextChanged(s, start, before, count);
					
					
					getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					
					
					// count is the number of characters just inserted, so typing shows the
					// progress bar and a deletion hides it.
					if(count > 0) {
						((ProgressBar) rootView.findViewById(R.id.traffic_new_data__progress)).setVisibility(View.VISIBLE);
					} else {
						((ProgressBar) rootView.findViewById(R.id.traffic_new_data__progress)).setVisibility(View.GONE);
					}
				};
			});
			currentLocationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
				@Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {			                   
					// Only Address items carry coordinates; other suggestion items just hide the
					// progress bar.
					if (parent.getItemAtPosition(pos) instanceof Address) {	
						if (parent.getItemAtPosition(pos) != null) {
							Address addr = (Address) parent.getItemAtPosition(pos);						
							String addrAsString = AppUtils.formatAddress(addr);
							setLocation(addrAsString, new LatLng(addr.getLatitude(), addr.getLongitude()));
						}
					}
					((ProgressBar) rootView.findViewById(R.id.traffic_new_data__progress)).setVisibility(View.INVISIBLE);
					currentLocationView.clearFocus();
					currentLocationView.requestFocus();
				}
			});
		}
		// When the app has a current position, it is preset as the report location, so the user
		// can send without picking one.
		if(AppSettings.getInstance(getActivity()).initialized == true){
			selectedPosition = AppSettings.getInstance(getActivity()).currentPosition.position;
			useMyPositionButton = (ImageButton) rootView.findViewById(R.id.traffic_new_data__use_my_position);
			useMyPositionButton.setVisibility(View.VISIBLE);
			useMyPositionButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					// Use the device's current position as the report location.
					try {
						((ProgressBar) rootView.findViewById(R.id.traffic_new_data__progress)).setVisibility(View.VISIBLE);					
						locationHelper.requestLocation(getActivity(), new LocationFinder.LocationCallback() {
								@Override public void onLocation(Location location) {
									int cityId = AppSettings.getInstance(getActivity()).findCityIdForLocation(location);
									// This check is stricter than setLocation: the fix must fall
									// inside the currently selected city, not just any known city.
									if(cityId == AppSettings.getInstance(getActivity()).getCurrentCity().id){
										// The found location becomes the report's position.
										// Positions outside the current city are refused with a
										// toast.
										selectedPosition = new LatLng(location.getLatitude(), location.getLongitude());
										currentLocationView.setHint(getString(R.string.global__my_position));
										currentLocationView.setText("");
									}else{
										Toast.makeText(getActivity(), getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show();
										currentLocationView.setHint(getString(R.string.directions__choose_an_address));
										currentLocationView.setText("");
									}
									((ProgressBar) rootView.findViewById(R.id.traffic_new_data__progress)).setVisibility(View.INVISIBLE);					
								}
						});
					} catch(Exception e_in_departureBt_click) {
						e_in_departureBt_click.printStackTrace();
					}
				}
			});

			ImageButton speakBt = (ImageButton) rootView.findViewById(R.id.traffic_new_data__type_speak);
			speakBt.setVisibility(View.VISIBLE);
			speakBt.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Requests a recognition service to recognize speech input and return 
					// the result as text in an activity set in the method.
					AppUtils.startVoiceRecognition(TrafficFeedbackFragment.this, 49370);
				}
			});
			
			// An empty field with this hint shows that the preset device position will be used.
			currentLocationView.setHint(R.string.global__my_position);
		}
			
		descriptionField = (EditText) rootView.findViewById(R.id.traffic_new_data__description);
		
		((ImageButton)rootView.findViewById(R.id.traffic_new_data__choose_position_on_map)).
		setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent it = new Intent(getActivity(), PickPositionMapActivity.class);
				startActivityForResult(it, 49369);
			}
		});
		
		((ImageButton)rootView.findViewById(R.id.traffic_new_data__send_data)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clears the flag so that sendFeedback dismisses the dialog straight away.
				pendingDismiss = false;
				Context activity = getActivity();
				String selected = trafficTypeSpinner.getSelectedItem().toString();
				int type;
				// map the selected label to its traffic type
				if(selected.equals(activity.getString(R.string.traffic_new_data__abnormal_traffic))) {
					type = 1;
				} else if(selected.equals(activity.getString(R.string.traffic_new_data__accident))) {
					type = 2;
				} else if(selected.equals(activity.getString(R.string.traffic_new_data__obstruction))) {
					type = 4;
				} else if(selected.equals(activity.getString(R.string.traffic_new_data__road_weather))) {
					type = 8;
				} else if(selected.equals(activity.getString(R.string.traffic_new_data__road_work))) {
					type = 16;
				} else {
					type = 1;
				}
				sendFeedback(type);				
			}
		});
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Masking keeps only the low 16 bits, so the codes below, all under 65536, still match
		// when higher bits were added to a fragment's request code.
		switch(0xffff & requestCode) {
			case 49369: // PickPositionMapActivity
			{
				if(resultCode == Activity.RESULT_OK) {
					String scrollToLocation = data.getStringExtra("NAME");
					// A missing extra defaults to 0, which gives LatLng(0, 0). That point still
					// goes through the city check in setLocation.
					double scrollToLat = data.getDoubleExtra("LATITUDE", 0),
							  scrollToLong = data.getDoubleExtra("LONGITUDE", 0);
					setLocation(scrollToLocation, new LatLng(scrollToLat, scrollToLong));
				}    
			}
			break;
			case 49370: // voice
			{
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Joins all recognition candidates with spaces, so a keyword found in any
					// candidate counts.
					String rawString = TextUtils.join(" ", matches);
					
					String[] keywordsAbnormal = getResources().getStringArray(R.array.traffic_new_data__abnormal_traffic_keys);
					String[] keywordsAccident = getResources().getStringArray(R.array.traffic_new_data__accident_keys);
					String[] keywordsObstruction = getResources().getStringArray(R.array.traffic_new_data__obstruction_keys);
					String[] keywordsRoadWeather = getResources().getStringArray(R.array.traffic_new_data__road_weather_keys);
					String[] keywordsRoadWork = getResources().getStringArray(R.array.traffic_new_data__road_work_keys);
	
					// ct holds the chosen type code and ch records whether any keyword matched (0
					// or 1). The categories are tried in a fixed order: abnormal, accident,
					// obstruction, road weather, road work. For example, "accident with road work"
					// gives 2 if both words are keywords, because the accident loop runs first.
					int ct = 0, ch = 0;
					for(String keyword : keywordsAbnormal) {
						String pattern = String.format(addressPattern, keyword);
						if(rawString.matches(pattern)) {
							ch++;
							ct = 1;					
							break;
						}
					}
					if(ch == 0) {
						for(String keyword : keywordsAccident) {
							String pattern = String.format(addressPattern, keyword);
							if(rawString.matches(pattern)) {
								ch++;
								ct = 2;					
								break;
							}
						}
					}
					if(ch == 0) {
						for(String keyword : keywordsObstruction) {
							String pattern = String.format(addressPattern, keyword);
							if(rawString.matches(pattern)) {
								ch++;
								ct = 4;					
								break;
							}
						}
					}
					if(ch == 0) {
						for(String keyword : keywordsRoadWeather) {
							String pattern = String.format(addressPattern, keyword);
							if(rawString.matches(pattern)) {
								ch++;
								ct = 8;					
								break;
							}
						}
					}
					if(ch == 0) {
						for(String keyword : keywordsRoadWork) {
							String pattern = String.format(addressPattern, keyword);
							if(rawString.matches(pattern)) {
								ch++;
								ct = 16;					
								break;
							}
						}					
					}				
					// A match sends immediately with pendingDismiss set. The dialog then closes in
					// onResume, which runs after this result has been delivered.
					if(ch > 0) {					
						pendingDismiss = true;					
						sendFeedback(ct);					
					}
					else {
						speechMessage = getString(R.string.global__error_voice_recognition);
						// open the speech synthetizer to give verbal feedback
						if (textToSpeech != null) textToSpeech.shutdown();
						// Speaking happens later, in onInit, once the engine is ready.
						textToSpeech = new TextToSpeech(getActivity(), this);
					}
				}
			} 
			break;
		case 49371: // FloatingAutocomplete
			if(resultCode == Activity.RESULT_OK) {
				// Handled the same way as the map picker result: the name and coordinates go
				// through setLocation.
				String scrollToLocation = data.getStringExtra("NAME");
				double scrollToLat = data.getDoubleExtra("LATITUDE", 0),
						  scrollToLong = data.getDoubleExtra("LONGITUDE", 0);
				setLocation(scrollToLocation, new LatLng(scrollToLat, scrollToLong));
			}
			break;
		case 9876: // text-to-speech data check
			// Any result other than a pass opens the system screen for installing speech data.
			if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// Download required data since it might not have been installed
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}		
			break;
		}
	}


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root parameters are not applied; on phones a
		// minimum width stops the dialog from being too narrow.
		rootView = inflater.inflate(R.layout.traffic_new_data, null);
		if(!isTablet)
			rootView.setMinimumWidth(1000);
		return rootView;
	}

	@Override public void onDestroy() {
		// Releases the speech engine that the voice error path may have created.
		if (textToSpeech != null) {
			textToSpeech.shutdown();
			textToSpeech = null;
		}
		super.onDestroy();
	}

	@Override public void onInit(int status) {
	    if (status == TextToSpeech.SUCCESS) {
	        // The message is spoken only when US English is available; if it is not, the error
	        // stays silent.
	        int result = textToSpeech.setLanguage(Locale.US);
	        if (result == TextToSpeech.LANG_MISSING_DATA ||
	            result == TextToSpeech.LANG_NOT_SUPPORTED) {
	            } else {
	            	textToSpeech.speak(speechMessage, TextToSpeech.QUEUE_FLUSH, null);
	            }
	    }
	}

	@Override public void onResume() {
		super.onResume();
		// Completes the deferred dismissal requested by the voice path.
		if (pendingDismiss) {
			dismiss();
		}
	}
}
