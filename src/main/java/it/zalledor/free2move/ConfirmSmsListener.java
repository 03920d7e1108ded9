/*
 * Holds an SMS text, service centre and service number captured when the dialog is built. On click
 * it hands them to Home.sendTicketSms in the order centre, number, message, the same order the
 * constructor takes them.
 */
package it.zalledor.free2move;

final class ConfirmSmsListener
        implements android.content.DialogInterface.OnClickListener {

    final Home home;

    final String smsMessage;

    final String smsServiceCenter;

    final String smsServiceNumber;

    public final void onClick(android.content.DialogInterface dialog, int id) {
        home.sendTicketSms(smsServiceCenter, smsServiceNumber,
                smsMessage);
    }

    ConfirmSmsListener(Home home, java.lang.String smsServiceCenter,
            java.lang.String smsServiceNumber, java.lang.String smsMessage) {
        this.home = home;
        this.smsServiceCenter = smsServiceCenter;
        this.smsServiceNumber = smsServiceNumber;
        this.smsMessage = smsMessage;
    }
}
