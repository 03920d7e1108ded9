/*
 * Turns a stop point's Schedule list into rows showing the departure time, the line name, an
 * optional delay or waiting time, and the schedule's time field as a towards label. The layout is
 * chosen from the stop's type only when a new view is inflated, and resource flags decide which
 * parts show.
 */
package it.zalledor.free2move.stoppoint;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.zalledor.free2move.business.stoppoint.Schedule;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BaseScheduleAdapter extends ArrayAdapter<Schedule> {

	protected Context context;
	protected ArrayList<Schedule> schedules;
	protected StopPoint stopPoint;

	public BaseScheduleAdapter(Context context, ArrayList<Schedule> schedules, 
			StopPoint stopPoint) {
		super(context, R.layout.schedule_item, schedules);
		this.context = context;
		this.schedules = schedules;
		this.stopPoint = stopPoint;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// stopPoint is fixed per adapter, so every row uses the same layout and recycled views
			// always match; type 2 picks the metro layout.
			if (stopPoint.type == 2)
				convertView = inflater.inflate(R.layout.schedule_item_metro, null);						
			else convertView = inflater.inflate(R.layout.schedule_item, null);
		}

		Schedule schedule= schedules.get(position);

		if (schedule != null) {
			String time = DateFormat.getTimeInstance(DateFormat.SHORT)
					.format(schedule.date);
			// The short locale time has its ':' swapped for the first character of a separator
			// resource, one for realtime rows and one for scheduled rows, so 10:45 becomes 10, the
			// separator, then 45. Realtime rows may also get a highlight background.
			convertView.findViewById(R.id.schedule_item__container).setBackgroundColor(Color.TRANSPARENT);
			if (schedule.realtime) {
				if (context.getResources().getBoolean(R.bool.parameters__is_real_time_highlighted))
					convertView.findViewById(R.id.schedule_item__container).setBackgroundColor(
							context.getResources().getColor(R.color.real_time_background));
				time = time.replace(':', context.getString(R.string.parameters__real_time_separator).charAt(0));
			}
			else time = time.replace(':', context.getString(R.string.parameters__scheduled_time_separator).charAt(0));
			
			TextView text = (TextView) convertView.findViewById(R.id.schedule_item__departure);
			text.setText(time);
			if (context.getResources().getBoolean(R.bool.parameters__show_delay))
				convertView.findViewById(R.id.schedule_item__delay).setVisibility(View.GONE);
			// When waiting time is shown, a directionLabel of "0" replaces the departure text with
			// the arriving string.
			if (context.getResources().getBoolean(R.bool.parameters__show_waiting_time) && schedule.directionLabel != null && schedule.directionLabel.equals("0")) {
				text.setText(String.format(context.getResources().getString(R.string.stop_point__arriving)));				
			} else if (schedule.directionLabel != null && !schedule.directionLabel.equals("")) {
				// value is in seconds, shown as a UTC duration
				int i = Integer.parseInt(schedule.directionLabel);
				// directionLabel must parse as a whole number. For "125" the date is 125000 ms
				// after the epoch; formatted in UTC with a minutes-seconds pattern it reads 02:05.
				// Two flags decide whether it fills the delay view, replaces the departure text,
				// or both.
				Date date = new Date();
				date.setTime(i * 1000);
				SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.stop_point__delay_format), Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				if (context.getResources().getBoolean(R.bool.parameters__show_delay)) {
					TextView delay = (TextView) convertView.findViewById(R.id.schedule_item__delay);
					delay.setVisibility(View.VISIBLE);
					delay.setText(String.format(context.getResources().getString(R.string.stop_point__delay), sdf.format(date)));
				}
				if (context.getResources().getBoolean(R.bool.parameters__show_waiting_time)) {
					text.setText(String.format(context.getResources().getString(R.string.stop_point__delay), sdf.format(date)));
				}

			}

			TextView line = (TextView) convertView.findViewById(R.id.schedule_item__line);
			if (line != null)
				line.setText(schedule.name);


			// The literal string "null" counts as missing too, so such rows hide the towards view.
			boolean hasTowards = (schedule.time != null && !schedule.time.equals("") && !schedule.time.equals("null"));
			TextView towards = (TextView) convertView.findViewById(R.id.schedule_item__towards);
			if (hasTowards) {
				towards.setVisibility(View.VISIBLE);
				towards.setText(schedule.time);
			} else if (towards != null) {
				towards.setVisibility(View.GONE);
			}
		}

	return convertView;
	}

}
