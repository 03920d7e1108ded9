/*
 * Fills and sends the city's feedback forms and checks the JSON the backend records for each kind.
 * posted waits for idle, requires exactly one insert for the named source and returns it. Forms
 * are reached through menu item 13 of Home or of the parks screen, or through buttons in the park
 * dialog that park opens. The delay test rewinds the stored last-send time in shared preferences
 * instead of waiting out the delay.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.usernotification.LineSpinnerFragment;
import it.zalledor.free2move.usernotification.UserNotificationDialog;
import it.zalledor.freetomove.tiemme.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The city's feedback: quality of service, a park's data quality, and the user reports with their send delay. */
public class ReportsTest extends ScreenSteps {
	private View park(Home home, Activity[] screen) throws Exception {
		// The parks screen goes back through the array so callers can look up fragments on it,
		// while the method returns the park dialog's root view.
		screen[0] = open(home, R.string.home__parks);
		tap(list(screen[0].getWindow().getDecorView()), "Town Hall Underground");
		waitForIdle();
		// The park's detail dialog is the fragment tagged "dialog"; dialog() fails the test if it
		// is absent.
		return dialog(screen[0], "dialog").getDialog().getWindow().getDecorView();
	}

	private JSONObject posted(String source) throws Exception {
		waitForIdle();
		// Exactly one insert is required, so a duplicate or a lost send fails here before any
		// field is read.
		assertEquals(1, backend.inserts(source).size());
		return backend.inserts(source).get(0);
	}

	@Test
	public void theServiceRatingsArePostedWithTheirScreen() throws Exception {
		Activity parks = open(start(), R.string.home__parks);
		shadowOf(parks).clickMenuItem(13);
		// Running the main looper adds the form's fragment before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		View form = dialog(parks, InstanceFactory.class.getName()).getDialog().getWindow().getDecorView();
		((RatingBar) form.findViewById(R.id.qos__data_quality_rating)).setRating(4);
		((RatingBar) form.findViewById(R.id.qos__user_interface_rating)).setRating(2);
		((EditText) form.findViewById(R.id.qos__comment_text)).setText("Good data");
		form.findViewById(R.id.qos__send_button).performClick();
		JSONObject sent = posted("QoSFeedback");
		// reqid names the screen the rating came from, ParkQoS for parks; drate and uirate carry
		// the two ratings and com the comment.
		assertEquals("ParkQoS", sent.getString("reqid"));
		assertEquals(4, sent.getInt("drate"));
		assertEquals(2, sent.getInt("uirate"));
		assertEquals("Good data", sent.getString("com"));
		// The latitude sent must match the region's lulat within 1e-9.
		assertEquals(region().getDouble("lulat"), sent.getDouble("lat"), 1e-9);
	}

	@Test
	public void aParksDataQualityFeedbackIsPostedAboutThatPark() throws Exception {
		Activity[] parks = new Activity[1];
		park(start(), parks).findViewById(R.id.park_details__qod).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View form = dialog(parks[0], "it.zalledor.free2move.park.ParkFeedbackFragment").getDialog().getWindow().getDecorView();
		// With only the fees button pressed, the record has okfee true and okhrs false.
		form.findViewById(R.id.park_qod__fees_button).performClick();
		((EditText) form.findViewById(R.id.park_qod__comment_text)).setText("Fees are wrong");
		form.findViewById(R.id.park_qod__send_button).performClick();
		JSONObject sent = posted("ParkQualityFeedback");
		// reqid is the park's id, found in the parks data by its name.
		assertEquals(find(data("parks"), "n", "Town Hall Underground").getString("id"), sent.getString("reqid"));
		assertTrue(sent.getBoolean("okfee"));
		assertTrue(!sent.getBoolean("okhrs"));
		assertEquals("Fees are wrong", sent.getString("com"));
	}

	/** Picks the kind of report in Home's Feedback menu; the form it opens, or null. */
	private UserNotificationDialog report(Home home, int kind) throws Exception {
		shadowOf(home).clickMenuItem(13);
		// The feedback menu is an alert list; kind serves as both the position and the id of the
		// clicked entry.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, kind, kind);
		waitForIdle();
		UserNotificationDialog form = (UserNotificationDialog) home.getSupportFragmentManager()
				.findFragmentByTag(UserNotificationDialog.class.getName());
		// A form being removed or not added counts as none, which is how a refused report, such as
		// one sent too soon, shows up as null.
		return form == null || form.isRemoving() || !form.isAdded() ? null : form;
	}

	private static void send(DialogFragment form) {
		form.getDialog().findViewById(R.id.user_notification__send_button).performClick();
	}

