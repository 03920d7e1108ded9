/*
 * Keeps a context and a bookmark database that is created on first use, and closes that database's
 * helper if one was created.
 */
package it.zalledor.free2move.cam;

import android.content.Context;

import it.zalledor.free2move.db.BookmarkDatabase;

public final class BookmarkStore {
	Context context;

	BookmarkDatabase database;
	public BookmarkStore(Context context2) {
		this.database = null;
		this.context = context2;
	}

	static void closeDatabase(BookmarkStore store) {
		if (store.database != null) {
			store.database.dbHelper.close();
		}
	}
}
