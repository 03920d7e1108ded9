/*
 * Shows traffic sensors as a paged list grouped into distance bands, and passes a tapped sensor to
 * a listener or to a dialog. Results live in the shared SimplePoi.getInstance().trafficSensors
 * store. If that store holds items, onActivityCreated rebuilds the adapter from it; otherwise it
 * clears the store and starts a PoiPageTask for page 1 around the user's current position. Each
 * later page is fetched by PoiListAdapter.loadPage and appended both to the adapter and to the
 * shared list, so a recreated fragment can rebuild the same rows. The tapped sensor is also stored
 * there, and highlightSelectedItem reads it back.
 */
package it.zalledor.free2move.trafficsensor;

import android.annotation.TargetApi;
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
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseListFragment;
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

/**
 * Traffic Sensor List fragment
 */
public final class TrafficSensorListFragment extends BaseListFragment {

	/**
	 * The running page request; loadPage cancels and replaces it, and onDestroy cancels it.
	 */
	private PoiPageTask loadTask = null;
	
	/**
	 * Used only in two-pane layouts; while it is null, a tap there neither notifies anyone nor
	 * records the selection.
	 */
	PoiListener<GenericGeoPOI> poiListener = null;

	private GenericGeoPOI selectedPoi = null;

	
	/**
	 * Takes no arguments because the fragment reads its data from the shared SimplePoi and
	 * AppSettings singletons.
	 */
	static TrafficSensorListFragment newInstance() {
		TrafficSensorListFragment f = new TrafficSensorListFragment();

		// nothing to pass to fragment

		return f;
	}

	/**
	 * Highlight the current item
	 */
	@TargetApi(11)
	public void highlightSelectedItem(){
		// The position comes from the shared result list, which loadPage extends in step with the
		// adapter's items.
		int index = SimplePoi.getInstance().trafficSensors.results.second.indexOf(SimplePoi.getInstance().trafficSensors.selected);
		listView.setItemChecked(index,true);
		// Scrolls so the row above the selection is at the top, leaving one row of context; e.g.
		// index 5 scrolls to row 4, while index 0 does not scroll.
		if (index > 0 ) listView.setSelection(index-1);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);

		// When the cache holds items, no request is made and the adapter is rebuilt from the
		// cache.
		if (SimplePoi.getInstance().trafficSensors.results!= null && SimplePoi.getInstance().trafficSensors.results.second != null && SimplePoi.getInstance().trafficSensors.results.second.size() != 0) {
			Pair<Integer,ArrayList<GenericGeoPOI>> pair = SimplePoi.getInstance().trafficSensors.results;
			LatLng location = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;

			// Counts the pages already held, rounded up so a partial last page counts.
			// Double.valueOf forces floating-point division: 25 items with a page size of 10 give
			// ceil(2.5) = 3, where integer division would give 2.
			int pageCount = (int) Math.ceil(pair.second.size() / Double.valueOf(getActivity().getResources()
					.getInteger(R.integer.parameters__page_size)));

			// The cached list is wrapped with the user's current position, which loadPage uses as
			// the center for further page requests.
			adapter = new PoiListAdapter(pair, location);

			adapter.pageCount = pageCount;
			adapter.init();
			listView.setAdapter(adapter);

			// Inflated from base_endless_item_header; updateHeader below looks up
			// base_endless_item_header__header inside such a view.
			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.base_endless_item_header, listView,
					false);
			listView.setPinnedHeaderView(headerView);

			// check if we have more pages
			if (hasMorePages(pair.first, pageCount))
				adapter.showLoadingFooter();
			else
				adapter.setNoMorePages();

