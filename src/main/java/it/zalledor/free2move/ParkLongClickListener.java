/*
 * A long press toggles the park held in the view's tag in the shared parks favorites and swaps the
 * box border between the plain and the selected drawable. In bookmark mode, removing also finishes
 * any open detail activity, and adding first clears the map selection.
 */
package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.freetomove.tiemme.R;

final class ParkLongClickListener implements View.OnLongClickListener {
   
	final MapActivity activity;

	ParkLongClickListener(MapActivity activity) {
		this.activity = activity;
	}
    
    
    @Override
    public final boolean onLongClick(View v) {
        // The view's tag must hold a Park, otherwise this cast throws ClassCastException.
        final Park park = (Park) v.getTag();
        // check if poi already in favorites
        if (SimplePoi.getInstance().parks.favorites.contains(park)) {
            // remove from favorites
            SimplePoi.getInstance().parks.favorites.remove(park);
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
            SimplePoi.getInstance().parks.favorites.add(park);
            v.setBackgroundResource(R.drawable.bookmark_box_border_selected);
        }
        // Returning true consumes the long press, so the view's click listener does not also fire.
        return true;
    }
}
