/*
 * Defines the app database schema at version 7 for SQLiteOpenHelper. onCreate builds all five
 * bookmark, usage and widget tables on a fresh install, and onUpgrade moves an older file forward
 * one version step at a time. Android calls these callbacks from getWritableDatabase, which the db
 * classes invoke in their open methods. The schema here must therefore match the column names
 * those classes query.
 */
package it.zalledor.free2move.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;

public final class WidgetDbHelper extends SQLiteOpenHelper {
    public WidgetDbHelper(Context context) {
        // Raising the version number 7 makes existing installs run onUpgrade with their old
        // number. A new table or column must then be added both in onCreate and as a new upgrade
        // case.
        super(context, "FreeToMoveDB", null, 7);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        Log.w("DbAdapter", "Creating database");
        database.execSQL(String.format("create table %s (%s text primary key, %s text not null, %s text not null, %s numeric not null, %s numeric not null, %s text not null, %s numeric not null, %s numeric not null, %s numeric not null, %s numeric not null);", new Object[]{"TripBookmarks", "_id", "DisplayName", "FromLocation", "FromLatitude", "FromLongitude", "ToLocation", "ToLatitude", "ToLongitude", "ModalityType", "LastUpdate"}));
        // POIBookmarks uses the pair _id and POIType as its key, so one id may appear once per POI
        // type.
        database.execSQL(String.format("create table %s (%s text not null, %s text not null, %s numeric not null, %s numeric not null, %s numeric not null, %s numeric not null, primary key (%s, %s));", new Object[]{"POIBookmarks", "_id", "DisplayName", "POIType", "Latitude", "Longitude", "LastUpdate", "_id", "POIType"}));
        database.execSQL(String.format("create table %s (%s text primary key, %s text not null, %s numeric not null, %s numeric not null, %s text not null, %s numeric not null);", new Object[]{"CamBookmarks", "_id", "DisplayName", "Latitude", "Longitude", "Url", "LastUpdate"}));
        // PreferredService holds one usage counter per service id, maintained by ActivityTracker.
        database.execSQL(String.format("create table %s (%s numeric primary key, %s numeric not null, %s numeric not null);", new Object[]{"PreferredService", "_id", "Count", "LastUpdate"}));
        database.execSQL(String.format("create table %s (%s numeric primary key, %s text not null, %s numeric not null, %s text not null, %s numeric not null, %s numeric not null);", new Object[]{"Widgets", "_id", "POIId", "POIType", "Name", "Latitude", "Longitude"}));
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // The cases fall through so that every later upgrade step runs as well.
        switch (oldVersion) {
            case 1:
            case 2:
                // Databases at version 1 or 2 gain CamBookmarks here without LastUpdate; case 3
                // below adds that column.
                database.execSQL(String.format("create table %s (%s text primary key, %s text not null, %s numeric not null, %s numeric not null, %s text not null);", new Object[]{"CamBookmarks", "_id", "DisplayName", "Latitude", "Longitude", "Url"}));
            case 3:
                // Existing rows need a value for the new not-null column. The default is therefore
                // the upgrade time in milliseconds, read again for each table.
                database.execSQL(String.format(Locale.US, "alter table %s add %s numeric default %d not null;", new Object[]{"TripBookmarks", "LastUpdate", Long.valueOf(System.currentTimeMillis())}));
                database.execSQL(String.format(Locale.US, "alter table %s add %s numeric default %d not null;", new Object[]{"POIBookmarks", "LastUpdate", Long.valueOf(System.currentTimeMillis())}));
                database.execSQL(String.format(Locale.US, "alter table %s add %s numeric default %d not null;", new Object[]{"CamBookmarks", "LastUpdate", Long.valueOf(System.currentTimeMillis())}));
            case 4:
                database.execSQL(String.format("create table %s (%s numeric primary key, %s numeric not null, %s numeric not null);", new Object[]{"PreferredService", "_id", "Count", "LastUpdate"}));
            case 5:
                database.execSQL(String.format("create table %s (%s numeric primary key, %s text not null, %s numeric not null, %s text not null, %s numeric not null, %s numeric not null);", new Object[]{"Widgets", "_id", "POIId", "POIType", "Name", "Latitude", "Longitude"}));
            // Case 6 is the last step, and every older version ends here. For example, version 4
            // runs cases 4, 5 and 6, while any other number falls to default and changes nothing.
            case 6: {
                // Rebuilds POIBookmarks with the composite primary key, keeping its rows.
                String tempTable = String.format("temp_%s", new Object[]{"POIBookmarks"});
                database.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", new Object[]{"POIBookmarks", tempTable}));
                database.execSQL(String.format("create table %s (%s text not null, %s text not null, %s numeric not null, %s numeric not null, %s numeric not null, %s numeric not null, primary key (%s, %s));", new Object[]{"POIBookmarks", "_id", "DisplayName", "POIType", "Latitude", "Longitude", "LastUpdate", "_id", "POIType"}));
                // SELECT * copies by position, so the renamed table's columns must be in the same
                // order as the new definition.
                database.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", new Object[]{"POIBookmarks", tempTable}));
                database.execSQL(String.format("DROP TABLE %s", new Object[]{tempTable}));
                break;
            }
            default:
                break;
        }
    }
}
