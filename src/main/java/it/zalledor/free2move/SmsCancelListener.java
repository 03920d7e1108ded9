/*
 * Close button for the SMS ticketing dialog: it cancels the dialog and nothing more.
 */
package it.zalledor.free2move;

import android.content.DialogInterface;

final class SmsCancelListener implements android.content.DialogInterface.OnClickListener {
    final TicketButtonListener ticketButtonListener;

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        dialog.cancel();
    }

    SmsCancelListener(final TicketButtonListener ticketButtonListener) {
        this.ticketButtonListener = ticketButtonListener;
    }
}
