/*
 * Runs the action picked in the segment action dialog. The chosen label, not its index, is
 * compared with the two string resources. Schedules go to DirectionsActions.showStopSchedule with
 * the row position. The map action sets the shared camera position to the segment's first polyline
 * point, or to the current city when there is no polygon, and then notifies the listener.
 */
package it.zalledor.free2move.directions;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.PathPoligon;
import it.zalledor.freetomove.tiemme.R;

final class TripActionClickListener implements DialogInterface.OnClickListener {
	final DirectionsActions actions;
	final String[] labels;
	final int position;
	final View view;
	final DirectionsFragment.OnSegmentSelectedListener listener;
	
	TripActionClickListener(DirectionsActions baseActions, String[] actionLabels, int clickedItemIndex, View clickedView, DirectionsFragment.OnSegmentSelectedListener segmentSelectedListener) {
		actions = baseActions;
		labels = actionLabels;
		position = clickedItemIndex;
		view = clickedView;
		listener = segmentSelectedListener;
	}
	
	@Override public final void onClick(DialogInterface dialog, int which) {
		try {
			// which indexes the same labels array the dialog was built from.
			String selectedActionLabel = labels[which];
			if (selectedActionLabel.equalsIgnoreCase(actions.context.getString(R.string.directions__show_schedules)))
				actions.showStopSchedule(position);
			else if (selectedActionLabel.equalsIgnoreCase(actions.context.getString(R.string.directions__show_on_map))) {
				// This branch indexes segments by the view's id, not by position.
				PathPoligon path = SimplePoi.getInstance().directions.selectedTrip.segments.get(view.getId()).polygon;
				LatLng position = AppSettings.getInstance(DirectionsFragment.newInstance().getActivity()).getCurrentCity().location;
				if(path != null) {
					String[] polyParts = path.polyline.split("\\|");
					// Points are pipe-separated "longitude,latitude" pairs, so a first part of
					// "9.19,45.46" becomes LatLng(45.46, 9.19).
					position = new LatLng(Double.parseDouble(polyParts[0].split(",")[1]), Double.parseDouble(polyParts[0].split(",")[0]));
				}
				// The target is stored at DirectionsFragment.defaultZoom with zero tilt and
				// bearing, before the listener is called.
				SimplePoi.getInstance().cameraPosition = new CameraPosition(position, DirectionsFragment.defaultZoom, 0, 0);
				if(listener != null) listener.onSegmentSelected(view.getId());
			}
		} catch (Exception e) { Log.e(getClass().getName(), "Trip action failed: " + e.getMessage(), e); }
	}
}
