/*
 * Drives each city-data screen opened from Home through its list and detail dialog, and compares
 * the visible texts with fixed expectations. The helpers rows and tapRow read texts by asking the
 * adapter for each row afresh with getView, so they see what the adapter renders whatever is laid
 * out on screen; NewsAndEventsTest imports both. A test calls open, checks rows, then tapRow, and
 * map screens follow next() to the map activity and read its markers. The last test stops the
 * backend first, so the list loads fail and each screen must raise the no-network alert.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.wifi.WiFiMapActivity;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The city's data screens, each from its Home button: the list near the fix (45.4642, 9.19) as the
 * stand-in's data gives it, and the detail of a row. NewsAndEventsTest shares open, rows and tap.
 */
public class CityDataTest extends AppDriver {
	/**
	 * A screen without a view of this id yields null here, and the caller then fails with a
	 * NullPointerException on getAdapter.
	 */
	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.amazing_list_view__list);
	}

	/** What the rows (not the loading footer) show, section headers and distances included, top to bottom. */
	static List<String> rows(Activity screen) {
		ListView list = list(screen);
		List<String> out = new ArrayList<String>();
		// Footer views come after the data rows in the adapter, so subtracting their count stops
		// before the loading footer: with 11 adapter entries and one footer, indexes 0 to 9 are
		// read.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	/** Taps the row that shows the name and returns what the dialog it opens shows, its title first. */
	static List<String> tapRow(AppDriver driver, Activity screen, String name) throws Exception {
		ListView list = list(screen);
		// Every row is checked rather than stopping at the first match, so two rows showing the
		// same name are both clicked and only the newest dialog is read.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(name))
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
		}
		// Lets the click handlers and any load they start finish before the newest dialog is
		// looked up.
		driver.waitForIdle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A tap that starts an activity instead of a dialog, as a Wi-Fi hotspot or a news item
		// does, leaves no showing dialog and gives an empty list; a dismissed dialog also counts
		// as none.
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
	}

	private static List<String> markers(Activity screen) {
		List<String> out = new ArrayList<String>();
		// Collects the titles of the markers the map helper records for this activity, in recorded
		// order; the cast requires the screen to be a FragmentActivity.
		for (Marker m : map((FragmentActivity) screen).markers)
			out.add(m.getTitle());
		return out;
	}

	@Test
	public void messageSignsListNearestFirstAndShowTheirMessage() throws Exception {
		Activity screen = open("Message signs");
		// Rows are grouped under distance bands from the fix, nearest first; each name is followed
		// by its distance, in metres under a kilometre (709 m) and in kilometres with at most two
		// decimals above (1.5 km, 2.76 km).
		assertEquals(Arrays.asList("From 1000 m to 2000 m", "Station Avenue", "1.5 km", "From 2000 m to 5000 m",
				"Lakeshore Drive, southbound", "2.76 km", "Ring Road North, eastbound", "3.82 km", "Over 5000 m",
				"West Gate approach", "5.48 km"), rows(screen));
		assertEquals(Arrays.asList("Station Avenue", "Market on Saturday: use Park and Ride"), tapRow(this, screen, "Station Avenue"));
	}

	@Test
	public void weatherReadingsAreShownAndRainOnlyAboveZero() throws Exception {
		Activity screen = open("Weather");
		assertEquals(Arrays.asList("From 2000 m to 5000 m", "Weather station Campus", "2.56 km", "Weather station Harbour", "2.78 km",
				"Weather station North Hill", "4.87 km"), rows(screen));
		List<String> harbour = tapRow(this, screen, "Weather station Harbour");
		assertEquals(Arrays.asList("Weather station Harbour", "Temperature: 18.4", "Wind chill: 17.9", "Humidity: 64", "Wind speed: 11",
				"Wind direction: SW", "Atmospheric pressure: 1014", "Rain: No"), harbour.subList(0, 8));
		// The ninth text carries a time that depends on when the test runs, so only its prefix is
		// checked.
		assertTrue(harbour.get(8).startsWith("Last update: "));
		// Without this, a Campus tap that opened nothing would return the Harbour dialog, still
		// showing, and the check would read the wrong station.
		ShadowDialog.getLatestDialog().dismiss();
		// Campus showing Yes against Harbour's No covers both outcomes of the rain line.
		assertTrue(tapRow(this, screen, "Weather station Campus").contains("Rain: Yes"));
	}

	@Test
	public void airQualityStationsShowEachMeasureWithItsUnit() throws Exception {
		Activity screen = open("Air quality");
		assertEquals(Arrays.asList("From 500 m to 1000 m", "Air quality station Town Hall", "709 m", "From 2000 m to 5000 m",
				"Air quality station Lake Park", "2.95 km", "Air quality station Ring Road", "3.69 km"), rows(screen));
		// Only the first three texts are compared, so anything the dialog shows after the measures
		// does not affect the test.
		List<String> shown = tapRow(this, screen, "Air quality station Ring Road");
		assertEquals(Arrays.asList("Air quality station Ring Road", "NO2 hourly mean: 52 ug/m3", "CO 8-hour mean: 0.9 mg/m3"),
				shown.subList(0, 3));
	}

	@Test
	public void bikeSharingStationsShowFreeBikesAndDocks() throws Exception {
		Activity screen = open("Bike sharing");
		// Bike rows add a third text, free bikes and then free docks over all docks; 16 bikes with
		// 0/16 docks free means every dock is taken.
		assertEquals(Arrays.asList("From 500 m to 1000 m", "Bike Station Town Hall", "699 m", "16 bikes, 0/16 docks free",
				"From 2000 m to 5000 m", "Bike Station Campus", "2.35 km", "9 bikes, 15/24 docks free", "Bike Station Harbour", "2.57 km",
				"13 bikes, 7/20 docks free", "Bike Station Lido", "3.58 km", "7 bikes, 5/12 docks free"), rows(screen));
		assertEquals(Arrays.asList("Bike Station Campus", "Free docks: 15 of 24", "Bikes available: 9", "Bike day pass: 4.50 EUR",
				"Operator: Lakeside Bike Share", "Report a problem"), tapRow(this, screen, "Bike Station Campus"));
	}

	@Test
	public void chargingStationsListNearestFirstAndOpenOnTheMap() throws Exception {
		Activity screen = open("Charging stations");
		// Two stations round to the same 2.45 km, and the test fixes the order in which the list
		// gives them.
		assertEquals(Arrays.asList("From 500 m to 1000 m", "Town Hall fast charger", "819 m", "From 2000 m to 5000 m",
				"Harbour Multi-storey chargers", "2.45 km", "Campus charging point", "2.45 km", "North Interchange chargers", "3.54 km"),
				rows(screen));
		assertEquals(Arrays.asList("Town Hall fast charger", "Report a problem"), tapRow(this, screen, "Town Hall fast charger"));
		// The map button sits inside the detail dialog, so it is found on the newest dialog rather
		// than on the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.charging_station_details__map).performClick();
		Activity map = next();
		// next() follows the activity the click started, and its map must carry a marker titled
		// with the tapped station.
		assertTrue(markers(map).contains("Town Hall fast charger"));
		// Zoomed out below the stations' zoom (13), the map is emptied, and so is the record of its markers.
		for (float zoom : new float[] { 12, 11 })
			map((FragmentActivity) map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.4642, 9.19), zoom));
		assertFalse(markers(map).contains("Town Hall fast charger"));
		// The check reaches past the map into SimplePoi's shared instance, so its record of the
		// stations' markers must be empty as well as the map.
		assertTrue(SimplePoi.getInstance().chargingStations.markers.isEmpty());
	}

	@Test
	public void trainStationsShowTheirAddressAndLink() throws Exception {
		Activity screen = open("Train stations");
		assertEquals(Arrays.asList("From 1000 m to 2000 m", "Lakeside Central", "1.75 km", "From 2000 m to 5000 m", "Lakeside University",
				"2.59 km", "Lakeside Harbour", "2.75 km"), rows(screen));
		assertEquals(Arrays.asList("Lakeside Harbour", "Harbour Road 1", "Tap for more information",
				"https://trains.example.org/stations/lakeside-harbour"), tapRow(this, screen, "Lakeside Harbour"));
	}

	@Test
	public void aWifiHotspotOpensTheMapOfTheHotspots() throws Exception {
		Activity screen = open("Wi-Fi hotspots");
		assertEquals(Arrays.asList("From 500 m to 1000 m", "Public Library", "528 m", "Town Hall Square hotspot", "797 m",
				"From 1000 m to 2000 m", "Lakeside Central waiting room", "1.71 km", "From 2000 m to 5000 m", "Harbour Promenade", "2.38 km"),
				rows(screen));
		// No dialog: the hotspot opens on the map of the hotspots around it.
		assertEquals(Arrays.asList(), tapRow(this, screen, "Public Library"));
		Activity map = next();
		// The hotspot's tap starts the Wi-Fi map activity directly, which is why tapRow found no
		// dialog.
		assertTrue(map instanceof WiFiMapActivity);
		waitForIdle();
		assertEquals(4, markers(map).size());
		// The camera must sit at 45.4610, 9.1850, compared with a tolerance of 1e-6 degrees.
		assertEquals(45.4610, map((FragmentActivity) map).camera.target.latitude, 1e-6);
		assertEquals(9.1850, map((FragmentActivity) map).camera.target.longitude, 1e-6);
		// Each marker tap moves the camera and reloads the hotspots; no pin is stacked: one a
		// hotspot and the user's own.
		for (String hotspot : Arrays.asList("Town Hall Square hotspot", "Harbour Promenade")) {
			// The marker is looked up by title on each pass, since the reload after the first tap
			// may rebuild the marker list and shift the indexes.
			map((FragmentActivity) map).click(map((FragmentActivity) map).markers.get(markers(map).indexOf(hotspot)));
			waitForIdle();
		}
		// Four markers before, five after two taps: the taps add no more than one pin in all.
		assertEquals(5, markers(map).size());
	}

	@Test
	public void electronicGatesListNearestFirstAndOpenOnTheMap() throws Exception {
		Activity screen = open("Electronic gates");
		assertEquals(Arrays.asList("From 250 m to 500 m", "Gate 1 - Cathedral Street", "481 m", "From 1000 m to 2000 m",
				"Gate 3 - Bridge Road", "1.12 km", "Gate 2 - Market Street", "1.34 km"), rows(screen));
		assertEquals(Arrays.asList("Gate 2 - Market Street", "Report a problem"), tapRow(this, screen, "Gate 2 - Market Street"));
		ShadowDialog.getLatestDialog().findViewById(R.id.electronic_gate_details__map).performClick();
		// The gate dialog's map button opens a map on which the tapped gate must appear as a
		// marker.
		assertTrue(markers(next()).contains("Gate 2 - Market Street"));
	}

	@Test
	public void withoutTheBackendEachListSaysSo() throws Exception {
		// Home is opened while the backend still answers and only then is it stopped, so just the
		// screens' own loads fail.
		Home home = home();
		backend.stop();
		backend = null;
		// Each of these screens loads its first page through a task of its own.
		for (String button : new String[] { "Message signs", "Weather", "Air quality", "Bike sharing", "Train stations", "Events", "News" }) {
			// The dialog from before the tap is kept so the test can prove a new alert was raised
			// rather than reading an old one.
			Dialog before = ShadowDialog.getLatestDialog();
			tap(home, button);
			next();
			waitForIdle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(button, before, dialog);
			// Each assertion carries the button's label as its message, so a failure names the
			// screen.
			assertEquals(button, app.getString(R.string.global__no_network_connection),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.dismiss();
		}
	}
}
