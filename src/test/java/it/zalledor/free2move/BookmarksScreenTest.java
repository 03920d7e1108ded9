package it.zalledor.free2move;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import it.zalledor.freetomove.tiemme.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Bookmarks screen: a park saved from its dialog shows there with its live free places. */
public class BookmarksScreenTest extends ScreenSteps {
	@Test
	public void aSavedParkShowsWithItsLiveFreePlaces() throws Exception {
		Home home = start();
		Activity parks = open(home, R.string.home__parks);
		tap(list(parks.getWindow().getDecorView()), "Town Hall Underground");
		waitForIdle();
		dialog(parks, "dialog").getDialog().findViewById(R.id.park_details__bookmarks).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForIdle();
		Activity bookmarks = menu(home, 7);
		waitForIdle();
		assertTrue(bookmarks instanceof BookmarksHome);
		JSONObject park = find(data("parks"), "n", "Town Hall Underground");
		String shown = text(bookmarks.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Town Hall Underground"));
		assertTrue(shown, shown.contains(app.getString(R.string.park__capacity, park.getInt("free"), park.getInt("capacity"))));
	}
}
