/*
 * Confirms a ticket pick. The clicked index selects a SourceParam, which is parsed into a
 * TicketItem. Its code and company go to Home.confirmPurchase together with the home__shop_alert text,
 * filled with title, zone, and price plus the euro string.
 */
package it.zalledor.free2move;

import android.widget.ArrayAdapter;

import it.zalledor.free2move.business.Region.Source.SourceParam;
import it.zalledor.freetomove.tiemme.R;

final class ShopConfirmListener
        implements android.content.DialogInterface.OnClickListener {

    final ArrayAdapter adapter;

    final Home.TicketSection ticketSection;

    public final void onClick(android.content.DialogInterface dialog,
                              int id) {
        try {
            // The format string must take three string placeholders, in the order title, zone,
            // price. A parse or format exception ends the click with nothing sent.
            Home.TicketItem item = ticketSection.home.new TicketItem((SourceParam) adapter.getItem(id)).parse();
            ticketSection.home.confirmPurchase(item.code, item.company,
                    java.lang.String.format((ticketSection.home.getString(R.string.home__shop_alert)), item.title, item.zone, item.price.concat(ticketSection.home.getString(R.string.global__euro))));
        } catch (java.lang.Exception e) {
            android.util.Log.e(this.getClass().getName(), e.toString(), e);
        }
    }

    ShopConfirmListener(final Home.TicketSection ticketSection,
                        final ArrayAdapter adapter) {
        this.ticketSection = ticketSection;
        this.adapter = adapter;
    }
}
