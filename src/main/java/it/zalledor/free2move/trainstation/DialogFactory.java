/*
 * Builds the details dialog for the station held in
 * SimplePoi.getInstance().trainStations.selected. onCreateView inflates the layout first;
 * onActivityCreated then fills in the title, address and link. It also reveals the map, bookmark
 * and directions buttons according to city settings, resources and the CALLING_ACTIVITY argument.
 * The map button opens TrainStationMapActivity, and the bookmark button offers to add the station
 * unless it is already stored. The directions button goes through PoiActionHelper, whose option
 * callback fills a RequestInfo, stores it in SimplePoi and opens DirectionsSettingsDialog.
 */
package it.zalledor.free2move.trainstation;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.freetomove.tiemme.R;

public final class DialogFactory extends AppState {
  
  /**
   * The station being shown; copied from the shared selection in onActivityCreated and read by
   * every button handler.
   */
  GenericGeoPOI poi = null;
  private View detailsView = null;
  private boolean bookmarksEnabled = true;
  private PoiActionHelper bookmarkHelper;
  private boolean directionsEnabled = false;

  /**
   * Loaded when the directions button is clicked. The option callback indexes it by the chosen
   * position and compares that entry with the first two entries of the resource array.
   */
  String[] directionsArray;
  RequestInfo requestInfo;
  private String callingActivity = null;
  
  public static DialogFactory newInstance() {
    DialogFactory f = new DialogFactory();
    return f;
  }

  /**
   * Looks up this station's id with 108 in the bookmark store. Any exception is swallowed and
   * reported as false, and the cursor and helper are closed in every case.
   */
  private boolean hasBookmarks(){
      BookmarkDatabase db = new BookmarkDatabase(getActivity());
      Cursor cursor = null;
      boolean hasBookmarks = false;
      try{
          db.open();
          cursor = db.fetchPoiBookmark(poi.getPoiId(), 108);
          // A non-empty cursor means the station is already bookmarked.
          hasBookmarks = (cursor.getCount() != 0);
      } catch (Exception e){
      } finally {
          if (cursor != null)
              cursor.close();
          db.dbHelper.close();
      }

      return hasBookmarks;
  }
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
	  Bundle args = getArguments();
	  
	  // A selection must exist before the dialog is created, since its name is used for the title
	  // straight away.
	  poi = SimplePoi.getInstance().trainStations.selected;
	  getDialog().setTitle(poi.name);
	  getDialog().setCanceledOnTouchOutside(true);
      ((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.train_station, 0, 0, 0);
      ((TextView) getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));

	  ((TextView) detailsView.findViewById(R.id.train_station_details__address)).setText(poi.address);
	  
      // The link and its label stay hidden unless the url is non-empty; when shown, the url is
      // rendered as HTML.
      if(poi.url != null && !poi.url.equals("")){
    	  detailsView.findViewById(R.id.train_station_details__link).setVisibility(View.VISIBLE);
    	  detailsView.findViewById(R.id.train_station_details__text).setVisibility(View.VISIBLE);
          ((TextView) detailsView.findViewById(R.id.train_station_details__link)).setText(Html.fromHtml(poi.url));
      }   
      
