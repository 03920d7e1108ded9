/*
 * A long press toggles the stop held in the view's tag in the shared stopPoints favorites and
 * swaps the box border between the plain and the selected drawable. In bookmark mode, removing
 * also finishes any open detail activity, and adding first clears the map selection.
 */
package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.freetomove.tiemme.R;

final class StopPointLongClickListener implements View.OnLongClickListener {
   
    final MapActivity activity;

    StopPointLongClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The view's tag must hold a StopPoint, otherwise the cast throws ClassCastException.
        final StopPoint stopPoint = (StopPoint) v.getTag();
        if (SimplePoi.getInstance().stopPoints.favorites.contains(stopPoint)) {
            // remove from favorites
            SimplePoi.getInstance().stopPoints.favorites.remove(stopPoint);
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
            SimplePoi.getInstance().stopPoints.favorites.add(stopPoint);
            v.setBackgroundResource(R.drawable.bookmark_box_border_selected);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
