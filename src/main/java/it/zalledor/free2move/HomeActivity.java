/*
 * Builds the home screen for the current city: a grid of feature buttons, an action bar titled
 * with the city name, and optional menu actions for "around me" and QR scanning. Each button or
 * action appears only when the city's configuration lists the matching data source. onCreate
 * inflates the layout, then setupGrid sets up the action bar and installs a ButtonAdapter, whose
 * getItems collects one MenuEntry per available source and sorts them by that source's position in
 * the city's list. onActivityResult handles two kinds of returning result. Speech either opens a
 * feature screen chosen by keyword or fills the search field, and a barcode scan is parsed by
 * handleScanResult into a selected stop point in the shared AppState.
 */
package it.zalledor.free2move;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.model.BarcodeUtils;
import it.zalledor.free2move.model.KeyValuePair;
import it.zalledor.free2move.bikesharing.BikeSharingHome;
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.MenuEntry;
import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.parsing.StopParser;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.cam.CamHome;
import it.zalledor.free2move.chargingstation.ChargingStationHome;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.free2move.electronicgate.ElectronicGateHome;
import it.zalledor.free2move.news.NewsHome;
import it.zalledor.free2move.park.ParkHome;
import it.zalledor.free2move.park.SpeakParkHome;
import it.zalledor.free2move.pollution.PollutionHome;
import it.zalledor.free2move.scheduledvent.ScheduledEventHome;
import it.zalledor.free2move.scheduledvent.SpeakScheduledEventHome;
import it.zalledor.free2move.stoppoint.LineHome;
import it.zalledor.free2move.stoppoint.SpeakStopPointHome;
import it.zalledor.free2move.stoppoint.StopPointDialogFragment;
import it.zalledor.free2move.stoppoint.StopPointHome;
import it.zalledor.free2move.traffic.SpeakTrafficHome;
import it.zalledor.free2move.traffic.TrafficHome;
import it.zalledor.free2move.trafficsegments.TrafficSegmentsHome;
import it.zalledor.free2move.trafficsensor.TrafficSensorHome;
import it.zalledor.free2move.trainstation.TrainStationHome;
import it.zalledor.free2move.vms.SpeakVmsHome;
import it.zalledor.free2move.vms.VmsHome;
import it.zalledor.free2move.weather.WeatherHome;
import it.zalledor.free2move.wifi.WiFiHome;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class HomeActivity extends AbstractBaseActivity {

	/**
	 * Grid that hosts the feature buttons; it is assigned in setupGrid, so it stays null until
	 * onCreate has reached that step.
	 */
	protected GridView buttonsGrid;
	/**
	 * Nothing in this class creates this dialog; onDestroy only dismisses it if some other code
	 * has assigned and shown it.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * The stop a QR scan found; Home shows it once the activity is back in front.
	 */
	protected StopPointDialogFragment stopPointDialog;


	/**
	 * Turns a returned scan into a stop selection. BarcodeUtils.parseResult yields a pair whose
	 * key is the scanned text, or null, in which case nothing happens. The text goes to
	 * StopParser, and a successful parse of type "SingleStop" stores the parsed stop as AppState's
	 * selected stop point and creates a StopPointDialogFragment with an empty Bundle as arguments.
	 * A successful parse of any other type does nothing; a failed parse shows a short invalid-code
	 * toast.
	 */
	protected void handleScanResult(int requestCode, int resultCode, Intent intent) {

		// It receives the full, unmasked request code from onActivityResult, so the parser sees
		// exactly what the system delivered.
		KeyValuePair keyValuePair = BarcodeUtils.parseResult(requestCode, resultCode, intent);
		if (keyValuePair != null) {
			String code = keyValuePair.key;

			// Handle successful scan
			StopParser stopParser = new StopParser(code);
			boolean success = stopParser.parse();
			if (success) {
				// Only the "SingleStop" type is acted on, and the cast below relies on poi being a
				// StopPoint whenever the parser reports that type.
				if (stopParser.type.equals("SingleStop")) {
					StopPoint stopPointToSearch = (StopPoint) stopParser.poi;

					stopPointDialog = StopPointDialogFragment.newInstance();
					Bundle params = new Bundle();
					// The selection is kept in the AppState singleton, not in the fragment's
					// Bundle, so later readers find it there.
					AppState.getInstance().stopPoints.selected = stopPointToSearch;
					stopPointDialog.setArguments(params);
				}
			} else {
				// Reached only when StopParser rejects the scanned text; a null parse result from
				// BarcodeUtils never gets this far.
				Toast.makeText(this, getString(R.string.home__invalid_code), Toast.LENGTH_SHORT).show();
			}

		}
	}


	/*
	 * Setup the Menu Buttons GridView.
	 */
    protected void setupGrid() {

    	// Sets the title and the city-name subtitle from the same current city whose sources the
    	// adapter below reads.
    	configureActionBar();

        // This needs setContentView(R.layout.home) to have run first, as onCreate arranges. The
        // container is looked up inside that layout.
        buttonsGrid = (GridView) findViewById(R.id.home__buttons_container);
        // The adapter's constructor already builds and sorts its entry list, so the grid has its
        // buttons as soon as it is attached.
        buttonsGrid.setAdapter(new ButtonAdapter(this));


    }


	/**
	 * Final, so subclasses cannot override it. The subtitle is read from AppSettings on every
	 * call, so calling this again after the city changes shows the new city's name.
	 */
	public final void configureActionBar() {

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.global__app_name));
		getSupportActionBar().setSubtitle(AppSettings.getInstance(HomeActivity.this).getCurrentCity().name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only the low 16 bits of the request code are compared. A code whose upper half carries
		// extra bits, as the support library sets for requests started from a fragment, still
		// reaches the right case.
		switch (requestCode & 0xffff) {
		case 1234:
			if (resultCode == RESULT_OK) {
				// The recognizer can return several candidate transcriptions. They are joined with
				// spaces into one sentence, so a keyword found in any candidate counts; for
				// example, ["park here", "bark here"] becomes "park here bark here".
				ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				String sentence = TextUtils.join(" ", matches);

				// The keyword lists come from string-array resources, so each localized resource
				// set can supply its own words.
				String[] parksKeys            = getResources().getStringArray(R.array.home__park_keys);
				String[] stopPointKeys        = getResources().getStringArray(R.array.home__stop_keys);
				String[] vmsKeys              = getResources().getStringArray(R.array.home__vms_keys);
				String[] trafficKeys          = getResources().getStringArray(R.array.home__traffic_keys);
				String[] scheduledEventKeys   = getResources().getStringArray(R.array.home__scheduled_keys);
				String[] actionKeys           = getResources().getStringArray(R.array.home__action_keys);
				Class nextActivity = null;
				boolean found = false;

				boolean speak = false;
				// A sentence counts as a command only if it contains an action keyword. Each key
				// is placed into "(?i).*%s.*", which makes the test a case-insensitive contains
				// check over the whole sentence. The key is read as a regular expression, so
				// metacharacters in a resource string change what it matches. For example, key
				// "open" matches "Open parking".
				for(String key : actionKeys) {
					if (sentence.matches(String.format("(?i).*%s.*", key))) {
						speak = true;
						break;
					}
				}

				// Categories are tried in a fixed order: parks, stop points, vms, traffic,
				// scheduled events. The first category with a matching keyword wins, so "open park
				// stop", with keys "park" and "stop", opens the parks screen.
				if (speak) {


					for(String key : parksKeys) {
						if (sentence.matches(String.format("(?i).*%s.*", key))) {
							found = true;
							// The be_polite boolean resource picks the Speak variant of each
							// screen instead of the plain one; the same flag governs every
							// category below.
							nextActivity = this.getResources().getBoolean(R.bool.parameters__be_polite) ? SpeakParkHome.class : ParkHome.class;
							break;
						}
					}
					if (!found) {
						for(String key : stopPointKeys) {
							if (sentence.matches(String.format("(?i).*%s.*", key))) {
								found = true;
								nextActivity = this.getResources().getBoolean(R.bool.parameters__be_polite) ? SpeakStopPointHome.class : StopPointHome.class;
								break;
							}
						}
					}
					if (!found) {
						for(String key : vmsKeys) {
							if (sentence.matches(String.format("(?i).*%s.*", key))) {
								found = true;
								nextActivity = this.getResources().getBoolean(R.bool.parameters__be_polite) ? SpeakVmsHome.class : VmsHome.class;
								break;
							}
						}
					}
					if (!found) {
						for(String key : trafficKeys) {
							if (sentence.matches(String.format("(?i).*%s.*", key))) {
								found = true;
								nextActivity = this.getResources().getBoolean(R.bool.parameters__be_polite) ? SpeakTrafficHome.class : TrafficHome.class;
								break;
							}
						}
					}
					if (!found) {
						for(String key : scheduledEventKeys) {
							if (sentence.matches(String.format("(?i).*%s.*", key))) {
								found = true;
								nextActivity = this.getResources().getBoolean(R.bool.parameters__be_polite) ? SpeakScheduledEventHome.class : ScheduledEventHome.class;
								break;
							}
						}
					}
					// found is set only alongside nextActivity, so this start never receives a
					// null class.
					if (found) {
						startActivity(new Intent(HomeActivity.this, nextActivity));
					} else {

						// With be_polite set, the error is spoken. The message is stored in
						// textToSpeak, then a TextToSpeech engine is created with this
						// activity as its init listener and a rate of 1.3 times normal. Otherwise
						// a long toast shows the same text.
						if(this.getResources().getBoolean(R.bool.parameters__be_polite)) {
							textToSpeak = getString(R.string.global__error_voice_recognition);
							if (tts != null) {
								tts.shutdown();
							}
							tts = new TextToSpeech(HomeActivity.this, this);
							tts.setSpeechRate(1.3f);
						} else {
							// not polite
							Toast.makeText(HomeActivity.this, getString(R.string.global__error_voice_recognition), Toast.LENGTH_LONG).show();
						}

					}

				} else {

					// search
					if (searchItem != null) {
						// When no action keyword was heard, the speech becomes a search query, and
						// the search action view is expanded if the menu item exists.
						searchItem.expandActionView();
					}

					// If there were more than one result, then
					// they are passed in the string array

					if (matches != null && matches.size() > 0) {
						// Only the first candidate goes into the field, unlike the joined sentence
						// used for keyword matching above.
						searchField.setText(matches.get(0));
					}

					// Posting defers the focus and keyboard request until the view's message queue
					// runs, after the expansion above has been processed.
					searchField.post(new Runnable() {
						@Override
						public void run() {
							searchField.requestFocus();
							inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}

			} else {
				// Any result other than RESULT_OK from the recognizer, including a cancel, takes
				// the same error path as a command with no matching category.
				if(this.getResources().getBoolean(R.bool.parameters__be_polite)) {
					textToSpeak = getString(R.string.global__error_voice_recognition);
					if (tts != null) {
						tts.shutdown();
					}
					tts = new TextToSpeech(HomeActivity.this, this);
					tts.setSpeechRate(1.3f);
				} else {
					// not polite
					Toast.makeText(HomeActivity.this, getString(R.string.global__error_voice_recognition), Toast.LENGTH_LONG).show();
				}
			}

			break;
		// Scan result. handleScanResult runs only on RESULT_OK and is given the original request
		// code, not the masked one.
		case 49374:
			if (resultCode == RESULT_OK) {
				handleScanResult(requestCode, resultCode, intent);
			}
			break;

		// Any other code, including 9876 from the text-to-speech data check started in onCreate,
		// is not handled here and reaches only the superclass call below.
		default:

		}

		// The superclass sees every result, including those already handled above.
		super.onActivityResult(requestCode, resultCode, intent);
	}



	/**
	 * Inflates the home layout and builds the grid. When the current city lists a
	 * "VoiceRecognition" source, it also starts the engine's ACTION_CHECK_TTS_DATA check with
	 * request code 9876. Everything runs inside one try, so an exception at any step skips the
	 * remaining steps and onCreate returns without rethrowing.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// Must come before setupGrid, which looks up the button container inside this layout.
			setContentView(R.layout.home);

			setupGrid();

			// The voice check is launched only for cities that configure that source; other cities
			// never start it.
			if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService("VoiceRecognition") != null) {
				Intent checkTTSIntent = new Intent();
				checkTTSIntent
				.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkTTSIntent, 9876);
			}
		} catch (Exception e) {
		}
    }


    /**
     * Counts how many feature families the current city offers. A family counts once whether it is
     * configured as a list source or as its "Paged..." variant. The "around me" action (id 5,
     * always shown) is added only when more than one family is present. The QR action (id 11)
     * depends separately on a "ScanQrCode" source and is handled in onOptionsItemSelected. Returns
     * true so the menu is displayed.
     */
    @SuppressWarnings("deprecation")
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	// Runs the superclass's menu setup before this method adds its own items.
    	super.onCreateOptionsMenu(menu);

    	// aggiunge il menu only if I have other menu entry
    	int sources = 0;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService("PagedStops") != null
    		|| AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.stopList) != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.parkList) != null
    		|| AppSettings.getInstance(this).getCurrentCity().getService("PagedParks") != null   		) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.trafficSearch) != null
        	|| AppSettings.getInstance(this).getCurrentCity().getService("PagedTraffics") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.vmsList) != null
        	|| AppSettings.getInstance(this).getCurrentCity().getService("PagedVms") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.camList) != null
        	|| AppSettings.getInstance(this).getCurrentCity().getService("PagedCams") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.trainStationList) != null
        	|| AppSettings.getInstance(this).getCurrentCity().getService("PagedTrainStation") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.bikeSharingList) != null
        	|| AppSettings.getInstance(this).getCurrentCity().getService("PagedBikeSharing") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.scheduledEvents) != null
        	|| AppSettings.getInstance(this).getCurrentCity().getService("PagedScheduledEvents") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.weatherList) != null
            || AppSettings.getInstance(this).getCurrentCity().getService("PagedWeather") != null) sources++;
        if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.pollutionList) != null
            || AppSettings.getInstance(this).getCurrentCity().getService("PagedPollution") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.wifiList) != null
	        || AppSettings.getInstance(this).getCurrentCity().getService("PagedWiFi") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.chargingStationList) != null
		    || AppSettings.getInstance(this).getCurrentCity().getService("PagedChargingStation") != null) sources++;
    	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.electronicGateList) != null
		    || AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.electronicGateList) != null) sources++;
       	if (   AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.trafficSensorList) != null
		    || AppSettings.getInstance(this).getCurrentCity().getService(ListTypes.trafficSensorList) != null) sources++;


    	// For example, a city with parkList and vmsList gives sources = 2, so the action appears.
    	// A city with only stopList and PagedStops gives 1, so it does not.
    	if (sources > 1) {
	    	menu.add(Menu.NONE, 5, 5, R.string.menu_around_me)
		        .setIcon(R.drawable.ic_menu_my_places)
	            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}

    	// Independent of the family count, so a city with a single family can still show the QR
    	// action.
    	if (AppSettings.getInstance(this).getCurrentCity().getService("ScanQrCode") != null) {
    	    menu.add(Menu.NONE, 11, 11, R.string.menu_scan_qr_code).setIcon(R.drawable.ic_menu_qr_code).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	}

         return true;
    }


	/**
	 * A dialog still showing when the activity is destroyed would leak its window, so it is
	 * dismissed before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}


	/**
	 * Id 11 is the QR action added in onCreateOptionsMenu. It starts a scan through BarcodeUtils,
	 * and any exception from launching it is caught, so the tap has no effect instead of crashing.
	 * Every id, including 11 and the "around me" id 5, is then passed to the superclass, whose
	 * answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			try {
				BarcodeUtils.initiateScan(this);
			} catch (Exception e) {
			}
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Supplies the grid's entries. Each field is a click listener that opens one feature screen
	 * and catches any exception from starting it, so a failed start leaves the user on the home
	 * screen. getItems decides which listeners are actually attached to a visible button.
	 */
	public class ButtonAdapter extends ButtonGridAdapter {

		/**
		 * Taps always open the plain ParkHome screen. Only voice commands choose the Speak variant
		 * through be_polite.
		 */
		final View.OnClickListener parkListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					startActivity(new Intent(HomeActivity.this, ParkHome.class));
				} catch (Exception e) {
				}
			}
	    };


	    final View.OnClickListener stopPointListener = new View.OnClickListener() {

	 		@Override
	 		public void onClick(View view) {
	 			try {
	 				startActivity(new Intent(HomeActivity.this, StopPointHome.class));
	 			} catch (Exception e) {
	 			}
	 		}
	     };

	    final View.OnClickListener trafficListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					startActivity(new Intent(HomeActivity.this,TrafficHome.class));
				} catch (Exception e) {
				}
			}
	    };

        /**
         * Resets the shared trip in AppState and clears its request before showing
         * DirectionsSettingsDialog, so planning never starts from the previous trip's values. The
         * dialog is added to the support fragment manager with its class name as tag.
         */
        final View.OnClickListener directionsListener = new View.OnClickListener() {

 			@Override
 			public void onClick(View view) {
 				try {
					AppState.getInstance().directions.clear();
 					AppState.getInstance().directions.requestInfo = null;

 					DirectionsSettingsDialog directionsSettingsDialog = DirectionsSettingsDialog.newInstance();
 					directionsSettingsDialog.show(getSupportFragmentManager(), DirectionsSettingsDialog.class.getName());

 				} catch (Exception e) {
 				}
 			}
 	    };

 	   final View.OnClickListener vmsListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    try {
                    startActivity(new Intent(HomeActivity.this, VmsHome.class));
                } catch (Exception e) {
                }
			}
	    };

	    final View.OnClickListener camListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    try {
                        startActivity(new Intent(HomeActivity.this, CamHome.class));
                    } catch (Exception e) {
                    }
			}
	    };

	    final View.OnClickListener trainStationListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, TrainStationHome.class));
                } catch (Exception e) {
                }
            }
        };


 	    /**
 	     * Clears all of AppState before opening LineHome, so that screen starts from an empty
 	     * shared state.
 	     */
 	    final View.OnClickListener lineListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    try {
                        // reset all
                    AppState.getInstance().reset();

                    startActivity(new Intent(HomeActivity.this, LineHome.class));
                } catch (Exception e) {
                }
			}
	    };

        final View.OnClickListener newsListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, NewsHome.class));
                } catch (Exception e) {
                }
            }
        };

        final View.OnClickListener bikeSharingListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, BikeSharingHome.class));
                } catch (Exception e) {
                }
            }
        };

        final View.OnClickListener scheduledEventListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, ScheduledEventHome.class));
                } catch (Exception e) {
                }
            }
        };


        final View.OnClickListener trafficSegmentsListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, TrafficSegmentsHome.class));
                } catch (Exception e) {
                }
            }
        };



        final View.OnClickListener weatherListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, WeatherHome.class));
                } catch (Exception e) {
                }
            }
        };


        final View.OnClickListener pollutionListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, PollutionHome.class));
                } catch (Exception e) {
                }
            }
        };


        final View.OnClickListener wifiListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, WiFiHome.class));
                } catch (Exception e) {
                }
            }
        };

        final View.OnClickListener chargingStationListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, ChargingStationHome.class));
                } catch (Exception e) {
                }
            }
        };

        final View.OnClickListener electronicGateListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, ElectronicGateHome.class));
                } catch (Exception e) {
                }
            }
        };


        final View.OnClickListener trafficSensorListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(HomeActivity.this, TrafficSensorHome.class));
                } catch (Exception e) {
                }
            }
        };

		/**
		 * Builds the entry list right away. getItems assigns items itself, so its return value is
		 * not needed here.
		 */
		public ButtonAdapter(Context context) {
			super(context);

			getItems(); // crea la lista visibile

		}

		/**
		 * Rebuilds items from scratch on every call, adding one MenuEntry per feature whose source
		 * the current city lists. Each entry is given the index of its source in the city's
		 * sources list. That index is found with indexOf on a new Region.Source of the same type,
		 * so it depends on Region.Source equality matching by type. The list is then sorted by
		 * priority, so the grid follows the configuration order: sources [parkList,
		 * journeyPlanner, stopList] give parks, directions, stop points.
		 */
		@Override
		protected ArrayList<MenuEntry> getItems() {

			items = new ArrayList<MenuEntry>();

		    // Added first here, but the final sort, not the order of these blocks, decides where
		    // the directions button lands.
		    if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.journeyPlanner) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.journeyPlanner));

				items.add(new MenuEntry(
		    		context.getString(R.string.home__directions),
				    R.drawable.home_directions,
				    "DIRECTIONS_TAG",
				    index,
				    directionsListener
				));
		    }
		    // The button shows if either stopList or stopPointSearch is configured, but its
		    // position is looked up for stopList only. With only stopPointSearch configured,
		    // indexOf returns -1 and the entry sorts ahead of all others.
		    if (	  AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.stopList) != null
		    	|| AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.stopPointSearch) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.stopList));

				items.add(new MenuEntry(
			    	context.getString(R.string.home__stop_points), 
			    	R.drawable.home_stop_point,                 
			    	"STOP_POINTS_TAG",
			    	index,
			    	stopPointListener
			    ));
		    }

		    if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.pagedLines) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.pagedLines));

				items.add(new MenuEntry(
			    	context.getString(R.string.home__line), 
			    	R.drawable.home_line,                 
			    	"LINE_TAG",
			    	index,
			    	lineListener
			    ));
		    }

	        // Same rule as stop points: the button shows for parkList or parkSearch, but only
	        // parkList gives a position, so parkSearch alone yields -1.
	        if (	   AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.parkList) != null
	        	|| AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.parkSearch) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.parkList));

	        	items.add(new MenuEntry(
	        		context.getString(R.string.home__parks),  
	        		R.drawable.home_park,                 
	        		"PARKS_TAG",
	        		index,
	        		parkListener
	   	    	));
	        }

	        if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.trafficSearch) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.trafficSearch));

	        	items.add(new MenuEntry(
	        		context.getString(R.string.home__traffic),
	        		R.drawable.home_traffic,
	        		"TRAFFICS_TAG",
	        		index,
	        		trafficListener
	   	    	));
	        }

	        if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.vmsList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.vmsList));

	        	items.add(new MenuEntry(
	        		context.getString(R.string.home__vms),
	        		R.drawable.home_vms,
	        		"VMS_TAG",
	        		index,
	        		vmsListener
	   	    	));
	        }

	        if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.camList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.camList));

	        	items.add(new MenuEntry(
	        		context.getString(R.string.home__cam),
	        		R.drawable.home_cam,
	        		"CAM_TAG",
	        		index,
	        		camListener
	   	    	));
	        }

            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.trainStationList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.trainStationList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__train_station),
                        R.drawable.home_train_station,
                        "TRAIN_STATION_TAG",
                        index,
                        trainStationListener
                ));
            }


            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.news) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.news));

                items.add(new MenuEntry(
                        context.getString(R.string.home__news),
                        R.drawable.home_news,
                        "NEWS_TAG",
                        index,
                        newsListener
                ));
            }

            // Same rule again: bikeSharingSearch alone shows the button but gives it position -1,
            // taken from the missing bikeSharingList.
            if (  AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.bikeSharingList) != null
	            || AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.bikeSharingSearch) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.bikeSharingList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__bike_sharing),
                        R.drawable.home_bike_sharing,
                        "BIKE_SHARING_TAG",
                        index,
                        bikeSharingListener
                ));
            }

            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.scheduledEvents) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.scheduledEvents));

                items.add(new MenuEntry(
                        context.getString(R.string.home__scheduled_event),
                        R.drawable.home_scheduled_event,
                        "SCHEDULED_EVENT_TAG",
                        index,
                        scheduledEventListener
                ));
            }

            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.trafficSegments) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.trafficSegments));

                items.add(new MenuEntry(
                        context.getString(R.string.home__traffic_segments),
                        R.drawable.home_traffic_segments,
                        "TRAFFIC_SEGMENTS_TAG",
                        index,
                        trafficSegmentsListener
                ));
            }



            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.weatherList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.weatherList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__weather),
                        R.drawable.home_weather,
                        "WEATHER_TAG",
                        index,
                        weatherListener
                ));
            }

            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.pollutionList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.pollutionList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__pollution),
                        R.drawable.home_pollution,
                        "POLLUTION_TAG",
                        index,
                        pollutionListener
                ));
            }

            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.wifiList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.wifiList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__wifi),
                        R.drawable.home_wifi,
                        "WIFI_TAG",
                        index,
                        wifiListener
                ));
            }

            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.chargingStationList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.chargingStationList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__charging_station),
                        R.drawable.home_charging_station,
                        "CHARGING_STATION_TAG",
                        index,
                        chargingStationListener
                ));
            }

            if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.electronicGateList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.electronicGateList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__electronic_gate),
                        R.drawable.home_electronic_gate,
                        "ELECTRONIC_GATE_TAG",
                        index,
                        electronicGateListener
                ));
            }

           if (AppSettings.getInstance(HomeActivity.this).getCurrentCity().getService(ListTypes.trafficSensorList) != null) {

		    	final int index;

				index = AppSettings.getInstance(HomeActivity.this).getCurrentCity().sources.indexOf(new Region.Source(ListTypes.trafficSensorList));

                items.add(new MenuEntry(
                        context.getString(R.string.home__traffic_sensor),
                        R.drawable.home_traffic_sensor,
                        "TRAFFIC_SENSOR_TAG",
                        index,
                        trafficSensorListener
                ));
            }


			// order items
			Collections.sort(items, new Comparator<MenuEntry>() {

				// Ascending by priority through its compareTo, so lower source positions come
				// first. Collections.sort is stable, so entries with equal priority, such as two
				// at -1, keep the order in which they were added above.
				@Override
				public int compare(MenuEntry object1, MenuEntry object2) {
				    return object1.priority.compareTo(object2.priority);
				}

			});

			return items;
		}
    }


}
