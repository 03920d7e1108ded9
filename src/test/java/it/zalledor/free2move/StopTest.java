/*
 * Exercises a stop's dialog from the Stops screen. openStop taps a stop by name and waits, and
 * departures reads the schedule table of the newest dialog. The tests check the rows of that
 * table, post a trip to the travel diary behind a privacy consent and a send delay held in
 * TripConfig, download a PDF timetable into the public Downloads folder, and stop the backend to
 * see the error texts. The backend field is shared with the driver, and after stop() it is set to
 * null.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import it.zalledor.free2move.stoppoint.StopPointDialogFragment;

import it.zalledor.freetomove.tiemme.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Stop departures: the stop dialog's next departures, the travel diary, the timetable download. */
public class StopTest extends AppDriver {
	/** Opens the stop's dialog from the stop list; returns the list screen. */
	private Activity openStop(String name) throws Exception {
		Activity stops = open("Stops");
		tap(stops, name);
		// Tapping a stop loads its departures in the background, so the caller waits for idle
		// before reading the dialog.
		waitForIdle();
		return stops;
	}

	/** The rows of the departures table: line, towards, time and delay. */
	private static TableLayout departures() {
		// Only the newest dialog is searched, so a dialog opened later by the same test would hide
		// this table.
		return (TableLayout) ShadowDialog.getLatestDialog().findViewById(R.id.schedule_details__schedules);
	}

	@Test
	public void theStopDialogListsTheNextDeparturesOfTheLinesServingTheStop() throws Exception {
		openStop("Town Hall");
		// lines.json: the active lines past Town Hall and where their routes end; 9 Summer is out of service.
		Map<String, List<String>> towards = new HashMap<String, List<String>>();
		towards.put("1", Arrays.asList("Harbour Station", "Lakeside Hospital"));
		towards.put("4", Arrays.asList("Harbour Station", "University Campus"));
		towards.put("M1", Arrays.asList("Lakeside Central", "University Campus"));
		Set<String> lines = new HashSet<String>();
		TableLayout table = departures();
		// 21 children is one header row plus 20 departure rows; the loop starts at 1 to skip the
		// header.
		assertEquals(21, table.getChildCount());
		for (int i = 1; i < table.getChildCount(); i++) {
			List<String> row = texts(table.getChildAt(i));
			// Each row's line (column 0) must be one of the three keys, and its direction (column
			// 1) must be one of that line's two termini; a line outside the map would give null
			// and fail the test.
			assertTrue(row.toString(), towards.get(row.get(0)).contains(row.get(1)));
			lines.add(row.get(0));
		}
		// Set equality requires each of the three lines to appear at least once, and no other line
		// to appear.
		assertEquals(towards.keySet(), lines);
	}

	@Test
	public void aTripFromADepartureIsPostedToTheTravelDiary() throws Exception {
		Activity stops = openStop("Lakeside Central (Metro)");
		departures().getChildAt(1).findViewById(R.id.schedule_item__departure).performClick();
		tap(stops, "I agree");
		tap(stops, "Close");
		waitForIdle();
		// The stops after this one on route M1-S.
		assertEquals(Arrays.asList("Town Hall", "University Campus"), texts(roots(stops).get(0)).subList(1, 3));
		tap(stops, "University Campus");
		tap(stops, "Send");
		waitForIdle();
		assertEquals(app.getString(R.string.travel_diary_sent), toast());
		JSONObject trip = backend.inserts("TravelDiaryInsert").get(0);
		// The posted trip joins the start stop, the end stop and the route, so the trip goes
		// lk-106 to lk-105 on M1-S.
		assertEquals("lk-106 lk-105 M1-S", trip.getString("ssi") + " " + trip.getString("esi") + " " + trip.getString("ri"));
	}

	@Test
	public void theTimetableIsDownloadedOverFtpAndOfferedToOpen() throws Exception {
		// Storage is marked as mounted so that the download has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openStop("Harbour Station");
		ShadowDialog.getLatestDialog().findViewById(R.id.schedule_details__download_timetable).performClick();
		Intent chooser = started();
		// Other activities may start before the chooser, so started intents are skipped until one
		// has ACTION_CHOOSER.
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			chooser = started();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		File file = new File(view.getData().getPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
		// The saved file must match the FTP source byte for byte, which also rules out a partial
		// download.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/ftp/timetables/line-1.pdf")), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void theTravelDiaryAsksForConsentAndWaitsTheSendDelayBetweenTrips() throws Exception {
		Activity stops = openStop("Lakeside Central (Metro)");
		View departure = departures().getChildAt(1).findViewById(R.id.schedule_item__departure);
		// Closed without consent, the privacy dialog leads nowhere.
		departure.performClick();
		tap(stops, "Close");
		waitForIdle();
		assertFalse(TripConfig.isPrivacyAccepted());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// With consent, a trip sent 10 s ago is too recent: the source's TravelDiarySendDelay is 30 s.
		TripConfig.setPrivacyAccepted(true);
		// The last send is 10000 ms ago, which is less than the 30 s delay, so the click is
		// refused with a toast.
		TripConfig.setLastSendTime(System.currentTimeMillis() - 10000);
		departure.performClick();
		assertEquals(app.getString(R.string.travel_diary_send_too_soon), toast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// At 31000 ms the delay has passed, and the same click now opens the list of following
		// stops.
		TripConfig.setLastSendTime(System.currentTimeMillis() - 31000);
		departure.performClick();
		waitForIdle();
		assertEquals(Arrays.asList("Town Hall", "University Campus"), texts(roots(stops).get(0)).subList(1, 3));
	}

	@Test
	public void withoutTheBackendTheDownloadFailsAndARefreshSaysTheDataCannotBeHad() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Dialog dialog = dialog((FragmentActivity) openStop("Harbour Station"), StopPointDialogFragment.class);
		// The backend is stopped and its reference dropped before the clicks, so every later
		// request fails.
		backend.stop();
		backend = null;
		dialog.findViewById(R.id.schedule_details__download_timetable).performClick();
		waitForIdle();
		assertEquals(app.getString(R.string.global__retrive_data_error), toast());
		dialog.findViewById(R.id.schedule_details__refresh).performClick();
		waitForIdle();
		assertEquals(app.getString(R.string.global__retrive_data_error),
				((TextView) dialog.findViewById(R.id.schedule_details__next_departures_window)).getText().toString());
		// After a failed refresh, the refresh button is hidden and the error text takes the place
		// of the departures.
		assertEquals(View.GONE, dialog.findViewById(R.id.schedule_details__refresh).getVisibility());
	}
}
