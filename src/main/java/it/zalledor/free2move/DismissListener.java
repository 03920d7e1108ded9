package it.zalledor.free2move;

final class DismissListener
        implements android.content.DialogInterface.OnClickListener {

    final Home home;

    public final void onClick(android.content.DialogInterface dialog, int id) {
        dialog.cancel();
    }

    DismissListener(Home home) {
        this.home = home;
    }
}