	@Test
	public void aReportIsPostedAndAnotherOfItsKindWaitsTheCitysDelay() throws Exception {
		Home home = start();
		UserNotificationDialog form = report(home, 0);
		View question = ((android.view.ViewGroup) form.getDialog().findViewById(R.id.user_notification__questions_layout)).getChildAt(0);
		assertEquals("Describe the problem", ((TextView) question.findViewById(R.id.user_notification_question_text)).getText().toString());
		((TextView) question.findViewById(R.id.user_notification_question_textview)).setText("Broken street light");
		send(form);
		JSONObject sent = posted("UserNotificationInsert");
		// A kind-0 report goes out with sid 1, iid "1" and the region's name, its first answer
		// carrying the typed text.
		assertEquals(1, sent.getInt("sid"));
		assertEquals("1", sent.getString("iid"));
		assertEquals(region().getString("n"), sent.getString("in"));
		assertEquals("Broken street light", sent.getJSONArray("uns").getJSONObject(0).getString("v"));

		// A second kind-0 report right after is refused with a toast, while kind 1 still opens, so
		// the delay is kept per kind.
		assertNull(report(home, 0));
		assertEquals(app.getString(R.string.usernotification_send_too_soon), toast());
		assertTrue(report(home, 1) != null);
		// Closed so the kind-0 form opened below is the only one with that tag.
		dialog(home, UserNotificationDialog.class.getName()).dismiss();
		// As if the report went out the city's delay ago.
		SharedPreferences prefs = AppSettings.getInstance(app).preferences;
		String key = AppSettings.PREF_KEY__USERNOTIFICATIONLASTSEND + 1;
		// Moves the stored time back by the delay times 1000 plus one millisecond, just past the
		// limit: a delay of 60 moves it 60001 ms. A missing key starts from 0.
		prefs.edit().putLong(key, prefs.getLong(key, 0) - region().getInt("userNotificationSendDelay") * 1000L - 1).commit();
		assertTrue(report(home, 0) != null);
	}

	@Test
	public void aReportWithoutTheBackendSaysItWasNotSent() throws Exception {
		Home home = start();
		UserNotificationDialog form = report(home, 0);
		// Stopped after the form is open, so only the send fails.
		backend.stop();
		backend = null;
		send(form);
		waitForIdle();
		assertEquals(app.getString(R.string.usernotification_not_sent), toast());
	}

	// Home's "Problem on a line" opens LineSpinnerFragment; one closed before its lines arrive keeps them for the next.
	@Test
	public void aLineReportGoesOutAboutTheLinePicked() throws Exception {
		Home home = start();
		Field cache = LineSpinnerFragment.class.getDeclaredField("cachedLines");
		cache.setAccessible(true);
		// Resetting the static cache by reflection keeps lines left by an earlier test from
		// serving this one.
		cache.set(null, new ArrayList<Line>());
		shadowOf(home).clickMenuItem(13);
		// Opening kind 1 and dismissing it at once, before its lines arrive, sets up the case
		// where a closed form's lines serve the next one.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		home.getSupportFragmentManager().executePendingTransactions();
		dialog(home, UserNotificationDialog.class.getName()).dismiss();
		home.getSupportFragmentManager().executePendingTransactions();
		waitForIdle();
		UserNotificationDialog form = report(home, 1);
		assertTrue("the line report asks for its line", form instanceof LineSpinnerFragment);
		Spinner lines = (Spinner) form.getDialog().findViewById(R.id.user_notification__object_spinner);
		// Entries may be null, so each is checked before the cast; the last entry with poi id L4
		// ends up selected.
		for (int i = 0; i < lines.getCount(); i++)
			if (lines.getItemAtPosition(i) != null && ((Line) lines.getItemAtPosition(i)).getPoiId().equals("L4"))
				lines.setSelection(i);
		waitForIdle();
		send(form);
		JSONObject sent = posted("UserNotificationInsert");
		assertEquals(2, sent.getInt("sid"));
		assertEquals("L4", sent.getString("iid"));
		// in carries the line's shown name, 4, and the line report sends two answers.
		assertEquals("4", sent.getString("in"));
		assertEquals(2, sent.getJSONArray("uns").length());
	}

	// The detail dialogs' report button (TypeCodes.isValidType).
	@Test
	public void aParksReportButtonSendsAReportAboutThatPark() throws Exception {
		Activity[] parks = new Activity[1];
		View button = park(start(), parks).findViewById(R.id.park_details__usernotification);
		// The button must be visible, so the park's type is one that takes reports.
		assertEquals("the park dialog shows its report button", View.VISIBLE, button.getVisibility());
		button.performClick();
		waitForIdle();
		DialogFragment form = dialog(parks[0], UserNotificationDialog.class.getName());
		((NumberPicker) form.getDialog().findViewById(R.id.user_notification_question_picker)).setValue(3);
		send(form);
		JSONObject sent = posted("UserNotificationInsert");
		JSONObject park = find(data("parks"), "n", "Town Hall Underground");
		assertEquals(3, sent.getInt("sid"));
		assertEquals(park.getString("id"), sent.getString("iid"));
		assertEquals(park.getString("n"), sent.getString("in"));
		// The picker value 3 is sent as the string "3", with sid 3 and the park's id and name.
		assertEquals("the number picked", "3", sent.getJSONArray("uns").getJSONObject(0).getString("v"));
	}
}
