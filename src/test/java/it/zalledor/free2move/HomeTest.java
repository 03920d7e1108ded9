/*
 * Walks Home's grid and options menu, checking that each listed label starts the expected activity
 * class, and that the journey planner opens a dialog fragment on Home instead. Each table row
 * pairs a visible label with the class next() must return, and each pair is checked on its own
 * tap.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import it.zalledor.free2move.bikesharing.BikeSharingHome;
import it.zalledor.free2move.cam.CamHome;
import it.zalledor.free2move.chargingstation.ChargingStationHome;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.free2move.electronicgate.ElectronicGateHome;
import it.zalledor.free2move.news.NewsHome;
import it.zalledor.free2move.park.ParkHome;
import it.zalledor.free2move.pollution.PollutionHome;
import it.zalledor.free2move.scheduledvent.ScheduledEventHome;
import it.zalledor.free2move.stoppoint.LineHome;
import it.zalledor.free2move.stoppoint.StopPointHome;
import it.zalledor.free2move.traffic.TrafficHome;
import it.zalledor.free2move.trafficsegments.TrafficSegmentsHome;
import it.zalledor.free2move.trafficsensor.TrafficSensorHome;
import it.zalledor.free2move.trainstation.TrainStationHome;
import it.zalledor.free2move.vms.VmsHome;
import it.zalledor.free2move.weather.WeatherHome;
import it.zalledor.free2move.wifi.WiFiHome;

import org.junit.Test;

/** Home: each button of the grid and each item of the menu opens its screen. */
public class HomeTest extends AppDriver {
	@Test
	public void eachGridButtonAndMenuItemOpensItsScreen() throws Exception {
		Home home = home();
		// Each label leads to an activity; the journey planner is left out of this table because
		// it opens none.
		Object[][] screens = { { "Stops", StopPointHome.class }, { "Parks", ParkHome.class }, { "Bike sharing", BikeSharingHome.class },
				{ "Traffic cameras", CamHome.class }, { "Message signs", VmsHome.class }, { "Traffic", TrafficHome.class },
				{ "Events", ScheduledEventHome.class }, { "Train stations", TrainStationHome.class }, { "Weather", WeatherHome.class },
				{ "Air quality", PollutionHome.class }, { "Wi-Fi hotspots", WiFiHome.class },
				{ "Charging stations", ChargingStationHome.class }, { "Electronic gates", ElectronicGateHome.class },
				{ "Traffic sensors", TrafficSensorHome.class }, { "Lines", LineHome.class }, { "News", NewsHome.class },
				{ "Traffic flow", TrafficSegmentsHome.class } };
		for (Object[] button : screens) {
			tap(home, (String) button[0]);
			// The label is the assertion message, so a failure names the button.
			assertEquals((String) button[0], button[1], next().getClass());
		}
		tap(home, "Journey planner");
		// The planner's dialog is a fragment on Home itself; idling lets its transaction commit
		// before it is looked up by its class-name tag.
		waitForIdle();
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag(DirectionsSettingsDialog.class.getName()));

		Object[][] items = { { "Around me", AroundMeHome.class }, { "Bookmarks", BookmarksHome.class },
				{ "Preferences", Preferences.class }, { "About", About.class }, { "Help", Help.class } };
		for (Object[] item : items) {
			// Menu items are picked by their title like the grid buttons, and each must start the
			// paired activity.
			menu(home, (String) item[0]);
			assertEquals((String) item[0], item[1], next().getClass());
		}
	}
}