      // Helper for the bookmark and directions buttons
      bookmarkHelper = new PoiActionHelper(getActivity()){
    	  @Override
          public final void onLocationSelected(String name, LatLng pos, int which) {
    		  DialogFactory dialog = DialogFactory.this;
    		  try{
    			  // Create a new journey request
    			  dialog.requestInfo = new RequestInfo();
    			  
    			  // Transport modality, overridden by the city setting if present
	    		  int modes = 15;
	    		  // modes starts at 15 and is replaced by the city's TransportModalityType when
	    		  // that parameter exists. A non-numeric value makes parseInt throw, and the catch
	    		  // below then swallows it, so no settings dialog opens.
	    		  if(AppSettings.getInstance(dialog.getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType") != null){
	    			  modes = Integer.parseInt(AppSettings.getInstance(dialog.getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType").value);
	    			  dialog.requestInfo.modes = modes;
	    		  }
	    		  
	    		  // Directions to the station
	    		  if(dialog.directionsArray[which].equals(dialog.getResources().getStringArray(R.array.directions__get_directions_from_to_array)[0])){
	    			  // For directions to the station, a set 8 bit limits the request to 8. For
	    			  // example, 15 gives 8, while a city value of 7 keeps the value already
	    			  // copied into requestInfo.modes.
	    			  if((modes & 8) > 0){
	    				  dialog.requestInfo.modes = 8;
	    			  }
	    			  // The current position becomes the origin only when AppSettings is
	    			  // initialized; otherwise the origin keeps the RequestInfo default.
	    			  if(AppSettings.getInstance(dialog.getActivity()).initialized){
	                	  dialog.requestInfo.origin = new JourneyLocation(AppSettings.getInstance(dialog.getActivity()).currentPosition.position, AppSettings.getInstance(dialog.getActivity()).currentPosition.label);
	                  }
	                  dialog.requestInfo.destination = new JourneyLocation(pos, name);
	              // Directions from the station
	    		  }  else if(dialog.directionsArray[which].equals(dialog.getResources().getStringArray(R.array.directions__get_directions_from_to_array)[1])){
				      // For directions from the station, a set 4 bit sets the modes to 4, then a
				      // set 1 bit adds 1. With 15 this gives 4 + 1 = 5, and a city value of 1
				      // gives 1 + 1 = 2.
				      if((modes & 4) > 0){
				    	  dialog.requestInfo.modes = 4;
				      }
					  if((modes & 1) > 0){
						  dialog.requestInfo.modes = dialog.requestInfo.modes + 1;
	    			  }
				      dialog.requestInfo.origin = new JourneyLocation(dialog.poi.getLocation(), dialog.poi.name);
				      if(AppSettings.getInstance(dialog.getActivity()).initialized){
						  dialog.requestInfo.destination = new JourneyLocation(AppSettings.getInstance(dialog.getActivity()).currentPosition.position, AppSettings.getInstance(dialog.getActivity()).currentPosition.label);
					  }
	    		  }
				  // The request is stored in the shared SimplePoi before the settings dialog is
				  // shown, even when the chosen entry matched neither option.
				  SimplePoi.getInstance().directions.requestInfo = dialog.requestInfo;
	              DirectionsSettingsDialog.newInstance().show(dialog.getFragmentManager(), DirectionsSettingsDialog.class.getName());
    		  } catch (Exception e){	  
    			  dialog.getClass().getName();
    		  }
    	  }
       };
    		  
      
      // Bookmarks setting of the current city
      if(AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedTrainStation") != null
    		  && AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedTrainStation").findParam("Bookmarks") != null){
    	  // Bookmarks are enabled by default. The PagedTrainStation section can turn them off,
    	  // because any text other than a case-insensitive "true" parses as false.
    	  bookmarksEnabled = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedTrainStation").findParam("Bookmarks").value);
      }
      
      // Activity that opened the dialog
      if(args != null && args.getString("CALLING_ACTIVITY") != null){
    	  callingActivity = args.getString("CALLING_ACTIVITY");
      }
      // The map button appears when subway maps are off, or when the dialog was opened from Home
      // or BookmarksHome whatever that flag says.
      if(!isTablet || 
    		  (callingActivity != null &&
	              (callingActivity.equalsIgnoreCase(BookmarksHome.class.getName())
	            		  || callingActivity.equalsIgnoreCase(Home.class.getName())))){
	      ImageView maps = (ImageView) getDialog().findViewById(R.id.train_station_details__map);
	      maps.setVisibility(View.VISIBLE);
	      maps.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public final void onClick(View v) {
	              try{
	            	  // The current position and the selection are set before launching, so the
	            	  // map activity gets this station through shared state.
	            	  AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(poi.getLocation(), poi.name);
	            	  SimplePoi.getInstance().trainStations.selected = poi;
	            	  Intent mapsIntent = new Intent(getActivity(), TrainStationMapActivity.class);
	                  startActivity(mapsIntent);
	              } catch (Exception e){
	            	  e.printStackTrace();
	              }
	          }
	      });
      }

      // Bookmark button
      if(bookmarksEnabled && (callingActivity == null || 
    		  (callingActivity != null &&
    		  !callingActivity.equalsIgnoreCase(BookmarksHome.class.getName())))){
	      // Bookmarking is offered unless the city disables it or the dialog was opened from
	      // BookmarksHome. An already bookmarked station shows a grey icon with no click handler.
	      ImageView bookmarks = (ImageView) getDialog().findViewById(R.id.train_station_details__bookmarks);
	      bookmarks.setVisibility(View.VISIBLE); // VISIBLE
	      // Check if location is present in bookmarks
	      if(hasBookmarks()){
		      bookmarks.setColorFilter(Color.GRAY);
	      } else {
		      bookmarks.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public final void onClick(View v) {
		              try{
		            	  bookmarkHelper.showAddBookmarkDialog(poi.getPoiId(), poi.name, 108, poi.getLocation());
		              } catch (Exception e){
		            	  e.printStackTrace();
		              }
		          }
		      });		      
	      }
      }

      // Get directions button
      directionsEnabled = !(getResources().getBoolean(R.bool.parameters__plan_a_journey_by_string));
      // Directions need the plan_a_journey_by_string flag to be off and the current city to have a
      // journey-planner section.
      directionsEnabled = directionsEnabled && (AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService(ListTypes.journeyPlanner) != null);
      if(directionsEnabled){
          ImageView directions = (ImageView) getDialog().findViewById(R.id.train_station_details__directions);
          directions.setVisibility(View.VISIBLE);
          directions.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public final void onClick(View v) {
	              try{
	            	  // The array is reloaded on each click, before the options dialog opens, so
	            	  // the callback can index it by the chosen position.
	            	  directionsArray = getResources().getStringArray(R.array.directions__get_directions_from_to_array);
	            	  bookmarkHelper.showPoiOptionsDialog(poi.name, poi.getLocation());	            	  
	              } catch (Exception e){
	            	  e.printStackTrace();
	              }
	          }
          });
      }
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated here, before onActivityCreated runs, because that method looks up the address and
    // link views inside it.
    detailsView = inflater.inflate(R.layout.train_station_details, container, false);

    return detailsView;
  }

}
