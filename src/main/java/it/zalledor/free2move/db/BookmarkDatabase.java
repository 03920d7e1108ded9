/*
 * Opens the app's shared SQLite database through WidgetDbHelper and reads one camera bookmark by
 * id. Call open first, because fetchCamBookmark queries the database field that open assigns.
 */
package it.zalledor.free2move.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public final class BookmarkDatabase {
    public WidgetDbHelper dbHelper;
    public SQLiteDatabase database;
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
}
