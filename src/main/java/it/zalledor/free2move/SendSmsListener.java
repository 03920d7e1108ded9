/*
 * On click, sends the stored message to the stored number through AppUtils.sendSms, using Home's
 * application context. Both strings are fixed when the listener is built.
 */
package it.zalledor.free2move;

final class SendSmsListener
        implements android.content.DialogInterface.OnClickListener {

    final Home home;

    final java.lang.String message;

    final java.lang.String number;

    public final void onClick(android.content.DialogInterface dialog, int id) {
        it.zalledor.free2move.business.AppUtils.sendSms(
                home.getApplicationContext(), this.number, this.message);
    }

    SendSmsListener(Home home, java.lang.String number,
            java.lang.String message) {
        this.home = home;
        this.number = number;
        this.message = message;
    }
}
