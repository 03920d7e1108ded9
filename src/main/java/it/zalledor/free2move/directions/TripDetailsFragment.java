/*
 * Shows a trip's segments and adds ticket purchase to each segment that has tariffs. bindTrip
 * wraps the trip's segment list and its size in a SegmentListAdapter. For each boarding item, the
 * adapter first runs the inherited binding, then reveals the shop container and wires it to a
 * dialog that lists the segment's tariffs by name and price. Picking a tariff opens its url with
 * an ACTION_VIEW intent, and exceptions in that step are caught.
 */
package it.zalledor.free2move.directions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zalledor.free2move.business.directions.Segment;
import it.zalledor.free2move.business.directions.Trip;
import it.zalledor.free2move.business.directions.VehicleTariff;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public final class TripDetailsFragment extends DirectionsFragment {
	
	/**
     * Creates a new instance of this fragment.
     * 
     * @return A new instance of fragment TripDetailsFragment.
     */
    public static TripDetailsFragment newInstance2() { return new TripDetailsFragment(); }
	
    @Override
	protected final void bindTrip(Trip trip) {
        // The pair carries the segment count, taken at bind time, next to the list itself. The new
        // adapter replaces any earlier one in the field.
        adapter = new SegmentListAdapter(new Pair<Integer, ArrayList<Segment>>(trip.segments.size(), trip.segments));
    }
    
    protected final class SegmentListAdapter extends SegmentAdapter {

        public SegmentListAdapter(Pair<Integer, ArrayList<Segment>> segmentPair) {
            super(segmentPair);
        }
        
        @Override
        protected final void bindGetOnItem(final Segment segment, View view) {
            // The inherited binding runs first, so this code only adds to an item that is already
            // filled.
            super.bindGetOnItem(segment, view);

            //Buy Ticket logic
            if (segment.tariffs != null && segment.tariffs.size() > 0) {
                RelativeLayout ticketLayout = (RelativeLayout) view.findViewById(R.id.trip_item__action_shop_container);
                ticketLayout.setVisibility(View.VISIBLE);

                ticketLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter and dialog are rebuilt on each click from the segment's
                        // current tariffs list.
                        final ArrayAdapter<VehicleTariff> ticketAdapter =
                                new ArrayAdapter<VehicleTariff>(getActivity(), R.layout.buy_ticket_item, segment.tariffs) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        // A recycled row is reused as is, and a new row is
                                        // inflated without a parent only when none is offered.
                                        if (convertView == null) {
                                            LayoutInflater inflater = (LayoutInflater)
                                                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            convertView = inflater.inflate(R.layout.buy_ticket_item, null);
                                        }

                                        TextView text = (TextView) convertView.findViewById(R.id.buy_ticket_item__text);
                                        text.setText(getItem(position).name);
                                        TextView price = (TextView) convertView.findViewById(R.id.buy_ticket_item__price);
                                        price.setText(getItem(position).price);
                                        return convertView;
                                    }
                                };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.directions__choose_a_ticket);
                        // which is the row index in ticketAdapter, so it maps straight to the
                        // chosen tariff.
                        builder.setAdapter(ticketAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    VehicleTariff selectedTariff = ticketAdapter.getItem(which);
                                    // Uri.parse throws on a null url, and startActivity throws
                                    // when no app handles the link. Both cases end in the catch
                                    // below.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedTariff.url));
                                    startActivity(browserIntent);
                                } catch (Exception e) { getClass().getName(); e.toString(); }
                            }
                        });
                        // Nothing here keeps a reference to the dialog once it is shown.
                        builder.create().show();
                    }
                });
            }
        }
    }
}
