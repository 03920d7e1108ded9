/*
 * Adds a travel-diary action to each schedule row shown by the base schedule adapter. When the
 * current city offers a TravelDiaryInsert service and the device lies inside a configured bounding
 * box, the departure text gets an icon and a click handler. A click passes a send-interval check
 * and a privacy-consent dialog, then loads the route's stops in a RouteStopPointTask and lists the
 * stops after this row's stop. Picking one and confirming posts a JSON record on a background
 * thread and shows the outcome in a toast on the main thread. TripConfig holds the consent flag
 * and the last send time across rows.
 */
package it.zalledor.free2move.stoppoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.TripConfig;
import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.stoppoint.RouteStopPointTask;
import it.zalledor.free2move.business.stoppoint.Schedule;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.usernotification.ToastHelper;
import it.zalledor.freetomove.tiemme.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TravelDiaryAdapter extends BaseScheduleAdapter
{
	/**
	 * Holds the loading dialog from onPreExecute, which handleResult checks, and then the
	 * destination list dialog that replaces it.
	 */
	AlertDialog      dialog   = null;
	/**
	 * Reassigned on every destination load, so it refers only to the most recent task.
	 */
	RouteStopPointTask loadTask;
	Thread sendThread;
	
	// Builds the "<city> <line>" label from the stop id prefix and the schedule name (text after '#' is dropped)
	static String buildLocationLabel(String startingPoiId, String name)
	{
		// A name that starts with '#' yields an empty location.
		String location = (name.indexOf("#") == 0)? "" : name;

		// The cut also drops the character before '#', for example "L1 #A" has '#' at index 3 and
		// gives substring(0, 2) = "L1".
		if (name.indexOf("#") > 0)
			location = name.substring(0, name.indexOf("#") - 1);
		
		// The city is picked from the id text before the first '-', so "si-12" gives "Siena " +
		// location. An unknown prefix returns the literal text "null", and an id without '-' makes
		// substring(0, -1) throw.
		return (startingPoiId.substring(0, startingPoiId.indexOf("-")).equals("ar"))? "Arezzo " + location
				: (startingPoiId.substring(0, startingPoiId.indexOf("-")).equals("gr"))? "Grosseto " + location
				: (startingPoiId.substring(0, startingPoiId.indexOf("-")).equals("pi"))? "Piombino " + location
				: (startingPoiId.substring(0, startingPoiId.indexOf("-")).equals("si"))? "Siena " + location
				: "null";
	}

	// Returns the stops that follow the given starting stop on the route
	static ArrayList getStopsAfter(ArrayList fullPath, String startPoiId)
	{
		ArrayList path = new ArrayList();
		
		// The flag is set after the add check, so the starting stop itself is left out: [A, B, C]
		// with start B gives [C]. If the start id is absent the result is empty.
		Boolean startPassed = false;
		for (int i = 0; i < fullPath.size(); i++)
		{
			if (startPassed)
				path.add(fullPath.get(i));
			if (((StopPoint)fullPath.get(i)).getPoiId().equals(startPoiId))
				startPassed = true;
		}
		
		return path;
	}

	public TravelDiaryAdapter(Context context, ArrayList<Schedule> items, StopPoint point)
	{
		super(context, items, point);
	}
	
	private void showPrivacyDialog(final int position)
	{
        // Ticking the checkbox stores consent at once. Dismissing the dialog, by its button or
        // otherwise, continues to the destination load only if consent is then stored.
        AlertDialog.Builder privacyBox = new AlertDialog.Builder(context);
        
        privacyBox.setTitle(R.string.travel_diary_privacy_title);
        privacyBox.setPositiveButton(R.string.travel_diary_popup_close, null);
        
        View layout = LayoutInflater.from(context).inflate(R.layout.travel_diary_privacy, null);
        
        final CheckBox box = (CheckBox)layout.findViewById(R.id.travel_diary_privacy_checkbox_accept);
        
        box.setOnClickListener(
        	new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v)
        		{
        			// Each click writes the current checked state, so unticking before closing
        			// withdraws consent.
        			TripConfig.setPrivacyAccepted(box.isChecked());
        		}
        });
        
        privacyBox.setView(layout);
        
        AlertDialog privacyWarning = privacyBox.create();
        
        privacyWarning.setOnDismissListener(
    		new DialogInterface.OnDismissListener()
    		{
    			@Override
    		    public void onDismiss(DialogInterface dialog)
    			{
    				if (TripConfig.isPrivacyAccepted())
    					loadDestinations(position);
    		    }
    		});
        
        privacyWarning.show();
	}
	
	private void loadDestinations(final int position)
	{
		try
		{
			// position is the row index into the base class's schedule list, captured by the
			// listeners below.
			final Schedule schedule = (Schedule)schedules.get(position);
			
			// The request targets the current city's PagedStopsByRoute service for this schedule's
			// route. It carries a time signature computed from the configured password and the
			// POST/GET flag from resources.
			loadTask = new RouteStopPointTask(
					AppSettings.getInstance(context).getCurrentCity().getService("PagedStopsByRoute").url,
					AppSettings.getInstance(context).getCurrentCity().location,
					1,
					Integer.MAX_VALUE,
					schedule.routeId,
					context.getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(context.getString(R.string.parameters__authentication_password))
				)
				{
					@Override
					protected void handleResult(Pair<Integer, ArrayList<StopPoint>> result)
					{
						try
						{
							super.handleResult(result);
							
							// If the loading dialog is no longer showing, for example because the
							// user dismissed it, the result is dropped and no destination list
							// appears.
							if (dialog.isShowing())
							{
								dialog.dismiss();
								
								if (result != null)
								{
									// result.second is the full stop list of the route, and only
									// the stops after this row's stop are offered.
									ArrayList stopPoints = getStopsAfter(result.second, stopPoint.getPoiId());

									// Empty when the row's stop is not on the route or is its last
									// stop.
									if (stopPoints.size() == 0)
										Toast.makeText(context, R.string.travel_diary_unavailable, Toast.LENGTH_SHORT).show();
									else
									{
										// Rows reuse convertView and show each stop's name. Any
										// error while filling a row is swallowed, leaving the
										// row's text unchanged.
										final ArrayAdapter adapter = new ArrayAdapter<StopPoint>(context, R.layout.usernotification_menu, stopPoints)
										{
											@Override
											public View getView(final int position, View convertView, ViewGroup parent)
											{
												View view = convertView;

												if (view == null)
					    						{
					    					        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					    					        view = inflater.inflate(R.layout.usernotification_menu, null);
					    						}
												
												try
												{
													final StopPoint stop = (StopPoint)getItem(position);
													
													((TextView)view.findViewById(R.id.usernotification_menu__text)).setText(stop.name);
												}
												catch (Exception ex)
												{
												}
												
												return view; 
											}
										};
										
										AlertDialog.Builder builder = new AlertDialog.Builder(context);

										LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

										View title = inflater.inflate(R.layout.travel_diary_destination_title, null);
										
										// Choosing an entry opens a confirmation dialog naming the
										// origin and the chosen destination. Only its send button
										// builds and posts the record.
										builder.setCustomTitle(title).setAdapter(
											adapter,
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													try
													{
														final StopPoint item = (StopPoint)adapter.getItem(which);

														AlertDialog.Builder builder = new AlertDialog.Builder(context);

														builder.setTitle(R.string.travel_diary).setMessage(context.getResources().getString(R.string.travel_diary_confirm, stopPoint.name, item.name));
														
														builder.setPositiveButton(R.string.travel_diary_send, new DialogInterface.OnClickListener()
											            {
															public void onClick(DialogInterface dialog, int which)
															{
																LabeledPoint currentPosition = AppSettings.getInstance(context).currentPosition;
																AppSettings.getInstance(context).getCurrentCity();
																final String url = AppSettings.getInstance(context).getCurrentCity().getService("TravelDiaryInsert").url;
																
																// The payload includes the origin and destination
																// ids and names, the city label, the route id, the
																// destination coordinates, the schedule's departure
																// time and the schedule's own id.
																final JSONObject json = new JSONObject();
																
																try
																{
																	json.put("ssi", stopPoint.getPoiId());
																	json.put("ssn", stopPoint.name);
																	json.put("esi", item.getPoiId());
																	json.put("esn", item.name);
																	json.put("lc",  buildLocationLabel(stopPoint.getPoiId(), schedule.name));
																	json.put("ri",  schedule.routeId);
			
																	java.util.Date schedTime = new java.util.Date(schedule.date.getTime());
																	
																	json.put("eslon", item.getLocation().longitude);
																	json.put("eslat", item.getLocation().latitude);
																	// The time is formatted in the device's default time
																	// zone with no offset in the text.
																	json.put("td", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(schedTime));
																	json.put("sc", "true");
																	json.put("ids", schedule.getPoiId());
																	
																	final String sentWarning = context.getString(R.string.travel_diary_sent);
																	final String notSentWarning = context.getString(R.string.travel_diary_not_sent);
																	final Handler h = new Handler(Looper.getMainLooper()); 
																	
																	// The send time is recorded before the request, so
																	// the interval check applies even when the send
																	// fails.
																	TripConfig.setLastSendTime(new java.util.Date().getTime());
																	
																	// The network call runs off the UI thread. The toast
																	// is posted back through a Handler on the main
																	// looper, because Toast must be shown there.
																	sendThread = new Thread()
																	{
																		public void run()
																		{
																			Boolean isSent = false;

																			try
																			{
																				JSONObject response = HttpHelper.postJson(url, json);
																				
																				String.format("%s", response.toString());
																				
																				// Only a true "s" field counts as sent. Any
																				// exception leaves isSent false, whether it comes
																				// from the network, a null response or a missing
																				// field.
																				isSent = response.getBoolean("s");
																				
																			}
																			catch (Exception e)
																			{
																				e.printStackTrace();
																			}
																			finally
																			{
																				// Runs in finally, so every attempt ends with
																				// exactly one toast.
																				final String msg = isSent ? sentWarning : notSentWarning;

																				h.post(
																				  new Runnable()
																				  {
																				      public void run()
																				      {
																						try
																						{
																							ToastHelper.showToast(context, msg);
																						}
																						catch (Exception e)
																						{
																							e.printStackTrace();
																						}
																				  	}
																				  });
																			}
																		}
																	};

																	sendThread.start();

																}
																catch (JSONException e)
																{
																	e.printStackTrace();
																}
																catch (Exception e)
																{
																	e.printStackTrace();
																}
															}
											            });
														
														builder.show();
													}
													catch (Exception ex)
													{
														
													}
												}
											});
										
										// From here the dialog field refers to the destination
										// list instead of the loading dialog.
										dialog = builder.create();
										
										dialog.show();
									}
								}
							}
						}
						catch (Exception ex)
						{
						}
					}
					
					@Override
					protected void onPostExecute(Object result)
					{
						handleResult((Pair<Integer, ArrayList<StopPoint>>)result);
					}

					@Override
					protected void onPreExecute()
					{
						// Runs on the UI thread before the background load. It shows the loading
						// dialog whose visibility later gates handleResult.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.travel_diary).setView(((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_view, null));
						dialog = builder.create();
						dialog.show();
					}
				};
				
				// Any exception while building or starting the task is swallowed, so the click
				// then has no visible effect.
				loadTask.execute();
		}
		catch (Exception ex)
		{
			
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// The base row is built first, and the diary action is only added on top of it.
		View view = super.getView(position, convertView, parent);
		
		if (AppSettings.getInstance(context).getCurrentCity().getService("TravelDiaryInsert") != null)
		{
			TextView departure = (TextView)view.findViewById(R.id.schedule_item__departure);

			Boolean nearToStartingPoint = false;
			
			LabeledPoint position2 = AppSettings.getInstance(context).currentPosition;
			
			// The travel diary is offered only inside the configured bounding box
			if ((position2 != null) && (position2.position != null))
			{
				LatLng position3 = position2.position;
				
				// Missing parameters leave a bound at 0.0. With every bound missing, only the
				// point (0, 0) falls inside, and a non-numeric value makes Double.valueOf throw
				// out of getView.
				Double minLat = 0.0;
				Double maxLat = 0.0;
				Double minLong = 0.0;
				Double maxLong = 0.0;
				
				Region.Source.SourceParam minLatParam = TripConfig.getParam("TravelDiaryInsert", "TravelDiaryMinLat");
				
				if ((minLatParam != null) && (minLatParam.value != null))
					minLat = Double.valueOf(minLatParam.value);
				
				Region.Source.SourceParam maxLatParam = TripConfig.getParam("TravelDiaryInsert", "TravelDiaryMaxLat");
				
				if ((maxLatParam != null) && (maxLatParam.value != null))
					maxLat = Double.valueOf(maxLatParam.value);
				
				Region.Source.SourceParam minLongParam = TripConfig.getParam("TravelDiaryInsert", "TravelDiaryMinLong");
				
				if ((minLongParam != null) && (minLongParam.value != null))
					minLong = Double.valueOf(minLongParam.value);
				
				Region.Source.SourceParam maxLongParam = TripConfig.getParam("TravelDiaryInsert", "TravelDiaryMaxLong");
				
				if ((maxLongParam != null) && (maxLongParam.value != null))
					maxLong = Double.valueOf(maxLongParam.value);
				
				// All four bounds are inclusive. For example, latitude 43.3 passes for minLat 43.0
				// and maxLat 43.5.
				nearToStartingPoint = ((position3.latitude >= minLat) && (position3.latitude <= maxLat) && (position3.longitude >= minLong) && (position3.longitude <= maxLong));
			}
			 
			// Rows outside the box get neither the icon nor a click listener.
			if (nearToStartingPoint)
			{
				departure.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.traveldiary);

				departure.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							Region.Source.SourceParam sendDelayParam = TripConfig.getParam("TravelDiaryInsert", "TravelDiarySendDelay");
							
							// Delay between two sends, in seconds (defaults to 30 s)
							long delay = (sendDelayParam != null) && (sendDelayParam.value != null)? Long.valueOf(sendDelayParam.value) * 1000l : 30000l;
							
							// Needs strictly more than delay milliseconds since the last send:
							// with a delay of 30000 and a last send at T, clicks succeed only
							// after T + 30000.
							Boolean isSendable = (new java.util.Date().getTime() > (delay + TripConfig.getLastSendTime()));

							if (!isSendable)
								Toast.makeText(context, R.string.travel_diary_send_too_soon, Toast.LENGTH_SHORT).show();
							else
							{
								// Without stored consent, the privacy dialog runs first and
								// triggers the load itself once consent is given.
								Boolean privacyAccepted = TripConfig.isPrivacyAccepted();
								
								if (!privacyAccepted)
									showPrivacyDialog(position);
								else
									loadDestinations(position);
							}
						}
					});
			}
		}
		
		return view;
	}
}
