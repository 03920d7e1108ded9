/*
 * Holds an opened handle to the shared database plus a US-locale number formatter. open creates
 * the helper and fills dbHelper and database, and must run before either field is used.
 */
package it.zalledor.free2move.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.NumberFormat;
import java.util.Locale;

public final class BookmarkDatabase3 {
    public WidgetDbHelper dbHelper;
    public SQLiteDatabase database;
    public NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private final Context context;

    public BookmarkDatabase3(Context context) {
        this.context = context;
    }

    public final BookmarkDatabase3 open() {
        this.dbHelper = new WidgetDbHelper(this.context);
        this.database = this.dbHelper.getWritableDatabase();
        return this;
    }
}
