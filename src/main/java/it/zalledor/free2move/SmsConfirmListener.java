package it.zalledor.free2move;

import android.content.DialogInterface;

/*
 * Go-on button of the SMS ticketing dialog: it opens the ticket shop.
 */
final class SmsConfirmListener implements android.content.DialogInterface.OnClickListener {

    final TicketButtonListener ticketButtonListener;

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        ticketButtonListener.ticketSection.showShop();
    }

    SmsConfirmListener(final TicketButtonListener ticketButtonListener) {
        this.ticketButtonListener = ticketButtonListener;
    }
}
