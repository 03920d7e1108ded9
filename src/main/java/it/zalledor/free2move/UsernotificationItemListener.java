/*
 * Handles a pick in the user-notification dialog. The clicked index selects a SourceParam from the
 * adapter, which is parsed into a LocalizedLabel. If AppSettings allows another notification for
 * that label's id, Home.sendNotification receives the label; otherwise a toast says it is too soon.
 */
package it.zalledor.free2move;

import it.zalledor.free2move.business.Region.Source.SourceParam;
import it.zalledor.freetomove.tiemme.R;

final class UsernotificationItemListener
        implements android.content.DialogInterface.OnClickListener {

    final Home home;

    final android.widget.ArrayAdapter adapter;

    /**
     * id is the clicked row index, so it must follow the adapter's order; an exception here ends
     * the click with no message.
     */
    public final void onClick(android.content.DialogInterface dialog, int id) {
        try {
            it.zalledor.free2move.usernotification.LocalizedLabel label = new it.zalledor.free2move.usernotification.LocalizedLabel(
                    (SourceParam) adapter.getItem(id)).parseFromJson();
            if (it.zalledor.free2move.AppSettings.getInstance(home)
                    .shouldSendNotification(label.id)) {
                home.sendNotification(label);
            } else {
                it.zalledor.free2move.usernotification.ToastHelper.showToast(
                        home,
                        home.getString(R.string.usernotification_send_too_soon));
            }
        } catch (java.lang.Exception e) {
            android.util.Log.e(this.getClass().getName(), e.toString(), e);
        }
    }

    UsernotificationItemListener(Home home,
            android.widget.ArrayAdapter adapter) {
        this.home = home;
        this.adapter = adapter;
    }
}
