package it.zalledor.free2move.stoppoint;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.stoppoint.StopListBoundsTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointIcons;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * @class StopPointMapFragment
 * <p>
 * Fragment that loads the list of stops near map center.
 */
public final class StopPointMapFragment extends BaseMapFragment
{
	/**
	 * @param marker Current marker selected.
	 *
	 * @return The {@link StopPoint} associated to current marker.
	 */
	private static StopPoint findStopPoint( final Marker marker )
	{
		// Reverse lookup by value: the map is keyed by stop point, so finding the stop for a
		// marker needs a linear scan of the entries. The containsValue check is itself a scan, so
		// a hit walks the map twice.
		if ( !AppState.getInstance().stopPoints.markers.isEmpty()
				&& AppState.getInstance().stopPoints.markers.containsValue( marker ) )
		{
			Map.Entry<StopPoint, Marker> entry;
			Iterator<Map.Entry<StopPoint, Marker>> it = AppState.getInstance().stopPoints.markers.entrySet().iterator();
			while ( it.hasNext() )
			{
				entry = it.next();
				if ( entry.getValue().equals( marker ) )
				{
					return entry.getKey();
				}
			}
		}
		// Returns null for markers not in the shared map, such as the user position marker, and
		// callers ignore those.
		return null;
	}

	private StopListBoundsTask loadTask;
	/** listener updated on marker selection */
	ValueCallback<StopPoint> selectionListener = null;
	/** set to save last camera zoom level**/
	private float lastZoom = -1;


	/**
	 * Every stop gets a new marker on the map, and the shared map keeps the newest marker created
	 * for a stop point. A marker it replaces is passed to marker.remove(), so each stop keeps a single
	 * tracked marker.
	 */
	private void addMarkers( final ArrayList<StopPoint> stopPoints )
	{
		StopPoint stopPoint;
		Marker marker;
		// Iterates from the last element to the first. If two entries are equal, the earlier one in
		// the list is the one whose marker gets stored.
		for ( int i = stopPoints.size() - 1; i >= 0; --i )
		{
			stopPoint = stopPoints.get( i );

			marker = map.addMarker( new MarkerOptions()
					.position( stopPoint.getLocation() )
					.title( stopPoint.name )
					.icon( com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource( StopPointIcons.getStopPointPushpinIcon( stopPoint.type ) ) ) );
			Marker previous = AppState.getInstance().stopPoints.markers.put( stopPoint, marker );
			if ( previous != null )
			{
				previous.remove();
			}
			// The selected stop gets marker.showInfoWindow() only if it is present in the shared map, which by
			// this point it always is once put.
			if ( stopPoint.equals( AppState.getInstance().stopPoints.selected ) && AppState.getInstance().stopPoints.markers
					.containsKey( stopPoint ) )
			{
				marker.showInfoWindow();
			}
		}
	}

	public static StopPointMapFragment newInstance()
	{
		return new StopPointMapFragment();
	}

