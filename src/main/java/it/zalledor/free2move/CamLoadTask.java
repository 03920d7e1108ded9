/*
 * Loads one camera image into a bookmark box and shows it scaled to the box. onStart shows the
 * loading view and hides the image view. onPostExecute calls onFinish to reverse that, then either
 * sets the scaled image and hides the not-available message, or shows that message when no
 * drawable arrived.
 */
package it.zalledor.free2move;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.cam.DrawableLoadTask;
import it.zalledor.freetomove.tiemme.R;

final class CamLoadTask extends DrawableLoadTask {
    final MapActivity activity;
    final RelativeLayout layout;

    CamLoadTask(MapActivity activity, Context context,
            RelativeLayout layout) {
        // The context goes to DrawableLoadTask, while the activity is kept separately for its
        // resources.
        super(context);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void onStart() {
        // Both views are looked up and null-checked, so a layout without them is skipped rather
        // than failing.
        if (layout.findViewById(R.id.bookmark_cam_box__loading) != null)
            ((LinearLayout) layout.findViewById(R.id.bookmark_cam_box__loading)).setVisibility(
                    View.VISIBLE);
        if (layout.findViewById(R.id.bookmark_cam_box__cam_imgview) != null)
            ((ImageView) layout.findViewById(R.id.bookmark_cam_box__cam_imgview))
                    .setVisibility(View.GONE);
    }

    @Override
    public final void onFinish() {
        if (layout.findViewById(R.id.bookmark_cam_box__loading) != null)
            ((LinearLayout) layout.findViewById(R.id.bookmark_cam_box__loading)).setVisibility(
                    View.GONE);
        if (layout.findViewById(R.id.bookmark_cam_box__cam_imgview) != null)
            ((ImageView) layout.findViewById(R.id.bookmark_cam_box__cam_imgview))
                    .setVisibility(View.VISIBLE);
    }

    @Override
    protected final void onPostExecute(Object drawable) {
        Drawable loadedDrawable = (Drawable) drawable;
        // Visibility is restored before the result is examined. On failure the image view
        // therefore becomes visible again but keeps whatever image it already held.
        onFinish();
        TextView imageNotAvailableMsg = (TextView) layout
                .findViewById(R.id.bookmark_cam_box__image_not_available);
        // On success the drawable is scaled to the container view by AppUtils.scaleBitmapToView
        // and wrapped in a BitmapDrawable built with the activity's resources, so its target
        // density comes from those resources.
        if (loadedDrawable != null) {
            ((ImageView) layout.findViewById(R.id.bookmark_cam_box__cam_imgview))
                    .setImageDrawable(new BitmapDrawable(activity
                            .getResources(), AppUtils.scaleBitmapToView(
                            loadedDrawable,
                            layout.findViewById(R.id.bookmark_cam_box__container))));
            imageNotAvailableMsg.setVisibility(View.GONE);
        } else {
            // A null drawable only reveals the not-available message; the image view is left
            // untouched.
            imageNotAvailableMsg.setVisibility(View.VISIBLE);
        }
    }
}
