/*
 * Lists WiFi points of interest fetched page by page from a server and groups them into distance
 * sections. Results live in the SimplePoi singleton's state, so a recreated fragment rebuilds its
 * adapter from the stored pages instead of fetching again. The first page is requested only when
 * that state is empty and a current position is known. Later pages come from the adapter's
 * loadPage, which appends to both the adapter items and the shared state. A tap either notifies
 * poiListener on two panes or stores the selection and opens WiFiMapActivity.
 */
package it.zalledor.free2move.wifi;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiPageTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class WiFiListFragment extends BaseListFragment {
	/**
	 * Only one request runs at a time; a new page request cancels the previous one, and onDestroy
	 * cancels whatever is left.
	 */
	private PoiPageTask pagingTask = null;
	private GenericGeoPOI selectedPoi = null;
	
	/**
	 * Callback de listener
	 */
	PoiListener<GenericGeoPOI> poiListener = null;
	
	static WiFiListFragment newInstance() {
		return new WiFiListFragment();
	}

	/**
	 * indexOf matches by equals against the shared page list. The row before the selection is
	 * placed at the top so that it stays visible: pos 5 puts row 4 at the top, while pos 0 only
	 * checks the row.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void scrollToSelected() {
		int pos = SimplePoi.getInstance().wifi.results.second.indexOf(SimplePoi.getInstance().wifi.selected);
		listView.setItemChecked(pos,true);
		if (pos > 0)
			listView.setSelection(pos-1);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// A fetch is needed when no page holder, no item list, or an empty list is stored;
		// otherwise the stored pages are reused.
		if (SimplePoi.getInstance().wifi.results == null ||
			SimplePoi.getInstance().wifi.results.second == null ||
			SimplePoi.getInstance().wifi.results.second.size() == 0) {
			// Without a known position nothing is requested, and the list stays empty.
			if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null)  {
				LatLng position = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
				// Clears the shared state so that stale pages and selection do not mix with the
				// new results.
				SimplePoi.getInstance().wifi.clear();
				
				pagingTask = new PoiPageTask(
						AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
						AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWiFi").url,
						position,
						1,
						getActivity().getResources().getInteger(R.integer.parameters__page_size), 
						118,
						getResources().getBoolean(R.bool.parameters__use_post_method), 
						SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))
				) {
                    @Override
                    protected final void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> result) {
                        super.onResults(result);
                        if (result != null) {
                            SimplePoi.getInstance().wifi.setResults(result);
                            adapter = new PoiSectionAdapter(result, center);
                            listView.setAdapter(adapter);

                            // The first element is a status code: -1 shows the retrieval error
                            // text, 0 shows the empty message, and anything else hides that
                            // message and offers more pages.
                            if (result.first == -1) {
                                getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
                                ((TextView)getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
                                adapter.setNoMorePages();
                            } else if (result.first == 0) {
                                getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
                                adapter.setNoMorePages();
                            }else {
                                getActivity().findViewById(R.id.no_items_found).setVisibility(View.GONE);
                                adapter.showLoadingFooter();
                            }
                        } else {
                            // A null result is passed to showNoNetworkDialog instead of being shown as
                            // empty.
                            showNoNetworkDialog();
                        }
					}

					@Override
					protected final void runSearch() {
						showNoNetworkDialog();
					}

                    @Override
                    protected final void onPostExecute(Object result) {
                        onResults((Pair<Integer, ArrayList<GenericGeoPOI>>) result);
                    }
				};
				pagingTask.execute();
			}
		} else {
			final Pair<Integer, ArrayList<GenericGeoPOI>> result  = SimplePoi.getInstance().wifi.results;
			// There is no null check here, so currentPosition must be set whenever stored pages
			// exist; the adapter uses it as the centre for later pages.
			final LatLng position = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
			
			// Check last page recovered
			int numberOfPages = (int)Math.ceil(result.second.size() / Double.valueOf(getActivity().getResources().getInteger(R.integer.parameters__page_size)));

			adapter = new PoiSectionAdapter(result, position);
			// The page count is derived from the stored items: 25 items with a page size of 10
			// give ceil(2.5) = 3 pages.
			adapter.pageCount = numberOfPages;
			adapter.init();
			listView.setAdapter(adapter);
            listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
                    R.layout.base_endless_item_header, listView, false));

			if (hasMorePages(result.first, numberOfPages)) {
				adapter.showLoadingFooter();
 			}
			else {
				adapter.setNoMorePages();
			}
			// Restores the highlighted row only on two panes, where the map beside the list shows
			// the same selection.
			if (SimplePoi.getInstance().wifi.selected != null && getResources().getBoolean(R.bool.has_two_panes))
				scrollToSelected();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectedPoi = (GenericGeoPOI) parent
						.getItemAtPosition(position);
				// On two panes the selection goes to the host through poiListener and is dropped
				// when no listener is set.
				if (getResources().getBoolean(R.bool.has_two_panes)) {
					if (poiListener != null) {
						SimplePoi.getInstance().wifi.selected = selectedPoi;
						poiListener.onPoiLoaded(selectedPoi);					
					}
				} else {
					try {
						// The POI becomes the app's current position so that WiFiMapActivity can
						// centre on it; any failure is only printed.
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(selectedPoi.getLocation(), selectedPoi.name);
						SimplePoi.getInstance().wifi.selected = selectedPoi;
						Intent intent = new Intent(getActivity(), WiFiMapActivity.class);
						startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public final void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the base menu items only on a single pane, where this fragment is alone on screen.
		if (!getResources().getBoolean(R.bool.has_two_panes))
			addMenuItems(menu);
	}
	
	@Override
	public final void onDestroy() {
		if (pagingTask != null)
			pagingTask.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Adapter whose sections are distance bands built from a resource array and whose pages are
	 * fetched around a fixed centre.
	 */
	protected final class PoiSectionAdapter extends BaseListAdapter<GenericGeoPOI> {
		private LatLng center = null;
		
		public PoiSectionAdapter(Pair<Integer, ArrayList<GenericGeoPOI>> result, LatLng center) {
			super(result);

			this.center = center;
		}
		
		/**
		 * Turns n thresholds into n+1 bands: values 100, 500 and 1000 give [0,100], [100,500],
		 * [500,1000] and [1000, MAX_VALUE]. The array needs at least one entry, and every entry
		 * must parse as an integer.
		 */
		private DistanceRange[] buildRanges() {
			String[] ranges = getResources().getStringArray(R.array.preferences__wifi_radius_values);
			DistanceRange[] distanceRanges = new DistanceRange[ranges.length+1];
			distanceRanges[0] = new DistanceRange(0,Integer.valueOf(ranges[0]));
			for (int i=0; i < ranges.length - 1; i++) {
				distanceRanges[i+1] = new DistanceRange(Integer.valueOf(ranges[i]),Integer.valueOf(ranges[i+1]));
			}
			// The last band is open-ended, and the header code checks for MAX_VALUE to pick the
			// "over" text.
			distanceRanges[distanceRanges.length-1] = new DistanceRange(Integer.valueOf(ranges[ranges.length-1]), Integer.MAX_VALUE);
			return distanceRanges;
		}
		
		@Override
		public final View getItemView(int section, View convertView, ViewGroup parent) {
		     View v = convertView;
		     if (v == null) {
		         LayoutInflater vi = getActivity().getLayoutInflater();
		         v = vi.inflate(R.layout.poi_endless_item, null);
		     }
		     
		     final TextView title = (TextView)v.findViewById(R.id.poi_endless_item__stop);
		     final TextView distance = (TextView)v.findViewById(R.id.poi_endless_item__distance);
		     final GenericGeoPOI stop = (GenericGeoPOI) getItem(section);
		     title.setText(stop.name);

		     // A distance of exactly 0 hides the field.
		     if (stop.getDistance() == 0) 
		    	 distance.setVisibility(View.GONE);
		     else {
		    	 distance.setVisibility(View.VISIBLE);
		    	 // Only values above 1000 are divided: 2350 becomes 2.35 before the decimal
		    	 // pattern formats it as kilometres, while exactly 1000 stays in metres.
		    	 if(stop.getDistance() > 1000){
		    		 DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
		    		 formatter.applyPattern(getString(R.string.parameters__decimal_pattern));
		    		 String output_format = String.format(getString(R.string.global__list_poi_distance),formatter.format(stop.getDistance() / 1000.0),getString(R.string.preferences__decimal_system_kilometers));
		    		 distance.setText(output_format);}
		    	 else{
		    		 // The cast to int truncates, so 850.7 is shown as 850 metres.
		    		 String output_format = String.format(getString(R.string.global__list_poi_distance),(int) stop.getDistance(),getString(R.string.preferences__decimal_system_meters));
		    		 distance.setText(output_format);
		    	 } 		    	 
		     }

			 return v;		
		}
		
		@Override
		protected final void loadPage(final int page)
		{
			// cancel(false) does not interrupt a running request; the isCancelled check below
			// keeps a superseded page from being appended.
			if (pagingTask != null)
				pagingTask.cancel(false);
			
			pagingTask =  new PoiPageTask(
					AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
					AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedWiFi").url, 
					center, 
					page,
					getActivity().getResources().getInteger(R.integer.parameters__page_size), 
					118,
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))
			) {
                @Override
                protected final void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> result) {
                    // Only a positive status with items is appended, to the adapter and to the
                    // shared pages together, so that a rebuilt list sees the same data.
                    if (result != null && result.first > 0) {
                        if (!isCancelled()) {
                            PoiSectionAdapter.this.items.addAll(result.second); // AGGIUNGO LE NUOVE FERMATE
                            SimplePoi.getInstance().wifi.results.second.addAll(result.second); // AGGIUNGO LE NUOVE FERMATE AL GLOBAL STATE

                            // Recompute range
                            PoiSectionAdapter.this.nextPage(); // AGGIORNO LA LISTA
                            listView.requestLayout();

                            // Whether to keep offering more pages depends on the server status and
                            // the page just loaded.
                            if (hasMorePages(result.first, page)) {
                                PoiSectionAdapter.this.showLoadingFooter();
                            } else {
                                PoiSectionAdapter.this.setNoMorePages();
                            }
                        }
                    } else if (result != null) {
                        // A non-null result with a status of 0 or less shows the empty message; a
                        // null result also sets the retrieval error text.
                        getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView)getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
                        getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
                    }
                }

				// Failed later pages are not retried automatically.
				@Override
				protected final void runSearch() {}

                @Override
                protected final void onPostExecute(Object result) {
                    onResults((Pair<Integer, ArrayList<GenericGeoPOI>>) result);
                }
			};
			pagingTask.execute();
		}

		@Override
		public final void bindSectionHeader(View v, final int section) {
			final TextView text = (TextView) v;
			// The header text depends on the band, and the last band uses its own format with only
			// a lower bound.
			if(buildRanges()[getSectionForPosition(section)].second == Integer.MAX_VALUE){
				String output_format = String.format(getString(R.string.global__list_last_header),buildRanges()[getSectionForPosition(section)].first,getString(R.string.preferences__decimal_system_meters));
				text.setText(output_format);
			}else{
				String output_format = String.format(getString(R.string.global__list_header),buildRanges()[getSectionForPosition(section)].first,getString(R.string.preferences__decimal_system_meters),buildRanges()[getSectionForPosition(section)].second,getString(R.string.preferences__decimal_system_meters));
				text.setText(output_format);
			}
		}
    	@Override
		protected final void updateHeader(View v, final int section, boolean show)
		{
    		// When show is false the header row is hidden, so only the first item of a band
    		// carries a visible header.
    		if (show) {
                v.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);
                final TextView text = (TextView) v.findViewById(R.id.base_endless_item_header__header);
                if(buildRanges()[getSectionForPosition(section)].second == Integer.MAX_VALUE){
                    String output_format = String.format(getString(R.string.global__list_last_header),buildRanges()[getSectionForPosition(section)].first,getString(R.string.preferences__decimal_system_meters));
                    text.setText(output_format);
                }else{
                    String output_format = String.format(getString(R.string.global__list_header),buildRanges()[getSectionForPosition(section)].first,getString(R.string.preferences__decimal_system_meters),buildRanges()[getSectionForPosition(section)].second,getString(R.string.preferences__decimal_system_meters));
                    text.setText(output_format);
                }
            }else{
                v.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
            }
		}
		@Override
		public final int getPositionForSection(int section) {
		        // Out-of-range section numbers are clamped to the first or last band.
		        if (section < 0) section = 0;
		        if (section >= buildRanges().length) section = buildRanges().length - 1;
		        for (int i = 0; i < items.size(); i++) {
		            // The lower bound is included; when no item matches, position 0 is returned.
		            if (((GenericGeoPOI)items.get(i)).getDistance() >= buildRanges()[section].first && ((GenericGeoPOI)items.get(i)).getDistance() < buildRanges()[section].second)
		                return i;
		        }
		        return 0;
		}

		@Override
		public final int getSectionForPosition(int position) {
			// Scans the bands in order and returns the first whose interval, lower bound included,
			// contains the item's distance, or 0 otherwise.
			for(int i=0; i<buildRanges().length; i++){
				if(((GenericGeoPOI)items.get(position)).getDistance() >= buildRanges()[i].first && ((GenericGeoPOI)items.get(position)).getDistance() < buildRanges()[i].second)
					return i;
			}
		    return 0;
		}

		@Override
		public final Object[] getSections() {
			// The bands are rebuilt from resources on every call, so the sections always follow
			// the current array.
			return buildRanges();
		}		
	}	

	/**
	 * A named pair whose first value is the lower bound and whose second is the upper bound in
	 * metres.
	 */
	public final class DistanceRange extends Pair<Integer, Integer> {		
		public DistanceRange(Integer first, Integer second) {
			super(first, second);
		}
	}
}
