package it.zalledor.free2move.widget.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.db.WidgetDbHelper;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Wraps the Widgets table, one row per placed widget, keyed by the AppWidget id in _id. Call
 * open() before any other method.
 */
public final class WidgetStore {
    private final Context context;
    public WidgetDbHelper dbHelper;
    public SQLiteDatabase database;

    public WidgetStore(Context context) {
        this.context = context;
    }

    /**
     * Inserts a row into the Widgets table
     *
     * @param widgetId the widget identifier
     * @param poiId    the park identifier
     * @param name     the name
     * @param poiType  the poi type
     * @param location the location (lat, long)
     * @return the inserted row Id
     */
    public final long insertWidget(int widgetId, String poiId, String name, int poiType, LatLng location) {
        ContentValues values = new ContentValues();
        // The row id is the widget id itself, so one widget can hold only one row; a second insert
        // with the same id conflicts on _id.
        values.put("_id", widgetId);
        values.put("POIId", poiId);
        values.put("Name", name);
        values.put("POIType", poiType);
        values.put("Latitude", location.latitude);
        values.put("Longitude", location.longitude);

        // Returns -1 when SQLite rejects the row, for example on a duplicate widget id; callers
        // here ignore the result.
        return database.insert("Widgets", null, values);
    }

    /**
     * Opens the database
     *
     * @return the WidgetStore instance (allow the function chaining)
     */
    public final WidgetStore open() {
        // A new helper is made on every call, so each open() should be paired with a close of
        // dbHelper to avoid leaking connections.
        dbHelper = new WidgetDbHelper(this.context);
        database = dbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Returns true only when at least one row matched the widget id; an unknown id returns false.
     */
    public final boolean deleteWidget(int widgetId) {
        NumberFormat fmt = NumberFormat.getInstance(Locale.US);
        fmt.setGroupingUsed(false);
        String whereClause = String.format(Locale.US, "%s=?", "_id");
        // The id is formatted with US digits so the bound argument matches the integer key in any
        // locale. For example, 1234 stays "1234" because grouping is off.
        String[] whereArgs = new String[]{fmt.format(widgetId)};

        int deletedRows = database.delete("Widgets", whereClause, whereArgs);

        return deletedRows > 0 ? true : false;
    }

    public final Cursor queryWidget(int widgetId) {
        NumberFormat fmt = NumberFormat.getInstance(Locale.US);
        fmt.setGroupingUsed(false);
        String.format("Id: %s", widgetId);
        String[] projection = {
                "_id", "POIId", "Name", "Latitude", "Longitude"
        };
        String whereClause = String.format(Locale.US, "%s=?", "_id");
        String[] whereArgs = new String[]{fmt.format(widgetId)};
        // DISTINCT is harmless here because _id is unique, so at most one row comes back. The
        // caller owns the cursor and must close it.
        Cursor cursor = database.query(
                true,             // Distinct
                "Widgets",        // Table Name
                projection,       // The array of columns to return (pass null to get all)
                whereClause,      // The columns for the where clause
                whereArgs,        // The values for the where clause
                null,             // don't group the rows
                null,             // don't filter by row groups
                null,             // The sort order
                null
        );
        return cursor;
    }

}
