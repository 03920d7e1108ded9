/*
 * Checks the preferences screen, the About and Help screens, the exit confirmation and the choice
 * of city. The helpers tap and choose stand in for user taps: the first finds a Preference among
 * the adapter rows of the preference ListView, and the second picks an entry of the newest
 * AlertDialog list. Both idle the main looper afterwards, so what the click posts has run before
 * the asserts. The city test sets a system property before the app starts, and the @After method
 * clears it.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Preferences (map type, usage counts, city), About, Help and Exit. */
public class SettingsTest extends ScreenSteps {
	/** Taps the preference as the user does in the preferences list. */
	private static void tap(Preferences preferences, Preference preference) {
		// A preference is matched by identity against the adapter items, because the list shows
		// Preference objects rather than their titles.
		ListView list = preferences.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		// Clicks on a preference open their dialogs through posted work, so the looper is drained
		// before the caller looks for the dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the entry of the open list dialog. */
	private static void choose(String entry) {
		// This reads the most recent AlertDialog, so it must be called right after the tap that
		// opened the list.
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < choices.getCount(); i++)
			if (entry.equals(String.valueOf(choices.getItemAtPosition(i))))
				choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMapTypeIsKeptAndTheUsageCountsAreReset() throws Exception {
		Home home = start();
		open(home, R.string.home__parks);
		Preferences preferences = (Preferences) menu(home, 102);
		ListPreference mapType = (ListPreference) preferences.findPreference(AppSettings.PREF_KEY__MAP_TYPE);
		// The third entry (index 2) of the map type entries is the one chosen, and the test
		// expects it to be stored as map type 3.
		String terrain = app.getResources().getStringArray(R.array.preferences__map_type_entries)[2];
		tap(preferences, mapType);
		choose(terrain);
		assertEquals(3, AppSettings.getInstance(app).getMapType());
		// The summary is rebuilt from the format string with the chosen entry, so any change to
		// that resource shows up here.
		assertEquals(app.getString(R.string.preferences__map_type_desc, terrain), mapType.getSummary().toString());

		// The tracker is opened straight on the app's database to read the counts that the earlier
		// steps recorded.
		ActivityTracker tracker = new ActivityTracker(app).open();
		Cursor counts = tracker.query();
		assertTrue(counts.moveToFirst());
		// Before the reset, the first row reads 1 in both column 0 and column 1.
		assertEquals(1, counts.getInt(0));
		assertEquals(1, counts.getInt(1));
		counts.close();
		// The reset item is found by its title, since the code gives it no key to look up.
		for (int i = 0; i < preferences.getPreferenceScreen().getPreferenceCount(); i++)
			if (app.getString(R.string.preferences__reset_greatest_hits).equals(preferences.getPreferenceScreen().getPreference(i).getTitle()))
				tap(preferences, preferences.getPreferenceScreen().getPreference(i));
		// The reset only happens once the confirmation's positive button is pressed; after it,
		// column 1 of each remaining row must be 0.
		click(DialogInterface.BUTTON_POSITIVE);
		counts = tracker.query();
		while (counts.moveToNext())
			assertEquals(0, counts.getInt(1));
		counts.close();
		// The helper opened by the tracker is closed by hand so that the database is not left open
		// for the next test.
		tracker.dbHelper.close();
		assertEquals(app.getString(R.string.preferences__reset_greatest_hits_delete), toast());
	}

	@Test
	public void aboutShowsTheVersionAndTermsHelpItsTextAndExitEndsTheApp() throws Exception {
		Home home = start();
		Activity about = menu(home, 103);
		String shown = text(about.getWindow().getDecorView());
		assertTrue(shown.contains(app.getString(R.string.splash_screen__version,
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName)));
		assertTrue(shown.contains(app.getString(R.string.about__copyright, Calendar.getInstance().get(Calendar.YEAR))));

		assertTrue(text(menu(home, 104).getWindow().getDecorView()).contains(app.getString(R.string.help__text)));

		shadowOf(home).clickMenuItem(105);
		assertEquals(app.getString(R.string.global__exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The process is checked as not killed before the button press, so the later kill is shown
		// to come from the positive button alone.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// About's button for the terms (About.onTermOfUseClick).
		for (android.view.View v : about.getWindow().getDecorView().getTouchables())
			if (v instanceof TextView && app.getString(R.string.term_of_use__header).equals(((TextView) v).getText().toString()))
				v.performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About opens the terms", app.getString(R.string.term_of_use__header), shadowOf(terms).getTitle().toString());
		assertTrue(shadowOf(terms).getMessage().toString().contains(app.getString(R.string.disclaimers__conditions)));
	}

	/** Asks the backend stand-in for its second city (the setting backend.secondCity). */
	private void serveASecondCity() {
		// The property must be set before acceptTerms starts the app, so that the city list loaded
		// at start-up has two entries.
		System.setProperty("backend.secondCity", "true");
	}

	@After
	public void oneCityAgain() {
		// Clearing the property after each test keeps the later tests on a single city.
		System.clearProperty("backend.secondCity");
	}

	@Test
	public void aCityChosenAtTheStartCanBeChangedInPreferences() throws Exception {
		serveASecondCity();
		acceptTerms();
		waitForIdle();
		assertEquals("the registry serves a second city", 2, AppSettings.getInstance(app).cities.size());
		Region first = AppSettings.getInstance(app).cities.get(0), second = AppSettings.getInstance(app).cities.get(1);
		// After the terms are accepted, a city list dialog is shown; picking the first city is
		// what lets Home start.
		choose(first.name);
		Home home = (Home) next();
		drain();
		assertEquals(first.id, AppSettings.getInstance(app).getCurrentCity().id);

		Preferences preferences = (Preferences) menu(home, 102);
		// Changing the city in preferences starts a new Home, whose action bar subtitle must show
		// the name of the second city.
		tap(preferences, preferences.findPreference(AppSettings.PREF_KEY__CURRENT_CITY));
		choose(second.name);
		Activity next = next();
		assertTrue(next instanceof Home);
		assertEquals(second.id, AppSettings.getInstance(app).getCurrentCity().id);
		assertEquals(second.name, ((Home) next).getSupportActionBar().getSubtitle());
	}
}
