/*
 * Shows charging stations as an endless, paged list grouped into distance bands, and passes the
 * tapped station on to a detail view. The station list, the selected station and the markers live
 * in the shared SimplePoi singleton, so this fragment and the map fragment see the same data.
 * onActivityCreated either starts a PoiPageTask for page 1 or rebuilds the adapter from the cached
 * list. SectionedPoiAdapter.loadPage then fetches later pages, and each page is appended both to
 * the adapter and to the cache. Only one task is tracked at a time in loadTask, and onDestroy
 * cancels it.
 */
package it.zalledor.free2move.chargingstation;

import android.annotation.TargetApi;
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

public final class ChargingStationListFragment extends BaseListFragment {

	/**
	 * Holds the one in-flight page request. It is replaced on every load and cancelled in loadPage
	 * and onDestroy.
	 */
	private PoiPageTask loadTask = null; // task per la ricerca
											// asincrona delle stazioni di ricarica
	PoiListener<GenericGeoPOI> selectionListener = null;

	/**
	 * Set on every item click; the shared SimplePoi selection is what other code reads.
	 */
	private GenericGeoPOI selectedPoi = null;


	static ChargingStationListFragment newInstance() {
		return new ChargingStationListFragment();
	}

	/**
	 * Re-checks the cached selected station in two-pane mode. For index 5 it checks row 5 and
	 * calls setSelection(4), so the row before it is the one positioned first. Index 0 gets no
	 * scroll.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void restoreSelection() {
		
		// indexOf compares with equals and gives -1 when the selected station is not in the cached
		// list.
		int index = SimplePoi
				.getInstance().chargingStations.results.second
				.indexOf(SimplePoi.getInstance().chargingStations.selected);
		listView.setItemChecked(index, true);
		if (index > 0)
		listView.setSelection(index-1);
	}
	
	// se necessario ricarica il contenuto salvato precedentemente
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		// se esiste una lista caricata utilizza quella altrimenti esegue una
		// nuova chiamata
		if (SimplePoi.getInstance().chargingStations.results == null
				|| SimplePoi.getInstance().chargingStations.results.second == null
				|| SimplePoi.getInstance().chargingStations.results.second.size() == 0) {
			// Without a known position nothing is requested and the list stays empty, though the
			// click listener below is still installed.
			if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
				// Inizio la chiamata al webservice per reperire le prime
				// stazioni di ricarica partendo dalla posizione corrente
				// effettuato invocando l'inserimento di una task asincrona
				// contenente la chiamata
				LatLng currentLocation = AppSettings
						.getInstance(getActivity().getApplicationContext()).currentPosition.position;
				// Empties the shared station data before page 1 is requested, so no earlier
				// partial results remain.
				SimplePoi.getInstance().chargingStations.clear();

				// Requests page 1 around the current position, with the page size from resources,
				// the city bounds, the POST flag and a signature computed from the password
				// resource.
				loadTask = new PoiPageTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds, AppSettings.getInstance(getActivity()).getCurrentCity()
						.getService("PagedChargingStation").url, currentLocation, 1,
						getActivity().getResources().getInteger(R.integer.parameters__page_size), 125, getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

					// override del design pattern adapter utilizzato da questa
					// classe
					@Override
					protected void onPostExecute(Object obj) {

						// Routes the finished task's result into onResults on the UI thread. The
						// cast assumes the task returns the (status, stations) pair.
						onResults((Pair<Integer, ArrayList<GenericGeoPOI>>) obj);

					}

					@Override
					protected void onBeforeSearch() {
						// The loading view is looked up each time and shown only if the current
						// layout contains it.
						if (getActivity().findViewById(
								R.id.amazing_list_view__loading) != null)
							getActivity().findViewById(
									R.id.amazing_list_view__loading)
									.setVisibility(View.VISIBLE);
					}

					@Override
					protected void runSearch() {
						// In this page-1 task, runSearch shows the no-network dialog; the task
						// built in loadPage leaves it empty.
						showNoNetworkDialog();

					}

					@Override
					protected void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> pageData) {
						super.onResults(pageData);
						if (pageData != null) {
							// Caches page 1 so that a recreated fragment takes the else branch
							// below instead of calling the service again.
							SimplePoi.getInstance().chargingStations.setResults(pageData);
							// This first adapter is centred on the base class's center, while the
							// cached path uses the current position.
							adapter = new SectionedPoiAdapter(pageData,
									center);
							listView.setAdapter(adapter);
							// pageData.first acts as a status: -1 shows the retrieval error and
							// stops paging, 0 shows the empty message and stops paging, and any
							// other value hides the message and shows the loading footer.
							if (pageData.first == -1) {
								((TextView) getActivity().findViewById(
										R.id.no_items_found))
										.setVisibility(View.VISIBLE);
								((TextView) getActivity().findViewById(
										R.id.no_items_found))
										.setText(R.string.global__retrive_data_error);
								adapter.setNoMorePages();
							} else if (pageData.first == 0) {
								((TextView) getActivity().findViewById(
										R.id.no_items_found))
										.setVisibility(View.VISIBLE);
								adapter.setNoMorePages();
							} else {
								((TextView) getActivity().findViewById(
										R.id.no_items_found))
										.setVisibility(View.GONE);
								adapter.showLoadingFooter();
							}

						} else
							showNoNetworkDialog();
					}

					// Hides the loading view again, with the same null check used in
					// onBeforeSearch.
					@Override
					public void onSearchFinished() {

						if (getActivity().findViewById(
								R.id.amazing_list_view__loading) != null)
							getActivity().findViewById(
									R.id.amazing_list_view__loading)
									.setVisibility(View.GONE);

					}

				};
				loadTask.execute();
			}
		} else {
			// Se già esistenti, utilizzo dei dati appena passat al Fragment

			Pair<Integer, ArrayList<GenericGeoPOI>> pageData = SimplePoi.getInstance().chargingStations.results;
			// Despite its name, radius holds the page size; it is a double so that the division
			// below is not truncated.
			double radius = getActivity().getResources().getInteger(
					R.integer.parameters__page_size);
			LatLng location = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
			// Rebuilds how many pages are already cached. For example, 45 stations with a page
			// size of 20 give ceil(2.25) = 3.
			int pageCount = (int) Math.ceil(pageData.second.size()
					/ Double.valueOf(radius));
			// con i dati passati mi creo l'adapter per la lista
			adapter = new SectionedPoiAdapter(pageData, location);
			// pageCount must be set before init so the adapter resumes after the pages already
			// loaded.
			adapter.pageCount = pageCount;

			adapter.init();
			listView.setAdapter(adapter);
			// The pinned header is inflated with listView as layout parent but not attached; it is
			// set only on this cached path.
			listView.setPinnedHeaderView(LayoutInflater.from(getActivity())
					.inflate(R.layout.base_endless_item_header, listView, false));
			if (hasMorePages(pageData.first, pageCount)) {
				adapter.showLoadingFooter();
			} else {
				adapter.setNoMorePages();
			}
			
			// The selection is restored only in the two-pane layout and only when a station was
			// selected earlier.
			if (SimplePoi.getInstance().chargingStations.selected != null)
				if (getResources().getBoolean(R.bool.has_two_panes))
					restoreSelection();

		}

		// setOnItemClick
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				selectedPoi = (GenericGeoPOI) parent
						.getItemAtPosition(position);
				// Se voglio la vista in doppia pane
				if (getResources().getBoolean(R.bool.has_two_panes)) {

					// In two-pane mode the shared selection is updated only when a listener exists
					// to show it.
					if (selectionListener != null) {
						SimplePoi.getInstance().chargingStations.selected = selectedPoi;
						selectionListener.onPoiLoaded(selectedPoi);
					}
				} else {
					// Altrimenti mostro il dettaglio come dialog
					BaseDialogFragment poiDetail = ChargingStationDialogFactory
							.newInstance();
					// ChargingStationDialogFactory.newInstance takes no station, so the selection
					// is handed over through the shared SimplePoi state before show.
					SimplePoi.getInstance().chargingStations.selected =	selectedPoi;
					poiDetail.show(getActivity().getSupportFragmentManager(),
							"dialog");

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
		if (!getResources().getBoolean(R.bool.has_two_panes))
			addMenuItems(menu);
	}

	@Override
	public void onDestroy() {
		// cancel(true) also interrupts a request that is already running.
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Adapter that groups stations into distance bands from getRanges and fetches further pages
	 * through loadPage. Its items list and the cached list are both appended page by page.
	 */
	protected final class SectionedPoiAdapter extends
			BaseListAdapter<GenericGeoPOI> {

		/**
		 * Origin of every request made by loadPage.
		 */
		private LatLng userLocation = null;

		public SectionedPoiAdapter(
				Pair<Integer, ArrayList<GenericGeoPOI>> result, LatLng location) {
			super(result);
			userLocation = location;

		}

		@Override
		public View getItemView(int myPosition, View view, ViewGroup parent) {
			// A recycled row is reused; a new one is inflated with no parent only when none is
			// given.
			if (view == null)
				view = getActivity().getLayoutInflater().inflate(
						R.layout.poi_endless_item, null);
			final TextView stop = (TextView) view
					.findViewById(R.id.poi_endless_item__stop);
			final TextView distance = (TextView) view
					.findViewById(R.id.poi_endless_item__distance);

			final GenericGeoPOI currentItem = (GenericGeoPOI) getItem(myPosition);
			stop.setText(currentItem.name);
			// Formato la visualizzazione della distanza in base all'entità della
			// medesima
			distance.setVisibility(View.VISIBLE);
			// A distance of exactly 0 hides the text. Above 1000 it is shown in kilometres, so
			// 1534 becomes 1.534 formatted with the pattern from resources. Otherwise it is
			// truncated to whole metres, so 850.7 shows as 850 and exactly 1000 shows as 1000.
			if (currentItem.getDistance() == 0.0)
				distance.setVisibility(View.GONE);
			else if (currentItem.getDistance() > 1000.0) {
				// Costruisco l'oggetto per la formattazione del valore Double

				DecimalFormat df = (DecimalFormat) NumberFormat
						.getNumberInstance(Locale.getDefault());
				df.applyPattern(getString(R.string.parameters__decimal_pattern));
				distance.setText(String.format(
						getString(R.string.global__list_poi_distance), df
								.format((double) currentItem.getDistance()
										/ 1000.0),
						getString(R.string.preferences__decimal_system_kilometers)));

			} else {

				distance.setText(String.format(
						getString(R.string.global__list_poi_distance),
						(int) currentItem.getDistance(),
						getString(R.string.preferences__decimal_system_meters)));

			}
			return view;
		}

		/**
		 * Requests page number page around userLocation with the same parameters as the page-1
		 * request, replacing loadTask.
		 */
		@Override
		protected void loadPage(final int page) {

			
			// cancel(false) stops a running page from being delivered to the callback, because
			// onResults checks isCancelled.
			if (loadTask != null)
				loadTask.cancel(false);
			// cancello l'eventuale caricamento precedente e ne avvio uno nuovo
			loadTask = new PoiPageTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds, AppSettings.getInstance(getActivity())
					.getCurrentCity().getService("PagedChargingStation").url, userLocation, page,
					getActivity().getResources().getInteger(
							R.integer.parameters__page_size), 125, getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				// override dei metodi della classe adattata sovrascritti nel
				// Listener
				// di questo adapter
				@Override
				protected void onPostExecute(Object obj) {
					// Form the base class take the data and populate the client
					// list
					onResults((Pair<Integer, ArrayList<GenericGeoPOI>>) obj);

				}
				// Left empty here, unlike the page-1 task.
				@Override
				protected void runSearch() {
				
				}

				// A positive pageData.first appends the page and updates the footer. Zero or less
				// shows the empty message, and null also replaces its text with the retrieval
				// error.
				@Override
				protected void onResults(Pair<Integer, ArrayList<GenericGeoPOI>> pageData) {
					// il codice proprio di questo listener

					if (pageData != null
							&& pageData.first > 0) {

						adapter.notifyDataSetChanged();

						if (isCancelled())
							return;

						// The page goes into the adapter's items and, on the next line, into the
						// cached list, so a recreated fragment sees every page loaded so far.
						SectionedPoiAdapter.this.items.addAll(pageData.second);

						SimplePoi.getInstance().chargingStations.results.second.addAll(pageData.second);

						// Advances the adapter's page counter after the items are added.
						SectionedPoiAdapter.this.nextPage();
						listView.requestLayout();

						// magari ho finito
						if (hasMorePages(pageData.first, page)) {
							listView.getLoadingView().setVisibility(
									View.VISIBLE);
							SectionedPoiAdapter.this.showLoadingFooter();
						} else {
							SectionedPoiAdapter.this.setNoMorePages();
						}

						return;
					} else if (pageData != null) {
						getActivity().findViewById(R.id.no_items_found)
								.setVisibility(View.VISIBLE);

					} else {
						((TextView) getActivity().findViewById(
								R.id.no_items_found))
								.setText(R.string.global__retrive_data_error);
						getActivity().findViewById(R.id.no_items_found)
								.setVisibility(View.VISIBLE);

					}

				}

			};
			loadTask.execute();

		}

