/*
 * Shows the splash layout while a background thread sets the service endpoint names, asks the
 * registry for the list of cities and stores it in AppSettings. After at least the configured
 * delay, the thread opens the main screen. When a nonzero delay is configured, a tap on the "go
 * on" link can open it earlier, and claimProceed lets only the first of the two do so. When
 * loading fails, a dialog reports the missing network and closing it ends the screen.
 */
package it.zalledor.free2move;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schermata iniziale che mostra il logo del prodotto al momento
 * dell'avvio della applicazione. Il tempo di visualizzazione minimo corrisponde
 * al parametro parameters__show_splash_millis (5 secondi se il parametro vale 0).
 * La visualizzazione può prolungarsi se le richieste effettuate per ottenere i
 * parametri di configurazione tardano a rispondere.
 */
public class SplashScreen extends BaseActivity {

	private Thread loaderThread;
	private long startTime;
	private long splashDelayMillis = 5000;
	/**
	 * Cleared by whichever of the "go on" tap and the loader thread opens the main screen first,
	 * so the main screen is not opened a second time.
	 */
	private boolean autoProceed = true;

	/**
	 * The test and the clear happen under the activity's lock, so of two concurrent callers
	 * exactly one gets true, and every later call gets false.
	 */
	private synchronized boolean claimProceed() {
		if(!autoProceed)
			return false;
		autoProceed = false;
		return true;
	}

	@Override
	protected final void refreshContent() { }

