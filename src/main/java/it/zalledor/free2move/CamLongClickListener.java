/*
 * A long press toggles the cam held in the view's tag in the shared cams favorites and swaps the
 * box border between the plain and the selected drawable. In bookmark mode, removing also finishes
 * any open detail activity, and adding first clears the map selection.
 */
package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.freetomove.tiemme.R;

final class CamLongClickListener implements View.OnLongClickListener {

    final MapActivity activity;

    CamLongClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The view's tag must hold a Cam, otherwise the cast throws ClassCastException.
        final Cam cam = (Cam) v.getTag();
        if (SimplePoi.getInstance().cams.favorites.contains(cam)) {
            // remove from favorites
            SimplePoi.getInstance().cams.favorites.remove(cam);
            v.setBackgroundResource(R.drawable.bookmark_box_border);
            // if in bookmarks mode hide details bar
            if (MapActivity.isBookmarkMode())
                if (activity.detailActivity != null)
                    activity.detailActivity.finish();
        } else {
            if (MapActivity.isBookmarkMode())
                activity.clearSelection();
            // add to favorites
            SimplePoi.getInstance().cams.favorites.add(cam);
            v.setBackgroundResource(R.drawable.bookmark_box_border_selected);
        }
        // True consumes the long press, so no click follows it.
        return true;
    }
}