		/**
		 * The last, open-ended band shows only its lower bound. Any other band shows both limits
		 * in metres, for example 500 to 1000.
		 */
		@Override
		public void bindSectionHeader(View view, int position) {
			TextView text = (TextView) view;
			if (getRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE)
				text.setText(String.format(
						getString(R.string.global__list_last_header),
						getRanges()[getSectionForPosition(position)].first,
						getString(R.string.preferences__decimal_system_meters)));
			else
				text.setText(String.format(
						getString(R.string.global__list_header),
						getRanges()[getSectionForPosition(position)].first,
						getString(R.string.preferences__decimal_system_meters),
						getRanges()[getSectionForPosition(position)].second,
						getString(R.string.preferences__decimal_system_meters)));
		}

		/**
		 * A sticky header shows the same band label as bindSectionHeader; a header that is not
		 * sticky is hidden.
		 */
		@Override
		protected void updateHeader(View view, int position, boolean isSticky) {
			if (isSticky) {
				view.findViewById(R.id.base_endless_item_header__header)
						.setVisibility(View.VISIBLE);
				TextView textView = (TextView) view
						.findViewById(R.id.base_endless_item_header__header);
				if (getRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE)
					textView.setText(String
							.format(getString(R.string.global__list_last_header),
									getRanges()[getSectionForPosition(position)].first,
									getString(R.string.preferences__decimal_system_meters)));
				else
					textView.setText(String
							.format(getString(R.string.global__list_header),
									getRanges()[getSectionForPosition(position)].first,
									getString(R.string.preferences__decimal_system_meters),
									getRanges()[getSectionForPosition(position)].second,
									getString(R.string.preferences__decimal_system_meters)));
			} else {
				view.findViewById(R.id.base_endless_item_header__header)
						.setVisibility(View.GONE);
			}
		}

