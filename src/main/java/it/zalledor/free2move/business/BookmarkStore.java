/*
 * Reads and deletes point-of-interest bookmarks kept in a local database table. Each public call
 * opens a fresh database connection and closes it in a finally block, so no connection stays open
 * between calls. Loading filters rows by type code and by the current city's bounds from the app
 * settings, then turns each row into a point object whose class depends on the type code.
 */
package it.zalledor.free2move.business;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.vms.Vms;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class BookmarkStore {

	protected BookmarkDatabase dbHelper;
	private Context context;

	/**
	 * Reused by loadBookmarks and closed in its finally block when set.
	 */
	protected Cursor cursor;

	public BookmarkStore(Context context) {
		this.context = context;
	}

	private void openDatabase() {
		dbHelper = new BookmarkDatabase(this.context);
		dbHelper.open();
	}

	private void closeDatabase() {
		if (dbHelper != null) {
			dbHelper.dbHelper.close();
		}
	}

	/**
	 * Returns an empty list when the query fails. If a row fails partway through, the catch
	 * returns the rows read so far, and the finally still closes the cursor and the database.
	 */
	public final ArrayList<BasePOI> loadBookmarks(int poiType) {
		ArrayList<BasePOI> data = new ArrayList<BasePOI>();
		try {
			openDatabase();
			// Only bookmarks of the given type inside the current region's bounds
			LatLngBounds regionBounds = AppSettings.getInstance(context).getCurrentCity().bounds;
			// Locale.US keeps a dot as the decimal separator in the query arguments. The default
			// instance shows at most three fraction digits, so a bound of 45.07049 is sent as
			// "45.07". All values here stay below 1000, so no grouping commas appear.
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			String[] columns = {"_id", "POIType", "DisplayName", "Latitude", "Longitude"};
			// The comparisons are strict, so a bookmark lying exactly on the region border is left
			// out.
			String selection = String.format(Locale.US, "%s=? AND %s>? AND %s<? AND %s>? AND %s<?", "POIType", "Latitude",
					"Latitude", "Longitude", "Longitude");
			String[] selectionArgs = {format.format(poiType), format.format(regionBounds.southwest.latitude),
					format.format(regionBounds.northeast.latitude), format.format(regionBounds.southwest.longitude),
					format.format(regionBounds.northeast.longitude)};
			// Newest update first; rows with equal update times are ordered alphabetically by
			// name.
			String orderBy = String.format("%s DESC, %s", "LastUpdate", "DisplayName");
			cursor = dbHelper.database.query(true, "POIBookmarks", columns, selection, selectionArgs, null, null, orderBy, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
				double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				double lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				BaseGeoPOI poi;
				// Types 1 and 8 both build a Park, and 108, 139 and 140 all build a GenericGeoPOI.
				switch (poiType) {
					case 0:
						poi = new StopPoint(id, new LatLng(lat, lon), displayName);
						break;
					case 1:
						poi = new Park(id, new LatLng(lat, lon), displayName);
						break;
					case 5:
						poi = new Vms(id, new LatLng(lat, lon), displayName);
						break;
					case 8:
						poi = new Park(id, new LatLng(lat, lon), displayName);
						break;
					case 108:
						poi = new GenericGeoPOI(id, new LatLng(lat, lon), displayName);
						break;
					case 139:
						poi = new GenericGeoPOI(id, new LatLng(lat, lon), displayName);
						break;
					case 140:
						poi = new GenericGeoPOI(id, new LatLng(lat, lon), displayName);
						break;
					default:
						poi = null;
						break;
				}
				data.add(poi);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			closeDatabase();
		}

		return data;
	}

	/**
	 * Deletes only the row matching both the id and the type code, so the same id saved under
	 * another type stays. Failures are printed and swallowed, and the finally closes the helper
	 * whether or not the delete ran.
	 */
	public final void deleteBookmark(String idPOI, int poiType) {
		try {
			openDatabase();
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			String whereClause = String.format(Locale.US, "%s=? AND %s=?", "_id", "POIType");
			String[] whereArgs = {idPOI, format.format(poiType)};
			dbHelper.database.delete("POIBookmarks", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (dbHelper != null) {
				dbHelper.dbHelper.close();
			}
		}
	}
}
