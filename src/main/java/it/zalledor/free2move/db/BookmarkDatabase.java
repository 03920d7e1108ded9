/*
 * Opens the app's shared SQLite database through WidgetDbHelper and reads one camera bookmark by
 * id, or looks up one POI bookmark by the pair of id and POI type that forms the table's key. Call
 * open first, because the lookups query the database field that open assigns. It also holds a
 * US-locale number formatter.
 */
package it.zalledor.free2move.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.NumberFormat;
import java.util.Locale;

public final class BookmarkDatabase {
    public WidgetDbHelper dbHelper;
    public SQLiteDatabase database;
    public NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private final Context context;

    public BookmarkDatabase(Context context) {
        this.context = context;
    }

    public final BookmarkDatabase open() {
        dbHelper = new WidgetDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public final Cursor fetchCamBookmark(String id) {
        String[] columns = {"_id", "DisplayName", "Latitude", "Longitude", "Url"};
        String selection = String.format(Locale.US, "%s=?", "_id");
        String[] selectionArgs = {id};
        // The id is bound as a query argument. The caller owns the returned cursor and must close
        // it.
        return database.query(true, "CamBookmarks", columns, selection, selectionArgs, null, null, null, null);
    }

    public final Cursor fetchPoiBookmark(String id, int poiType) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        String.format("Id: %s - Ty: %d", id, Integer.valueOf(poiType));
        String[] columns = {"_id", "DisplayName", "Latitude", "Longitude"};
        String selection = String.format(Locale.US, "%s=? AND %s=?", "_id", "POIType");
        // The type is formatted with a fixed US NumberFormat, so the argument string does not
        // depend on the device locale. The returned cursor belongs to the caller.
        String[] selectionArgs = {id, numberFormat.format(poiType)};
        return database.query(true, "POIBookmarks", columns, selection, selectionArgs, null, null, null, null);
    }
}
