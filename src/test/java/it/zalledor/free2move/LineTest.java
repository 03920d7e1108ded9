package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import it.zalledor.free2move.stoppoint.ScheduledTimeActivity;
import it.zalledor.free2move.stoppoint.StopPointActivity;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Lines and routes: a line's route lists its stops in order. */
public class LineTest extends AppDriver {
	@Test
	public void aRouteOfALineListsItsStopsInOrder() throws Exception {
		Activity lines = open("Lines");
		tap(lines, "Harbour Station - Lakeside Hospital");
		Activity route = next();
		assertEquals(StopPointActivity.class, route.getClass());
		waitForIdle();
		// lines.json: route L1-N of line 1.
		List<String> stops = Arrays.asList("Harbour Station", "Market Square", "Town Hall", "Lakeside Hospital");
		List<String> shown = new ArrayList<String>(screen(route));
		shown.retainAll(stops);
		assertEquals(stops, shown);
	}

	@Test
	public void theScheduledTimesOfALineAtAStopAreShownForAChosenDate() throws Exception {
		// West of UTC, the chosen day's midnight UTC falls on the day before.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			scheduledTimes();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void scheduledTimes() throws Exception {
		Activity stops = open("Stops");
		tap(stops, "Town Hall");
		waitForIdle();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.schedule_details__lines), "4");
		tap(stops, "Scheduled times");
		Activity times = next();
		assertEquals(ScheduledTimeActivity.class, times.getClass());
		waitForIdle();
		times.findViewById(R.id.scheduled_time__date_txt).performClick();
		waitForIdle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2027, Calendar.MARCH, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForIdle();
		// lines.json: line 4's routes pass Town Hall 8 and 9 minutes after they start, from 06:00 and 06:10 (Europe/Rome)
		// every 20 minutes until 22:00 and 22:10.
		List<String> shown = texts(times.getWindow().getDecorView());
		assertEquals("March 1, 2027", shown.get(0));
		assertEquals(runs(6, 8, 49), shown.get(shown.indexOf("Harbour Station - University Campus") + 1));
		assertEquals(runs(6, 19, 49), shown.get(shown.indexOf("University Campus - Harbour Station") + 1));
		// A row the list passes back for another route shows that route's times.
		ListView list = (ListView) times.findViewById(R.id.amazing_list_view__list);
		View recycled = list.getAdapter().getView(0, null, list);
		List<String> row = texts(list.getAdapter().getView(1, recycled, list));
		assertEquals(shown.get(shown.indexOf(row.get(0)) + 1), row.get(1));
	}

	/** The times of the runs on the chosen day, as the phone shows them. */
	private static String runs(int hour, int minute, int count) {
		ZonedDateTime first = ZonedDateTime.of(2027, 3, 1, hour, minute, 0, 0, ZoneId.of("Europe/Rome"));
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			times.add(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date.from(first.plusMinutes(20 * i).toInstant())));
		return String.join(" ", times);
	}
}
