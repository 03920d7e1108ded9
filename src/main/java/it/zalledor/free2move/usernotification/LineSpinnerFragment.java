/*
 * Adds a transit-line picker to the notification dialog: the chosen line's id and name become the
 * objectId and objectName that the base class sends with the report. Lines are loaded once through
 * StopLinesTask into a static cache shared by every instance, so later dialogs fill the spinner
 * without a request. A null entry is put at position 0, so the first row is blank and picking it
 * clears the object. The selected position is also static, and onResume restores it only while the
 * same service is still selected and an object is set.
 */
package it.zalledor.free2move.usernotification;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.StopLinesTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public final class LineSpinnerFragment extends UserNotificationDialog {

	/**
	 * Empty means not loaded yet. After a successful load it holds null at index 0 followed by the
	 * lines. A null result leaves it empty, so the next dialog tries again.
	 */
	static ArrayList<Line> cachedLines = new ArrayList<Line>();
	/**
	 * Static so it outlives the dialog; onResume resets it to 0 whenever it is not restored.
	 */
	private static int selectedPosition = 0;
	private StopLinesTask loadTask;

	public static LineSpinnerFragment newInstance() {
		return new LineSpinnerFragment();
	}

	/**
	 * Binds the list to the spinner; the listener writes the inherited objectId and objectName
	 * that the send button reads, and the blank first row clears both, so the report carries empty
	 * strings.
	 */
	final void populateSpinner(ArrayList<Line> lines) {

		LineAdapter adapter = new LineAdapter(getActivity(), lines);
		Spinner spinner = (Spinner) rootView
				.findViewById(R.id.user_notification__object_spinner);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public final void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Returns null for the leading null entry of the cache.
				Object selectedItem = parent.getItemAtPosition(position);

				if (selectedItem != null) {
					objectId = ((Line) selectedItem).getPoiId();
					objectName = ((Line) selectedItem).name;
				} else {
					objectId = null;
					objectName = null;
				}

				// Kept in the static field so a dialog reopened for the same service can reselect
				// this row.
				selectedPosition = position;
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {

				objectId = null;
				objectName = null;
			}

		});
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A loaded cache always holds at least the null entry, so it is only empty before the
		// first successful load or after a failed one.
		if (cachedLines.size() == 0) {
			loadTask = new StopLinesTask(
					AppSettings.getInstance(getActivity()).getCurrentCity()
							.getService("PagedLinesOld").url, AppSettings
							.getInstance(getActivity().getApplicationContext())
							.getCurrentCity().location, 1, Integer.MAX_VALUE, false,
					getActivity().getResources().getBoolean(
							R.bool.parameters__show_active_line),
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(this
							.getString(R.string.parameters__authentication_password))) {

				@Override
				public final void handleResult(Pair<Integer, ArrayList<Line>> result) {
					super.handleResult(result);

					if (result != null) {
						// The blank row shifts every line down by one: 12 lines from the server
						// give a cache of 13, with position 0 blank and position 1 the first line.
						result.second.add(0, null);
						cachedLines = result.second;
					} else {
						cachedLines = new ArrayList<Line>();
					}

					// A dialog closed before the load ends keeps the lines for the next one.
					if (isAdded())
						populateSpinner(cachedLines);

					// Checked because the layout may lack the loading view.
					if (rootView.findViewById(R.id.user_notification__object__loading) != null)
						rootView.findViewById(R.id.user_notification__object__loading)
								.setVisibility(View.GONE);
				}

				@Override
				public final void onPreExecute() {
					if (rootView.findViewById(R.id.user_notification__object__loading) != null)
						rootView.findViewById(R.id.user_notification__object__loading)
								.setVisibility(View.VISIBLE);
				};
			};

			loadTask.execute();
		}

		else {
			populateSpinner(cachedLines);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must be set before super.onCreateView, which inflates layoutId; set afterwards, the
		// default layout without the spinner would be inflated.
		layoutId = R.layout.user_notification_line;

		super.onCreateView(inflater, container, savedInstanceState);

		return rootView;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// The cache size check stops setSelection from running while the first load is still in
		// progress and the spinner has no adapter.
		if (selectedServiceId == serviceId && objectId != null
				&& cachedLines.size() > 0) {

			Spinner spinner = (Spinner) rootView
					.findViewById(R.id.user_notification__object_spinner);
			spinner.setSelection(selectedPosition);

		} else {
			selectedPosition = 0;
		}

	}

	/**
	 * Both the closed spinner and its drop-down list use the same line_item row built by getView.
	 */
	private final class LineAdapter extends ArrayAdapter<Line> {
		private Context context;
		private ArrayList<Line> lines;

		public LineAdapter(Context context, ArrayList<Line> lines) {

			super(context, R.layout.line_item, lines);
			this.context = context;
			this.lines = lines;
		}

		@Override
		public final View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			if (rowView == null) {
				
				// Create a new view into the list.
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				rowView = inflater.inflate(R.layout.line_item, null);
			}

			Line line = lines.get(position);

			TextView lineText = (TextView) rowView.findViewById(R.id.line_item__line);

			if (line != null) {

				// Lines with sortRank 1 have their name formatted into the
				// stop_point__scheduled_time_supported_rt string; all other lines show the name
				// alone.
				if (line.sortRank == 1) {
					lineText.setText(String.format(
							getString(R.string.stop_point__scheduled_time_supported_rt),
							line.name));
				} else {
					lineText.setText(line.name);
				}
			} else {
				// The null entry at position 0 is drawn as an empty row.
				lineText.setText("");
			}

			return rowView;
		}
	}
}
