/*
 * Checks the Home jobs that hand off to another app. install registers a fake activity for an
 * intent filter with Robolectric's package manager, so that Home's intents resolve. answer clicks
 * a menu item, checks the action of the intent it started, and then feeds a result back between
 * pause and resume. The voice test stops and restarts the backend and replaces the shared field
 * with the new instance.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.Backend;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.park.SpeakParkHome;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home's jobs that an outside app answers: voice commands, the QR stop scan, SMS tickets. */
public class VoiceScanAndTicketsTest extends ScreenSteps {
	/** An app of the phone that handles the filter (the speech recognizer, the SMS app). */
	private void install(IntentFilter filter, String name) {
		ComponentName component = new ComponentName(name, name + ".Main");
		// Implicit intents sent with startActivity only resolve to activities that declare
		// CATEGORY_DEFAULT, so the category is added to every filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** The outside app the home asked with the menu item answers, as the phone returns to the app. */
	private void answer(Home home, int item, String action, Intent answer) {
		shadowOf(home).clickMenuItem(item);
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(action, asked.getAction());
		// Pausing before the result and resuming after it follows the order of a real return from
		// another app, which Home may depend on in onResume.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		shadowOf(home).receiveResult(asked, Activity.RESULT_OK, answer);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
	}

	private static Intent spoken(String sentence) {
		// The recognizer's results extra holds a list of candidate sentences; here it has one.
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(sentence)));
	}

	@Test
	public void anActionWordOpensItsScreenAndOtherWordsGoToTheSearchBox() throws Exception {
		install(new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "speech");
		Home home = start();
		// The first load fails; the list that comes back from the map, once the network is back,
		// loads the parks and reads them out.
		backend.stop();
		answer(home, 9, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, spoken("where can I park"));
		SpeakParkHome parks = (SpeakParkHome) next();
		waitForIdle();
		// A new backend replaces the stopped one and is stored back in the shared field, so that
		// later steps and teardown use it.
		backend = Backend.start(Backend.PORT);
		// Menu items 2 and 3 are clicked in turn, each followed by a wait, after which the text to
		// speak starts with the nearest park.
		for (int item : new int[] { 2, 3 }) {
			shadowOf(parks).clickMenuItem(item);
			waitForIdle();
		}
		assertTrue(parks.textToSpeak.startsWith("Town Hall Underground"));

		answer(home, 9, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, spoken("Market Square"));
		// A sentence that matches no action expands the search item and fills the search field
		// with the words.
		assertTrue(home.searchItem.isActionViewExpanded());
		assertEquals("Market Square", home.searchField.getText().toString());
		// No activity must have been started for that sentence.
		assertTrue(next() == null);
	}

	@Test
	public void aScannedStopCodeShowsThatStopsDialog() throws Exception {
		Home home = start();
		JSONObject stop = find(data("stops"), "id", "lk-103");
		answer(home, 11, "com.google.zxing.client.android.SCAN", new Intent().putExtra("SCAN_RESULT",
				"SingleStop|lk-103|" + stop.getString("n") + "|" + stop.get("lat") + "|" + stop.get("lng")));
		waitForIdle();
		assertEquals("lk-103", SimplePoi.getInstance().stopPoints.selected.getPoiId());
		assertTrue(text(dialog(home, "dialog").getDialog().getWindow().getDecorView()).contains("Town Hall"));
	}

	@Test
	public void aTicketIsBoughtBySendingItsCodeToTheTicketingNumber() throws Exception {
		IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
		sms.addDataScheme("smsto");
		install(sms, "sms");
		Home home = start();
		home.findViewById(R.id.home__tickets).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		ListView shop = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Row 1 of the ticket list is picked, which matches entry 1 of the tickets in
		// smsTicketing.
		shop.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject sold = region().getJSONObject("smsTicketing"), ticket = sold.getJSONArray("tickets").getJSONObject(1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(ticket.getString("t")));
		click(DialogInterface.BUTTON_POSITIVE);
		// Two positive buttons follow the ticket's message before the SMS intent is sent.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("smsto:" + sold.getString("number"), sent.getDataString());
		// The SMS goes to smsto: plus the ticketing number, with a body of the two ticket fields
		// co and c joined by a space.
		assertEquals(ticket.getString("co") + " " + ticket.getString("c"), sent.getStringExtra("sms_body"));
	}
}