		/**
		 * Out-of-range sections are clamped first. With 4 bands, -1 becomes 0 and 7 becomes 3. It
		 * then returns the first item whose distance lies in that band.
		 */
		@Override
		public int getPositionForSection(int section) {
			if (section < 0) {
				section = 0;
			}

			if (section >= getRanges().length) {
				section = getRanges().length - 1;
			}
			for (int i = 0; i < items.size(); i++) {
				final GenericGeoPOI item = items.get(i);
				// The lower bound is inclusive and the upper bound strict. A station exactly on a
				// band limit, for example at 500 with bands 0-500 and 500-1000, falls in the
				// upper band. If no station matches, this method returns 0.
				if (item.getDistance() >= getRanges()[section].first
						&& item.getDistance() < getRanges()[section].second)
					return i;
			}
			return 0;
		}

		/**
		 * Returns the index of the first band that contains the item's distance, and 0 when none
		 * does.
		 */
		@Override
		public int getSectionForPosition(int position) {
			for (int i = 0; i < getRanges().length; i++) {
				final GenericGeoPOI item = items.get(position);
				if (item.getDistance() >= getRanges()[i].first
						&& item.getDistance() < getRanges()[i].second)
					return i;
			}
			return 0;
		}

		// le sezioni sono intervalli di distanza da -> a
		@Override
		public Object[] getSections() {
			return getRanges();
		}

