/*
 * A long press toggles the POI held in the view's tag in the shared hazards favorites and swaps
 * the box border between the plain and the selected drawable. In bookmark mode, removing also
 * finishes any open detail activity, and adding first clears the map selection.
 */
package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

final class PollutionLongClickListener implements View.OnLongClickListener {

    final MapActivity activity;

    PollutionLongClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The view's tag must hold a GenericGeoPOI, otherwise this cast throws ClassCastException.
        final GenericGeoPOI poi = (GenericGeoPOI) v.getTag();
        if (SimplePoi.getInstance().hazards.favorites.contains(poi)) {
            // remove from favorites
            SimplePoi.getInstance().hazards.favorites.remove(poi);
            v.setBackgroundResource(R.drawable.bookmark_box_border);
            // if in bookmarks mode hide details bar
            if (MapActivity.isBookmarkMode())
                if (activity.detailActivity != null)
                    activity.detailActivity.finish();
        } else {
            if (MapActivity.isBookmarkMode())
                activity.clearSelection();
            // add to favorites
            SimplePoi.getInstance().hazards.favorites.add(poi);
            v.setBackgroundResource(R.drawable.bookmark_box_border_selected);
        }
        // True consumes the long press, so no click is delivered for it.
        return true;
    }
}
