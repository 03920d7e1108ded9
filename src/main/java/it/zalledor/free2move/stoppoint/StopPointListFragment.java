/*
 * Lists stop points near the current position, grouped into distance sections with a pinned
 * section header. It uses the same shared SimplePoi cache as the route list. Cached results
 * rebuild the adapter and, in two-pane layouts, restore the selected row. Otherwise, when a
 * position is known, page 1 is fetched with a BoundsStopPointTask, and later pages come from
 * StopPointAdapter.loadPage. Section bounds come from a resource array of radius values. A tap
 * either notifies a listener (two panes) or opens a StopPointDialogFragment (one pane).
 */
package it.zalledor.free2move.stoppoint;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.util.Log;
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
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.BoundsStopPointTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class StopPointListFragment extends it.zalledor.free2move.BaseListFragment {

	/**
	 * The latest fetch task, cancelled on destroy or when another page is requested.
	 */
	private BoundsStopPointTask loadTask = null;

	/**
	 * When null, taps in two-pane mode have no effect, and the selection is not stored either.
	 */
	PoiListener<StopPoint> stopPointListener = null;
	private StopPoint selectedStopPoint = null;
	protected PageListener<StopPoint> callback = null;

	static StopPointListFragment newInstance() {
		StopPointListFragment f = new StopPointListFragment();
		return f;
	}

	public final void setCallback(PageListener<StopPoint> callback) {
		this.callback = callback;
	}

	/**
	 * in dual pane selects the current stopPoint in the list
	 */
	@TargetApi(11)
	public final void selectCurrentStop() {
		// indexOf compares against the cache's selected stop, so the row is found only when that
		// object is in the cached list.
		int currentSelection = ((ArrayList<?>) SimplePoi.getInstance().stopPoints.results.second)
				.indexOf(SimplePoi.getInstance().stopPoints.selected);
		listView.setItemChecked(currentSelection, true);
		// The list scrolls to the row above the selection so that row stays in view just below it,
		// e.g. index 5 scrolls to position 4; index 0 causes no scroll.
		if (currentSelection > 0) {
			listView.setSelection(currentSelection - 1);
		}

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// The cached branch needs a non-null result pair with a non-empty stop list; anything else
		// falls through to a fresh fetch.
		if (SimplePoi.getInstance().stopPoints.results != null && SimplePoi.getInstance().stopPoints.results.second != null
				&& SimplePoi.getInstance().stopPoints.results.second.size() != 0) {

			Pair<Integer, ArrayList<StopPoint>> results = SimplePoi.getInstance().stopPoints.results;

			LatLng location = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;

			int pageCount = (int) Math.ceil(results.second.size()
					/ Double.valueOf(getActivity().getResources().getInteger(R.integer.parameters__page_size)));
			adapter = new StopPointAdapter(results, location);
			adapter.pageCount = pageCount;
			adapter.init();
			listView.setAdapter(adapter);

			// header
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// The header is inflated against the list for layout params but not attached;
			// setPinnedHeaderView takes ownership of it.
			View mBaseHeaderView = inflater.inflate(R.layout.base_endless_item_header, listView, false);
			listView.setPinnedHeaderView(mBaseHeaderView);

			if (hasMorePages(results.first, pageCount)) {
				adapter.showLoadingFooter();
			} else {
				adapter.setNoMorePages();
			}

			if (SimplePoi.getInstance().stopPoints.selected != null
					&& getResources().getBoolean(R.bool.has_two_panes)) {
				selectCurrentStop();
			}

		} else {

			// With no known current position, no fetch starts and the list stays without an
			// adapter.
			if (AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition != null) {
				LatLng location = AppSettings.getInstance(getActivity().getApplicationContext()).currentPosition.position;
				SimplePoi.getInstance().stopPoints.clear();
				loadTask = new BoundsStopPointTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
						AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedStops").url,
						location, 1, getActivity().getResources().getInteger(R.integer.parameters__page_size),
						getResources().getBoolean(R.bool.parameters__use_post_method),
						SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))

				) {

					@Override
					protected void onBeforeSearch() {

						if (((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)) != null)
							((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading))
									.setVisibility(View.VISIBLE);

					};

					@Override
					public void onSearchFinished() {
						if (((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)) != null)
							((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading))
									.setVisibility(View.GONE);
					};

					protected void onPostExecute(Object result) {

						onResults((Pair<Integer, ArrayList<StopPoint>>) result);

					};

					// Overridden so that a failed search shows the no-network dialog.
					protected void runSearch() {
						showNoNetworkDialog();
					}

					protected void onResults(Pair<Integer, ArrayList<StopPoint>> result) {
						try {
							super.onResults(result);
							if (result != null) {

								SimplePoi.getInstance().stopPoints.setResults(result);

								// The adapter gets the task's center field as its location, and
								// not the local location variable.
								listView.setAdapter(adapter = new StopPointAdapter(result, center));

								// A first value of -1 shows the data-error text, 0 shows the empty
								// text, and in both cases paging stops; any other value hides the
								// text and shows the loading footer.
								if (result.first == -1) {
									((TextView) getActivity().findViewById(R.id.no_items_found))
											.setVisibility(View.VISIBLE);
									((TextView) getActivity().findViewById(R.id.no_items_found))
											.setText(R.string.global__retrive_data_error);
									adapter.setNoMorePages();
								} else if (result.first == 0) {
									((TextView) getActivity().findViewById(R.id.no_items_found))
											.setVisibility(View.VISIBLE);

									adapter.setNoMorePages();
								} else {
									((TextView) getActivity().findViewById(R.id.no_items_found))
											.setVisibility(View.GONE);
									adapter.showLoadingFooter();
								}
								if (callback != null) {
									// The callback is told this is page 0, although the task
									// requested page 1.
									callback.onPageLoaded(0, result.second, result.first);
								}

							} else {
								showNoNetworkDialog();
							}
						} catch (Exception e) {
							Log.e("StopPointListFragment", "Error applying first page results", e);
						}

					}
				};
				loadTask.execute();
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectedStopPoint = (StopPoint) parent.getItemAtPosition(position);

				// In two-pane mode the stop is handed to the listener; in single-pane mode it is
				// stored as the selected stop and shown in a dialog with an empty argument bundle.
				if (getResources().getBoolean(R.bool.has_two_panes)) {

					if (stopPointListener != null) {
						SimplePoi.getInstance().stopPoints.selected = selectedStopPoint;

						stopPointListener.onPoiLoaded(selectedStopPoint);
					}

				} else {
					BaseDialogFragment dialog = StopPointDialogFragment.newInstance();
					Bundle bundle = new Bundle();
					SimplePoi.getInstance().stopPoints.selected = selectedStopPoint;

					dialog.setArguments(bundle);
					dialog.show(getActivity().getSupportFragmentManager(), "dialog");
				}

			}
		});

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu items are added only in single-pane layouts.
		if (!getResources().getBoolean(R.bool.has_two_panes)) {
			addMenuItems(menu);
		}
	}

	@Override
	public final void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * A lower and upper distance bound, in meters as the section headers show them.
	 */
	public final class DistanceRange extends Pair<Integer, Integer> {

		public DistanceRange(Integer first, Integer second) {
			super(first, second);

		}

	}

	protected final class StopPointAdapter extends BaseListAdapter<StopPoint> {

		private LatLng location = null;

		public StopPointAdapter(Pair<Integer, ArrayList<StopPoint>> results, LatLng location) {
			super(results);
			this.location = location;
		}

		/**
		 * Builds one range more than the resource array has entries: from 0 up to the first value,
		 * between each pair of neighbours, and from the last value up to Integer.MAX_VALUE. For
		 * example, {100, 300, 500} gives (0,100), (100,300), (300,500), (500,MAX). The array must
		 * hold at least one value.
		 */
		private DistanceRange[] getDistanceRanges() {

			int[] distances = getResources().getIntArray(R.array.preferences__stop_point_radius_values);

			DistanceRange[] ranges = new DistanceRange[distances.length + 1];
			ranges[0] = new DistanceRange(0, distances[0]);
			for (int i = 0; i < distances.length - 1; i++) {
				ranges[i + 1] = new DistanceRange(distances[i], distances[i + 1]);
			}
			ranges[ranges.length - 1] = new DistanceRange(distances[distances.length - 1], Integer.MAX_VALUE);

			return ranges;

		}

		@Override
		public final View getItemView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.poi_endless_item, null);
			}

			TextView stop = (TextView) v.findViewById(R.id.poi_endless_item__stop);

			TextView distance = (TextView) v.findViewById(R.id.poi_endless_item__distance);

			StopPoint si = (StopPoint) getItem(position);

			stop.setText(si.name);

			// A distance of 0 hides the label.
			if (si.getDistance() == 0) {
				distance.setVisibility(View.GONE);
			} else {
				distance.setVisibility(View.VISIBLE);
				// Distances above 1000 are divided by 1000 and shown in kilometers with the
				// configured decimal pattern, e.g. 1500. Values up to and including 1000 are shown
				// as whole meters, e.g. 850.
				if (si.getDistance() > 1000) {
					DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
					String patt = getString(R.string.parameters__decimal_pattern);
					formatter.applyPattern(patt);

					distance.setText(String.format(getString(R.string.global__list_poi_distance),
							formatter.format(si.getDistance() / 1000),
							getString(R.string.preferences__decimal_system_kilometers)));
				} else {
					distance.setText(String.format(getString(R.string.global__list_poi_distance),
							(int) si.getDistance(), getString(R.string.preferences__decimal_system_meters)));
				}
			}

			return v;
		}

		@Override
		protected void loadPage(final int page) {

			// cancel(false) leaves the previous fetch running, but its onResults checks
			// isCancelled and skips appending.
			if (loadTask != null) {
				loadTask.cancel(false);
			}
			loadTask = new BoundsStopPointTask(AppSettings.getInstance(getActivity()).getCurrentCity().bounds,
					AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedStops").url, location,
					page, getActivity().getResources().getInteger(R.integer.parameters__page_size),
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				protected void onPostExecute(Object result) {

					onResults((Pair<Integer, ArrayList<StopPoint>>) result);

				}

				@Override
				protected void runSearch() {
					showNoNetworkDialog();
				}

				protected void onResults(Pair<Integer, ArrayList<StopPoint>> result) {

					try {
						if (result != null) {
							if (!isCancelled()) {
								// The page is appended to both the adapter and the shared cache,
								// so a rebuilt fragment restores every loaded page.
								items.addAll(result.second);
								SimplePoi.getInstance().stopPoints.results.second.addAll(result.second);

								nextPage();

								listView.requestLayout();

								if (hasMorePages(result.first, page)) {
									listView.getLoadingView().setVisibility(View.VISIBLE);

									StopPointAdapter.this.showLoadingFooter();
								} else {
									StopPointAdapter.this.setNoMorePages();
								}
							}

						} else {
							// A null page result goes through runSearch, which shows the
							// no-network dialog.
							runSearch();
						}
					} catch (Exception e) {
						Log.e("StopPointListFragment", "Error applying page " + page + " results", e);
					}
				}

			};
			loadTask.execute();
		}

		@Override
		public void bindSectionHeader(View header, int position) {
			TextView title = (TextView) header;

			// The open-ended last range, marked by Integer.MAX_VALUE, uses a header showing only
			// the lower bound; other ranges show both bounds in meters.
			if (getDistanceRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
				title.setText(String.format(getString(R.string.global__list_last_header),
						getDistanceRanges()[getSectionForPosition(position)].first,
						getString(R.string.preferences__decimal_system_meters)));
			} else {
				title.setText(String.format(getString(R.string.global__list_header),
						getDistanceRanges()[getSectionForPosition(position)].first,
						getString(R.string.preferences__decimal_system_meters),
						getDistanceRanges()[getSectionForPosition(position)].second,
						getString(R.string.preferences__decimal_system_meters)));
			}

		}

		@Override
		protected void updateHeader(View header, int position, boolean mustDisplay) {
			// The pinned header is hidden when mustDisplay is false; otherwise it is shown and
			// titled the same way as bindSectionHeader.
			if (mustDisplay) {
				header.findViewById(R.id.base_endless_item_header__header).setVisibility(View.VISIBLE);

				TextView title = (TextView) header.findViewById(R.id.base_endless_item_header__header);

				if (getDistanceRanges()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
					title.setText(String.format(getString(R.string.global__list_last_header),
							getDistanceRanges()[getSectionForPosition(position)].first,
							getString(R.string.preferences__decimal_system_meters)));
				} else {
					title.setText(String.format(getString(R.string.global__list_header),
							getDistanceRanges()[getSectionForPosition(position)].first,
							getString(R.string.preferences__decimal_system_meters),
							getDistanceRanges()[getSectionForPosition(position)].second,
							getString(R.string.preferences__decimal_system_meters)));
				}

			} else {
				header.findViewById(R.id.base_endless_item_header__header).setVisibility(View.GONE);
			}
		}

		@Override
		public int getPositionForSection(int section) {
			int position = 0;

			// Out-of-range section numbers are clamped to the first or last range before
			// searching.
			if (section < 0) {
				section = 0;
			}
			if (section >= getDistanceRanges().length) {
				section = getDistanceRanges().length - 1;
			}

			// Returns the first item whose distance lies strictly inside the section's range, or 0
			// if none does. With the example ranges, section 2 (300,500) maps to the first item
			// farther than 300 and nearer than 500.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getDistance() > getDistanceRanges()[section].first
						&& items.get(i).getDistance() < getDistanceRanges()[section].second) {
					position = i;
					break;
				}

			}
			return position;
		}

		@Override
		public Object[] getSections() {

			return getDistanceRanges();
		}

		@Override
		public int getSectionForPosition(int position) {

			int section = 0;

			// Returns the first range that strictly contains the item's distance. For example, 150
			// falls in (100,300), which is section 1. A distance exactly on a bound, such as 100,
			// matches no range and yields section 0.
			for (int i = 0; i < getDistanceRanges().length; i++) {
				if (items.get(position).getDistance() > getDistanceRanges()[i].first
						&& items.get(position).getDistance() < getDistanceRanges()[i].second) {
					section = i;
					break;
				}

			}

			return section;
		}

	}

}
