/*
 * Builds two dialogs for a point of interest: a list of direction choices, and a confirmation that
 * saves the point as a bookmark under a display name the user can edit. A tap in the direction
 * list is passed to onLocationSelected, the LocationSelectionListener callback that this abstract
 * class leaves to subclasses. The bookmark database helper is created on the first save and kept
 * in dbHelper. Each later save reuses it, opening it before the lookup and closing it afterwards.
 */
package it.zalledor.free2move;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.freetomove.tiemme.R;

public abstract class PoiActionHelper implements LocationSelectionListener
    {
	  
	  /**
	   * Used to build both dialogs, look up strings, show toasts and create the bookmark database.
	   */
	  Context context;
	  
	  /**
	   * Stays null until the first confirmed save, unless a subclass sets it first; once created
	   * it is kept and reused by later saves.
	   */
	  protected BookmarkDatabase dbHelper;
	  
	  public PoiActionHelper(Context context) {
		  this.context = context;
	  }
	  
	  /**
	   * The POI id is formatted into the title. The tapped row's index goes to onLocationSelected
	   * unchanged, so each index means whatever that string array lists at that position.
	   */
	  public final void showPoiOptionsDialog(final String poiId, final LatLng position)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(String.format(context.getString(R.string.global__POI_options), poiId));
            String array[] = context.getResources().getStringArray(R.array.directions__get_directions_from_to_array);

            builder.setItems(array, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      onLocationSelected(poiId, position, which);
                  }
              }).setNegativeButton(context.getString(R.string.global__close), null);
            AlertDialog alert = builder.create();
            alert.show();
        }

        public final void showAddBookmarkDialog(final String poiId, final String stopName, final int poiType, final LatLng loc)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.global__add_to_bookmarks));
            final EditText input = new EditText(context);
            // The field starts with stopName, so pressing yes without editing stores the stop's
            // own name.
            input.setText(stopName);
            builder.setView(input);
            builder.setPositiveButton(context.getString(R.string.global__yes), new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      Cursor c = null;
                      try
                      {
                          if (dbHelper == null)
                          {
                              dbHelper = new BookmarkDatabase(context);
                          }

                          dbHelper.open();
                          c = dbHelper.fetchPoiBookmark(poiId, poiType);
                          // A row is inserted only when no bookmark exists yet for this id and
                          // type, so a duplicate is skipped. The "added" toast still appears in
                          // both cases.
                          if (c.getCount() == 0)
                          {
                              ContentValues values = new ContentValues();
                              values.put("_id", poiId);
                              values.put("DisplayName", input.getText().toString());
                              values.put("POIType", Integer.valueOf(poiType));
                              values.put("Latitude", Double.valueOf(loc.latitude));
                              values.put("Longitude", Double.valueOf(loc.longitude));
                              // Wall-clock milliseconds since the epoch at the moment of saving.
                              values.put("LastUpdate", Long.valueOf(System.currentTimeMillis()));
                              dbHelper.database.insert("POIBookmarks", null, values);
                          }

                          Toast.makeText(context, context.getString(R.string.global__poi_added_to_bookmarks),
                                         Toast.LENGTH_SHORT).show();
                      }
                      catch (Exception e)
                      {
                          // An exception with a null message is swallowed with no log and no
                          // toast.
                          if (e.getMessage() != null)
                          {
                              Log.e(getClass().getName(), e.getMessage(), e);
                              Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                          }
                      }
                      finally
                      {
                          // The cursor and the inner helper are closed even after a failure.
                          // dbHelper itself is kept for the next save.
                          if (c != null)
                          {
                              c.close();
                          }

                          if (dbHelper != null)
                          {
                              dbHelper.dbHelper.close();
                          }
                      }
                  }
              }).setNegativeButton(context.getString(R.string.global__no), null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
