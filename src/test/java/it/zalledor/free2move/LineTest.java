package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import it.zalledor.free2move.stoppoint.StopPointActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Lines and routes: a line's route lists its stops in order. */
public class LineTest extends AppDriver {
	@Test
	public void aRouteOfALineListsItsStopsInOrder() throws Exception {
		tap(home(), "Lines");
		Activity lines = next();
		waitForIdle();
		tap(lines, "Harbour Station - Lakeside Hospital");
		Activity route = next();
		assertEquals(StopPointActivity.class, route.getClass());
		waitForIdle();
		// lines.json: route L1-N of line 1.
		List<String> stops = Arrays.asList("Harbour Station", "Market Square", "Town Hall", "Lakeside Hospital");
		List<String> shown = new ArrayList<String>(screen(route));
		shown.retainAll(stops);
		assertEquals(stops, shown);
	}
}
