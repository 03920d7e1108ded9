/*
 * Reads and deletes camera bookmarks in the local CamBookmarks table. Each public call opens a new
 * BookmarkDatabase, runs one query or delete, and closes the helper in finally, so no connection
 * stays open between calls. loadBookmarks keeps only rows strictly inside the current city's
 * bounds and builds a Cam from each row. Errors are printed and swallowed, so a failure gives an
 * empty or partly filled list instead of an exception.
 */
package it.zalledor.free2move.business.cam;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.db.BookmarkDatabase;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class CamBookmarkStore {
	/**
	 * openDb sets this field and replaces it on every call; it stays null until the first open,
	 * which is why the close paths check for null.
	 */
	protected BookmarkDatabase db;
    private Cursor cursor;
	private Context context;
	
	public CamBookmarkStore(Context context) {
		this.context = context;
	}
	
	/**
	 * Must run before any use of db.database.
	 */
	private void openDb() {
        this.db = new BookmarkDatabase(this.context);
        this.db.open();
	}
	
	private void closeDb() {
        if (this.db != null) {
            this.db.dbHelper.close();
        }
	}

	public final ArrayList<Cam> loadBookmarks() {
		ArrayList<Cam> items = new ArrayList<Cam>();
		try {
			this.openDb();
			// The bounds come from the app-wide current city, so the result depends on which city
			// is selected when the method is called.
			LatLngBounds bounds = AppSettings.getInstance(this.context).getCurrentCity().bounds;
			// Locale.US gives a dot as the decimal separator whatever the device locale. The
			// default instance rounds to three fraction digits, so 45.46789 becomes "45.468".
			NumberFormat format = NumberFormat.getInstance(Locale.US);
			String[] cols = new String[] { "_id", "DisplayName", "Latitude", "Longitude", "Url" };
			// The comparisons are strict, so a bookmark lying exactly on an edge is excluded. The
			// four ? placeholders take, in order, south latitude, north latitude, west longitude
			// and east longitude.
			String where = String.format(Locale.US, "%s>? AND %s<? AND %s>? AND %s<?", "Latitude", "Latitude", "Longitude", "Longitude");
			String[] args = new String[] {
					format.format(bounds.southwest.latitude),
					format.format(bounds.northeast.latitude),
					format.format(bounds.southwest.longitude),
					format.format(bounds.northeast.longitude) };
			// The most recently updated bookmarks come first, with ties broken by name.
			String orderBy = String.format("%s DESC, %s", "LastUpdate", "DisplayName");
			// distinct=true drops duplicate rows, and no row limit is applied.
			this.cursor = this.db.database.query(true, "CamBookmarks", cols, where, args, null, null, orderBy, null);
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs and an empty list is returned.
			this.cursor.moveToFirst();
            while (!this.cursor.isAfterLast()) {
                    String id = this.cursor.getString(this.cursor.getColumnIndex("_id"));
                    String text = this.cursor.getString(this.cursor.getColumnIndex("DisplayName"));
                    double lat = this.cursor.getDouble(this.cursor.getColumnIndex("Latitude"));
                    double lng = this.cursor.getDouble(this.cursor.getColumnIndex("Longitude"));
                    String url = this.cursor.getString(this.cursor.getColumnIndex("Url"));

                    Cam cam = new Cam(id, new LatLng(lat, lng), text, url);
                    items.add(cam);
                    this.cursor.moveToNext();
            }
        } catch (Exception ex) {
        	String tag = this.getClass().getName();
            String msg = ex.getMessage();
            ex.printStackTrace();
        } finally {
            // This cleanup runs on both success and failure.
            if (this.cursor != null) {
                    this.cursor.close();
            }
            this.closeDb();
        }
		return items;
	}

	/**
	 * Errors are only logged, so a failed delete cannot be told apart from a successful one.
	 */
	public final void deleteBookmark(String id) {
		// Rows are matched on _id equality, so an unknown id deletes nothing.
		try {
			this.openDb();
			String where = String.format(Locale.US, "%s=?", "_id");
			String[] args = new String[] { id };
			this.db.database.delete("CamBookmarks", where, args);
        } catch (Exception ex) {
        	String tag = this.getClass().getName();
            String msg = ex.getMessage();
            ex.printStackTrace();
        } finally {
        	if (this.db != null) {
                this.db.dbHelper.close();
            }
        }
    }
}