	/**
	 * Restituisce i parametri JSON della richiesta al registry.
	 */
	protected final JSONObject buildRequestParams() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("applicationid", getString(R.string.parameters__application_id));
			// Culture is the language and country joined by a dash; for example, an Italian locale
			// in Italy gives "it-IT".
			obj.put("culture", String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()));
			obj.put("session", SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
		} catch (JSONException e) {
			// A failing put is only printed, and the object is returned with whatever fields were
			// added before it.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Avvia la schermata principale, scegliendo prima la città iniziale se necessario.
	 */
	protected final void openMainScreen() {
		// controlla se c'e' una sola città; in quel caso la scelta risulta automatica
		if(AppSettings.getInstance(this).cities != null && AppSettings.getInstance(this).cities.size() == 1) {
			// With exactly one city, index 0 is saved as the current city without asking the user.
			AppSettings.getInstance(this).setCurrentCity(0);
			checkVersionAndStart(SplashScreen.this);
		} else {
			// prende la citta' corrente con cui si sta utilizzando l'applicazione
			Region defaultCity = AppSettings.getInstance(this).getCurrentCity();
			// A city id stored earlier is reused if it is in the loaded list; getCurrentCity
			// returns null when the stored id matches none of them.
			if(defaultCity != null) {
				checkVersionAndStart(SplashScreen.this);
			} else {
				// visualizza la dialog che consente di scegliere la citta' manualmente
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// openMainScreen runs on the loader thread when called from there, so the
						// dialog is built on the UI thread; names follow the order of cities, so
						// the position the dialog reports is an index into that list.
						AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
						builder.setTitle(R.string.home__choose_a_city);
						String[] cityNames = new String[AppSettings.getInstance(SplashScreen.this).cities.size()];
						for(int i = 0; i < AppSettings.getInstance(SplashScreen.this).cities.size(); i++) {
							cityNames[i] = AppSettings.getInstance(SplashScreen.this).cities.get(i).name;
						}
						builder.setItems(cityNames, new CitySelectionListener(SplashScreen.this));
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		loaderThread = new Thread() {
			public void run() {
				try {
					try {
						synchronized(this) {
							// carica il registry
							String registryUrl = getString(R.string.parameters__registry_url);

							// imposta i nomi dei servizi da usare come endpoint
							Resources resources = getResources();
							// Endpoint names come from string resources and are stored in static
							// fields of ListTypes before the registry is queried.
							ListTypes.parkList = resources.getString(R.string.home__parks_service_name);
							ListTypes.stopList = resources.getString(R.string.home__stop_points_service_name);
							ListTypes.pagedLines = resources.getString(R.string.home__line_service_name);
							ListTypes.trafficSearch = resources.getString(R.string.home__traffic_service_name);
							ListTypes.journeyPlanner = resources.getString(R.string.home__direction_service_name);
							ListTypes.vmsList = resources.getString(R.string.home__vms_service_name);
							ListTypes.camList = resources.getString(R.string.home__cam_service_name);
							ListTypes.trainStationList = resources.getString(R.string.home__train_station_service_name);
							ListTypes.bikeSharingList = resources.getString(R.string.home__bike_sharing_service_name);
							ListTypes.scheduledEvents = resources.getString(R.string.home__scheduled_event_service_name);
							ListTypes.trafficSegments = resources.getString(R.string.home__traffic_segments_service_name);
							ListTypes.weatherList = resources.getString(R.string.home__weather_service_name);
							ListTypes.pollutionList = resources.getString(R.string.home__pollution_service_name);
							ListTypes.wifiList = resources.getString(R.string.home__wifi_service_name);
							ListTypes.news = resources.getString(R.string.home__news_service_name);
							ListTypes.parkSearch = resources.getString(R.string.home__park_search_service_name);
							ListTypes.stopPointSearch = resources.getString(R.string.home__stop_point_search_service_name);
							ListTypes.lineSearch = resources.getString(R.string.home__line_search_service_name);

							// recupera l'elenco delle città cercando sul registry
							AppSettings appSettings = AppSettings.getInstance(SplashScreen.this);
							JSONObject params = buildRequestParams();
							String result = HttpHelper.send(registryUrl, params, false);
							ArrayList<Region> cities = null;
							// A null or empty response leaves cities null; the copy below then
							// throws, sending control to the catch that shows the network dialog.
							if(result != null && !result.equals("")) {
								JSONArray resultList = new JSONArray(result);
								cities = new ArrayList<Region>();
								for(int i = 0; i < resultList.length(); i++) {
									JSONObject curCityJson = resultList.getJSONObject(i);
									Region city = new Region(curCityJson);
									cities.add(city);
								}
							}

							appSettings.cities = new ArrayList<Region>(cities);
							// startTime held the creation time set in onCreate and from here holds
							// the elapsed loading time; for example, created at 10000 and reaching
							// this line at 11200 gives 1200.
							startTime = System.currentTimeMillis() - startTime;

							// A nonzero parameter replaces the 5000 ms default and also reveals
							// the "go on" link; with 0 the delay stays 5000 and only the thread
							// can proceed.
							if(getResources().getInteger(R.integer.parameters__show_splash_millis) != 0) {
								splashDelayMillis = getResources().getInteger(R.integer.parameters__show_splash_millis);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										TextView btn = (TextView)findViewById(R.id.splash_screen__go_on);
										btn.setVisibility(View.VISIBLE);
										btn.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
										btn.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// The tap proceeds only if the thread has not
												// already done so, and it also closes the splash
												// screen.
												if(claimProceed()) {
													openMainScreen();
													finish();
												}
											}
										});
									}
								});
							}

							// Sleeps only for the time that is left; for example, a 5000 ms delay
							// after 1200 ms of loading waits 3800 ms, and a slower load proceeds
							// at once.
							if(startTime < splashDelayMillis)
								Thread.sleep(splashDelayMillis - startTime);

							// If the link was already tapped, the thread stops here without
							// opening anything.
							if(claimProceed())
								openMainScreen();
						}
					} catch (Exception e) {
						// The response of the network check is not used; if this call throws, the
						// outer catch shows the network dialog instead.
						HttpHelper.send(getString(R.string.parameters__network_check_url), new JSONObject(), false);
						runOnUiThread(new Runnable() {
							public void run() {
								final SplashScreen splashScreen = SplashScreen.this;
								try {
									AlertDialog.Builder builder = new AlertDialog.Builder(splashScreen);
									// Closing this dialog also finishes the splash screen.
									builder.setMessage(splashScreen.getString(R.string.global__no_network_connection_or_out_of_date))
									       .setNegativeButton(R.string.global__close, new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int whichButton) {
													dialog.cancel();
													splashScreen.finish();
									           }
									       });
									AlertDialog dialog = builder.create();
									dialog.show();
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					// anche la gestione dell'errore e' fallita: si segnala l'assenza di rete
					runOnUiThread(new Runnable() {
						public void run() {
							showNoNetworkDialog();
						}
					});
				}
			}
		};
		// Set before the thread starts, so the thread reads the creation time when it computes the
		// elapsed time.
		startTime = System.currentTimeMillis();

		// Lancia il thread
		loaderThread.start();
	}

	@Override
	public final void showNoNetworkDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.global__no_network_connection))
		       .setPositiveButton(R.string.global__wireless_settings, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
						Intent wireless = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(wireless);
		           }
		       })
		       .setNegativeButton(R.string.global__close, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						SplashScreen.this.finish();
		           }
		       });
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
