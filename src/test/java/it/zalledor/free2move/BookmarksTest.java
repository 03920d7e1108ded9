/*
 * Saves POI bookmarks straight into the database and reads them back through BookmarkStore under a
 * one-city setup. Before the store is used, the current city must be set, and the test's own
 * database connection must be opened and then closed. The test checks that only bookmarks of the
 * asked type inside the city's bounds come back, and that a deletion removes only the matching
 * type.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.BookmarkStore;
import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.db.BookmarkDatabase;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	/** Saves a POI bookmark the way the detail dialogs do. */
	private static void save(BookmarkDatabase db, String id, String name, int type, double lat, double lon) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("DisplayName", name);
		// POIType is the type value that later lookups and loads filter on.
		values.put("POIType", type);
		values.put("Latitude", lat);
		values.put("Longitude", lon);
		values.put("LastUpdate", System.currentTimeMillis());
		db.database.insert("POIBookmarks", null, values);
	}

	@Test
	public void aSavedParkIsReadBackInsideTheCurrentCityAndDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppSettings settings = AppSettings.getInstance(app);
		settings.cities = new ArrayList<Region>();
		// The city spans latitude 45.0 to 45.2 and longitude 9.0 to 9.3, so p1 at 45.1 lies inside
		// it and p2 at 46.1 lies outside.
		settings.cities.add(new Region(new JSONObject(
				"{id:7,n:'Testville',lllat:45.0,lllng:9.0,urlat:45.2,urlng:9.3,lulat:45.1,lulng:9.1,ss:[]}")));
		settings.saveCurrentCity(7);

		BookmarkDatabase db = new BookmarkDatabase(app).open();
		save(db, "p1", "Central park", 1, 45.1, 9.1);
		save(db, "p2", "Far park", 1, 46.1, 9.1);
		save(db, "s1", "Stop", 0, 45.1, 9.1);
		// The lookup uses both the id and the type.
		Cursor saved = db.fetchPoiBookmark("p1", 1);
		assertEquals(1, saved.getCount());
		saved.close();
		// The test's own connection is closed before BookmarkStore opens the database again.
		db.dbHelper.close();

		ArrayList<BasePOI> parks = new BookmarkStore(app).loadBookmarks(1);
		// Only p1 should come back: p2 lies outside the city, and s1 has type 0.
		assertEquals(1, parks.size());
		assertTrue(parks.get(0) instanceof Park);
		assertEquals("p1", parks.get(0).getPoiId());
		// The park is rebuilt from the stored row, so the saved display name becomes its name.
		assertEquals("Central park", ((Park) parks.get(0)).name);

		new BookmarkStore(app).deleteBookmark("p1", 1);
		assertTrue(new BookmarkStore(app).loadBookmarks(1).isEmpty());
		// Deleting p1 with type 1 must leave the type 0 bookmark s1 in place.
		assertEquals(1, new BookmarkStore(app).loadBookmarks(0).size());
	}
}
