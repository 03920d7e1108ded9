/*
 * Dialog button listener that keeps a PNR code, company code and message from construction and, on
 * click, passes all three to Home.buyTicket; the button index is not read.
 */
package it.zalledor.free2move;

final class ConfirmPurchaseListener
        implements android.content.DialogInterface.OnClickListener {

    final Home home;

    final java.lang.String PNRCode;

    final java.lang.String companyCode;

    final java.lang.String message;

    public final void onClick(android.content.DialogInterface dialog, int i) {
        home.buyTicket(this.PNRCode, this.companyCode, this.message);
    }

    ConfirmPurchaseListener(Home home, java.lang.String PNRCode,
            java.lang.String companyCode, java.lang.String message) {
        this.home = home;
        this.PNRCode = PNRCode;
        this.companyCode = companyCode;
        this.message = message;
    }
}
