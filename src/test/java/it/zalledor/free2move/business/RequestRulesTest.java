/*
 * Robolectric unit tests for the rules that requests and replies rely on. They check the
 * time-based SHA-1 signature, the parsing of zoned JSON dates and of schedule times, the clipping
 * of a search circle's bounds to a city box, and the reading of a region record with its services
 * and their parameters. Each test stands alone; only the region test reads CITY.
 */
package it.zalledor.free2move.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.business.stoppoint.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every request and reply rests on: signature, dates, the city registry. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
	/**
	 * A region record in the compact form Region reads; org.json accepts its unquoted keys and
	 * single quotes. Each number differs, so the region test's assertions can tell which key fed
	 * which bound or point.
	 */
	static final String CITY = "{id:7,n:'Testville',lllat:45.0,lllng:9.0,urlat:45.2,urlng:9.3,lulat:45.1,lulng:9.1,"
			+ "ss:[{sn:'ParkList',url:'http://localhost/ParkList'},"
			+ "{sn:'UserNotificationInsert',url:'http://localhost/Insert',pp:[{k:'UserNotificationSendDelay',v:'60'}]}]}";

	/**
	 * Rebuilds the signature independently: epoch seconds are rounded to the nearest multiple of
	 * 900, and the password is appended before hashing. For example, 1000 s gives 1000/900 = 1.11,
	 * which rounds to 1, so "900secret" is hashed.
	 */
	private static String expectedSignature(long epochSeconds, String password) throws Exception {
		return SignatureUtils.sha1Hex(Math.round(epochSeconds / 900.0) * 900 + password);
	}

	@Test
	public void signatureHashesTheQuarterHourBeforeThePassword() throws Exception {
		// The clock is read on both sides of the call because a quarter-hour boundary may fall
		// between them; the signature must then equal one of the two expected values.
		long before = System.currentTimeMillis() / 1000;
		String signature = SignatureUtils.computeTimeSignature("secret");
		long after = System.currentTimeMillis() / 1000;
		// SHA-1 yields 160 bits, which is 40 hex characters.
		assertEquals(40, signature.length());
		assertTrue(Arrays.asList(expectedSignature(before, "secret"), expectedSignature(after, "secret")).contains(signature));
		// The password must take part in the hash: the same quarter hour with another password
		// must give another signature.
		assertTrue(!signature.equals(SignatureUtils.computeTimeSignature("other")));
	}

	@Test
	public void repliesCarryZonedJsonDatesAndTimesAfterUtcMidnight() throws Exception {
		// The start uses the /Date(ms+zone)/ form; e is explicitly null, so endDate must come back
		// null rather than fail.
		ScheduledEvent event = ScheduledEvent.parseAll("[{id:'e1',x:9.1,y:45.1,desc:'Fair',ty:1,n:'e1',"
				+ "s:'/Date(1700000000000+0100)/',e:null,l:'Square',p:'555'}]").get(0);
		// The zone suffix is dropped, not applied.
		assertEquals(1700000000000L, event.startDate.getTime());
		assertNull(event.endDate);

		// The row's d of 3600000 ms and t of " 01:00 " both stand for one hour. The assertions
		// require the date to be today's UTC midnight plus one hour, and the time to be trimmed.
		ArrayList<Schedule> schedules = Schedule.parseList(new JSONArray("[{n:'4',rid:'r4',d:3600000,t:' 01:00 ',r:false}]"));
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(schedules.get(0).date);
		assertEquals(1, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, c.get(Calendar.MINUTE));
		assertEquals(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
		assertEquals("01:00", schedules.get(0).time);
	}

	@Test
	public void aSearchCircleNearTheCityEdgeStaysInsideTheCity() {
		// The city box spans 45.0 to 45.2 north and 9.0 to 9.3 east.
		LatLngBounds city = new LatLngBounds(new LatLng(45.0, 9.0), new LatLng(45.2, 9.3));
		// The centre lies 0.01 degrees from the north-east corner. A 5000 m radius reaches about
		// 0.045 degrees of latitude, so the box is clipped to the corner there. The south-west
		// side stays inside: roughly 9.29 - 0.064 gives about 9.23, which is above 9.2.
		LatLngBounds area = GeoUtils.clipCircleBounds(new LatLng(45.19, 9.29), 5000, city);
		assertEquals(9.3, area.northeast.longitude, 0);
		assertEquals(45.2, area.northeast.latitude, 0);
		assertTrue(area.southwest.longitude > 9.2 && area.southwest.latitude > 45.1);
		// The mirror case at the south-west corner: that side must be clipped to the city's own
		// corner.
		area = GeoUtils.clipCircleBounds(new LatLng(45.01, 9.01), 5000, city);
		assertEquals(9.0, area.southwest.longitude, 0);
		assertEquals(45.0, area.southwest.latitude, 0);
	}

	@Test
	public void regionParsesBoundsAndFindsSourcesAndTheirParams() throws Exception {
		Region city = new Region(new JSONObject(CITY));
		assertEquals("Testville", city.name);
		assertEquals(45.0, city.bounds.southwest.latitude, 0);
		assertEquals(9.3, city.bounds.northeast.longitude, 0);
		assertEquals(9.1, city.location.longitude, 0);
		assertEquals("http://localhost/ParkList", city.getService("ParkList").url);
		// An unknown service name yields null, not an exception; the same holds for an unknown
		// parameter below.
		assertNull(city.getService("CamList"));
		assertEquals("60", city.getService("UserNotificationInsert").findParam("UserNotificationSendDelay").value);
		assertNull(city.getService("UserNotificationInsert").findParam("Other"));
	}
}
