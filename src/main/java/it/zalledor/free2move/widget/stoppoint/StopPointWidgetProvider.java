/*
 * Keeps each stop-point widget showing the live schedule of its stored stop. onUpdate opens
 * WidgetStore and looks up each widget id's saved POI id, name and coordinates. It shows a loading
 * message, then starts one StopPointTask per widget; each task's callback renders the schedule
 * rows or an error. onDeleted removes the rows of deleted widgets. Both the configuration activity
 * and the callbacks use the two public static renderers. Both renderers end in updateWidgetViews,
 * which adds a tap-to-refresh broadcast and pushes the RemoteViews.
 */
package it.zalledor.free2move.widget.stoppoint;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.stoppoint.Schedule;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointIcons;
import it.zalledor.free2move.business.stoppoint.StopPointTask;
import it.zalledor.free2move.widget.database.WidgetStore;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StopPointWidgetProvider extends AppWidgetProvider
								     {

	/**
	 * Overwritten on each loop pass; earlier tasks keep running independently and report through
	 * their own callbacks.
	 */
	private StopPointTask scheduleTask;
	protected WidgetStore database;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.w("WIDGETING", "onUpdate method called");
	
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		Cursor c = null;
		try
		{
			// One open for the whole batch; the finally block closes the last cursor and the store
			// even if an exception ends the loop.
			openDatabase(context);
			String.format("Widgets  length: %d", appWidgetIds.length);
			for (int i = 0; i < appWidgetIds.length; i++) 
			{
				int widgetId = appWidgetIds[i];
				// c is reassigned on every pass; the previous cursor is closed first and the last
				// one is closed in finally.
				if(c != null)
					c.close();
				c = database.queryWidget(widgetId);
				String.format("Widget id: %d - %d", appWidgetIds[i], widgetId);
				// A widget id with no stored row (for example, one whose configuration never
				// reached OK) is skipped and keeps its current views.
				if(c.moveToFirst())
				{
					final String stopPointPOIId = c.getString(c.getColumnIndex("POIId"));
					final String name = c.getString(c.getColumnIndex("Name"));
					final double latitude = c.getDouble(c.getColumnIndex("Latitude"));
					final double longitude = c.getDouble(c.getColumnIndex("Longitude"));
					// Final copies let the anonymous task subclass capture these values for use in
					// its callback.
					final int widgetIdentifier = widgetId;
					final Context c1 = context;
					final AppWidgetManager manager = appWidgetManager;

					// The error layout doubles as a loading placeholder until the task's callback
					// replaces it.
					StopPointWidgetProvider.showWidgetError(context,
							appWidgetManager, widgetId, name, context.getString(R.string.global__loading));
					Object[] toLoad = {stopPointPOIId, name};
					String.format("Schedule to load: %s - %s", toLoad);
					
					// The stored latitude and longitude rebuild the stop location, and the POI id
					// is set as node id before execute().
					scheduleTask = new StopPointTask(new LatLng(latitude,longitude),
							context.getResources().getString(R.string.widget_parameters__schedule_url),
							context.getResources().getBoolean(R.bool.parameters__use_post_method),
							SignatureUtils.computeTimeSignature(context.getString(R.string.parameters__authentication_password)))
							{

								@Override
								protected final void onPostExecute(Object result) {
									StopPoint point = (StopPoint)result;
									
									// Requires both a point and its schedule list; an empty list
									// still goes to updateStopPointWidget, which then leaves the
									// rows hidden.
									if(point != null && point.schedules != null)
									{
										String.format("Schedule onPostExecute %s", point.schedules.size());
										AppWidgetManager manager = AppWidgetManager.getInstance(c1);
										StopPointWidgetProvider.updateStopPointWidget(c1, manager, widgetIdentifier, name, point);
									}
									else
									{
										StopPointWidgetProvider.showWidgetError(c1,
												manager, widgetIdentifier, name, c1.getString(R.string.global__retrive_data_error));
									}

								}
					};
					
					scheduleTask.setNodeId(stopPointPOIId);
					// execute() returns at once, so the store is closed in finally before results
					// arrive; the callbacks use only the captured values.
					scheduleTask.execute();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}
		finally
		{
			if(c != null)
				c.close();
			closeDatabase();
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	
		try
		{
			openDatabase(context);
			//Remove here all data for all the supply widgets
			for(int i=0;i<appWidgetIds.length;i++)
			{
				String.format("Delete widget id: %d", appWidgetIds[i]);
				// Deletes the stored row for each removed widget id, so a later onUpdate finds
				// nothing for it.
				database.deleteWidget(appWidgetIds[i]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}
		finally
		{
			closeDatabase();
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	private void closeDatabase() {
		if (database != null) {
			database.dbHelper.close();
		}
	}

	/**
	 * Creates the store lazily on first use and opens it on every call; each caller pairs it with
	 * closeDatabase in finally.
	 */
	private void openDatabase(Context context)
	{
		if(database == null)
		{
			database = new WidgetStore(context);
		}

		database.open();
	}

	/**
	 * Requires a non-null point, since it reads point.schedules, point.type and point.lastUpdate
	 * without checks.
	 */
	public static void updateStopPointWidget(Context c1, AppWidgetManager manager, int widgetId, String name, StopPoint point)
	{
		ArrayList<Schedule> schedule = point.schedules;

		String.format("updateAppWidget %d - %s", widgetId, name);
		RemoteViews updateViews = new RemoteViews(c1.getPackageName(), R.layout.stop_point_widget_box);
		
		updateViews.setTextViewText(R.id.stop_point_widget_box__name,
			name);
		updateViews.setImageViewResource(R.id.stop_point_widget_box__icon,  StopPointIcons.getStopPointIcon(point.type)); 

		if(schedule != null && schedule.size()>0)
		{
			updateViews.setViewVisibility(R.id.stop_point_widget_box__no_shedules, View.GONE);
			
			// Clears earlier rows first so that repeated updates replace the schedule list instead
			// of appending to it.
			updateViews.removeAllViews(R.id.stop_point_widget_box__shedules);
			updateViews.setViewVisibility(R.id.stop_point_widget_box__shedules, View.VISIBLE);
			// Renders min(schedules, configured maximum) rows; for example, 7 schedules with a
			// maximum of 4 gives 4 rows.
			for(int j=0;j<Math.min(schedule.size(), c1.getResources().getInteger(R.integer.widget_parameters__stop_point_max_schedules));j++)
			{
				String.format("Schedule %d", j);
				RemoteViews scheduleItem = new RemoteViews(c1.getPackageName(), R.layout.widget_schedule_item);
				Schedule s = schedule.get(j);
				String departureTime;
				// The locale's short time is then re-separated. For example, "14:05" with a
				// separator of '.' becomes "14.05". The separator resources must be non-empty
				// because of charAt(0).
				departureTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(s.date);
				if(point.schedules.get(j).realtime)
				{
					if(c1.getResources().getBoolean(R.bool.parameters__is_real_time_highlighted))
					{
						scheduleItem.setInt(R.id.widget_schedule_item__container, "setBackgroundColor", c1.getResources().getColor(R.color.real_time_background));
					}
					departureTime = departureTime.replace(':', c1.getString(R.string.parameters__real_time_separator).charAt(0));

				}
				else
				{
					departureTime = departureTime.replace(':', c1.getString(R.string.parameters__scheduled_time_separator).charAt(0));
				}
				scheduleItem.setTextViewText(R.id.widget_schedule_item__departure, departureTime);
				// directionLabel "0" means arriving when waiting time is shown. Any other
				// non-empty label must parse as an integer number of seconds.
				if(c1.getResources().getBoolean(R.bool.parameters__show_waiting_time) && s.directionLabel != null && s.directionLabel.equals("0"))
				{
					scheduleItem.setTextViewText(R.id.widget_schedule_item__departure, String.format(c1.getResources().getString(R.string.stop_point__arriving)));
				}
				else if(s.directionLabel != null && !s.directionLabel.equals(""))
				{
					// The delay becomes a Date that many seconds past the epoch, formatted in UTC.
					// For example, 125 seconds with a pattern of mm:ss gives "02:05".
					int delay = Integer.parseInt(s.directionLabel);
					Date newDate = new Date();
					newDate.setTime(delay*1000);
					SimpleDateFormat format = new SimpleDateFormat(c1.getResources().getString(R.string.stop_point__delay_format), Locale.US); 
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					if(c1.getResources().getBoolean(R.bool.parameters__show_delay))
					{
						scheduleItem.setViewVisibility(R.id.widget_schedule_item__delay, View.VISIBLE);
						scheduleItem.setTextViewText(R.id.widget_schedule_item__delay, String.format(c1.getResources().getString(R.string.stop_point__delay), format.format(newDate)));
					}
					if(c1.getResources().getBoolean(R.bool.parameters__show_waiting_time))
					{
						// With waiting time enabled, the departure text is replaced by the
						// formatted delay.
						scheduleItem.setTextViewText(R.id.widget_schedule_item__departure, String.format(c1.getResources().getString(R.string.stop_point__delay), format.format(newDate)));
					}
				}

				boolean showLine = false;
				// Whether lines are shown is decided once from the first schedule's time for every
				// row; the literal string "null" counts as missing.
				showLine = schedule.get(0).time != null && !schedule.get(0).time.equals("") && !schedule.get(0).time.equals("null");
				if(showLine)
				{
					// For type 2 with an empty header resource, only the time field is shown;
					// otherwise the row reads name, the towards label and time.
					if(point.type == 2 && c1.getString(R.string.stop_point__separator_header_metro).equals(""))
						scheduleItem.setTextViewText(R.id.widget_schedule_item__line, String.format("%s", schedule.get(j).time));
					else
						scheduleItem.setTextViewText(R.id.widget_schedule_item__line, String.format("%s %s %s", schedule.get(j).name, c1.getString(R.string.stop_point__widget_towards), schedule.get(j).time));
				}
				updateViews.addView(R.id.stop_point_widget_box__shedules, scheduleItem);
			}
		}
		// Falls back to the current time when the point carries no update time.
		String lastUpdate = null;
		if(point.lastUpdate != null)
		{
			lastUpdate = DateFormat.getDateTimeInstance(DateFormat.SHORT ,DateFormat.SHORT ).format(point.lastUpdate);
		}
		else
		{
			Calendar cal = Calendar.getInstance();      
			lastUpdate = DateFormat.getDateTimeInstance(DateFormat.SHORT ,DateFormat.SHORT ).format(cal.getTime());
		}
		updateViews.setTextViewText(R.id.stop_point_widget_box__last_update, lastUpdate);
		StopPointWidgetProvider.updateWidgetViews(c1, manager, widgetId, updateViews);
	}

	/**
	 * Shows the message in place of the schedule list and stamps the current time; it is also used
	 * for the loading text.
	 */
	public static void showWidgetError(Context context, AppWidgetManager manager,
			int widgetId, String name, String error)
	{
		String.format("Error loading %d", widgetId);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.stop_point_widget_box);
		updateViews.setTextViewText(R.id.stop_point_widget_box__name,
				name);
		updateViews.setViewVisibility(R.id.stop_point_widget_box__no_shedules, View.VISIBLE);
		updateViews.setTextViewText(R.id.stop_point_widget_box__no_shedules,
				error);
		updateViews.setViewVisibility(R.id.stop_point_widget_box__shedules, View.GONE);

		Calendar cal = Calendar.getInstance();      
		updateViews.setTextViewText(R.id.stop_point_widget_box__last_update,
				DateFormat.getDateTimeInstance(DateFormat.SHORT ,DateFormat.SHORT ).format(cal.getTime()));

		StopPointWidgetProvider.updateWidgetViews(context, manager, widgetId, updateViews);
	}
	
	/**
	 * Attaches a tap action that rebroadcasts ACTION_APPWIDGET_UPDATE for this widget alone, then
	 * pushes the views.
	 */
	private static void updateWidgetViews(Context c1, AppWidgetManager appWidgetManager,
			int widgetId, RemoteViews updateViews) {
		//Add the update intent to the view

		Intent intent = new Intent(c1, StopPointWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Using widgetId as the request code keeps one PendingIntent per widget. Otherwise
		// FLAG_UPDATE_CURRENT would overwrite the id extras of a single shared intent.
		int[] widgetIds = new int[]{widgetId};
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		updateViews.setOnClickPendingIntent(R.id.stop_point_widget_box__container, PendingIntent.getBroadcast(c1, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Push update for this widget to the home screen
		appWidgetManager.updateAppWidget(widgetId, updateViews);
	}
}
