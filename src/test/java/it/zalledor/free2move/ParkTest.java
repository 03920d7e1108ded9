/*
 * Opens the parks screen, checks which names appear and in what order, reads the free-places line
 * under each name, and taps one park for its dialog. A second test stops the backend and follows
 * the no-network alert's button to the wireless settings. Names are matched by filtering the
 * screen's texts, which keeps their on-screen order and drops everything else.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.TextView;

import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Parks: the car parks near the fix, nearest first, and a park's dialog with its free places. */
public class ParkTest extends AppDriver {
	@Test
	public void theCarParksNearTheFixAreListedNearestFirstAndTheDialogShowsTheFreePlaces() throws Exception {
		Activity parks = open("Parks");
		// parks.json by distance from the fix; the bike-sharing stations are not car parks.
		List<String> names = Arrays.asList("Town Hall Underground", "Hospital Open Lot", "Station Covered Park",
				"Harbour Multi-storey", "North Interchange Park and Ride");
		List<String> rows = screen(parks);
		List<String> shown = new ArrayList<String>(rows);
		// retainAll keeps the screen's order, so two parks shown swapped fail the equality even
		// though both names are present.
		shown.retainAll(names);
		assertEquals(names, shown);
		// The text after a name ends with free over total places; the Hospital lot shows 0 of 180
		// free.
		assertTrue(rows.get(rows.indexOf("Town Hall Underground") + 1).endsWith("12/260 free"));
		assertTrue(rows.get(rows.indexOf("Hospital Open Lot") + 1).endsWith("0/180 free"));
		// A park that gives no free places shows its capacity.
		assertTrue(rows.get(rows.indexOf("Station Covered Park") + 1).endsWith("Capacity: 150 places"));
		// A bike station near Town Hall must not slip into the car park list.
		assertTrue(!rows.contains("Bike Station Town Hall"));

		tap(parks, "Town Hall Underground");
		waitForIdle();
		// The first root is taken as the park dialog's window, its title first.
		List<String> dialog = texts(roots(parks).get(0));
		assertEquals("Town Hall Underground", dialog.get(0));
		assertTrue(dialog.toString(), dialog.contains("Free places: 12 of 260"));
	}

	@Test
	public void withoutTheBackendTheParkListOffersTheNetworkSettings() throws Exception {
		Home home = home();
		backend.stop();
		backend = null;
		tap(home, "Parks");
		Activity parks = next();
		waitForIdle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.global__no_network_connection),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Empties the started activities so the next one read is the settings intent from the tap,
		// not the speech check started with the screen.
		while (shadowOf(app).getNextStartedActivity() != null)
			; // the screen's TTS check
		tap(parks, app.getString(R.string.global__wireless_settings));
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
