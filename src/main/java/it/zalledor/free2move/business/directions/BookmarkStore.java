/*
 * Reads and deletes saved trip bookmarks in the TripBookmarks table through BookmarkDatabase.
 * Each public method opens its own database instance, runs one operation and closes it in a
 * finally block, whether or not the operation failed. loadBookmarks keeps only bookmarks whose two
 * ends both fall inside the current city's bounds, and it turns each row into a
 * BookmarksRequestInfo.
 */
package it.zalledor.free2move.business.directions;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.db.BookmarkDatabase;

import java.util.ArrayList;
import java.util.Locale;

final public class BookmarkStore {
    private Context context;
    /**
     * Holds the cursor of the latest query so that the finally block can close it.
     */
    private Cursor cursor;

    protected BookmarkDatabase database;


    public BookmarkStore(Context context){
        this.context = context;
    }

    private void openDatabase(){
        database = new BookmarkDatabase(context);
        database.open();
    }

    private void closeDatabase(){
        if(database != null)
            database.dbHelper.close();
    }

    /**
     * Failures are printed and swallowed, so the caller gets the rows read so far or an empty
     * list; the result is never null.
     */
    @SuppressWarnings({"resource"})
    public final ArrayList<BookmarksRequestInfo> loadBookmarks() {
        ArrayList<BookmarksRequestInfo> bookmarks = new ArrayList<BookmarksRequestInfo>();
        try {
            openDatabase();
            LatLngBounds edgeLatLng = AppSettings.getInstance(context).getCurrentCity().bounds;
            String[] columns = {"_id", "DisplayName", "FromLocation", "FromLatitude", "FromLongitude", "ToLocation",
                    "ToLatitude", "ToLongitude", "ModalityType"};
            // both ends of the bookmarked trip must lie inside the current city's bounds
            String selection = String.format(Locale.US,
                    "(%s>=? AND %s<=? AND %s>=? AND %s<=?) AND (%s>=? AND %s<=? AND %s>=? AND %s<=?)", "FromLatitude",
                    "FromLatitude", "FromLongitude", "FromLongitude", "ToLatitude", "ToLatitude", "ToLongitude",
                    "ToLongitude");
            // Arguments follow the placeholders in pairs: south and north latitude, then west and
            // east longitude, once for the From columns and once for the To columns. For example,
            // with latitude bounds 44.3 to 44.5, a bookmark starting at 44.40 is kept only if its
            // destination latitude is also in that range.
            String[] selectionArgs = {
                    database.numberFormat.format(edgeLatLng.southwest.latitude),
                    database.numberFormat.format(edgeLatLng.northeast.latitude),
                    database.numberFormat.format(edgeLatLng.southwest.longitude),
                    database.numberFormat.format(edgeLatLng.northeast.longitude),
                    database.numberFormat.format(edgeLatLng.southwest.latitude),
                    database.numberFormat.format(edgeLatLng.northeast.latitude),
                    database.numberFormat.format(edgeLatLng.southwest.longitude),
                    database.numberFormat.format(edgeLatLng.northeast.longitude)};
            // The most recently updated bookmarks come first, with ties broken alphabetically by
            // display name.
            String orderBy = String.format("%s DESC, %s", "LastUpdate", "DisplayName");
            // true requests distinct rows; no grouping, having or limit is applied.
            cursor = database.database.query(true, "TripBookmarks", columns, selection, selectionArgs, null, null, orderBy, null);
            String id, displayName, fromLocation, toLocation;
            double fromLatitude, fromLongitude, toLatitude, toLongitude;
            int modalityType;
            // On an empty result, moveToFirst leaves isAfterLast true, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Columns are looked up by name, so the order of the columns array does not matter
                // here.
                id = cursor.getString(cursor.getColumnIndex("_id"));
                displayName = cursor.getString(cursor.getColumnIndex("DisplayName"));
                fromLocation = cursor.getString(cursor.getColumnIndex("FromLocation"));
                fromLatitude = cursor.getDouble(cursor.getColumnIndex("FromLatitude"));
                fromLongitude = cursor.getDouble(cursor.getColumnIndex("FromLongitude"));
                toLocation = cursor.getString(cursor.getColumnIndex("ToLocation"));
                toLatitude = cursor.getDouble(cursor.getColumnIndex("ToLatitude"));
                toLongitude = cursor.getDouble(cursor.getColumnIndex("ToLongitude"));
                modalityType = cursor.getInt(cursor.getColumnIndex("ModalityType"));

                JourneyLocation from = new JourneyLocation(new LatLng(fromLatitude, fromLongitude), fromLocation);
                JourneyLocation to = new JourneyLocation(new LatLng(toLatitude, toLongitude), toLocation);
                bookmarks.add(new BookmarksRequestInfo(from, to, modalityType, id, displayName));
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
            closeDatabase();
        }

        return bookmarks;
    }

    /**
     * Removes the row whose _id equals key; errors are only logged, and the helper is still closed.
     */
    public final void deleteBookmark(String key) {
        try {
            openDatabase();
            database.database.delete("TripBookmarks", String.format(Locale.US, "%s=?", "_id"), new String[]{key});
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(database != null)
                database.dbHelper.close();
        }
    }
}
