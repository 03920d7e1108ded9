/*
 * Cancel button for the ticket shop dialog; it cancels the dialog and does nothing else.
 */
package it.zalledor.free2move;

import android.content.DialogInterface;

final class ShopCancelListener implements android.content.DialogInterface.OnClickListener {

    final Home.TicketSection ticketSection;

    @Override
    public final void onClick(
            final DialogInterface dialog, final int i) {
        dialog.cancel();
    }

    ShopCancelListener(final Home.TicketSection ticketSection) {
        this.ticketSection = ticketSection;
    }

}
