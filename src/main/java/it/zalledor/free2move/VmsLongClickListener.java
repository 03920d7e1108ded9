/*
 * A long press toggles the sign held in the view's tag in the shared vmsData favorites and swaps
 * the box border between the plain and the selected drawable. In bookmark mode, removing also
 * finishes any open detail activity, and adding first clears the map selection.
 */
package it.zalledor.free2move;

import android.view.View;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.freetomove.tiemme.R;

final class VmsLongClickListener implements View.OnLongClickListener {
   
    final MapActivity activity;

    VmsLongClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // The view's tag must hold a Vms, otherwise this cast throws ClassCastException.
        final Vms vms = (Vms) v.getTag();
        if (SimplePoi.getInstance().vmsData.favorites.contains(vms)) {
            // remove from favorites
            SimplePoi.getInstance().vmsData.favorites.remove(vms);
            v.setBackgroundResource(R.drawable.bookmark_box_border);
            // if in bookmarks mode hide details bar
            if (MapActivity.isBookmarkMode())
                if (activity.detailActivity != null)
                    activity.detailActivity.finish();
        } else {
            if (MapActivity.isBookmarkMode())
                activity.clearSelection();
            // add to favorites
            SimplePoi.getInstance().vmsData.favorites.add(vms);
            v.setBackgroundResource(R.drawable.bookmark_box_border_selected);
        }
        // True consumes the long press, so no click is fired for it.
        return true;
    }
}
