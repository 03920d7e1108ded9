/*
 * Shows pollution points as a paged list split into distance bands. When the activity is created
 * it either rebuilds the adapter from the results already held in AppState.hazards, or clears that
 * state and starts a PoiPageTask for page 1 around the current position. Later pages come from the
 * adapter's loadPage, which appends each page both to the adapter and to the shared results list.
 * Clicking a row stores the point in hazards.selected, then either notifies selectionListener in
 * two-pane layouts or opens a dialog. The single loadTask field serves both the first-page request
 * and the paging requests, so onDestroy can cancel whichever one is running.
 */
package it.zalledor.free2move.pollution;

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
import it.zalledor.free2move.business.AppState;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.free2move.business.genericpoi.PoiPageTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class PollutionListFragment extends BaseListFragment {
	/** The loading task */
	private PoiPageTask loadTask = null;
	/** The selection listener */
	PoiListener<GenericGeoPOI> selectionListener = null;

	/** The selected POI */
	private GenericGeoPOI selectedPoi = null;

	/**
	 * Takes no arguments and sets no bundle, so the fragment reads all of its data from AppState
	 * and AppSettings once the activity exists.
	 */
	static PollutionListFragment newInstance() {
		final PollutionListFragment pollutionListFragment = new PollutionListFragment();
		return pollutionListFragment;
	}

	/**
	 * Highlights the selected item
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void highlightSelectedItem() {
		// indexOf uses equals on the shared results list, which is the list the adapter is built
		// from, so the index lines up with the row. It is -1 when the selected point is not in the
		// list.
		final int selected = AppState.getInstance().hazards.results.second
				.indexOf(AppState.getInstance().hazards.selected);
		listView.setItemChecked(selected, true);

		// For an index above 0, the row before the selected one is scrolled to the top, which
		// keeps one row of context above it. For example, index 5 gives setSelection(4). Index 0
		// is already at the top.
		if (selected > 0)
			listView.setSelection(selected - 1);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// Se presente una prima pagina
		if (AppState.getInstance().hazards.results != null
				&& AppState.getInstance().hazards.results.second != null
				&& AppState.getInstance().hazards.results.second.size() != 0) {
			final Pair<Integer, ArrayList<GenericGeoPOI>> result = AppState.getInstance().hazards.results;
			final LatLng center = AppSettings.getInstance(
					getActivity().getApplicationContext()).currentPosition.position;

			// number of pages returned by the search
			final int pageCount = (int) Math.ceil(result.second.size()
					/ Double.valueOf(getActivity().getResources().getInteger(
							R.integer.parameters__page_size)));

			// pageCount was computed in double arithmetic as ceil(cached size / page size), so 45
			// cached items with a page size of 20 give 3 rather than 2. It is set on the adapter
			// before init() and is also the value checked by hasMorePages below.
			adapter = new PoiListAdapter(result, center);
			adapter.pageCount = pageCount;

			adapter.init();
			listView.setAdapter(adapter);
			// The header is inflated with listView as its parent but is not attached, so it gets
			// the list's layout params while the list stays its owner.
			listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
					R.layout.base_endless_item_header,
					listView, false));

			// The check against result.first decides whether the list keeps a loading footer for
			// further pages or is closed for paging.
			if (hasMorePages(result.first, pageCount)) {
				adapter.showLoadingFooter();
			} else {
				adapter.setNoMorePages();
			}

			// Se c'è un elemento selezionato
			if (AppState.getInstance().hazards.selected != null
					&& getResources().getBoolean(R.bool.has_two_panes)) {
				// Only two-pane layouts highlight the row, because there the list stays on screen
				// beside the detail pane.
				highlightSelectedItem();
			}
		}
		// In mancanza recupero i punti a partire dalla posizione corrente
		else if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
			// Resets the shared hazards state before the request, so that onResults installs the
			// new first page through setResults rather than mixing it with earlier data.
			final LatLng center = AppSettings.getInstance(
					getActivity().getApplicationContext()).currentPosition.position;

			// reset temporary data
			AppState.getInstance().hazards.clear();

			// Requests page 1 around the current position. The page size comes from resources and
			// must match the one used in pageCount above and in loadPage.
			loadTask = new PoiPageTask(
					AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
					AppSettings.getInstance(getActivity()).getCurrentCity()
							.getService("PagedPollution").url,
					center, 1,
					getActivity().getResources().getInteger(R.integer.parameters__page_size),
					140,
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				@Override
				protected void onBeforeSearch() {
					// The loading view is looked up in the activity, and the null check lets
					// layouts without it skip the indicator.
					if (getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
						getActivity().findViewById(R.id.amazing_list_view__loading)
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				protected void onResults(final Pair<Integer, ArrayList<GenericGeoPOI>> result) {
					super.onResults(result);
					if (result != null) {
						// aggiorno la collezione esistente
						AppState.getInstance().hazards.setResults(result);
						// A new adapter replaces any earlier one and is also stored in the adapter
						// field that the rest of the fragment uses.
						listView.setAdapter(adapter = new PoiListAdapter(result, center));
						// result.first of -1 marks an access error, shown with the retrieve-data
						// error text. A value of 0 means nothing was found. Both cases close
						// paging; any other value hides the empty view.
						if (result.first == -1)// errore di accesso
						{
							getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
							final TextView err = (TextView) getActivity().findViewById(
									R.id.no_items_found);
							err.setText(R.string.global__retrive_data_error);

							adapter.setNoMorePages();
						} else if (result.first == 0) {
							getActivity().findViewById(R.id.no_items_found).setVisibility(View.VISIBLE);
							adapter.setNoMorePages();
						} else {
							getActivity().findViewById(R.id.no_items_found).setVisibility(View.GONE);
							// Passes 1 as the page count because this task fetched only the first
							// page.
							if (hasMorePages(result.first, 1)) {
								adapter.showLoadingFooter();
							} else {
								adapter.setNoMorePages();
							}
						}
					} else {
						// A null result means the request produced no data, so the no-network
						// dialog is shown and the list is left as it was.
						showNoNetworkDialog();
					}
				}

				@Override
				public void onSearchFinished() {
					if (getActivity().findViewById(R.id.amazing_list_view__loading) != null) {
						getActivity().findViewById(R.id.amazing_list_view__loading)
								.setVisibility(View.GONE);
					}
				}

				@Override
				protected void runSearch() {
					showNoNetworkDialog();
				}

				@Override
				protected void onPostExecute(final Object result) {
					// The task delivers an untyped Object, and this casts it and routes it through
					// onResults so that all result handling stays in one place.
					onResults((Pair<Integer, ArrayList<GenericGeoPOI>>) result);
				}
			};
			loadTask.execute();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position,
					final long id) {
				// The point is read from the adapter through the parent view rather than from a
				// stored list, so it matches whatever row the adapter reports at that position.
				selectedPoi = (GenericGeoPOI) parent.getItemAtPosition(position);

				// On tablets we don't need a dialog
				if (getResources().getBoolean(R.bool.has_two_panes)) {
					// With two panes and no listener attached, the click only records selectedPoi
					// and leaves the shared selection unchanged.
					if (selectionListener != null) {
						AppState.getInstance().hazards.selected = selectedPoi;
						selectionListener.onPoiLoaded(selectedPoi);
					}
				} else {
					final BaseDialogFragment dialog = PollutionDialogFactory.newInstance();
					// The dialog is created without arguments, so it can only reach the point
					// through hazards.selected, which must be set before show.
					AppState.getInstance().hazards.selected = selectedPoi;
					dialog.show(getActivity().getSupportFragmentManager(), "dialog");
				}
			}
		});
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// if tablet (two panes are in single fragment) then hide menu
		if (!getResources().getBoolean(R.bool.has_two_panes)) {
			addMenuItems(menu);
		}
	}

	@Override
	public final void onDestroy() {
		if (loadTask != null) {
			// Uses cancel(true), which may interrupt a request in progress. loadPage instead uses
			// cancel(false) and relies on isCancelled to drop stale results.
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Adapter that renders one row per point and builds its sections from distance bands. origin
	 * is the centre that every page request is made around.
	 */
	protected final class PoiListAdapter extends BaseListAdapter<GenericGeoPOI> {
		/** The origin point of the list */
		private LatLng origin = null;

		/**
		 * Initializes a new instance of the {@link PoiListAdapter} class.
		 * 
		 * @param origin
		 *        The origin point
		 */
		public PoiListAdapter(
				final Pair<Integer, ArrayList<GenericGeoPOI>> pageResult, final LatLng origin) {
			super(pageResult);
			this.origin = origin;

		}

		/**
		 * Rebuilds the bands from the radius resource on each call. For example, radii {500, 1000,
		 * 2000} give [0,500), [500,1000), [1000,2000) and [2000, MAX_VALUE), which is one band
		 * more than there are radii. It needs at least one entry, and each entry must be an
		 * integer string, or Integer.valueOf throws.
		 */
		private DistanceRange[] buildDistanceRanges() {
			// Define the ranges for sectioned list
			final String[] radii = getResources().getStringArray(
					R.array.preferences__pollution_radius_values);

			final DistanceRange[] ranges = new DistanceRange[radii.length + 1];
			ranges[0] = new DistanceRange(0, Integer.valueOf(radii[0]));
			for (int i = 0; i < radii.length - 1; i++) {
				ranges[i + 1] = new DistanceRange(Integer.valueOf(radii[i]),
						Integer.valueOf(radii[i + 1]));
			}
			ranges[ranges.length - 1] = new DistanceRange(
					Integer.valueOf(radii[radii.length - 1]), Integer.MAX_VALUE);

			return ranges;
		}

		@Override
		public final View getItemView(final int position, final View convertView, final ViewGroup parent) {
			// Reuses convertView when the list hands one back, and inflates a new row only
			// otherwise.
			View view = convertView;

			// Inflate the layout if necessary
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.poi_endless_item, null);
			}

			// Get the view references
			final TextView textViewStop = (TextView) view.findViewById(R.id.poi_endless_item__stop);
			final TextView textViewDistance = (TextView) view
					.findViewById(R.id.poi_endless_item__distance);

			final GenericGeoPOI poi = (GenericGeoPOI) getItem(position);

			textViewStop.setText(poi.name);

			textViewDistance.setVisibility(View.VISIBLE);
			// A distance of exactly 0 hides the distance text entirely, rather than showing "0 m".
			if (poi.getDistance() == 0) {
				textViewDistance.setVisibility(View.GONE);

			} else {
				// Only distances strictly above 1000 switch to kilometres, formatted with the
				// locale and the pattern from resources. Exactly 1000 still shows as 1000 metres.
				if (poi.getDistance() > 1000) {
					final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
							.getNumberInstance(Locale.getDefault());
					decimalFormat.applyPattern(getString(R.string.parameters__decimal_pattern));
					// Convert to km.

					textViewDistance
							.setText(String.format(
									getString(R.string.global__list_poi_distance),
									decimalFormat.format(poi.getDistance() / 1000),
									getString(R.string.preferences__decimal_system_kilometers)));
				} else {
					textViewDistance
							.setText(String.format(
									getString(R.string.global__list_poi_distance),
									(int) poi.getDistance(),
									getString(R.string.preferences__decimal_system_meters)));
				}
			}

			return view;
		}

		@Override
		protected final void loadPage(final int pageIndex) {
			// Cancella eventuale altro task in esecuzione
			if (loadTask != null) {
				// Uses cancel(false), so a request already running may complete, and its onResults
				// then discards the page through the isCancelled check.
				loadTask.cancel(false);
			}
			loadTask = new PoiPageTask(
					AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
					AppSettings.getInstance(getActivity()).getCurrentCity()
							.getService("PagedPollution").url,
					origin, pageIndex,
					getActivity().getResources().getInteger(R.integer.parameters__page_size),
					140,
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils
							.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				@Override
				protected void onResults(final Pair<Integer, ArrayList<GenericGeoPOI>> result) {
					if (result != null) {
						adapter.notifyDataSetChanged();

						// A superseded task's page is skipped here, so that it is not appended
						// after a newer request has started.
						if (!isCancelled()) {
							// The page is added both to the adapter's items and to the shared
							// results list, which onActivityCreated rebuilds the list from.
							items.addAll(result.second);

							AppState.getInstance().hazards.results.second
									.addAll(result.second);

							nextPage();

							// Make sure the new items are taken into account
							listView.requestLayout();

							// pageIndex is passed as the number of pages loaded so far. For
							// example, after page 3 the check is hasMorePages(result.first, 3).
							final boolean morePages = hasMorePages(result.first, pageIndex);
							if (morePages) {
								listView.getLoadingView().setVisibility(View.VISIBLE);
								showLoadingFooter();
							} else {
								setNoMorePages();
							}
						}
					} else {
						// runSearch is overridden below to show the no-network dialog, so a null
						// page ends in that dialog.
						runSearch();
					}
				}

				@Override
				protected void runSearch() {
					showNoNetworkDialog();
				}

				@Override
				protected void onPostExecute(final Object result) {
					onResults((Pair<Integer, ArrayList<GenericGeoPOI>>) result);
				}
			};
			loadTask.execute();
		}

		@Override
		public final void bindSectionHeader(final View view, final int position) {
			final TextView header = (TextView) view;

			// The last band has MAX_VALUE as its upper bound, so it uses the open-ended header
			// with only its lower bound. Every other band shows both bounds in metres.
			if (buildDistanceRanges()[this.getSectionForPosition(position)].second == Integer.MAX_VALUE) {
				header.setText(String.format(
						getString(R.string.global__list_last_header),
						buildDistanceRanges()[this.getSectionForPosition(position)].first,
						getString(R.string.preferences__decimal_system_meters)));
			} else {
				header.setText(String.format(
						getString(R.string.global__list_header),
						buildDistanceRanges()[this.getSectionForPosition(position)].first,
						getString(R.string.preferences__decimal_system_meters),
						buildDistanceRanges()[this.getSectionForPosition(position)].second,
						getString(R.string.preferences__decimal_system_meters)));
			}
		}

		@Override
		protected final void updateHeader(final View view, final int position,
				final boolean uniformDistanceText) {
			// The flag decides whether the pinned header shows band text or is hidden; when shown,
			// the text matches bindSectionHeader.
			if (uniformDistanceText) {
				view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);
				final TextView header = (TextView) view
						.findViewById(R.id.base_endless_item_header__header);

				if (buildDistanceRanges()[this.getSectionForPosition(position)].second == Integer.MAX_VALUE) {
					header.setText(String.format(
							getString(R.string.global__list_last_header),
							buildDistanceRanges()[this.getSectionForPosition(position)].first,
							getString(R.string.preferences__decimal_system_meters)));
				} else {
					header.setText(String.format(
							getString(R.string.global__list_header),
							buildDistanceRanges()[this.getSectionForPosition(position)].first,
							getString(R.string.preferences__decimal_system_meters),
							buildDistanceRanges()[this.getSectionForPosition(position)].second,
							getString(R.string.preferences__decimal_system_meters)));
				}
			} else {
				view.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
			}
		}

		@Override
		public final int getPositionForSection(int section) {
			if (section < 0) {
				// Out-of-range sections are clamped, so with 4 bands a request for section 7
				// searches band 3 and a negative one searches band 0.
				section = 0;
			}
			if (section >= buildDistanceRanges().length) {
				section = buildDistanceRanges().length - 1;
			}
			// The lower bound is inclusive and the upper bound exclusive, so a point exactly on a
			// band edge falls in the upper band. If no point matches, this returns 0.
			for (int i = 0; i < items.size(); i++) {
				if ((items.get(i).getDistance() >= buildDistanceRanges()[section].first)
						&& (items.get(i).getDistance() < buildDistanceRanges()[section].second)) {
					return i;
				}
			}

			return 0;
		}

		@Override
		public final int getSectionForPosition(final int position) {
			// Returns the first band that contains the item's distance (lower bound inclusive), or
			// section 0 when none does. position must be a valid index into items.
			for (int i = 0; i < buildDistanceRanges().length; i++) {
				if ((items.get(position).getDistance() >= buildDistanceRanges()[i].first)
						&& (items.get(position).getDistance() < buildDistanceRanges()[i].second)) {
					return i;
				}
			}

			return 0;
		}

		@Override
		public final Object[] getSections() {
			// Returns a freshly built array on each call, so the sections always reflect the
			// current radius resource.
			return buildDistanceRanges();
		}
	}

	/**
	 * A distance band in metres, where first is the inclusive lower bound and second is the
	 * exclusive upper bound. It is an inner class, so instances are created through a fragment.
	 */
	public final class DistanceRange extends Pair<Integer, Integer> {

		/**
		 * Initializes a new instance of the {@link DistanceRange} class.
		 */
		public DistanceRange(final Integer first, final Integer second) {
			super(first, second);
		}

	}
}
