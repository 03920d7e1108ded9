/*
 * Draws the selected trip on the map: one marker per segment start, a destination marker, and
 * colored line pieces along each segment's path. Every marker title holds an index as text: "0"
 * for the trip start, i for segment i, and the segment count for the destination. The marker click
 * listener parses that title into AppState.directions.selectedIndex. TripInfoAdapter parses the
 * same title to build the info window for that segment or for the destination. The info window
 * click listener reads selectedIndex to open a stop schedule. The camera position is saved into
 * AppState in onSaveInstanceState and reused in onMapSetUp, so a recreated map keeps its view.
 */
package it.zalledor.free2move.directions;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.directions.PathPoligon;
import it.zalledor.free2move.business.directions.Segment;
import it.zalledor.free2move.business.directions.Trip;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;

public final class DirectionsMapFragment extends BaseMapFragment {
	
	public static DirectionsMapFragment newInstance() {
		return new DirectionsMapFragment();
	}

	/**
	 * Builds marker info windows from AppState.directions.selectedTrip; walking, driving, cycling
	 * and taxi segments use bindSegmentDetailItem, while underground, train and bus segments use
	 * bindSegmentItem.
	 */
	final class TripInfoAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * The string argument is a format with one slot, filled with a reach-stop phrase naming
		 * the next segment's boarding stop, or a reach-location phrase naming the trip destination
		 * when this is the last segment.
		 */
		private void bindSegmentDetailItem(final Segment segment, final Segment nextSegment, final String string, final View view) {
			final ViewGroup.LayoutParams widgetLabels = view.findViewById(R.id.trip_details_item__segment_container).getLayoutParams();
			widgetLabels.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		    view.setLayoutParams(widgetLabels);
			((TextView) view.findViewById(R.id.trip_item__duration_lbl)).setText(
				String.format(getString(R.string.directions__duration), segment.duration/60)
			);
			TextView action = ((TextView) view.findViewById(R.id.trip_item__action_lbl));
			
			// If the next segment has no details, the action label keeps whatever text the layout
			// gives it.
			if(nextSegment!=null) {
				if(nextSegment.details != null)
					action.setText(String.format(string, 
								String.format(getString(R.string.directions__action_reach_stop), 
											nextSegment.details.fromName)
										)
										);

			} 
			else {
				// A null nextSegment means this is the last segment, so the goal is the
				// destination from directionsOptions rather than a stop.
				action.setText(String.format(string, 
					String.format(getString(R.string.directions__action_reach_location), 
							AppState.getInstance().directions.directionsOptions.destination.name )
				)
				);						    		
				
			}
			
		}
 
