package it.zalledor.free2move.directions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.PathPoligon;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.db.BookmarkDatabase3;
import it.zalledor.free2move.stoppoint.StopPointDialogFragment;

/**
 * Holds the context used to read settings and show dialogs, plus a bookmark database that
 * listeners open lazily and close after each use.
 */
public final class DirectionsActions {
	
	Context context;
	BookmarkDatabase3 bookmarkDb;
	
	public DirectionsActions(Context context) { this.context = context; }
	
	public final void showStopSchedule(int position) {
		try {
			String lineName = SimplePoi.getInstance().directions.results.segments.get(position).vehicle.name;
			String lineType = SimplePoi.getInstance().directions.results.segments.get(position).vehicle.type;
			BaseDialogFragment dialogFragment = StopPointDialogFragment.newInstance();
			Bundle args2 = new Bundle();
			PathPoligon path = SimplePoi.getInstance().directions.results.segments.get(position).path;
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
			// below silently drops the dialog.
			dialogFragment.show(((FragmentActivity) this.context).getSupportFragmentManager(), "dialog");
		} catch (Exception e) { getClass().getName(); e.getMessage(); }
	}
}
