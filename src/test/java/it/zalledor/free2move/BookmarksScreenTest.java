/*
 * Goes through the Bookmarks screen as a user would. A park is saved from its dialog, and a trip
 * is saved from the trip list; the test then opens Bookmarks from Home's menu and checks each
 * entry. The park test checks that the entry shows the live free places from the backend data. The
 * trip test clears the planned result first, so the trips found at the end must come from planning
 * again.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.DirectionsResult;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.directions.DirectionsHome;
import it.zalledor.freetomove.tiemme.R;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The Bookmarks screen: a park saved from its dialog shows there with its live free places; a saved trip plans again. */
public class BookmarksScreenTest extends ScreenSteps {
	@Test
	public void aSavedParkShowsWithItsLiveFreePlaces() throws Exception {
		Home home = start();
		Activity parks = open(home, R.string.home__parks);
		// The tap is limited to the list view, so the park name is matched in a row and not
		// elsewhere on screen.
		tap(list(parks.getWindow().getDecorView()), "Town Hall Underground");
		waitForIdle();
		dialog(parks, "dialog").getDialog().findViewById(R.id.park_details__bookmarks).performClick();
		// This confirms the dialog that asks for the bookmark name.
		click(DialogInterface.BUTTON_POSITIVE);
		waitForIdle();
		Activity bookmarks = menu(home, 7);
		waitForIdle();
		assertTrue(bookmarks instanceof BookmarksHome);
		JSONObject park = find(data("parks"), "n", "Town Hall Underground");
		String shown = text(bookmarks.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Town Hall Underground"));
		// The free places come from the current backend data, so the saved entry must show live
		// values.
		assertTrue(shown, shown.contains(app.getString(R.string.park__capacity, park.getInt("free"), park.getInt("capacity"))));
	}

	@Test
	public void aSavedTripOpensItsTripsAgain() throws Exception {
		Home home = start();
		SimplePoi.getInstance().directions.requestInfo = new RequestInfo(new JourneyLocation(new LatLng(45.4641, 9.1900), "Town Hall"),
				new JourneyLocation(new LatLng(45.4521, 9.1612), "Harbour Station"), 1 | 8, new Date());
		// The trip list has to load before its menu item can save it.
		DirectionsHome planned = Robolectric.buildActivity(DirectionsHome.class).setup().get();
		waitForIdle();
		// The trip list's "Add to bookmarks" (item 10).
		shadowOf(planned).clickMenuItem(10);
		click(DialogInterface.BUTTON_POSITIVE);
		// Clearing the result makes sure the trips read at the end come from the bookmark being
		// planned again.
		SimplePoi.getInstance().directions.directionsOptions = null;
		Activity bookmarks = menu(home, 7);
		waitForIdle();
		String trip = null;
		// This keeps the last text on screen that starts with the origin name, which is taken to
		// be the saved trip's row.
		for (String shown : screen(bookmarks))
			trip = shown.startsWith("Town Hall") ? shown : trip;
		tap(bookmarks, trip);
		// This confirms the dialog that opens when the bookmark is tapped.
		tap(bookmarks, "OK");
		assertTrue(next() instanceof DirectionsHome);
		waitForIdle();
		DirectionsResult result = SimplePoi.getInstance().directions.directionsOptions;
		assertEquals("Harbour Station", result.destination.name);
		assertFalse(result.trips.isEmpty());
	}
}
