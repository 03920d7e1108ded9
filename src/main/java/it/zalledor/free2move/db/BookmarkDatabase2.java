/*
 * Opens the shared database and looks up one POI bookmark by the pair of id and POI type that
 * forms the table's key. open must be called before fetchPoiBookmark.
 */
package it.zalledor.free2move.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.NumberFormat;
import java.util.Locale;

public final class BookmarkDatabase2 {
    public WidgetDbHelper dbHelper;
    public SQLiteDatabase database;
    private final Context context;

    public BookmarkDatabase2(Context context) {
        this.context = context;
    }

    public final BookmarkDatabase2 open() {
        dbHelper = new WidgetDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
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