		/**
		 * Fills a public-transport window: line name, optional direction, from stop, departure
		 * time, get-off stop and arrival time, with times in the short local time format.
		 */
		private void bindSegmentItem(final Segment segment, final View view) {
			final ViewGroup.LayoutParams widgetLabels = view.findViewById(R.id.trip_item__segment_container).getLayoutParams();
			widgetLabels.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	        view.setLayoutParams(widgetLabels);
			TextView action = ((TextView) view.findViewById(R.id.trip_item__action_lbl));
		    
			// towards is treated as missing when it is null, empty, or the literal text "null",
			// and then only the get-on text is shown.
			if(segment.details.towards != null && !segment.details.towards.equals("") && !segment.details.towards.equals("null")) {
			   action.setText( 
			    String.format(getString(R.string.directions__action_get_on), segment.details.name ) + 
			    getString(R.string.directions__action_separator)+
			    String.format(getString(R.string.directions__action_towards), segment.details.towards ));
			}
			else 
				action.setText( String.format(getString(R.string.directions__action_get_on), segment.details.name ));
			TextView getOnTv = ((TextView) view.findViewById(R.id.trip_item__get_on));
			// Only some layouts contain this view, so it is filled only when found.
			if(getOnTv != null)
				getOnTv.setText(String.format(getString(R.string.directions__action_get_on), segment.details.name));
			((TextView) view.findViewById(R.id.trip_item__from_lbl)).setText(
					Html.fromHtml( (String.format(getString(R.string.directions__from), segment.details.fromName)))
			);
			
		    TextView directionTv		= ((TextView) view.findViewById(R.id.trip_item__direction_lbl));
		    
		    // The same three checks apply to direction; when it is missing the label is hidden
		    // entirely.
		    if(segment.details.direction != null && !segment.details.direction.equals("") && !segment.details.direction.equals("null")) {
		    	directionTv.setText(String.format(getString(R.string.directions__direction), segment.details.direction));
		    }
		    else
		    	directionTv.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.trip_item__departure_time_lbl)).setText(
				String.format(getString(R.string.directions__departure_time), DateFormat.getTimeInstance(DateFormat.SHORT).format(segment.details.departureTime))
			);
			((TextView) view.findViewById(R.id.trip_item__get_off_lbl)).setText (
				String.format(getString(R.string.directions__get_off), segment.details.getOffName)
			);
			((TextView) view.findViewById(R.id.trip_item__arrival_time_lbl)).setText(
				String.format(getString(R.string.directions__arrival_time), DateFormat.getTimeInstance(DateFormat.SHORT).format(segment.details.arrivalTime))
			);
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			View v = null;
			// The title is the index set when the marker was added; an index equal to the segment
			// count marks the destination, which has no segment.
			final int index = Integer.parseInt(marker.getTitle());
			if (index == AppState.getInstance().directions.selectedTrip.segments.size()) {
				final TextView tv = new TextView(getActivity());
				tv.setText(AppState.getInstance().directions.directionsOptions.destination.name );
				v = tv;
			} else {
                final Segment segment = AppState.getInstance().directions.selectedTrip.segments.get(index);
                // Types 2, 16 and 32 get the vehicle layout; all other types use the detail
                // layout.
                switch(segment.type) {
                case 1:
                case 4:
                case 8:
                case 64:
                	v = getActivity().getLayoutInflater().inflate(R.layout.trip_details_item, null);
			    	break;
                case 2:
                case 16:
                case 32:
                	v = getActivity().getLayoutInflater().inflate(R.layout.trip_details_vehicle_item, null);
			    	break;
			    default:
			    	v = getActivity().getLayoutInflater().inflate(R.layout.trip_details_item, null);
			    	break;
                }
                // The next segment, or null for the last one, lets walking and driving windows say
                // where the step ends.
                final Segment nextSegment = index+1<AppState.getInstance().directions.selectedTrip.segments.size() ? AppState.getInstance().directions.selectedTrip.segments.get(index+1) : null ;
                
		    	ImageView iconView = ((ImageView)v.findViewById(R.id.segmentIcon));
			    v.setId(index);
			    switch(segment.type) {
			    case 1:
			    	iconView.setImageResource(R.drawable.segment_foot);
			    	bindSegmentDetailItem(segment, nextSegment, getString(R.string.directions__action_walk), v);
			    	break;
			    case 4:		    	
			    	iconView.setImageResource(R.drawable.segment_car);
			    	bindSegmentDetailItem(segment, nextSegment, getString(R.string.directions__action_drive), v);
			    	break;
			    case 8:		    	
			    	iconView.setImageResource(R.drawable.segment_bicycle);
			    	bindSegmentDetailItem(segment, nextSegment, getString(R.string.directions__action_ride), v);
			    	break;
			    case 2:
			    case 16:
			    	if(segment.type == 2)
					   	iconView.setImageResource(R.drawable.segment_underground);
			    	else
			    		iconView.setImageResource(R.drawable.segment_train);
			    	bindSegmentItem(segment, v);
			    	break;
			    case 32:
			    	iconView.setImageResource(R.drawable.segment_bus);
			    	bindSegmentItem(segment, v);
			    	break;
			    case 64:
			    	iconView.setImageResource(R.drawable.segment_taxi);
			    	bindSegmentDetailItem(segment, nextSegment, getString(R.string.directions__action_drive), v);
			    	break;
			    // A type not listed gets no window at all: the inflated view is dropped and null
			    // is returned.
			    default:
			    	v = null;
			    	break;
			    }
			}
			return v;
		}
	}
	
	// tipi di segmento: 1 a piedi, 2 metro, 4 auto, 8 bici, 16 treno, 32 bus, 64 taxi
	private static int getSegmentIconRes(final int type) {
		// Any type not listed falls back to the default icon.
		int result = R.drawable.default_segment;
		switch (type) {
		case 1: result = R.drawable.segment_foot; break;
		case 8: result = R.drawable.segment_bicycle; break;
		case 32: result = R.drawable.segment_bus; break;
		case 4: result = R.drawable.segment_car; break;
		case 2: result = R.drawable.segment_underground; break;
		case 64: result = R.drawable.segment_taxi; break;
		case 16: result = R.drawable.segment_train; break;
		}
		return result;
	}
	
	@Override
	public final void onMapSetUp() {
		
		//memorizza l'indice del marker toccato
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Records which marker was tapped for the info window click listener; returning
				// false keeps the map's default behaviour of centring on the marker and opening
				// its window.
				final int index = Integer.parseInt(marker.getTitle());
				AppState.getInstance().directions.selectedIndex = index;
				return false;
			}
		});

		setHasOptionsMenu(true);
		LatLngBounds.Builder mapBounds = null;
		Marker selectedMarker = null;
		final Trip trip;
		// Nothing is drawn unless a trip has been selected.
		if (AppState.getInstance().directions != null && AppState.getInstance().directions.selectedTrip != null) {
			map.setInfoWindowAdapter(new TripInfoAdapter());
			trip = AppState.getInstance().directions.selectedTrip;
			String[] parts = null;
			mapBounds = new LatLngBounds.Builder();
			
			//marker partenza
			parts = trip.segments.get(0).polygon.polyline.split("\\|");
			// Points are "x,y" pairs joined by "|" with the second number taken as latitude; for
			// "9.19,45.46|9.20,45.47" the first point becomes LatLng(45.46, 9.19).
			final LatLng startPosition = new LatLng(Double.parseDouble(parts[0].split(",")[1]), Double.parseDouble(parts[0].split(",")[0]));
			final Marker startMarker =
					map.addMarker(new MarkerOptions().position(startPosition)
										.title("0")
										.icon(BitmapDescriptorFactory.fromResource(DirectionsMapFragment.getSegmentIconRes(trip.segments.get(0).type))));
			
			if (AppState.getInstance().directions.selectedIndex == 0)
				selectedMarker = startMarker;
			
			for (int i = 0; i < trip.segments.size(); i++) {
				Segment segment = trip.segments.get(i);
				// Segments without a polygon are skipped: they get no marker, no lines and no
				// bounds points.
				if (segment.polygon != null) {
					final PathPoligon poliLine = segment.polygon;
					if (poliLine != null) {
						parts = poliLine.polyline.split("\\|");
						final LatLng segmentStartPoint = new LatLng(Double.parseDouble(parts[0].split(",")[1]), Double.parseDouble(parts[0].split(",")[0]));
						mapBounds.include(segmentStartPoint);
											
						//se non parto dal main point creo il marker, muovo la select anche sui marker oltre che su partenza e arrivo
						if (i > 0) {
							final Marker marker = 
									map.addMarker(new MarkerOptions().position(segmentStartPoint)
											.title(String.valueOf(i))
											.icon(BitmapDescriptorFactory.fromResource(DirectionsMapFragment.getSegmentIconRes(segment.type))));
							if (AppState.getInstance().directions.selectedIndex == i)
								selectedMarker = marker;
						}
						// Each pair of neighbouring points becomes its own two-point polyline; for
						// three points that gives two polylines, 0–1 and 1–2, and every point is
						// added to the bounds.
						for (int j = 1; j < parts.length; j++) {
							final String fromString = parts[j - 1];
							final String toString = parts[j];
							final LatLng fromPoint = new LatLng(Double.parseDouble(fromString.split(",")[1]), Double.parseDouble(fromString.split(",")[0]));
							final LatLng toPoint = new LatLng(Double.parseDouble(toString.split(",")[1]), Double.parseDouble(toString.split(",")[0]));
							mapBounds.include(fromPoint);
							mapBounds.include(toPoint);
							
							int color = getResources().getColor(R.color.bus_polyline);
							
							// Walking and cycling share one color and driving has its own; every
							// other type, including unknown ones, uses the bus color.
							switch(segment.type) {
							case 1:
							case 8:
								color = getResources().getColor(R.color.walk_polyline);
								break;
							case 4:
								color = getResources().getColor(R.color.car_polyline);
								break;
							case 32:
							case 64:
							case 2:
							case 16:
								color = getResources().getColor(R.color.bus_polyline);
								break;
							default:
								color = getResources().getColor(R.color.bus_polyline);
								break;
							}												

							map.addPolyline(new PolylineOptions().add(fromPoint, toPoint).a().color(color));
						}
					}
				}
			}
			
			//marker destinazione
			parts = trip.segments.get(trip.segments.size() - 1).polygon.polyline.split("\\|");
			// The destination is the last point of the last segment's path, and its title equals
			// the segment count, which TripInfoAdapter reads as the destination.
			final LatLng endPosition = new LatLng(Double.parseDouble(parts[parts.length - 1].split(",")[1]), Double.parseDouble(parts[parts.length - 1].split(",")[0]));
			final Marker endMarker = 
					map.addMarker(new MarkerOptions().position(endPosition).title(String.valueOf(trip.segments.size())).icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_map)));
			if (AppState.getInstance().directions.selectedIndex == trip.segments.size())
				selectedMarker = endMarker;
			mapBounds.include(endPosition);
			
			final FrameLayout fl = (FrameLayout) getActivity().findViewById(R.id.main_layout__main);
			// A saved camera position wins; otherwise the view fits all trip points, within the
			// display size minus the main frame's layout size and with 100 pixels of padding.
			if (AppState.getInstance().cameraPosition != null) {
				map.moveCamera(CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), getActivity().getWindowManager().getDefaultDisplay().getWidth() - fl.getLayoutParams().width, 
						getActivity().getWindowManager().getDefaultDisplay().getHeight() - fl.getLayoutParams().height, 100));
			}
			// selectedIndex -1 means no marker is selected, so no window is opened.
			if (AppState.getInstance().directions.selectedIndex != -1 && selectedMarker != null)
				selectedMarker.showInfoWindow();
			// The saved position is applied once more after any info window has been opened.
			if (AppState.getInstance().cameraPosition != null)
				map.moveCamera(CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
		}
		// A resource flag controls whether tapping an info window opens a stop schedule.
		if (getResources().getBoolean(R.bool.parameters__show_schedules_in_directions))
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public final void onInfoWindowClick(final Marker marker) {
					// The index comes from the last tapped marker, as stored by the marker click
					// listener, not from the marker passed in.
					final int index = AppState.getInstance().directions.selectedIndex;
					// il marker di destinazione non ha un segmento
					if (index < AppState.getInstance().directions.selectedTrip.segments.size()) {
						final Segment segment = AppState.getInstance().directions.selectedTrip.segments.get(index);
						// Only segments with details, the public-transport ones filled by
						// bindSegmentItem, have a stop to show a schedule for.
						if (segment.details != null) {
							final DirectionsActions actions = new DirectionsActions(getActivity());
							actions.showStopSchedule(index);
						}
					}
				}
			});
	}

	@Override 
	public final void onSaveInstanceState(final android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that the next onMapSetUp restores this view instead of fitting the whole trip
		// again.
		if (map != null)
			AppState.getInstance().cameraPosition = map.getCameraPosition();
	}
}
