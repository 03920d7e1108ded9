/*
 * Handles a dialog button by saving a cam bookmark with the typed name, position, url and save
 * time, unless a bookmark with the same id already exists. The store's database is created on
 * first use and opened, and afterwards the cursor and the database helper are closed whether the
 * save worked or failed.
 */
package it.zalledor.free2move.cam;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.freetomove.tiemme.R;

final class SaveBookmarkListener implements DialogInterface.OnClickListener {
    final BookmarkStore store;
    final String id;
    final EditText nameInput;
    final LatLng position;
    final String url;

    SaveBookmarkListener(BookmarkStore store, String id, EditText nameInput, LatLng position, String url) {
        this.store = store;
        this.id = id;
        this.nameInput = nameInput;
        this.position = position;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Cursor cursor = null;
        try {
            BookmarkStore store = this.store;
        	// Created on the first click and kept in the store for later clicks. closeDatabase
        	// closes only its helper.
        	if (store.database == null) {
                store.database = new BookmarkDatabase(store.context);
            }
            store.database.open();
            cursor = this.store.database.fetchCamBookmark(this.id);
            // Only store the cam if it is not bookmarked yet.
            if (cursor.getCount() == 0) {
            	BookmarkDatabase db = this.store.database;
            	String id = this.id;
            	String displayName = this.nameInput.getText().toString();
              LatLng position = this.position;
              String url = this.url;

          	ContentValues cv = new ContentValues();
          	cv.put("_id", id);
          	cv.put("DisplayName", displayName);
          	cv.put("Latitude", Double.valueOf(position.latitude));
          	cv.put("Longitude", Double.valueOf(position.longitude));
          	cv.put("Url", url);
          	cv.put("LastUpdate", Long.valueOf(System.currentTimeMillis()));
          	// Stores id as the key, the typed name, latitude, longitude, url and the current time
          	// in milliseconds.
          	db.database.insert("CamBookmarks", (String) null, cv);
            }
            // The added-to-bookmarks toast also appears when the cam was already bookmarked.
            Toast.makeText(this.store.context, this.store.context
            		.getString(R.string.global__poi_added_to_bookmarks), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        	// An exception without a message is neither logged nor shown.
        	if (e.getMessage() != null) {
        		Log.e(getClass().getName(), e.getMessage(), e);
        		Toast.makeText(this.store.context, e.getMessage(), Toast.LENGTH_SHORT).show();
        	}
        	// A failure with a message is logged and shown in a toast, then the click ends. The
        	// finally block still runs.
        	return;
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}

        	// Runs after both success and failure.
        	BookmarkStore.closeDatabase(this.store);
    	}
    }
}
