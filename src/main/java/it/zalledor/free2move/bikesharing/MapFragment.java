/*
 * Shows bike-sharing parks as map markers and keeps them in step with the camera. Park lists come
 * from ParkQueryTask searches, whose results flow into addMarkers. The shared AppState singleton
 * holds the Park-to-marker map, the selected park, cached results and the last camera position, so
 * they outlive this fragment. onMapSetUp wires the listeners and either starts a first search
 * around the user or redraws cached results. After that, the camera listener re-queries the
 * visible region at or above the configured minimum zoom and clears the map below it.
 */
package it.zalledor.free2move.bikesharing;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkListSearch;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class MapFragment extends BaseMapFragment {
	/**
	 * The search in flight, if any; each new search replaces it, and onDestroy cancels it.
	 */
	private ParkListSearch parkTask;
	/**
	 * Told of the park whose marker was tapped; while null, nobody is told.
	 */
	ValueCallback<Park> selectionListener=null;
	/**
	 * Zoom seen at the last camera change, or -1 until the first change after onMapSetUp. While it
	 * is -1 the camera listener starts no search and shows no toast; it only records the zoom.
	 */
	private float lastZoom=-1;

	/**
	 * Create a new instance of MapFragment
	 */
	public static MapFragment newInstance() {
		MapFragment f = new MapFragment();
		return f;
	}


	/**
	 * Adds one marker per park, walking the list from the end. Status picks the icon: 1, 2 and 4
	 * have their own pushpins, and any other value, 3 included, gets the plain one. Searches
	 * started by the camera listener add markers without clearing the map, so the duplicate check
	 * below is what keeps a park from getting a second marker.
	 */
	private void addMarkers(ArrayList<Park> parks) {
		com.google.android.gms.maps.model.Marker m=null;
		for (int i = parks.size()-1; i >=0; i--) {
			Park p=parks.get(i);
			int icon = 0;
			switch (p.status) {
				case 1:
					icon = R.drawable.bike_sharing_free_pushpin;
					break;
				case 2:
					icon = R.drawable.bike_sharing_almostfull_pushpin;
					break;
				case 4:
					icon = R.drawable.bike_sharing_full_pushpin;
					break;
				default:
					icon = R.drawable.bike_sharing_pushpin;
					break;
			}
			
			m = map.addMarker(new MarkerOptions().position(p.getLocation()).title(p.name).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(icon)));

			// A park is mapped to a marker only once; the marker for an already-mapped park is
			// acted on through m.remove() instead of being stored. Park equality decides what counts as
			// a duplicate.
			if (!AppState.getInstance().parkFavorites.markers.containsKey(p))
				AppState.getInstance().parkFavorites.markers.put(p, m);
			else m.remove();
			// The selected park gets its info window shown again, so a redraw keeps the selection
			// visible.
			if (p.equals(AppState.getInstance().parkFavorites.selected)) {
				if (AppState.getInstance().parkFavorites.markers.containsKey(p)) m.showInfoWindow();
			}
		}
	}


	/*
	 * remove all markers and add new ones
	 */
	final void loadParks(final LatLng center, final boolean followPosition) {
		// Clearing the map drops every marker, so the marker map must be emptied too, or the
		// duplicate check in addMarkers would skip every park.
		map.clear();
		AppState.getInstance().parkFavorites.markers.clear();
		// The search area is a circle of the default bike-sharing radius around center, clipped to
		// the current city's bounds.
		final LatLngBounds bounds = GeoUtils.clipCircleBounds(center,
				getResources().getInteger(R.integer.preferences__bike_sharing_radius_default),
					AppSettings.getInstance(getActivity()).getCurrentCity().bounds);

		parkTask = new ParkQueryTask(bounds,
				AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.bikeSharingList).url,
				getResources().getBoolean(R.bool.parameters__use_post_method),
				SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
			@Override
			protected final void onParksLoaded(final ArrayList<Park> parks) {				
				super.onParksLoaded(parks);
				// Detached so the camera moves below do not fire the listener and start a second
				// search for the same area.
				map.setOnCameraChangeListener((com.google.android.gms.maps.GoogleMap.OnCameraChangeListener) null);
				// When following the user, the camera centers on center but keeps the saved zoom,
				// tilt and bearing; otherwise it fits the whole search area with no padding.
				if (followPosition && AppState.getInstance().cameraPosition != null)
					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition(center, AppState.getInstance().cameraPosition.zoom,
							AppState.getInstance().cameraPosition.tilt, AppState.getInstance().cameraPosition.bearing)));
				else map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 0));
				// A fitted area can leave the camera below the minimum zoom, where the listener
				// would clear the markers. The view is therefore raised to the minimum, and that
				// position is saved.
				if (map.getCameraPosition().zoom < getResources().getInteger(R.integer.bike_sharing__min_zoom_level)) {
					AppState.getInstance().cameraPosition = new CameraPosition(map.getCameraPosition().target,
							getResources().getInteger(R.integer.bike_sharing__min_zoom_level), map.getCameraPosition().tilt, map.getCameraPosition().bearing);
					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
				}
				map.setOnCameraChangeListener(createCameraListener());

			}

			@Override
			protected final void onPostExecute(final Object result) {
				onParksLoaded((ArrayList<Park>)result);
			}

		};

		parkTask.execute();

	}

	
	@Override
	public final void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		AppState.getInstance().parkFavorites.markers.clear();
		// Reset so the camera change caused by the initial moves below only records the zoom
		// instead of starting a search.
		lastZoom = -1;
		map.setOnCameraChangeListener(createCameraListener());
		map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {

			@Override
			public final boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {

				Park temp = null;
				// Markers are found by a linear scan of the marker map's entries, since the map is
				// keyed by park; a marker with no entry selects nothing.
				if (!AppState.getInstance().parkFavorites.markers.isEmpty() &&
					AppState.getInstance().parkFavorites.markers.containsValue(marker)) {

					Entry<Park, com.google.android.gms.maps.model.Marker> entry = null;
					for (Iterator<Map.Entry<Park, com.google.android.gms.maps.model.Marker>> it =
							AppState.getInstance().parkFavorites.markers.entrySet().iterator(); it.hasNext();) {
						entry = it.next();
						if (entry.getValue().equals(marker)) {
							break;
						}
						entry = null;
					}
					if (entry != null) temp = entry.getKey();

				}

				if (temp != null) {
					AppState.getInstance().parkFavorites.selected = temp;
					if (selectionListener != null) selectionListener.onResult(temp);
				}

				// Returning false lets the map run its default handling of the tap, which shows
				// the marker's info window.
				return false;
			}
		});		

		map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {

			@Override
			public final void onInfoWindowClick(final com.google.android.gms.maps.model.Marker marker) {

				// The selection is cleared first, so a tap on a window with no park entry leaves
				// nothing selected.
				AppState.getInstance().parkFavorites.selected=null;
				Park temp=null;

				if(!AppState.getInstance().parkFavorites.markers.isEmpty() && AppState.getInstance().parkFavorites.markers.containsValue(marker))
				{

					Entry<Park, com.google.android.gms.maps.model.Marker> entry=null;				
					for(Iterator<Entry<Park, com.google.android.gms.maps.model.Marker>> it=AppState.getInstance().parkFavorites.markers.entrySet().iterator();it.hasNext(); ) {

						entry=it.next();
						if(entry.getValue().equals(marker)){
							break;
						}
						entry=null;
					}
					if(entry!=null)temp=entry.getKey();			

				}



				if(temp!=null){
					try{
						// The dialog reads its park from AppState's selected field, which is set
						// just before the dialog is shown; a failure to show it is only printed.
						BaseDialogFragment bsdf=BikeSharingDetailsFragment.newInstance();
						AppState.getInstance().parkFavorites.selected=temp;
						bsdf.show(getFragmentManager(), "dialog");
					}catch(Exception e){e.printStackTrace();}

				}



			}
		});

		setHasOptionsMenu(true);
		// With no cached results, a fresh search starts around the user's position, and nothing
		// happens until a position is known. Otherwise the cached list is redrawn without a
		// network call.
		if(AppState.getInstance().parkFavorites.results==null || AppState.getInstance().parkFavorites.results.second==null || AppState.getInstance().parkFavorites.results.second.size()==0){
			if(AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition!=null){
				loadParks(AppSettings.getInstance(getActivity()).currentPosition.position, false);
				placeUserMarker();
			}

		}
		else{
			// A saved camera position is restored as is, with the listener still attached;
			// lastZoom being -1 keeps that move from starting a search.
			if(AppState.getInstance().cameraPosition!=null) {
				addMarkers(AppState.getInstance().parkFavorites.results.second);
				map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
			}
			else {
				addMarkers(AppState.getInstance().parkFavorites.results.second);

				map.setOnCameraChangeListener((com.google.android.gms.maps.GoogleMap.OnCameraChangeListener) null);
				// With results.first equal to 1, the camera centers on that single park, otherwise
				// on the user's position. Both use the minimum zoom, the lowest level at which the
				// listener keeps markers.
				if(AppState.getInstance().parkFavorites.results.first==1) 
					AppState.getInstance().cameraPosition=new CameraPosition(AppState.getInstance().parkFavorites.results.second.get(0).getLocation(),
							getResources().getInteger(R.integer.bike_sharing__min_zoom_level), 0, 0);
				else 
					AppState.getInstance().cameraPosition=new CameraPosition(AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position,
							getResources().getInteger(R.integer.bike_sharing__min_zoom_level), 0, 0);

				map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(AppState.getInstance().cameraPosition));
				map.setOnCameraChangeListener(createCameraListener());
			}
		}

	}
	/**
	 * Builds the listener that decides, on each camera move, whether to search the visible region
	 * or to clear the map.
	 */
	public final com.google.android.gms.maps.GoogleMap.OnCameraChangeListener createCameraListener() {
		return new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {

			@Override
			public final void onCameraChange(final CameraPosition position) {
				placeUserMarker();
				// At or above the minimum zoom, every move, pan or zoom, searches the visible
				// region and saves the position. Below it, markers are cleared once per zoom
				// change. For example, with a minimum of 14, going from 15 to 13 clears the map
				// and may show a toast, while a later pan at 13 does nothing.
				if (lastZoom != -1 && position.zoom >= getResources().getInteger(R.integer.bike_sharing__min_zoom_level)) {
					parkTask = new ParkQueryTask(map.getProjection().getVisibleRegion().latLngBounds,
							AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.bikeSharingList).url,
							getResources().getBoolean(R.bool.parameters__use_post_method),
							SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
					AppState.getInstance().cameraPosition = position;
					parkTask.execute();
				}
				else if (lastZoom != -1 && position.zoom < getResources().getInteger(R.integer.bike_sharing__min_zoom_level)
						&& position.zoom != lastZoom) {
					if (getResources().getBoolean(R.bool.parameters__show_zoom_level_reached))
						Toast.makeText(getActivity(), getResources()
								.getString(R.string.global__service_not_available_zoom_level), Toast.LENGTH_LONG).show();

					// The saved position keeps the target but uses the minimum zoom, so a later
					// restore lands where markers are kept.
					AppState.getInstance().cameraPosition = new CameraPosition(position.target, getResources()
							.getInteger(R.integer.bike_sharing__min_zoom_level), position.tilt, position.bearing);
					map.clear();
					AppState.getInstance().parkFavorites.markers.clear();
				}
				lastZoom = position.zoom;
			}
		};
	}

	@Override
	public final void onDestroy() {
		// Cancels the running search with interruption.
		if(parkTask!=null)
			parkTask.cancel(true);
		super.onDestroy();
	}


	@Override
	public final void onSaveInstanceState(final Bundle outState){
		super.onSaveInstanceState(outState);
		// Saved to AppState rather than to the bundle; onMapSetUp reads it back when cached
		// results exist.
		AppState.getInstance().cameraPosition = this.map.getCameraPosition();
	}

	/**
	 * Search whose results go straight onto the map; loadParks subclasses it to also position the
	 * camera.
	 */
	class ParkQueryTask extends ParkListSearch {

		public ParkQueryTask(final LatLngBounds bounds, final String urlEndpoint,final boolean usePost,final String authenticationToken) {
			super(bounds, urlEndpoint, usePost, authenticationToken);
		}

		/**
		 * Here runSearch only shows the no-network dialog.
		 */
		@Override
		protected final void runSearch() {

			showNoNetworkDialog();                   

		}

		protected void onParksLoaded(final ArrayList<Park> parks) {

			// A null list stands for a failed search, and the user is told there is no network.
			if (parks != null)
				addMarkers(parks);
			else
				showNoNetworkDialog();
		}

		@Override
		protected void onPostExecute(final Object result) {
			onParksLoaded((ArrayList<Park>)result);
		}

	}

}
