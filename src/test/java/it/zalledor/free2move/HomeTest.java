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

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Home: each button of the grid and each item of the menu opens its screen. */
public class HomeTest extends AppDriver {
	@Test
	public void eachGridButtonAndMenuItemOpensItsScreen() throws Exception {
		Home home = home();
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put("Stops", StopPointHome.class);
		screens.put("Parks", ParkHome.class);
		screens.put("Bike sharing", BikeSharingHome.class);
		screens.put("Traffic cameras", CamHome.class);
		screens.put("Message signs", VmsHome.class);
		screens.put("Traffic", TrafficHome.class);
		screens.put("Events", ScheduledEventHome.class);
		screens.put("Train stations", TrainStationHome.class);
		screens.put("Weather", WeatherHome.class);
		screens.put("Air quality", PollutionHome.class);
		screens.put("Wi-Fi hotspots", WiFiHome.class);
		screens.put("Charging stations", ChargingStationHome.class);
		screens.put("Electronic gates", ElectronicGateHome.class);
		screens.put("Traffic sensors", TrafficSensorHome.class);
		screens.put("Lines", LineHome.class);
		screens.put("News", NewsHome.class);
		screens.put("Traffic flow", TrafficSegmentsHome.class);
		for (Map.Entry<String, Class<?>> button : screens.entrySet()) {
			tap(home, button.getKey());
			assertEquals(button.getKey(), button.getValue(), next().getClass());
		}
		tap(home, "Journey planner");
		waitForIdle();
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag(DirectionsSettingsDialog.class.getName()));

		Map<String, Class<?>> items = new LinkedHashMap<String, Class<?>>();
		items.put("Around me", AroundMeHome.class);
		items.put("Bookmarks", BookmarksHome.class);
		items.put("Preferences", Preferences.class);
		items.put("About", About.class);
		items.put("Help", Help.class);
		for (Map.Entry<String, Class<?>> item : items.entrySet()) {
			menu(home, item.getKey());
			assertEquals(item.getKey(), item.getValue(), next().getClass());
		}
	}
}
