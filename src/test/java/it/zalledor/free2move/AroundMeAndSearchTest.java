package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalledor.free2move.business.PoiGroup;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.stoppoint.LineHome;
import it.zalledor.freetomove.tiemme.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Around me (each category's count near the fix, a child's dialog) and the global search box. */
public class AroundMeAndSearchTest extends ScreenSteps {
	/**
	 * This is the fix used by the Around me test, and near() measures against the same point.
	 */
	private static final double LAT = 45.465, LNG = 9.18;

	/** How many of the items lie in the square that the default 1000 m circle around the fix spans. */
	private static int near(JSONArray items, int bikes) throws Exception {
		// The half side is 1000/√2 ≈ 707 m over an Earth radius of 6378000 m, about 1.109e-4 rad
		// or 0.00635° of latitude. Longitude degrees shrink with cos(45.465°) ≈ 0.7014, so dLng ≈
		// 0.00906°.
		double half = 1000 / Math.sqrt(2) / 6378000, dLat = Math.toDegrees(half), dLng = dLat / Math.cos(Math.toRadians(LAT));
		int n = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			// With bikes set to -1 every item counts. With 1, only items whose "ty" is 4096 count,
			// and with 0 only the others count; an item without "ty" reads as 0.
			if (Math.abs(o.getDouble("lat") - LAT) < dLat && Math.abs(o.getDouble("lng") - LNG) < dLng
					&& (bikes < 0 || (o.optInt("ty") == 4096) == (bikes == 1)))
				n++;
		}
		return n;
	}

	private static int rank(String group) {
		// The group is found through indexOf with a new PoiGroup of that name. If no stored group
		// matches, indexOf gives -1 and get throws.
		return SimplePoi.getInstance().searchResults.get(SimplePoi.getInstance().searchResults.indexOf(new PoiGroup(group))).rank;
	}

	@Test
	public void aroundMeCountsEachCategoryNearTheFixAndOpensAChildsDialog() throws Exception {
		// The fix is moved before the screen opens, so the app searches around the same point that
		// near() uses.
		fix(LAT, LNG);
		AroundMeHome around = (AroundMeHome) menu(start(), 5);
		waitForIdle();
		assertEquals(near(data("stops"), -1), rank("StopCount"));
		assertEquals(near(data("parks"), 0), rank("ParkCount"));
		assertEquals(near(data("parks"), 1), rank("BikeSharingCount"));
		assertEquals(near(data("cams"), -1), rank("CamCount"));
		assertEquals(near(data("traffic"), -1), rank("TrafficTypeCount"));
		// The test data must put exactly one park inside the square, and the group label shown
		// below depends on this.
		assertEquals(1, rank("ParkCount"));

		ExpandableListView list = around.listFragment.listView;
		int parks = SimplePoi.getInstance().searchResults.indexOf(new PoiGroup("ParkCount"));
		assertTrue(text(list.getExpandableListAdapter().getGroupView(parks, false, null, list)).contains("Parks (1)"));
		// Clicking the group row expands it, and its children only get flat list positions after
		// that.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(parks)), 0);
		waitForIdle();
		int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(parks, 0));
		// The child's own view is passed with the click, so the list's item handler opens the park
		// dialog.
		list.performItemClick(list.getAdapter().getView(child, null, list), child, 0);
		waitForIdle();
		JSONObject park = find(data("parks"), "n", "Town Hall Underground");
		String shown = text(dialog(around, "dialog").getDialog().getWindow().getDecorView());
		// The dialog must show the park's live free and total places, formatted by the same string
		// resource.
		assertTrue(shown, shown.contains(app.getString(R.string.park__capacity, park.getInt("free"), park.getInt("capacity"))));
	}

	private static void pick(ListView suggestions, Class<?> kind, String label) {
		// A suggestion must match both the item type and the shown label, because several kinds of
		// suggestion can share a text.
		for (int i = 0; i < suggestions.getCount(); i++)
			if (kind.isInstance(suggestions.getItemAtPosition(i))
					&& ((TextView) suggestions.getAdapter().getView(i, null, suggestions)).getText().toString().equals(label)) {
				// The position is passed as the id too, and no view is passed with the click.
				suggestions.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no " + kind.getSimpleName() + " " + label + " offered");
	}

	@Test
	public void eachKindOfSuggestionLeadsToItsResult() throws Exception {
		Home home = start();
		pick(suggest(home.searchField, "Harbour"), Park.class, "Harbour Multi-storey");
		waitForIdle();
		dialog(home, "dialog");
		// Picking the park suggestion must also set it as the selected park.
		assertEquals("p1", SimplePoi.getInstance().parks.selected.getPoiId());

		pick(suggest(home.searchField, "Market"), StopPoint.class, "Market Square");
		waitForIdle();
		assertEquals("lk-102", SimplePoi.getInstance().stopPoints.selected.getPoiId());
		assertTrue(text(dialog(home, "dialog").getDialog().getWindow().getDecorView()).contains("Market Square"));

		ListView lines = suggest(home.searchField, "Campus");
		// The spinner stops once the lines have come.
		assertEquals(View.GONE, ((View) home.searchField.getParent()).findViewById(R.id.autocomplete__progress).getVisibility());
		pick(lines, Line.class, "M1");
		waitForIdle();
		assertTrue(next() instanceof LineHome);
		// The line comes from the second element of the shared line results.
		Line line = SimplePoi.getInstance().lines.results.second.get(0);
		assertEquals("M1", line.getPoiId());
		assertEquals(2, line.routes.size());

		pick(suggest(home.searchField, "Clinic"), Address.class, "Clinic Lane");
		assertTrue(next() instanceof AroundMeHome);
		// An address suggestion moves the current position to the geocoded point and its label
		// before Around me opens.
		assertEquals(45.4768, AppSettings.getInstance(app).currentPosition.position.latitude, 1e-9);
		assertEquals("Clinic Lane", AppSettings.getInstance(app).currentPosition.label);
	}

	@Test
	public void anUnknownNameIsOfferedNothingAndAMissingBackendAnswersNoNetwork() throws Exception {
		Home home = start();
		// A name with no match gives an empty list and no error dialog.
		assertEquals(0, suggest(home.searchField, "Nowhere Lane").getCount());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

		backend.stop();
		backend = null;
		// With the backend gone, any offered suggestion must be a geocoder Address, and the failed
		// request still shows the no-network dialog.
		ListView offered = suggest(home.searchField, "Harbour");
		for (int i = 0; i < offered.getCount(); i++)
			assertTrue(offered.getItemAtPosition(i) instanceof Address);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.global__no_network_connection),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
