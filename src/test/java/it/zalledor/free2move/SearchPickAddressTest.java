/*
 * Drives the journey planner's start field end to end. The directions entry on Home opens
 * DirectionsSettingsDialog, and a click on its start field starts an activity. That intent is
 * rebuilt into a real FloatingAutocomplete, and the code and intent the picker finishes with are
 * handed back to Home. The picked place must then match entry 7 of the gazetteer data in both the
 * field's text and the origin that SimplePoi holds.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.freetomove.tiemme.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Picking an address: the journey planner's start field asks FloatingAutocomplete and gets the place back. */
public class SearchPickAddressTest extends ScreenSteps {
	@Test
	public void anAddressPickedForTheStartComesBackToThePlanner() throws Exception {
		Home home = start();
		tap(list(home.getWindow().getDecorView()), app.getString(R.string.home__directions));
		// The tap only posts work to the main looper, so the looper is idled before the dialog is
		// looked up by its class name.
		shadowOf(Looper.getMainLooper()).idle();
		DirectionsSettingsDialog planner = (DirectionsSettingsDialog) dialog(home, DirectionsSettingsDialog.class.getName());
		planner.startPointText.performClick();
		// The click records the intent but does not start the picker, so the picker is built from
		// that same intent so it sees the extras the planner sent.
		Intent asked = shadowOf(app).getNextStartedActivity();
		Activity pick = Robolectric.buildActivity(FloatingAutocomplete.class, asked).setup().get();
		ListView offered = suggest((AutoCompleteTextView) pick.findViewById(R.id.floating_autocomplete__address_txt), "Clinic");
		// Suggestions for "Clinic" can include rows that are not Address objects; only Address
		// rows are clicked, and each click is expected to end the picker with a result.
		for (int i = 0; i < offered.getCount(); i++)
			if (offered.getItemAtPosition(i) instanceof Address)
				offered.performItemClick(null, i, i);
		assertTrue(pick.isFinishing());
		// Robolectric does not route the picker's result back by itself, so Home gets the result
		// code and intent by hand, as the system would on return.
		shadowOf(home).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		JSONObject place = new JSONObject(dataFile("gazetteer"))
				.getJSONArray("places").getJSONObject(7);
		assertEquals(place.getString("n"), planner.startPointText.getText().toString().trim());
		// The latitude is compared with a 1e-9 tolerance so that double rounding between the JSON
		// file and the LatLng does not fail the check.
		assertEquals(place.getDouble("lat"), SimplePoi.getInstance().directions.requestInfo.origin.latLng.latitude, 1e-9);
		assertTrue(planner.startLocationChosen);
	}
}
