/*
 * Keeps a per-service usage counter in the PreferredService table and lists services by how often
 * they were used. incrementServiceCount opens and closes the database on its own.
 * updateServiceCount and fetchServicesByCount use the database field as it is and need open to
 * have been called first.
 */
package it.zalledor.free2move.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.NumberFormat;
import java.util.Locale;

public final class ActivityTracker {
    public WidgetDbHelper dbHelper;
    private SQLiteDatabase database;
    private final Context context;

    public ActivityTracker(Context context) {
        this.context = context;
    }

    public final ActivityTracker open() {
        this.dbHelper = new WidgetDbHelper(this.context);
        this.database = this.dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Reads the current row for the id, then either rewrites it with the count plus one or inserts
     * a first row with count 1. For example, a stored count of 4 becomes 5.
     */
    public final void incrementServiceCount(int serviceId) {
        Cursor cursor = null;
        try {
            open();
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            cursor = this.database.query(true, "PreferredService", new String[]{"_id", "Count"}, String.format(Locale.US, "%s=?", new Object[]{"_id"}), new String[]{numberFormat.format(serviceId)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                updateHits(serviceId, cursor.getInt(cursor.getColumnIndex("Count")) + 1);
            } else {
                ContentValues values = new ContentValues();
                values.put("_id", Integer.valueOf(serviceId));
                values.put("Count", Integer.valueOf(1));
                values.put("LastUpdate", Long.valueOf(System.currentTimeMillis()));
                this.database.insert("PreferredService", null, values);
            }
        } catch (Exception ex) {
            // Any database error is swallowed, so a failed count never reaches the caller.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closing the helper closes the database, so other methods need open again after this
            // call.
            this.dbHelper.close();
        }
    }

    public final boolean updateHits(int serviceId, int serviceCount) {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        ContentValues values = new ContentValues();
        values.put("_id", Integer.valueOf(serviceId));
        values.put("Count", Integer.valueOf(serviceCount));
        values.put("LastUpdate", Long.valueOf(System.currentTimeMillis()));
        String where = String.format(Locale.US, "%s=?", new Object[]{"_id"});
        // Returns true when at least one row matched the id; it does not insert a missing row.
        if (this.database.update("PreferredService", values, where, new String[]{numberFormat.format(serviceId)}) > 0) {
            return true;
        }
        return false;
    }

    public final Cursor query() {
        String[] columns = {"_id", "Count"};
        String orderBy = String.format("%s DESC", new Object[]{"Count"});
        // Puts the most used service first; the caller closes the cursor.
        return this.database.query(true, "PreferredService", columns, null, null, null, null, orderBy, null);
    }
}
