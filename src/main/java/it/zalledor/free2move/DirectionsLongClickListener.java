/*
 * A long press toggles the BookmarksRequestInfo held in the view's tag in the shared directions
 * bookmarkRequests and swaps the box border to match. In bookmark mode, removing also finishes any
 * open detail activity, and adding first clears the map selection.
 */
package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.BookmarksRequestInfo;
import it.zalledor.freetomove.tiemme.R;

final class DirectionsLongClickListener implements View.OnLongClickListener {
	
		final MapActivity activity;
	
	 DirectionsLongClickListener(MapActivity activity) {
		this.activity = activity;
	}
	 
	 @Override
     public final boolean onLongClick(View v) {
         // The view's tag must hold a BookmarksRequestInfo, otherwise the cast throws
         // ClassCastException.
         final BookmarksRequestInfo requestInfo = (BookmarksRequestInfo) v.getTag();
         // The current membership decides the action: a present entry is removed and an absent one
         // is added, so two long presses return the bookmarks to where they started.
         if (SimplePoi.getInstance().directions.bookmarkRequests.contains(requestInfo)) {
             // remove from favorites
             SimplePoi.getInstance().directions.bookmarkRequests.remove(requestInfo);
             v.setBackgroundResource(R.drawable.bookmark_box_border);
             // if in bookmarks mode hide details bar
             if (MapActivity.isBookmarkMode())
                 if (activity.detailActivity != null) {
                     activity.detailActivity.finish();
                 }
         } else {
             if (MapActivity.isBookmarkMode())
                 activity.clearSelection();
             // add to favorites
             SimplePoi.getInstance().directions.bookmarkRequests.add(requestInfo);
             v.setBackgroundResource(R.drawable.bookmark_box_border_selected);
         }
         // True consumes the long press, so no click is fired for it.
         return true;
     }
}
