/*
 * Dialog button listener that cancels its dialog whichever button index it gets.
 */
package it.zalledor.free2move;

final class CancelListener
        implements android.content.DialogInterface.OnClickListener {

    final Home home;

    public final void onClick(android.content.DialogInterface dialog, int id) {
        dialog.cancel();
    }

    CancelListener(Home home) {
        this.home = home;
    }
}
