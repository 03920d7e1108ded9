/*
 * Shows the tickets on offer. Each SourceParam is parsed into a Home.TicketItem, and its title and
 * its price followed by the euro string fill a choose_ticket_item row.
 */
package it.zalledor.free2move;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.zalledor.free2move.business.Region.Source.SourceParam;
import it.zalledor.freetomove.tiemme.R;

import java.util.List;

final class TicketAdapter
        extends android.widget.ArrayAdapter<SourceParam> {

    final Home.TicketSection ticketSection;

    TicketAdapter(Home.TicketSection ticketSection, Context context,
            List<SourceParam> list) {
        super(context, R.layout.buy_ticket_item, list);
        this.ticketSection = ticketSection;
    }

    public final View getView(int position, View convertView,
            ViewGroup parent) {
        View view = convertView;
        String ticketPrice;
        String ticketTitle;
        String ticketZone;
        if (view == null) {
            // Uses Home's inflater; a new row is inflated only when no view is offered for reuse.
            android.view.LayoutInflater inflater = (android.view.LayoutInflater)ticketSection.home
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.choose_ticket_item, null);
        }
        try {
            // TicketItem is an inner class of Home, so it is created through the home instance.
            Home.TicketItem ticketItem = ticketSection.home.new TicketItem(this.getItem(position)).parse();
            ticketTitle = ticketItem.title;
            ticketZone = ticketItem.zone;
            ticketPrice = ticketItem.price;
        } catch (java.lang.Exception e) {
            // If parsing fails, all texts become empty, so the price view shows only the euro
            // string.
            ticketPrice = "";
            ticketTitle = "";
            ticketZone = "";
        }
        ((android.widget.TextView)view
                .findViewById(R.id.choose_ticket_item__text))
                .setText((java.lang.CharSequence)ticketTitle);
        ((android.widget.TextView)view
                .findViewById(R.id.choose_ticket_item__price)).setText(ticketPrice.concat(ticketSection.home.getString(R.string.global__euro)));
        return view;
    }
}
