/*
 * Lists bike-sharing parks grouped into distance bands from the user's position, loading them page
 * by page from the paged bike-sharing service. The first page is fetched in onActivityCreated,
 * unless AppState already holds results, in which case the list is rebuilt from them. Later pages
 * come through the adapter's loadPage, which appends to both the adapter and AppState's shared
 * list, so the map and the list see the same parks. Tapping a park either tells the listener in
 * two-pane layouts or opens the details dialog, with the choice stored in AppState's selected
 * field.
 */
package it.zalledor.free2move.bikesharing;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.park.ParkPageSearch;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ParkListFragment extends BaseListFragment{
	/**
	 * The page search in flight; it is replaced for each page and cancelled in onDestroy.
	 */
	private ParkPageSearch loadTask=null;
	/**
	 * Told of a tapped park in two-pane layouts; while null, such taps only store selectedPark.
	 */
	PoiListener <Park> listener=null;
	private Park selectedPark=null;
	/**
	 * Create a new instance of ParkListFragment
	 */
	static ParkListFragment newInstance() {
		ParkListFragment f = new ParkListFragment();
		return f;
	}

	/**
	 * Checks the row of the selected park and scrolls so the row above it comes first, keeping the
	 * selection off the top edge; at index 0 no scroll is made.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void highlightSelected() {
		int index=AppState.getInstance().parkFavorites.results.second.indexOf(AppState.getInstance().parkFavorites.selected);
		listView.setItemChecked(index, true);
		if(index>0)
		listView.setSelection(index-1);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Cached results are reused without a network call.
		if(AppState.getInstance().parkFavorites.results!=null && AppState.getInstance().parkFavorites.results.second!=null && AppState.getInstance().parkFavorites.results.second.size()!=0){
			Pair<Integer,ArrayList<Park>> results=AppState.getInstance().parkFavorites.results;
			LatLng center=AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
			// number of pages already loaded
			int pages=(int)Math.ceil(results.second.size()/Double.valueOf(getActivity().getResources().getInteger(R.integer.parameters__page_size)));
			// The page count computed above rounds up: 45 cached parks with a page size of 20 give
			// 3 pages.
			adapter=new ParkListAdapter(results,center);
			adapter.pageCount=pages;
			adapter.init();
			listView.setAdapter(adapter);
			listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.base_endless_item_header, listView, false));
			// results.first is -1 on error and 0 when nothing matched; together with the page
			// count, it decides whether the loading footer or the end-of-list state is shown.
			if(hasMorePages(results.first,pages))
				adapter.showLoadingFooter();
			else
				adapter.setNoMorePages();
			// Only the two-pane layout keeps the selection highlighted in the list.
			if(AppState.getInstance().parkFavorites.selected!=null && getResources().getBoolean(R.bool.has_two_panes))
				highlightSelected();
		}
		else if(AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition!=null){
			final LatLng center= AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;	

			// Shared park state is cleared before a fresh search starts from page 1.
			AppState.getInstance().parkFavorites.clear();
			loadTask=new ParkPageSearch(AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
									   AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedBikeSharing").url,
									   center,1,getActivity().getResources().getInteger(R.integer.parameters__page_size),
									   getResources().getBoolean(R.bool.parameters__use_post_method),
									   SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				@Override
				protected final void onBeforeSearch() {
					// The loading view may be absent from the layout, so it is looked up and
					// checked before use.
					if((LinearLayout)getActivity().findViewById(R.id.amazing_list_view__loading) != null){
						getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.VISIBLE);
					}
				}
				@Override
				protected final void onResults(Pair<Integer,ArrayList<Park>> results){
					super.onResults(results);
					if(results!=null){
						// Results are stored in AppState before display, so the map and later
						// fragments can reuse them.
						AppState.getInstance().parkFavorites.setResults(results);
						adapter=new ParkListAdapter(results,center);

						listView.setAdapter(adapter);
						
						// results.first picks the case. At -1 the retrieval-error text is shown;
						// at 0 the empty message is shown. Any other value hides the message and
						// sets the footer from the first page.
						if(results.first==-1){//error
							getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
							((TextView)getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
							adapter.setNoMorePages();
						}
						else if(results.first==0){//no data
							getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
							adapter.setNoMorePages();
						}else{
							((TextView)getActivity().findViewById(R.id.no_items_found)).setVisibility(View.GONE);
							if(hasMorePages(results.first,1))
								adapter.showLoadingFooter();
							else
								adapter.setNoMorePages();
						}
						
					}
					else 
						showNoNetworkDialog();

				}

				@Override
				public final void onSearchFinished() {
					if((LinearLayout)getActivity().findViewById(R.id.amazing_list_view__loading) != null){
						getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.GONE);
					}
				}

				@Override
				protected final void runSearch() {					
					showNoNetworkDialog();		
				}

				@Override
				protected final void onPostExecute(final Object result) {
					onResults((Pair<Integer,ArrayList<Park>>)result);
				}

			};
			loadTask.execute();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(final AdapterView<?> parent,final View view,final int position,final long id) {
					// The clicked park is read from the adapter at the clicked position.
					selectedPark=(Park)parent.getItemAtPosition(position);

					// In two panes the park goes to the listener. In one pane the details dialog
					// opens, and it reads the park from AppState's selected field, set just
					// before.
					if(getResources().getBoolean(R.bool.has_two_panes)){
					if(listener!=null){	
						
						AppState.getInstance().parkFavorites.selected=selectedPark;	
						listener.onPoiLoaded(selectedPark);
					}
					}
					else {
						//show popup
						BikeSharingDetailsFragment bsdf=BikeSharingDetailsFragment.newInstance();
						AppState.getInstance().parkFavorites.selected=selectedPark;						
						bsdf.show(getActivity().getSupportFragmentManager(), "dialog");
					}
					
				}
		});
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu items are added only in single-pane layouts.
		if(!getResources().getBoolean(R.bool.has_two_panes))
				addMenuItems(menu);
	}
	@Override
	public void onDestroy() {
		if(loadTask!=null)
		loadTask.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Adapter for the sectioned, endless list: items are parks, and sections are RadiusRange bands
	 * built from the radius preference.
	 */
	protected final class ParkListAdapter extends BaseListAdapter<Park> {
		private LatLng origin=null;
		public ParkListAdapter(Pair<Integer, ArrayList<Park>> objects,LatLng origin) {
			super(objects);
			this.origin=origin;
		}
		/*
		 * Build Not Overlapping ranges Array using Strings from preferences and adding initial and last range
		 */
		private RadiusRange[] buildRanges(){
			
			// Each string becomes a bound, giving one more range than there are strings. For
			// example, the values 500 and 1000 give [0,500), [500,1000) and [1000,MAX_VALUE).
			// Values must be ascending integer strings and the array must not be empty, or parsing
			// or s[0] throws. The array is rebuilt on every call.
			String[] s= getResources().getStringArray(R.array.preferences__bike_sharing_radius_values);
			RadiusRange[] r=new RadiusRange[s.length+1];
			r[0]=new RadiusRange(0,Integer.valueOf(s[0]));
			for(int i=0;i<s.length-1;i++){
				r[i+1]=new RadiusRange(Integer.valueOf(s[i]),Integer.valueOf(s[i+1]));

			}
			r[r.length-1]=new RadiusRange(Integer.valueOf(s[s.length-1]),Integer.MAX_VALUE);
			return r;
		}

		@Override
		public final View getItemView(final int position,View convertView,final ViewGroup parent) {
			// A recycled row is reused; only a missing one is inflated.
			if(convertView == null){
				convertView=getActivity().getLayoutInflater().inflate(R.layout.poi_endless_item, null); 
			}
			assert convertView != null;
			final TextView stopTv=(TextView) convertView.findViewById(R.id.poi_endless_item__stop);
			final TextView distanceTv=(TextView) convertView.findViewById(R.id.poi_endless_item__distance);
			final TextView capacityTv=(TextView) convertView.findViewById(R.id.poi_endless_item__capacity);


			Park item=(Park) getItem(position);


			stopTv.setText(item.name);

			String distance="";
			// Above 1000 m the distance is shown in kilometres with the configured decimal
			// pattern; for example, 1534.7 becomes 1.5347 before formatting. Otherwise it is
			// truncated to whole metres, so 850.9 shows as 850.
			if(item.getDistance()>1000){
				DecimalFormat f=(DecimalFormat) NumberFormat.getNumberInstance (Locale.getDefault());
				f.applyPattern(getString(R.string.parameters__decimal_pattern));
				distance=String.format(getString(R.string.global__list_poi_distance), f.format(item.getDistance()/1000),getString(R.string.preferences__decimal_system_kilometers));
			}
			else
				distance=String.format(getString(R.string.global__list_poi_distance), (int)item.getDistance(),getString(R.string.preferences__decimal_system_meters));

			if(distance.equals("")){
				distanceTv.setVisibility(View.GONE);
			}
			else{
				distanceTv.setVisibility(View.VISIBLE);
				distanceTv.setText(distance);
			}
	
			
			
			
			
			// A zero id hides the capacity line. When the city has a DynamicParking service and
			// the park is dynamic, rating, id and id minus rating fill the short format; for
			// example, id 12 and rating 5 give 5, 12 and 7. Otherwise only id is shown.
			if(item.id!=0){
				capacityTv.setVisibility(View.VISIBLE);
				if(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("DynamicParking")!=null && item.dynamic)
					capacityTv.setText(String.format(getString(R.string.bike_sharing__capacity_short),item.rating,item.id, (item.id-item.rating)));
				else capacityTv.setText(String.format(getString(R.string.park__capacity_no_realtime),item.id));
					
				
			} 
			else{
				capacityTv.setVisibility(View.GONE);
			}
			
					
			return convertView;
		}


		@Override
		protected final void loadPage(final int page) {
			
			// The previous search is cancelled without interruption; a page search cancelled this
			// way skips appending through its isCancelled check.
			if(loadTask!=null)
			loadTask.cancel(false);
			loadTask=new ParkPageSearch(AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
					                    AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedBikeSharing").url,
					                    origin,page,
									    getActivity().getResources().getInteger(R.integer.parameters__page_size),
									    getResources().getBoolean(R.bool.parameters__use_post_method),
									    SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				@Override
				protected final void onResults(Pair<Integer,ArrayList<Park>> results){
					if(results!=null) {
						if( !isCancelled()){
							// Each page is appended to both the adapter and AppState's list,
							// keeping them in step for highlightSelected and for later restores.
							ParkListAdapter.this.items.addAll(results.second);
							AppState.getInstance().parkFavorites.results.second.addAll(results.second);
							nextPage();
							listView.requestLayout();
							if(hasMorePages(results.first,page)){
								listView.getLoadingView().setVisibility(View.VISIBLE);
								ParkListAdapter.this.showLoadingFooter();
							}
							else
							{
								ParkListAdapter.this.setNoMorePages();
							}
						}
					}
					else runSearch();
				}
				@Override
				protected final void runSearch() {					
					showNoNetworkDialog();		
				}

				@Override
				protected final void onPostExecute(final Object result) {
					onResults((Pair<Integer,ArrayList<Park>>)result);
				}

			};
			loadTask.execute();	
		}
		
		@Override
	    public final void bindSectionHeader(View view, int section) {
			 
			   TextView header=(TextView)view;  
			  
			   // The last band has no upper bound, so its header gives only the lower one.
			   if(buildRanges()[getSectionForPosition(section)].second==Integer.MAX_VALUE){
				   header.setText(String.format(getString(R.string.global__list_last_header), buildRanges()[getSectionForPosition(section)].first,getString(R.string.preferences__decimal_system_meters)));
			   }
			   else 
			   	   header.setText(String.format(getString(R.string.global__list_header), buildRanges()[getSectionForPosition(section)].first,getString(R.string.preferences__decimal_system_meters), buildRanges()[getSectionForPosition(section)].second,getString(R.string.preferences__decimal_system_meters)));
			   
			  
		   } 
		@Override
		protected final void updateHeader(View headerV, int position,boolean showSection) {
			// The header is shown only where showSection asks for it; elsewhere the header view is
			// hidden.
			if(showSection){
				headerV.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);
			  
			   TextView header=(TextView)headerV.findViewById(R.id.base_endless_item_header__header);  
			  
			   if(buildRanges()[getSectionForPosition(position)].second==Integer.MAX_VALUE){
				   header.setText(String.format(getString(R.string.global__list_last_header), buildRanges()[getSectionForPosition(position)].first,getString(R.string.preferences__decimal_system_meters)));
			   }
			   else 
			   	   header.setText(String.format(getString(R.string.global__list_header), buildRanges()[getSectionForPosition(position)].first,getString(R.string.preferences__decimal_system_meters), buildRanges()[getSectionForPosition(position)].second,getString(R.string.preferences__decimal_system_meters)));
			   
			  }
			   else headerV.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
		   }
		@Override
		public final int getPositionForSection(int section) {
			  // Out-of-range sections are clamped: with three ranges, section 7 becomes 2 and -1
			  // becomes 0.
			  if (section < 0)
		           section = 0;
		         if (section >= buildRanges().length)
		           section = buildRanges().length - 1;
		         for (int i = 0; i < items.size(); i++) {
		           // The lower bound is inclusive, so a park exactly on a range boundary, e.g. 500 m,
		           // matches the upper section. If no park matches, position 0 is returned.
		           if (((Park)items.get(i)).getDistance()>=buildRanges()[section].first && ((Park)items.get(i)).getDistance()<buildRanges()[section].second) {
		            return i;
		           }
		         }
		         return 0;
		     }
		@Override
		public final int getSectionForPosition(int position) {

			 for (int i = 0; i < buildRanges().length; i++) {
		           // Inclusive lower bound again: an unmatched distance falls back to section 0.
		           if (((Park)items.get(position)).getDistance()>=buildRanges()[i].first && ((Park)items.get(position)).getDistance()<buildRanges()[i].second) {
		             return i;
		           }
		         }
		         return 0;
		   } 
		@Override
		public final Object[] getSections() {		
			// The section array is the range array itself, in ascending order of distance.
			return buildRanges();
		}
	}
	/**
	 * Distance band in metres: first is the inclusive lower bound, and second is the exclusive
	 * upper bound, Integer.MAX_VALUE for the open last band.
	 */
	public final class RadiusRange  extends Pair<Integer, Integer>{

		public RadiusRange(Integer first, Integer second) {
			super(first, second);
		}



	}

}
