package it.zalledor.free2move.directions;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.PathPoligon;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.free2move.stoppoint.StopPointDialogFragment;
import it.zalledor.freetomove.tiemme.R;

/**
 * Holds the context used to read settings and show dialogs, plus a bookmark database that
 * listeners open lazily and close after each use.
 */
public final class DirectionsActions {
	
	Context context;
	BookmarkDatabase bookmarkDb;
	
	public DirectionsActions(Context context) { this.context = context; }

	/**
	 * Offers the actions of a segment row (its departures, its place on the map); the chosen label
	 * goes to TripActionClickListener with the row's position and view.
	 */
	public final void showDialog(int position, View view, DirectionsFragment.OnSegmentSelectedListener listener) {
		String[] labels = { context.getString(R.string.directions__show_schedules), context.getString(R.string.directions__show_on_map) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(labels, new TripActionClickListener(this, labels, position, view, listener));
		builder.create().show();
	}

	/**
	 * Asks for a name and saves the trip from origin to destination with its modes as a bookmark
	 * through BookmarkClickListener; the negative button only dismisses the dialog.
	 */
	public final void launchBookmarksIntegration(JourneyLocation from, JourneyLocation to, int modes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.global__add_to_bookmarks));
		EditText input = new EditText(context);
		input.setText(from.name + " - " + to.name);
		builder.setView(input);
		builder.setPositiveButton(context.getString(R.string.global__yes),
				new BookmarkClickListener(this, from, to, input, modes))
				.setNegativeButton(context.getString(R.string.global__no), null);
		builder.create().show();
	}
	
	public final void showStopSchedule(int position) {
		try {
			String lineName = SimplePoi.getInstance().directions.selectedTrip.segments.get(position).vehicle.label;
			String lineType = SimplePoi.getInstance().directions.selectedTrip.segments.get(position).vehicle.typeName;
			BaseDialogFragment dialogFragment = StopPointDialogFragment.newInstance();
			Bundle args2 = new Bundle();
			PathPoligon path = SimplePoi.getInstance().directions.selectedTrip.segments.get(position).polygon;
			LatLng from = AppSettings.getInstance(context).getCurrentCity().location;
			// Without a path, the stop point falls back to the current city's centre.
			if(path != null) {
				String[] polyParts = path.polyline.split("\\|");
				// The first "|"-separated point of the polyline is read as "longitude,latitude",
				// so the parts are swapped into LatLng order; "8.9,44.4|..." gives (44.4, 8.9).
				from = new LatLng(Double.parseDouble(polyParts[0].split(",")[1]), Double.parseDouble(polyParts[0].split(",")[0]));
			}
			
			SimplePoi.getInstance().stopPoints.selected = new StopPoint(lineName, from, lineType);
			dialogFragment.setArguments(args2);
			// The context must be a FragmentActivity; otherwise the cast throws and the catch
			// below logs the error and drops the dialog.
			dialogFragment.show(((FragmentActivity) this.context).getSupportFragmentManager(), "dialog");
		} catch (Exception e) { Log.e(getClass().getName(), "Unable to show stop schedule: " + e.getMessage(), e); }
	}
}
