/*
 * Shows VMS pins on a Google map and keeps each Vms with its pin in the marker map of the
 * SimplePoi singleton, which the click listeners scan to map a pin back to its Vms. Loads run as
 * MarkerLoadTask requests whose results go to addMarkers, or to the no-network dialog when null.
 * loadVmsAround loads around a point and then places the camera. After that, the camera listener
 * reloads the visible region at or above the minimum zoom and clears the pins below it. The camera
 * position is kept in SimplePoi so a new map set-up can restore it.
 */
package it.zalledor.free2move.vms;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.business.vms.VmsListRequest;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class MapVmsFragment extends BaseMapFragment {

	
	/**
	 * Receives the Vms of a clicked pin after it has been stored as the selection; while null,
	 * clicks only update the selection.
	 */
	ValueCallback<Vms> listener = null;
	/**
	 * Zoom of the previous camera change. -1 means none since the last map set-up, so the first
	 * change after set-up only records its zoom and neither loads nor clears pins.
	 */
	private float lastZoom = -1;

	public static MapVmsFragment newInstance() {
		
		return new MapVmsFragment();
	}

	/** 
	 * Places on the map the pins of the given VMS.
	 */
	private void addMarkers(ArrayList<Vms> list) {
		
		// Walks the list from last to first. A Vms already in the shared marker map keeps its
		// stored pin and the pin just added is removed, so loads of overlapping areas do not stack
		// duplicate pins.
		for(int i = list.size()-1;i>=0;i--) {
			Vms stop = list.get(i);
			MarkerOptions marker = new MarkerOptions().position(stop.getLocation()).
					title(stop.name).
					icon(BitmapDescriptorFactory.fromResource(R.drawable.vms_pushpin));
			
			Marker mMarker = map.addMarker(marker);
			if (!SimplePoi.getInstance().vmsData.markers.containsKey(stop))
			{
				SimplePoi.getInstance().vmsData.markers.put(stop, mMarker);
			}
			else
				mMarker.remove();
			// If this Vms is the current selection, its stored pin opens its info window, so the
			// selection stays visible after a reload.
			if (stop.equals(SimplePoi.getInstance().vmsData.selected))
			{
				if (SimplePoi.getInstance().vmsData.markers.containsKey(stop))
				{
					SimplePoi.getInstance().vmsData.markers.get(stop).showInfoWindow();
				}
			}
		}
			
	}

	/**
	 * Load poi dynamically with an asynchronous task.
	 * 
	 * @param center
	 *            is the location of the center of the map.
	 */
	
	private VmsListRequest loadTask;

	final void loadVmsAround(final LatLng center, final boolean focusOnCenter) {
		// Both must be cleared together: if the cache kept its entries, addMarkers would find
		// every Vms already present and remove each new pin, while map.clear had already removed
		// the old ones.
		map.clear();
		SimplePoi.getInstance().vmsData.markers.clear();
		
		
		// The requested area is built from the center, the default VMS radius resource and the
		// current city's bounds; the same bounds frame the camera when focusOnCenter is false.
		final LatLngBounds bounds = GeoUtils.clipCircleBounds(center,	getResources().getInteger(R.integer.preferences__vms_radius_default),
				AppSettings.getInstance(getActivity()).getCurrentCity().bounds);
		
		loadTask = new MarkerLoadTask(bounds, AppSettings.getInstance(
				getActivity()).getCurrentCity().getService(ListTypes.vmsList).url,
				getResources().getBoolean(R.bool.parameters__use_post_method),
				SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

			@Override
			protected void onVmsLoaded(ArrayList<Vms> result) {
				super.onVmsLoaded(result);
				// The camera listener is detached while the camera is moved in code, so these
				// moves do not start a second load; it is attached again at the end.
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
				// With focusOnCenter and a saved camera, the saved zoom, tilt and bearing are kept
				// but centered on the given point; otherwise the loaded bounds are fitted with no
				// padding.
				if (focusOnCenter && SimplePoi.getInstance().cameraPosition != null) {
					map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center,
							SimplePoi.getInstance().cameraPosition.zoom,
							SimplePoi.getInstance().cameraPosition.tilt,
							SimplePoi.getInstance().cameraPosition.bearing)));
				} else {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
				}
				// Never stay below the minimum zoom level
				if (map.getCameraPosition().zoom < getResources().getInteger(R.integer.vms__min_zoom_level)) {
					// The clamped camera is also saved in SimplePoi for later restores. Example:
					// with a minimum of 12 and a fitted zoom of 10, the camera moves to zoom 12 on
					// the same target.
					SimplePoi.getInstance().cameraPosition = new CameraPosition(map.getCameraPosition().target,
							getResources().getInteger(R.integer.vms__min_zoom_level), map.getCameraPosition().tilt,
							map.getCameraPosition().bearing);
					map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
				}
				map.setOnCameraChangeListener(createCameraListener());
			}

			@Override
			protected void onPostExecute(Object result) {
				onVmsLoaded((ArrayList<Vms>) result);
			}
		};
		loadTask.execute();
	}

	@Override
	public void onDestroy() {
		if(loadTask!=null){
			loadTask.cancel(true);
		}
		
		super.onDestroy();
		
	}
	@Override
	public void onMapSetUp() {
		// A new map holds none of the markers of an earlier one.
		SimplePoi.getInstance().vmsData.markers.clear();
		 // Reset so the first camera change on the new map only records its zoom.
		 this.lastZoom  = -1;
		//Set up camera listener
		map.setOnCameraChangeListener(createCameraListener());
		
		//Setup marker listener
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				Vms element = null;
				if (!SimplePoi.getInstance().vmsData.markers.isEmpty() && SimplePoi.getInstance().vmsData.markers.containsValue(marker))
				{
					
					Iterator<Map.Entry<Vms, Marker>> iterator = SimplePoi.getInstance().vmsData.markers.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Vms, Marker> entry = (Map.Entry<Vms, Marker>) iterator.next();
						if (entry.getValue().equals(marker))
						{
							element = entry.getKey();
							break;
						}
					}
				}
				
					if (element != null)
					{
						SimplePoi.getInstance().vmsData.selected = element;
						if(listener != null ){
							listener.onResult(element);
						}
					}
				
				// Returning false lets the map run its default handling, centering on the pin and
				// opening its info window.
				return false;
			}
		});
		
		
		//Set-up info window listeners
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				
				// Same reverse lookup as the pin click. The Vms is stored as the selection before
				// VmsDialog is shown, and an exception from showing it is only printed.
				Vms element = null;
				if (!SimplePoi.getInstance().vmsData.markers.isEmpty() && SimplePoi.getInstance().vmsData.markers.containsValue(marker))
				{
					
					Iterator<Map.Entry<Vms, Marker>> iterator = SimplePoi.getInstance().vmsData.markers.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Vms, Marker> entry = (Map.Entry<Vms, Marker>) iterator.next();
						if (entry.getValue().equals(marker))
					{
							element = entry.getKey();
							break;
					}
						
					}
				}
				if (element != null)
				{
					
					try{
					BaseDialogFragment fragment = VmsDialog
							.newInstance();
					SimplePoi.getInstance().vmsData.selected = element;
					fragment.show(getFragmentManager(),
							"dialog");
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		setHasOptionsMenu(true);
		
	
		// Cached results are reused when favorites is non-null and the cached list is non-empty;
		// otherwise a fresh load around the user's position runs, if one is known.
		if (SimplePoi.getInstance().vmsData.favorites != null
				&& SimplePoi.getInstance().vmsData.results.second != null
				&& SimplePoi.getInstance().vmsData.results.second.size() != 0) {

			
			//Restore camera configuration
			if (SimplePoi.getInstance().cameraPosition != null) {
				// With a saved camera only the camera is restored; this branch adds no pins.
				map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
			} else {
				// Without a saved camera the cached pins are drawn. The camera goes to the user's
				// position at the minimum zoom, tilt and bearing 0, is saved, and is moved with
				// the listener detached.
				ArrayList<Vms> list = SimplePoi.getInstance().vmsData.results.second;
				addMarkers(list);
				LatLng center = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
				
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);
				CameraPosition pos = new CameraPosition(center, getResources().getInteger(R.integer.vms__min_zoom_level), 0,
						0);
				SimplePoi.getInstance().cameraPosition = pos;
				map.moveCamera(CameraUpdateFactory.newCameraPosition(SimplePoi.getInstance().cameraPosition));
				map.setOnCameraChangeListener(this.createCameraListener());
			}
			
			
		} 
		//Otherwise try to load markers based on current position
		else if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
			
			LatLng center = AppSettings.getInstance(getActivity()).currentPosition.position;
			
			loadVmsAround(center, false);
			placeUserMarker();
			}
		
			
	}	
	
	/**
	 * Creates the camera change listener shared by the map set-ups: it reloads
	 * the markers of the visible area when the zoom level is high enough.
	 */
	public GoogleMap.OnCameraChangeListener createCameraListener(){
		
		return new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition pos) {

				placeUserMarker();
				
				// At or above the minimum zoom, any pending load is cancelled and a new one covers
				// the visible region. Existing pins are not cleared, and addMarkers skips cached
				// Vms. Example: with a minimum of 14, zoom 15 reloads and zoom 13 takes the branch
				// below.
				if ((lastZoom != -1)&&(pos.zoom >= getResources().getInteger(R.integer.vms__min_zoom_level))){
					if(loadTask!=null){
						loadTask.cancel(true);
					}
					loadTask = new MarkerLoadTask(map.getProjection().getVisibleRegion().latLngBounds,
							AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.vmsList).url,
							getResources().getBoolean(R.bool.parameters__use_post_method),
		   					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
					SimplePoi.getInstance().cameraPosition = pos;
					loadTask.execute();
				}
				
				else if ((lastZoom != -1)&&(pos.zoom < getResources().getInteger(R.integer.vms__min_zoom_level))){
					// Below the minimum, a change at the same zoom, such as a pan, does nothing. A
					// zoom change may show a toast. It saves the camera raised to the minimum zoom
					// without moving the map, and clears the map and marker cache.
					if(pos.zoom == lastZoom){
						
					}
					else{
						if(getResources().getBoolean(R.bool.parameters__show_zoom_level_reached))
							 {
							 Toast.makeText(getActivity(), getResources().getString(R.string.global__service_not_available_zoom_level), Toast.LENGTH_LONG).show();
							 }
							SimplePoi.getInstance().cameraPosition = new CameraPosition(pos.target, getResources().getInteger(R.integer.vms__min_zoom_level), pos.tilt, pos.bearing);
							map.clear();
							SimplePoi.getInstance().vmsData.markers.clear();

					}
				}
				// Updated on every change, including the first after set-up, which is what arms
				// both branches above.
				lastZoom = pos.zoom;
				
			}
		};
	}
	
	
	/**
	 * An inner class, so its callbacks reach this fragment's addMarkers and showNoNetworkDialog;
	 * runSearch here only shows that dialog.
	 */
	class MarkerLoadTask extends VmsListRequest {
	
		public MarkerLoadTask(LatLngBounds bounds, String baseUrl,
				boolean postMethod, String timeSignature){
			super(bounds, baseUrl, postMethod, timeSignature);
		}
		
		protected void onVmsLoaded(ArrayList<Vms> result) {
			if(result != null){
				addMarkers(result);
			}
			else{
				showNoNetworkDialog();
			}	
		}
		@Override
		protected void runSearch() {
			showNoNetworkDialog();	
		}

		@Override
		protected void onPostExecute(Object result) {
			onVmsLoaded((ArrayList<Vms>) result);
		}
	
		
	};
	
	@Override
	public void onResume() {
		// Reloads around the user only when the map exists and no markers are cached.
		// A position must also be known.
		if(map!=null){
		if(	SimplePoi.getInstance().vmsData.markers.isEmpty()
				&& AppSettings.getInstance(getActivity()).currentPosition != null)
			loadVmsAround(AppSettings.getInstance(getActivity()).currentPosition.position, false);
		}
		super.onResume();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
		// The camera is saved to the SimplePoi singleton rather than to outState. Nothing is saved
		// while map is null.
		if (map != null)
			SimplePoi.getInstance().cameraPosition = map.getCameraPosition();
	}
	
}
