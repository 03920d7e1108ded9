/*
 * Sends one request of each kind through the app's task classes to a local backend on port 8765,
 * started before and stopped after each test. Each task is subclassed so that its result is stored
 * in an AtomicReference. await then polls that reference while idling the main looper, since
 * onPostExecute and onResults run there. Signatures come from SignatureUtils with a fixed key, and
 * a wrong signature is expected to be refused.
 */
package it.zalledor.free2move.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import backend.Backend;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.cam.CamListTask;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkDetailTask;
import it.zalledor.free2move.business.stoppoint.StopListBoundsTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.traffic.TrafficReport;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.business.vms.VmsListTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One request of each kind through the app's task classes, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestsTest {
	static final String URL = "http://localhost:8765/";
	/**
	 * The bounds span 45.40 to 45.52 north and 9.10 to 9.26 east, with CENTRE inside them as the
	 * point that distances are measured from.
	 */
	static final LatLngBounds CITY = new LatLngBounds(new LatLng(45.40, 9.10), new LatLng(45.52, 9.26));
	static final LatLng CENTRE = new LatLng(45.46, 9.18);
	private Backend backend;

	@Before
	public void startBackend() {
		backend = Backend.start(Backend.PORT);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	static String signature() {
		// The signature is computed each time it is called, since it depends on the time.
		return SignatureUtils.computeTimeSignature("f2m-test-key");
	}

	/** Waits for a task's result to reach the main thread, as the UI gets it. */
	static <T> T await(AtomicReference<T> result) throws InterruptedException {
		// The loop polls at most 100 times, 50 ms apart, so it waits up to 5 s; on timeout it
		// returns null and the caller's asserts fail.
		for (int i = 0; i < 100 && result.get() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result.get();
	}

	@Test
	public void listInBoundsIsSortedByDistanceAndCapped() throws Exception {
		final AtomicReference<ArrayList<StopPoint>> result = new AtomicReference<ArrayList<StopPoint>>();
		new StopListBoundsTask(CITY, URL + "StopList", CENTRE, 3, false, signature()) {
			@Override
			protected void onPostExecute(Object stops) {
				result.set((ArrayList<StopPoint>) stops);
			}

			@Override
			protected void runSearch() {
			}
		}.execute();
		ArrayList<StopPoint> stops = await(result);
		// A cap of 3 must give exactly 3 stops, in order of distance that does not decrease.
		assertEquals(3, stops.size());
		assertTrue(stops.get(0).getDistance() <= stops.get(1).getDistance());
		assertTrue(stops.get(1).getDistance() <= stops.get(2).getDistance());
	}

	@Test
	public void countMatchesTheListOfTheSameBounds() throws Exception {
		final AtomicReference<Integer> counted = new AtomicReference<Integer>();
		new TypedCountTask(CITY, URL + "CamCount", "CamCount", CENTRE, 50, false, signature()) {
			@Override
			protected void onPostExecute(Object n) {
				counted.set((Integer) n);
			}
		}.execute();
		final AtomicReference<ArrayList<Cam>> cams = new AtomicReference<ArrayList<Cam>>();
		new CamListTask(CITY, URL + "CamList", CENTRE, 50, false, signature()) {
			@Override
			protected void onPostExecute(Object list) {
				cams.set((ArrayList<Cam>) list);
			}

			@Override
			protected void runSearch() {
			}
		}.execute();
		assertTrue(await(counted) > 0);
		// The count and the list use the same bounds, centre and limit of 50, so the count must
		// equal the list's size.
		assertEquals(counted.get().intValue(), await(cams).size());
	}

	@Test
	public void secondPageOverPostHoldsTheRest() throws Exception {
		final AtomicReference<Pair<Integer, ArrayList<Vms>>> first = new AtomicReference<Pair<Integer, ArrayList<Vms>>>();
		final AtomicReference<Pair<Integer, ArrayList<Vms>>> second = new AtomicReference<Pair<Integer, ArrayList<Vms>>>();
		for (final AtomicReference<Pair<Integer, ArrayList<Vms>>> page : java.util.Arrays.asList(first, second))
			new VmsListTask(CITY, URL + "PagedVms", CENTRE, page == first ? 1 : 2, 2, true, signature()) {
				@Override
				protected void onResults(Pair result) {
					page.set(result);
				}

				@Override
				protected void runSearch() {
				}
			}.execute();
		int total = await(first).first;
		assertTrue(total > 2);
		assertEquals(2, first.get().second.size());
		// Page 2 holds the remainder, up to the page size: for a total of 3 it holds 1, and for a
		// total of 5 it holds 2.
		assertEquals(Math.min(2, total - 2), await(second).second.size());
		// Different first IDs show that the two pages do not start with the same item.
		assertTrue(!first.get().second.get(0).getPoiId().equals(second.get().second.get(0).getPoiId()));
	}

	@Test
	public void detailByIdAndAWrongSignatureIsRefused() throws Exception {
		final AtomicReference<Object> park = new AtomicReference<Object>();
		final AtomicReference<Object> refused = new AtomicReference<Object>();
		for (final AtomicReference<Object> r : java.util.Arrays.asList(park, refused))
			new ParkDetailTask("p1", new LatLng(45.453, 9.163), URL + "SinglePark", false, r == park ? signature() : "wrong") {
				@Override
				protected void onPostExecute(Object p) {
					// A null result is stored as "none", because await treats null as "not arrived
					// yet" and would otherwise wait out its full timeout.
					r.set(p == null ? "none" : p);
				}
			}.execute();
		assertEquals("Harbour Multi-storey", ((Park) await(park)).name);
		assertEquals("none", await(refused));
	}

	@Test
	public void aTrafficReportIsPostedAndConfirmed() throws Exception {
		TrafficReport report = new TrafficReport();
		report.apId = "test";
		report.comment = "Fallen tree";
		report.location = CENTRE;
		report.type = 2;
		JSONObject envelope = new JSONObject();
		envelope.put("session", signature());
		envelope.put("trafficFeedback", report.toJson());
		// The report is wrapped in an envelope with the session signature, and the reply must
		// confirm it with SendTrafficResult.
		JSONObject response = HttpHelper.postJson(URL + "TrafficFeedback", envelope);
		assertNotNull(response);
		assertTrue(response.getBoolean("SendTrafficResult"));
		assertEquals("Fallen tree", backend.inserts("TrafficFeedback").get(0).getString("com"));
		// The same envelope with a bad session gets a false SendTrafficResult rather than an
		// error.
		envelope.put("session", "wrong");
		assertTrue(!HttpHelper.postJson(URL + "TrafficFeedback", envelope).getBoolean("SendTrafficResult"));
		// For a request to port 1 on localhost, postJson is expected to return null.
		assertNull(HttpHelper.postJson("http://localhost:1/none", envelope));
	}
}