		/**
		 * Builds one more band than there are thresholds, and rebuilds them from resources on
		 * every call. For thresholds {500, 1000, 2000} it gives [0,500), [500,1000), [1000,2000)
		 * and [2000, Integer.MAX_VALUE). The array needs at least one integer entry, otherwise
		 * index 0 or Integer.valueOf throws.
		 */
		private DistanceRange[] getRanges() {
			String[] rangeValuesString = getResources().getStringArray(
					R.array.preferences__charging_station_radius_values);

			DistanceRange[] cRanges = new DistanceRange[rangeValuesString.length + 1];
			cRanges[0] = new DistanceRange(0, Integer
					.valueOf(rangeValuesString[0]));
			for (int i = 0; i < rangeValuesString.length - 1; i++) {
				cRanges[i + 1] = new DistanceRange(Integer
						.valueOf(rangeValuesString[i]), Integer
						.valueOf(rangeValuesString[i + 1]));
			}
			cRanges[cRanges.length - 1] = new DistanceRange(Integer
					.valueOf(rangeValuesString[rangeValuesString.length - 1]),
					Integer.MAX_VALUE);
			return cRanges;
		}
	}

	/**
	 * A distance band in metres: from is inclusive and to is exclusive, and Integer.MAX_VALUE
	 * marks the last, open-ended band.
	 */
	public final class DistanceRange extends Pair<Integer, Integer> {
		public DistanceRange(Integer from, Integer to) {
			super(from, to);
		}
	}

}