			// The stored selection is highlighted again only in two-pane layouts.
			if (SimplePoi.getInstance().trafficSensors.selected != null && 
					getResources().getBoolean(R.bool.has_two_panes) )
				highlightSelectedItem();

		} else {

			// Without a known current position nothing is requested and the list stays empty.
			if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {

				LatLng position = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;

				// The store is emptied first, so results from an earlier search never mix with the
				// new page 1.
				SimplePoi.getInstance().trafficSensors.clear();

				// Requests page 1 with the configured page size around the user's position, inside
				// the current city's bounds. The signature is computed once, when the task is
				// built.
				loadTask = new PoiPageTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds, 
						AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedTrafficSensor").url, 
						position, 1, getActivity().getResources().getInteger(R.integer.parameters__page_size), 138, 
						getResources().getBoolean(R.bool.parameters__use_post_method), 
						SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

					@Override
					protected void onBeforeSearch() {
						// The loading view may be absent from the layout, so the lookup is
						// null-checked before its visibility is changed.
						if(getActivity().findViewById(R.id.amazing_list_view__loading) != null)
							getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.VISIBLE);
					}

					@Override
					protected void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> results) {
						super.onResults(results);

						if (results != null) {

							// Any non-null response is cached, even an error (first == -1) or an
							// empty one (first == 0). Because onActivityCreated reuses the cache
							// only when it has items, an empty cached result leads to a new
							// request next time.
							SimplePoi.getInstance().trafficSensors.setResults(results);

							adapter = new PoiListAdapter(results, center);
							listView.setAdapter(adapter);

							// results.first acts as a status: -1 shows the retrieve-data error, 0
							// shows the empty message, and a positive value hides the message and
							// decides whether a loading footer is needed.
							if (results.first == -1) {
								((TextView) getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
								((TextView) getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
								adapter.setNoMorePages();
							} else if (results.first == 0){
								((TextView) getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
								adapter.setNoMorePages();
							} else{
								((TextView) getActivity().findViewById(R.id.no_items_found)).setVisibility(View.GONE);
								// With only page 1 loaded, hasMorePages decides from results.first
								// whether another page can be offered.
								if (hasMorePages(results.first, 1)) {
									adapter.showLoadingFooter();
								} else {
									adapter.setNoMorePages();
								}

							}

						} else {

							// A null response is treated as a network failure.
							showNoNetworkDialog();
						}
					}

					@Override
					public void onSearchFinished() {
						if(getActivity().findViewById(R.id.amazing_list_view__loading) != null)
							getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.GONE);
					}

					@Override
					protected void runSearch() {
						// In this first-page task runSearch reports no network, whereas the task
						// in loadPage does nothing there.
						showNoNetworkDialog();
					}
				};

				loadTask.execute();

			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPoi  = (GenericGeoPOI) parent.getItemAtPosition(position);

				// Two-pane layouts pass the sensor to poiListener; single-pane layouts open a
				// dialog.
				if (getResources().getBoolean(R.bool.has_two_panes)){
					if (poiListener != null){
						SimplePoi.getInstance().trafficSensors.selected = selectedPoi;
						poiListener.onPoiLoaded(selectedPoi);}

				}else {
					BaseDialogFragment dialog = TrafficSensorDialogs.newInstance();

					// The dialog is created without arguments, so the selection must be in the
					// shared store before show() is called.
					SimplePoi.getInstance().trafficSensors.selected = selectedPoi;

					dialog.show(getActivity().getSupportFragmentManager(), "dialog");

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
		// Only single-pane layouts add the base class's extra menu items here.
		if (!getResources().getBoolean(R.bool.has_two_panes))
			addMenuItems (menu);
	}

	@Override
	public void onDestroy() {
		// cancel(true) also allows the request in progress to be interrupted.
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}
    
	
	/**
	 * Adapter for paged results, grouped into distance sections built from the radius preference
	 * values; location is the center for every further page request.
	 */
	protected final class PoiListAdapter extends BaseListAdapter<GenericGeoPOI> {

		private LatLng location = null;

		public PoiListAdapter(Pair<Integer, ArrayList<GenericGeoPOI>> page, LatLng location) {
			super(page);

			this.location = location;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.poi_endless_item, null);
			} else
				view = convertView;

			TextView title = (TextView) view.findViewById(R.id.poi_endless_item__stop);
			TextView dist = (TextView) view.findViewById(R.id.poi_endless_item__distance);

			GenericGeoPOI charge = (GenericGeoPOI) getItem(position);

			title.setText(charge.name);

			// Visibility is reset first because a reused row may have been hidden for a zero
			// distance.
			dist.setVisibility(View.VISIBLE);
			// A zero distance hides the field. Values up to and including 1000 are shown as whole
			// meters through the int cast, so 750 shows as 750 and 1000 stays in meters. Values
			// above 1000 are divided by 1000 and shown in kilometres.
			if (charge.getDistance() == 0)
				dist.setVisibility(View.GONE);
			else if (charge.getDistance() > 1000) {
				// Kilometres use the default locale's number format with the configured pattern,
				// so the decimal separator follows the device locale.
				DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
				format.applyPattern(getString(R.string.parameters__decimal_pattern));

				dist.setText(String.format(getString(R.string.global__list_poi_distance), format.format(charge.getDistance() / 1000),
						getString(R.string.preferences__decimal_system_kilometers)));
			} else
				dist.setText(String.format(getString(R.string.global__list_poi_distance), (int) charge.getDistance(),
						getString(R.string.preferences__decimal_system_meters)));

			return view;
		}

		@Override
		protected void loadPage(final int page) {

			// The previous request is marked cancelled without interruption; the isCancelled()
			// check in onResults keeps its page from being appended.
			if(loadTask!= null)
				loadTask.cancel(false);

			// Uses the same request parameters as the first load, but for the given page and
			// around this adapter's location.
			loadTask = new PoiPageTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds, 
					AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedTrafficSensor").url, 
					location, page, getActivity().getResources().getInteger(R.integer.parameters__page_size), 138, 
					getResources().getBoolean(R.bool.parameters__use_post_method), 

					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

				@Override
				protected void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> results) {

					// A page is appended only when the count is positive and the request is still
					// live. Otherwise the empty message is shown, and a null response also sets
					// the retrieve-data error text.
					if (results != null && results.first > 0) {

						adapter.notifyDataSetChanged();
						if (!isCancelled()) {
							// The page goes both to the adapter and to the shared cache, so a
							// rebuilt fragment sees every loaded page and computes a matching
							// pageCount.
							PoiListAdapter.this.items.addAll(results.second);
							SimplePoi.getInstance().trafficSensors.results.second.addAll(results.second);
							nextPage();

							listView.requestLayout();

							// check if we have more pages
							if (hasMorePages(results.first, page)){
								listView.getLoadingView().setVisibility(View.VISIBLE);
								PoiListAdapter.this.showLoadingFooter();
							}else
								PoiListAdapter.this.setNoMorePages();
						}
					}
					else
						if (results != null)
							getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
						else{
							((TextView) getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
							getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
						}
				}

				@Override
				protected void runSearch() {}
			};
			loadTask.execute();
		}
		
		public Object[] getSections() {
			return buildSections();
		}

		private SectionRange[] buildSections() {
			// Builds one section per radius band. With radius values 500, 1000, 2000 the sections
			// are [0,500), [500,1000), [1000,2000) and [2000, MAX_VALUE). The array needs at least
			// one value, and the sections are rebuilt from resources on each call.
			String[] stringRadiusRange = getResources().getStringArray(R.array.preferences__traffic_sensor_radius_values);
			SectionRange[] sectionRanges = new SectionRange[stringRadiusRange.length +1];
			sectionRanges[0] = new SectionRange(0, Integer.valueOf(stringRadiusRange[0]));

			for (int i = 0; i < stringRadiusRange.length-1; i++) {
				sectionRanges[i+1] = new SectionRange(Integer.valueOf(stringRadiusRange[i]), Integer.valueOf(stringRadiusRange[i+1]));
			}

			sectionRanges[sectionRanges.length-1] = new SectionRange(Integer.valueOf(stringRadiusRange[stringRadiusRange.length-1]), Integer.MAX_VALUE);

			return sectionRanges;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// The index is clamped to the valid range: -2 becomes 0, and 7 with four sections
			// becomes 3.
			if (sectionIndex < 0)
				sectionIndex = 0;

			if (sectionIndex >= buildSections().length)
				sectionIndex = buildSections().length - 1;

			for (int i = 0; i < items.size(); i++) {
				GenericGeoPOI poi = (GenericGeoPOI) items.get(i);
				// The lower bound is inclusive and the upper bound strict, so a sensor exactly on a
				// boundary distance falls in the upper section. If no item falls in the section,
				// the method returns position 0.
				if (poi.getDistance() >= buildSections()[sectionIndex].first && 
						poi.getDistance() < buildSections()[sectionIndex].second)
					return i;

			}

			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {

			// position must index an existing item; e.g. a distance of 750 with the bands above
			// gives section 1.
			for (int i = 0; i < buildSections().length; i++) {
				GenericGeoPOI poi = (GenericGeoPOI) items.get(position);
				// A distance that matches no section is reported as section 0.
				if (poi.getDistance() >= buildSections()[i].first && poi.getDistance() < buildSections()[i].second)
					return i;

			}

			return 0;
		}

		@Override
		public void bindSectionHeader(View header, int position) {

			TextView headerTitle = (TextView) header;
			// The open-ended last section shows only its lower bound, using the last-header
			// format; other sections show both bounds in meters.
			if (buildSections()[getSectionForPosition(position)].second == Integer.MAX_VALUE)
				headerTitle.setText(String.format(getString(R.string.global__list_last_header), 
						buildSections()[getSectionForPosition(position)].first, getString(R.string.preferences__decimal_system_meters)));
			else
				headerTitle.setText(String.format(getString(R.string.global__list_header), 
						buildSections()[getSectionForPosition(position)].first, getString(R.string.preferences__decimal_system_meters),			
						buildSections()[getSectionForPosition(position)].second, getString(R.string.preferences__decimal_system_meters)));
		}

		@Override
		protected void updateHeader(View header, int position, boolean hasData) {
			// The pinned header shows the same band text as bindSectionHeader and is hidden when
			// there is no data.
			if (hasData){
				header.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);
				TextView headerTitle = (TextView) header.findViewById(R.id.base_endless_item_header__header);
				if (buildSections()[getSectionForPosition(position)].second == Integer.MAX_VALUE)
					headerTitle.setText(String.format(getString(R.string.global__list_last_header), 
							buildSections()[getSectionForPosition(position)].first, getString(R.string.preferences__decimal_system_meters)));
				else
					headerTitle.setText(String.format(getString(R.string.global__list_header), 
							buildSections()[getSectionForPosition(position)].first, getString(R.string.preferences__decimal_system_meters),			
							buildSections()[getSectionForPosition(position)].second, getString(R.string.preferences__decimal_system_meters)));
			}else{
				header.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A distance band in meters: first is the inclusive lower bound and second the exclusive upper
	 * bound, which is Integer.MAX_VALUE for the last band.
	 */
	public final class SectionRange extends Pair<Integer, Integer> {

		public SectionRange(Integer first, Integer second) {
			super(first, second);
		}
	}
}