	@Override
	public void onMapSetUp()
	{
		// A new map holds none of the markers of an earlier one.
		AppState.getInstance().stopPoints.markers.clear();

		// Resetting to -1 makes the first camera event after setup only record the zoom. The
		// reload and clamp branches in cameraListener need lastZoom != -1, so the initial
		// positioning does not trigger a load.
		lastZoom = -1;
		map.setOnCameraChangeListener( cameraListener() );
		map.setOnMarkerClickListener( new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener()
		{

			@Override
			public boolean onMarkerClick( final Marker marker )
			{
				// set selected stop point marker
				StopPoint stopPoint = findStopPoint( marker );
				if ( stopPoint != null )
				{
					AppState.getInstance().stopPoints.selected = stopPoint;
					if ( selectionListener != null )
					{
						// update listeners
						selectionListener.onResult( stopPoint );
					}
				}
				return false;
			}
		} );
		map.setOnInfoWindowClickListener( new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener()
		{

			@Override
			public void onInfoWindowClick( final Marker marker )
			{
				// show dialog on marker touched
				StopPoint stopPoint = findStopPoint( marker );
				if ( stopPoint != null )
				{
					try
					{
						BaseDialogFragment dialog = StopPointDialogFragment.newInstance();
						AppState.getInstance().stopPoints.selected = stopPoint;
						dialog.show( getFragmentManager(), "dialog" );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		} );
		setHasOptionsMenu( true );
		// Reuses a previous result only when pending holds a non-empty list; otherwise stops are
		// loaded from the selection or from the user position.
		if ( AppState.getInstance().stopPoints.results != null
				&& AppState.getInstance().stopPoints.results.second != null
				&& AppState.getInstance().stopPoints.results.second.size() != 0 )
		{
			/** a result is already available */

			if ( AppState.getInstance().cameraPosition != null )
			{
				// restore camera position
				map.moveCamera(
						com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition( AppState.getInstance().cameraPosition )
				);
			}
			else
			{
				addMarkers( AppState.getInstance().stopPoints.results.second );
				// detach the camera listener while repositioning
				map.setOnCameraChangeListener( (com.google.android.gms.maps.GoogleMap.OnCameraChangeListener) null );
				// pending.first == 1 centres on the single stop found; otherwise it centres on the
				// user's current position. Both use the minimum stop zoom level.
				if ( AppState.getInstance().stopPoints.results.first == 1 )
				{
					// save current camera position
					AppState.getInstance().cameraPosition = new CameraPosition( AppState.getInstance().stopPoints.results.second
							.get( 0 ).getLocation(), getResources().getInteger( R.integer.stop_point__min_zoom_level ), 0, 0 );
				}
				else
				{
					// save current camera position
					AppState.getInstance().cameraPosition = new CameraPosition( AppSettings.getInstance( getActivity()
							.getApplicationContext() ).currentPosition.position, getResources().getInteger(
							R.integer.stop_point__min_zoom_level ), 0, 0 );
				}
				// center on camera
				map.moveCamera( com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition( AppState.getInstance().cameraPosition ) );

				// on camera moved, reset listener
				map.setOnCameraChangeListener( cameraListener() );
			}

		}
		else
		{
			// With nothing pending, the load centres on the selected stop if there is one, else on
			// the user position. If neither exists, nothing is loaded.
			if ( AppState.getInstance().stopPoints.selected != null )
			{
				loadStopPointsAt( AppState.getInstance().stopPoints.selected.getLocation(), false );
			}
			else
			{
				if ( AppSettings.getInstance( getActivity().getApplicationContext() ).currentPosition != null )
				{
					loadStopPointsAt( AppSettings.getInstance( getActivity() ).currentPosition.position, false );
					map.addMarker( createMarkerOptions() );
				}
			}

		}
	}

	/** @return listener to manage camera events */
	public com.google.android.gms.maps.GoogleMap.OnCameraChangeListener cameraListener()
	{
		return new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener()
		{

			@Override
			public void onCameraChange( CameraPosition cameraPosition )
			{
				// while camera moves, update user position
				map.addMarker( createMarkerOptions() );
				// At or above the minimum zoom, every camera change starts a new bounded search
				// over the visible region and stores the camera. It is skipped on the first event
				// after setup, while lastZoom is still -1.
				if ( lastZoom != -1 && cameraPosition.zoom >= getResources().getInteger( R.integer.stop_point__min_zoom_level ) )
				{
					// reload stop points in the visible region
					loadTask = new StopPointLoader( map.getProjection().getVisibleRegion().latLngBounds, AppSettings.getInstance( getActivity() ).getCurrentCity()
							.getService( ListTypes.stopList ).url, getResources().getBoolean(
							R.bool.parameters__use_post_method ), SignatureUtils
							.computeTimeSignature( getString( R.string.parameters__authentication_password ) ) );
					// save new camera position and execute task
					AppState.getInstance().cameraPosition = cameraPosition;
					loadTask.execute();
				}
				else if ( lastZoom != -1 && cameraPosition.zoom < getResources()
						.getInteger( R.integer.stop_point__min_zoom_level ) && (cameraPosition.zoom != lastZoom) ) 
				{
					// reset camera position if user has exceeded min zoom level
					if ( getResources().getBoolean( R.bool.parameters__show_zoom_level_reached ) )
					{
						Toast.makeText( getActivity(),
								getResources().getString( R.string.global__service_not_available_zoom_level ),
								Toast.LENGTH_LONG ).show();
					}
					// Stores a camera clamped to the minimum zoom level, keeping target, tilt and
					// bearing. The map is only cleared here, not moved.
					AppState.getInstance().cameraPosition = new CameraPosition( cameraPosition.target, getResources().getInteger(
							R.integer.stop_point__min_zoom_level ), cameraPosition.tilt, cameraPosition.bearing );
					map.clear();
				}
				// Updated on every event so the next call can tell whether the zoom changed.
				lastZoom = cameraPosition.zoom;
			}
		};
	}

	final void loadStopPointsAt( final LatLng position, final boolean centerMap )
	{
		// Clears the map before searching; markers already recorded in AppState are not removed by
		// this call.
		map.clear();
		// The search area is a circle of the default stop radius around position, clipped to the
		// current city's bounds.
		LatLngBounds bounds = GeoUtils
				.clipCircleBounds(
						position,
						getResources().getInteger(
								R.integer.preferences__stop_point_radius_default ),
						AppSettings
								.getInstance( getActivity() )
								.getCurrentCity()
								.bounds
				);
		loadTask = new StopPointLoader( bounds, AppSettings.getInstance( getActivity() ).getCurrentCity().getService(
				ListTypes.stopList ).url, getResources().getBoolean(
				R.bool.parameters__use_post_method ), SignatureUtils
				.computeTimeSignature( getString( R.string.parameters__authentication_password ) ) )
		{

			@Override
			protected void handleResult( final ArrayList<StopPoint> stopPoints )
			{
				try
				{
					super.handleResult( stopPoints );
					// The camera listener is detached while the camera is repositioned and
					// attached again at the end. If an exception skips that step, it stays
					// detached.
					map.setOnCameraChangeListener( (com.google.android.gms.maps.GoogleMap.OnCameraChangeListener) null );
					if ( centerMap && AppState.getInstance().cameraPosition != null )
					{
						// center map to restored camera position
						map.moveCamera(
								com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
										new CameraPosition(
												position,
												AppState.getInstance().cameraPosition.zoom,
												AppState.getInstance().cameraPosition.tilt,
												AppState.getInstance().cameraPosition.bearing
										)
								)
						);
					}
					else
					{
						// fit the search bounds
						map.moveCamera( com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds( bounds, 0 ) );
					}
					// If fitting the bounds zoomed out below the minimum stop zoom, the camera is
					// forced back to that minimum around the same target.
					if ( map.getCameraPosition().zoom < getResources()
							.getInteger( R.integer.stop_point__min_zoom_level ) )
					{
						AppState.getInstance().cameraPosition = new CameraPosition( map.getCameraPosition().target, getResources().getInteger(
								R.integer.stop_point__min_zoom_level ), map.getCameraPosition().tilt, map.getCameraPosition().bearing );
						// center on camera
						map.moveCamera( com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition( AppState.getInstance().cameraPosition ) );
					}
					map.setOnCameraChangeListener( cameraListener() );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					map.setOnCameraChangeListener( cameraListener() );
				}
			}

			@Override
			protected void onPostExecute( final Object result )
			{
				handleResult( (ArrayList<StopPoint>) result );
			}
		};

		loadTask.execute();
	}

	/**
	 * Task whose results become markers; a null result is treated as a network failure.
	 */
	class StopPointLoader extends StopListBoundsTask
	{
		public StopPointLoader( final LatLngBounds bounds, final String url, final boolean usePost,
				final String guid
		)
		{
			super( bounds, url, usePost, guid );
		}

		@Override
		protected void runSearch()
		{
			// runSearch here only shows the no-network dialog instead of searching.
			showNoNetworkDialog();
		}

		protected void handleResult( final ArrayList<StopPoint> stopPoints )
		{
			try
			{
				if ( stopPoints != null )
				{
					addMarkers( stopPoints );
				}
				else
				{
					// if response is null, network error
					showNoNetworkDialog();
				}
			}
			catch ( Exception e )
			{
				// nothing
			}
		}

		@Override
		protected void onPostExecute( final Object result )
		{
			handleResult( (ArrayList<StopPoint>) result );
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels only the most recent task; earlier tasks replaced in loadTask are not cancelled.
		if ( loadTask != null )
		{
			loadTask.cancel( true );
		}
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// Reloads on resume only when the map exists, no stop markers are recorded yet, and a user
		// position is known.
		if ( (map != null) && AppState.getInstance().stopPoints.markers.isEmpty()
				&& (AppSettings.getInstance( getActivity() ).currentPosition != null) )
		{
			loadStopPointsAt( AppSettings.getInstance( getActivity() ).currentPosition.position, false );
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( final Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if ( (map != null) && (map.getCameraPosition() != null) )
		{
			// save current camera position
			AppState.getInstance().cameraPosition = map.getCameraPosition();
		}
	}
}
