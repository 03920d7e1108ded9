/*
 * Saves a trip bookmark when the positive button of the naming dialog is pressed. It reuses the
 * BookmarkDatabase held by DirectionsActions, or creates it there, then looks up a row in
 * TripBookmarks keyed by the two location names and inserts one only if none exists. The
 * confirmation toast appears in both cases. Any failure is logged, and the cursor and helper are
 * closed afterwards.
 */
package it.zalledor.free2move.directions;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.freetomove.tiemme.R;

import java.util.Locale;

final class BookmarkClickListener implements DialogInterface.OnClickListener 
{
	final DirectionsActions actions;
	final JourneyLocation from;
	final JourneyLocation to;
	final EditText nameInput;
	/**
	 * The transport mode value, stored unchanged in ModalityType.
	 */
	final int modality;
	
	BookmarkClickListener(DirectionsActions passedBaseActions, JourneyLocation passedFrom, JourneyLocation passedTo, EditText passedNameInput, int passedModality) {
		actions = passedBaseActions;
		from = passedFrom;
		to = passedTo;
		nameInput = passedNameInput;
		modality = passedModality;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, int which) {
		String id;
		Cursor result = null;
		try {
			// Se il db non è ancora stato creato, lo inizializzo
			if(actions.bookmarkDb == null) 
				actions.bookmarkDb = new BookmarkDatabase(actions.context);
			
			// Apre il db
			actions.bookmarkDb.open();
			
			// Cerca nel db se già è presente la bookmark
			id = from.name + "|" + to.name;
			String[] columns = {"_id", "DisplayName", "FromLocation", "FromLatitude", "FromLongitude",
					"ToLocation", "ToLatitude", "ToLongitude", "ModalityType"};
			// The key is the two names joined by a pipe, so a trip from Duomo to Porta gives
			// "Duomo|Porta". The reverse trip gets a different key, while the same endpoints with
			// another modality match the existing row and are not inserted again.
			result = actions.bookmarkDb.database.query(true, "TripBookmarks", columns, String.format(Locale.US, "%s=?", "_id"), new String[] { id }, null, null, null, null);
			
			// Se non è stata trovata, aggiunge la bookmark
			if(result.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("_id", id);
				// The user may edit the suggested "from - to" name, and surrounding spaces are
				// stripped.
				values.put("DisplayName", nameInput.getText().toString().trim());
				values.put("FromLocation", from.name);
				values.put("FromLatitude", Double.valueOf(from.latLng.latitude));
				values.put("FromLongitude", Double.valueOf(from.latLng.longitude));
				values.put("ToLocation", to.name);
				values.put("ToLatitude", Double.valueOf(to.latLng.latitude));
				values.put("ToLongitude", Double.valueOf(to.latLng.longitude));
				values.put("ModalityType", Integer.valueOf(modality));
				// LastUpdate holds epoch milliseconds at save time and is not among the queried
				// columns.
				values.put("LastUpdate", Long.valueOf(System.currentTimeMillis()));
				actions.bookmarkDb.database.insert("TripBookmarks", null, values);
			}
			
			// Mostra messaggio di conferma
			Toast.makeText(actions.context, actions.context.getString(R.string.global__poi_added_to_bookmarks), Toast.LENGTH_SHORT).show();
		} catch (Exception e) { Log.e(getClass().getSimpleName(), "Unable to save trip bookmark", e); } finally {
			// result stays null if opening or querying fails, hence the check. The helper is
			// closed after every click, and the next click opens it again.
			if(result != null) result.close();
			if(actions.bookmarkDb != null) actions.bookmarkDb.dbHelper.close();
		}
	}
}
