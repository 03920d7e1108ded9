package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

/**
 * Long press toggles the tagged station in trainStations favorites and updates the box border to
 * match.
 */
final class TrainStationLongClickListener implements View.OnLongClickListener {

    final MapActivity activity;

    TrainStationLongClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The view tag must hold a GenericGeoPOI, or the cast throws.
        final GenericGeoPOI poi = (GenericGeoPOI) v.getTag();
        if (SimplePoi.getInstance().trainStations.favorites.contains(poi)) {
            // remove from favorites
            SimplePoi.getInstance().trainStations.favorites.remove(poi);
            v.setBackgroundResource(R.drawable.bookmark_box_border);
            // if in bookmarks mode hide details bar
            if (MapActivity.isBookmarkMode())
                if (activity.detailActivity != null)
                    activity.detailActivity.finish();
        } else {
            // In bookmark mode, clears the current selection before the new favourite is added.
            if (MapActivity.isBookmarkMode())
                activity.clearSelection();
            // add to favorites
            SimplePoi.getInstance().trainStations.favorites.add(poi);
            v.setBackgroundResource(R.drawable.bookmark_box_border_selected);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
