/*
 * Holds one mixed list that outside code edits directly through getItems and then notifies.
 * getView and the filter's convertResultToString both name items through label, so the text in the
 * list and the text put into the box on a pick are the same.
 */
package it.zalledor.free2move;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.stoppoint.StopPoint;

import java.util.ArrayList;

/**
 * Suggestions of an autocomplete box: addresses, lines, parks and stop points, mixed. The searches
 * that fill it have already chosen the items, so its filter keeps them all.
 */
public class SuggestionAdapter extends BaseAdapter implements Filterable {
	private final Context context;
	private final int layout;
	/**
	 * getItems returns this list itself, so whoever edits it must call notifyDataSetChanged
	 * afterwards.
	 */
	private final ArrayList<Object> items = new ArrayList<Object>();

	public SuggestionAdapter(Context context, int layout) {
		this.context = context;
		this.layout = layout;
	}

	public final ArrayList<Object> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when given; the layout's root must be a TextView or the cast fails.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layout, parent, false));
		view.setText(label(items.get(position)));
		return view;
	}

	private static String label(Object item) {
		if (item instanceof Address)
			return AppUtils.getFirstAddressLine((Address) item);
		if (item instanceof Park)
			return ((Park) item).name;
		if (item instanceof StopPoint)
			return ((StopPoint) item).name;
		// Any other kind of item shows its toString, so such items need a readable one.
		return item.toString();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Only the size is reported and the constraint is ignored, so typing never hides a
				// suggestion.
				results.count = items.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Redraws on the UI thread with whatever the list holds then.
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object item) {
				return label(item);
			}
		};
	}
}
