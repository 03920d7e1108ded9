/*
 * Lists VMS grouped into distance sections with pinned headers, paging in more results as the list
 * is scrolled. onActivityCreated either rebuilds the adapter from the results cached in the
 * SimplePoi singleton or, when the user's position is known, clears that cache and fetches page 1
 * with a VmsListTask. VmsAdapter.loadPage fetches later pages and appends them to both the adapter
 * and the cache. Section ranges are derived from the radius values resource. A click stores the
 * Vms as SimplePoi's selection, then notifies the listener in the two pane layout or opens
 * VmsDialog.
 */
package it.zalledor.free2move.vms;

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

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.business.vms.VmsListTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class VmsListFragment extends BaseListFragment {
	
	/**
	 * A lower and an upper distance bound in meters; an item belongs to a range when first <=
	 * distance < second.
	 */
	public final class DistanceRange extends Pair<Integer, Integer>
	{
		public DistanceRange(Integer distanceTo, Integer integer)
		{
			super(distanceTo, integer);
		}
	}
	
	 protected final class VmsAdapter extends BaseListAdapter<Vms> {
			
					private LatLng userLocation = null;
			
					public VmsAdapter(Pair<Integer, ArrayList<Vms>> items,
							LatLng userLocation) {
						super(items);
						this.userLocation = userLocation;
					}
					
					/**
					 * Builds one range more than there are radius values: [0, v0), then each pair
					 * of neighbouring values, then [last, Integer.MAX_VALUE). Example: values 500,
					 * 1000, 2000 give [0,500), [500,1000), [1000,2000) and [2000,MAX). At least
					 * one value is needed. The array is rebuilt from resources on every call.
					 */
					private DistanceRange[] getDistanceRanges()
					{
						DistanceRange[] distanceRanges;
						String[] defaultValues = getResources().getStringArray(R.array.preferences__vms_radius_values);
						distanceRanges = new DistanceRange[defaultValues.length+1]; // add an extra safety range
						distanceRanges[0] = new DistanceRange(0, Integer.valueOf(defaultValues[0]));
						for (int i=0; i < defaultValues.length-1; i++)
						{
							distanceRanges[i+1] = new DistanceRange(Integer.valueOf(defaultValues[i]), Integer.valueOf(defaultValues[i+1]));
						}
						// Integer.MAX_VALUE marks the open-ended range; bindSectionHeader and
						// updateHeader test for it.
						distanceRanges[distanceRanges.length-1] = new DistanceRange(Integer.valueOf(defaultValues[defaultValues.length-1]), Integer.MAX_VALUE);
						 
						return distanceRanges;
					}
						
					@Override
					public View getItemView(int position, View convertView, ViewGroup parent) {
						View row = convertView;
						
				        // A recycled row is reused; only a missing one is inflated.
				        if (row == null)
				        {
				            LayoutInflater inflater = getActivity().getLayoutInflater();
				            row = inflater.inflate(R.layout.poi_endless_item, null);
				        }
				        
				        TextView stopText = (TextView)row.findViewById(R.id.poi_endless_item__stop);
				        TextView stopDistance = (TextView)row.findViewById(R.id.poi_endless_item__distance);
				        		
				        Vms item = (Vms) this.getItem(position);
				        	
				        stopText.setText(item.name);
				        // A distance of 0 hides the distance text. Above 1000 the distance is
				        // divided by 1000 and formatted with the decimal pattern as kilometers.
				        // Exactly 1000 and below is shown in meters, with any fraction dropped by
				        // the int cast.
				        if (item.getDistance() == 0)
				        {
				        	 stopDistance.setVisibility(View.GONE);
				        	 
				        }
				        else
				        {
				        	stopDistance.setVisibility(View.VISIBLE);
				        
				       if (item.getDistance() > 1000)
				        {
				        	DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
				        	formatter.applyPattern(getString(R.string.parameters__decimal_pattern));
				        	stopDistance.setText( String.format( getString(R.string.global__list_poi_distance) , formatter.format(item.getDistance() / 1000), getString(R.string.preferences__decimal_system_kilometers)));
				        }
				        else
				        	stopDistance.setText( String.format( getString(R.string.global__list_poi_distance) ,(int) item.getDistance(), getString(R.string.preferences__decimal_system_meters) ));
				        }
						return row;
					}
						
					@Override
					protected void loadPage(final int page) {
		 
					// Only one paging request runs at a time; the previous one is cancelled
					// without interruption.
					if(pagingTask!=null){
						pagingTask.cancel(false);	
					}
							// Asks the current city's paged VMS service for this page, using the
							// page size resource and the user location held by this adapter.
							pagingTask = new VmsListTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
								AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedVms").url,
								userLocation, page,
								getActivity().getResources().getInteger(R.integer.parameters__page_size),
								getResources().getBoolean(R.bool.parameters__use_post_method),
								SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)))
								{
							@Override
							protected void onResults(
									Pair<Integer, ArrayList<Vms>> result) {
								if(result != null){
									adapter.notifyDataSetChanged();
									// Results of a cancelled request are dropped. Otherwise the
									// page is appended to both the adapter items and the SimplePoi
									// cache, keeping the cache in step with what onActivityCreated
									// reuses.
									if (!this.isCancelled()) {

										VmsAdapter.this.items.addAll(result.second);
										SimplePoi.getInstance().vmsData.results.second
												.addAll(result.second);
										// Update the number of pages of the adapter.
										VmsAdapter.this.nextPage();
										// Update UI.
										listView.requestLayout();
										// Manage accordingly the presence of
										// loading status bar
										if (hasMorePages(result.first, page)) {
											listView.getLoadingView().setVisibility(View.VISIBLE);
											VmsAdapter.this.showLoadingFooter();

										} else {
											VmsAdapter.this.setNoMorePages();
										}
									}
								}
								else{
									// A null result means the request failed; runSearch shows the
									// no-network dialog.
									runSearch();
								}
									
							}
							
							@Override
							protected void runSearch() {
								showNoNetworkDialog();
							}

							@Override
							protected void onPostExecute(Object result) {
								onResults((Pair<Integer, ArrayList<Vms>>) result);
							}
								};


						pagingTask.execute();
					
					}

					@Override
					public void bindSectionHeader(View header, int position) {
						TextView headerText = (TextView) header;
						DistanceRange range = getDistanceRanges()[getSectionForPosition(position)];
						// The open-ended last range shows only its lower bound; the others show
						// both bounds in meters.
						if (range.second.intValue() == Integer.MAX_VALUE)
						{
							headerText.setText(String.format(getString(R.string.global__list_last_header),
									range.first.intValue(),
									getString(R.string.preferences__decimal_system_meters)));
						}
						else
						{
							headerText.setText(String.format(getString(R.string.global__list_header),
									range.first.intValue(),
									getString(R.string.preferences__decimal_system_meters),
									range.second.intValue(),
									getString(R.string.preferences__decimal_system_meters)));
						}
					}

					@Override
					protected void updateHeader(View view, int position, boolean displayHeader) {
						// Same header text as bindSectionHeader. It is shown when displayHeader is
						// set and hidden otherwise.
						if (displayHeader)
						{
							view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);
							TextView headerText = (TextView) view.findViewById(R.id.base_endless_item_header__header);
							DistanceRange range = getDistanceRanges()[getSectionForPosition(position)];
							if (range.second.intValue() == Integer.MAX_VALUE)
							{
								headerText.setText(String.format(getString(R.string.global__list_last_header),
										range.first.intValue(),
										getString(R.string.preferences__decimal_system_meters)));
							}
							else
							{
								headerText.setText(String.format(getString(R.string.global__list_header),
										range.first.intValue(),
										getString(R.string.preferences__decimal_system_meters),
										range.second.intValue(),
										getString(R.string.preferences__decimal_system_meters)));
							}
						}
						else
						{
							view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
						}
					}

					@Override
					public int getPositionForSection(int section) {
						// The section is clamped into the range array. Then the first item whose
						// distance lies in that range is returned, or 0 if none does. Example:
						// with the ranges above, section 1 gives the first item with 500 <=
						// distance < 1000.
						if (section < 0)
						{
							section = 0;
						}
						if (section >= getDistanceRanges().length)
						{
							section = getDistanceRanges().length - 1;
						}
						// first item whose distance falls inside the section range
						for (int i = 0; i < items.size(); i++)
						{
							if (((Vms) items.get(i)).getDistance() >= getDistanceRanges()[section].first.intValue()
									&& ((Vms) items.get(i)).getDistance() < getDistanceRanges()[section].second.intValue())
							{
								return i;
							}
						}
						return 0;
					}

					@Override
					public int getSectionForPosition(int position) {
						// Returns the first range holding the item's distance. The ranges cover 0
						// up to Integer.MAX_VALUE, so only a negative distance, or one at that
						// maximum, falls back to section 0.
						for (int i = 0; i < getDistanceRanges().length; i++)
						{
							if (((Vms) items.get(position)).getDistance() >= getDistanceRanges()[i].first.intValue()
									&& ((Vms) items.get(position)).getDistance() < getDistanceRanges()[i].second.intValue())
							{
								return i;
							}
						}
						return 0;
					}

					@Override
					public Object[] getSections() {
						return getDistanceRanges();
					}
			
		};
	
	/**
	 * Shared by the first-page load and loadPage, so starting a page request cancels whichever ran
	 * before; onDestroy cancels what is left.
	 */
	private VmsListTask pagingTask = null;
	/**
	 * Notified of a clicked Vms only in the two pane layout.
	 */
	PoiListener<Vms> listener = null;

	static VmsListFragment create() {
		return new VmsListFragment();
	}
	
	private Vms selectedVms = null;
	/**
	 * Receives the first page fetched in onActivityCreated, as page 0 with its items and
	 * result.first.
	 */
	protected PageListener<Vms> callback = null;
	
	public final void setCallback(PageListener<Vms> callback) {
		this.callback = callback;
	}
	

		 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
	
	
		// Cached results are reused when present and non-empty, with no network request.
		if (SimplePoi.getInstance().vmsData.results != null
				&& SimplePoi.getInstance().vmsData.results.second != null
				&& SimplePoi.getInstance().vmsData.results.second.size() != 0) {
		Pair<Integer, ArrayList<Vms>> items = SimplePoi.getInstance().vmsData.results;

		LatLng currentPosition = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
		
		// take parameters for initiating pages and page loading
		int numOfPages = (int) Math.ceil(items.second.size()
				/ Double.valueOf(getActivity().getResources().getInteger(
						R.integer.parameters__page_size)));
		// The page count comes from the cached size. Example: 25 cached items with a page size of
		// 10 give ceil(2.5) = 3 pages.
		adapter = new VmsAdapter(items, currentPosition);
		adapter.pageCount = numOfPages;
		adapter.init();
		listView.setAdapter(adapter);
		// sets header position
		listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
				R.layout.base_endless_item_header, listView, false));
		// enables the loading view according to condition

		if (hasMorePages(items.first,numOfPages)) {
			adapter.showLoadingFooter();
		} else {
			adapter.setNoMorePages();
		}
		
		// In the two pane layout the cached selection is also highlighted in the list.
		if (SimplePoi.getInstance().vmsData.selected != null && getResources().getBoolean(R.bool.has_two_panes))
		{
			this.highlightSelected();
			
		}
		
	}
	  else 
	  {
		  // Without a cache, a first page is fetched only when the user's position is known. The
		  // cache is cleared first so earlier results cannot mix with the new ones.
		  if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
			LatLng currentPosition = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
			 SimplePoi.getInstance().vmsData.clear();
		pagingTask =	new VmsListTask(
					AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
					AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedVms").url,
					currentPosition, 1,
					getActivity().getResources().getInteger(
							R.integer.parameters__page_size),
							getResources().getBoolean(R.bool.parameters__use_post_method),
				SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
			
				@Override
				protected void onBeforeSearch() {
					
					// The loading view is toggled only if the activity's layout contains it.
					if (getActivity().findViewById(R.id.amazing_list_view__loading) != null){
						((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.VISIBLE);
						}
					
				}
				
				@Override
				public void onSearchFinished() {
					if (getActivity().findViewById(R.id.amazing_list_view__loading) != null){
						((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.GONE);
						}
					
				}
				
				@Override
				protected void runSearch() {
					showNoNetworkDialog();
				}

			@Override
			protected void onPostExecute(Object result){
				onResults((Pair<Integer, ArrayList<Vms>>) result);
			}
			
			@Override
			protected void onResults(Pair<Integer, ArrayList<Vms>> result) {
				// A non-null result becomes the new cache and a new adapter. result.first of -1
				// shows the retrieve-error text and 0 shows the empty view; both stop paging. Any
				// other value hides the empty view and shows the loading footer.
				super.onResults(result);
				
				if(result != null){
					SimplePoi.getInstance().vmsData.setResults(result);
					adapter = new VmsAdapter(result, center);
					listView.setAdapter(adapter);
					if(result.first == -1){
						 TextView txtEmptyResult = (TextView) getActivity().findViewById(R.id.no_items_found);
						 txtEmptyResult.setVisibility(View.VISIBLE);
						 txtEmptyResult.setText(R.string.global__retrive_data_error);
						 adapter.setNoMorePages();
						 
					}
					else if(result.first == 0){
		        		 TextView txtEmptyResult = (TextView) getActivity().findViewById(R.id.no_items_found);
		        		 txtEmptyResult.setVisibility(View.VISIBLE);
		        		 adapter.setNoMorePages();
		        		 
		        	 }
		        	 else{
		        		 TextView txtEmptyResult = (TextView) getActivity().findViewById(R.id.no_items_found);
		            	 txtEmptyResult.setVisibility(View.GONE);
		        		adapter.showLoadingFooter();
		        	 }
					
					// The callback receives this result as page 0.
					if(callback != null){
						callback.onPageLoaded(0,result.second,result.first);
					}
				}
				
				else{
		        	// A null result shows the no-network dialog.
		        	showNoNetworkDialog();	
		        }
				
			}
				};
				
		pagingTask.execute();

			}
		  }
		
		
		// The click listener is installed on both paths, including when nothing was loaded.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
					selectedVms = (Vms) parent.getItemAtPosition(position);

				// In a two pane layout the listener is notified of the
				// selection, otherwise a dialog with the details is shown.

				if (getResources().getBoolean(R.bool.has_two_panes)) {
					// With no listener set, a click in the two pane layout stores no selection and
					// does nothing.
					if (listener != null) {
						SimplePoi.getInstance().vmsData.selected = selectedVms;
						listener.onPoiLoaded(selectedVms);
					}
				} else {

					// Store the selection so that the dialog can show it.

					BaseDialogFragment fragment = VmsDialog
							.newInstance();
					SimplePoi.getInstance().vmsData.selected = selectedVms;
					fragment.show(getActivity()
							.getSupportFragmentManager(), "dialog");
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
		// Show the menu on the top action bar only if the screen does not
		// show map and list simultaneously.
		if (!getResources().getBoolean(R.bool.has_two_panes)) {
			addMenuItems(menu);
		}
	}


	@Override
	public void onDestroy() {
		
		// Cancels the paging request, with interruption allowed, before the fragment goes away.
		if(pagingTask!=null){
			pagingTask.cancel(true);
		}
		
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void highlightSelected() {
		
		// The selection is looked up in the cached list and its row is checked. The list then
		// scrolls to the row above it, so the checked row is not pinned at the top; position 0 is
		// only checked.
		int position = SimplePoi.getInstance().vmsData.results.second.indexOf(SimplePoi.getInstance().vmsData.selected);
		listView.setItemChecked(position,true);
		if (position > 0)
			listView.setSelection(--position);
			
	}
	
}
