/*
 * Lists parks around the user's current position as a paged list grouped into distance bands.
 * Results live in the shared SimplePoi parks state: if an earlier search left a non-empty list
 * there, onActivityCreated rebuilds the adapter from it, otherwise it resets paging and runs a
 * ParkPageSearch for page one. Later pages are fetched by the adapter's loadPage, which appends to
 * both the adapter items and the shared list; each new task replaces loadTask, and a newer page
 * request cancels the older one. Tapping a park stores it as the shared selection, then either
 * notifies selectionListener in two-pane layouts or opens a ParkInfoDialog.
 */
package it.zalledor.free2move.park;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkPageSearch;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment with the list of {@link Park}s.
 */
public final class ParkListFragment extends BaseListFragment {

	/** The load task. */
	private ParkPageSearch loadTask = null;

	/** The selection listener. */
	PoiListener<Park> selectionListener = null;

	/** The selected park. */
	private Park selectedPark = null;

	/**
	 * Gets the park icon.
	 *
	 * @param park the park
	 * @param context the context
	 * @return the park icon
	 */
	public static Drawable getParkIcon(Park park, Context context) {
		Drawable icon = null;

		// Status 1, 2 and 4 map to the free, almost full and full drawables; any other status
		// leaves the icon null, so the row gets no right-hand drawable.
		switch (park.status) {
		case 1:
			icon = context.getResources().getDrawable(R.drawable.park_free);
			break;
		case 2:
			icon = context.getResources().getDrawable(R.drawable.park_almostfull);
			break;
		case 4:
			icon = context.getResources().getDrawable(R.drawable.park_full);
			break;
		}
		return icon;
	}

	/**
	 * Instantiates a new park list fragment.
	 *
	 * @return the park list fragment
	 */
	static ParkListFragment newInstance() {
		ParkListFragment f = new ParkListFragment();
		return f;
	}

	/** The page callback. */
	protected PageListener<Park> pageCallback = null;

	/**
	 * Sets the page callback.
	 *
	 * @param callback the new page callback
	 */
	public void setPageCallback(PageListener<Park> callback) {
		pageCallback = callback;
	}

	/**
	 * Select current park.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void selectCurrentPark() {
		// Finds the shared selection's index in the shared result list.
		int pos = SimplePoi.getInstance().parks.results.second
				.indexOf(SimplePoi.getInstance().parks.selected);
		listView.setItemChecked(pos, true);
		// Scrolling to the row above leaves the checked row second from the top; for the first row
		// no scroll is made.
		if (pos > 0) {
			listView.setSelection(pos - 1);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Cached results are reused only when they hold at least one park; null or empty results
		// fall through to a fresh search.
		if (SimplePoi.getInstance().parks.results != null
				&& SimplePoi.getInstance().parks.results.second != null
				&& SimplePoi.getInstance().parks.results.second
						.size() != 0) {

			Pair<Integer, ArrayList<Park>> models = SimplePoi.getInstance().parks.results;
			LatLng center = AppSettings
					.getInstance(
							getActivity()
									.getApplicationContext()).currentPosition.position;

			// Page count is the ceiling of cached parks over the page size, e.g. 25 parks with a
			// page size of 10 give ceil(2.5) = 3 pages already loaded.
			int pageCount = (int) Math.ceil(models.second.size()
					/ Double.valueOf(getActivity().getResources().getInteger(
							R.integer.parameters__page_size)));
			adapter = new ParkListAdapter(models, center);

			adapter.pageCount = pageCount;
			adapter.init();
			listView.setAdapter(adapter);

			listView.setPinnedHeaderView(LayoutInflater.from(getActivity())
					.inflate(R.layout.base_endless_item_header, listView,
							false));

			// Chooses between the loading footer, which lets the adapter ask for more pages, and
			// the no-more-pages state.
			if (hasMorePages(models.first, pageCount)) {
				adapter.showLoadingFooter();
			} else {
				adapter.setNoMorePages();
			}
			// Only two-pane layouts mark the restored selection in the list.
			if (SimplePoi.getInstance().parks.selected != null
					&& getResources().getBoolean(R.bool.has_two_panes)) {
				selectCurrentPark();
			}
		} else {
			// Without a known position no search starts and the list stays empty.
			if (AppSettings
					.getInstance(
							getActivity()
									.getApplicationContext()).currentPosition != null) {
				LatLng center = AppSettings
						.getInstance(
								getActivity()
										.getApplicationContext()).currentPosition.position;

				// Paging is reset before asking for page one, since this branch starts a new
				// result set.
				SimplePoi.getInstance().parks.resetPage();

				// first page
				loadTask = new ParkPageSearch(AppSettings.getInstance(getActivity()).getCurrentCity().bounds, AppSettings
						.getInstance(
								getActivity())
						.getCurrentCity()
						.getService("PagedParks").url, center, 1,
						getActivity().getResources().getInteger(
								R.integer.parameters__page_size), getResources()
								.getBoolean(R.bool.parameters__use_post_method),
								SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

					@Override
					protected void onBeforeSearch() {
						// The loading view is looked up on the activity and may be absent from the
						// current layout, hence the null check.
						if (((LinearLayout) getActivity().findViewById(
								R.id.amazing_list_view__loading)) != null) {
							((LinearLayout) getActivity().findViewById(
									R.id.amazing_list_view__loading))
									.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSearchFinished() {
						if (((LinearLayout) getActivity().findViewById(
								R.id.amazing_list_view__loading)) != null) {
							((LinearLayout) getActivity().findViewById(
									R.id.amazing_list_view__loading))
									.setVisibility(View.GONE);
						}
					}

					@Override
					protected void onResults(
							Pair<Integer, ArrayList<Park>> models) {
						super.onResults(models);
						// A null result shows the no-network dialog; otherwise the results become
						// the shared state and a new adapter replaces the old one.
						if (models != null) {
							SimplePoi.getInstance().parks.setResults(models);

							adapter = new ParkListAdapter(models, center);

							listView.setAdapter(adapter);
							// models.first carries a status or count: -1 shows the retrieval error
							// and 0 the empty message, both ending paging; any other value shows
							// the list and checks for more pages after page 1.
							if (models.first == -1) {
								((TextView) getActivity().findViewById(
										R.id.no_items_found))
										.setVisibility(View.VISIBLE);
								((TextView) getActivity().findViewById(
										R.id.no_items_found))
										.setText(R.string.global__retrive_data_error);
								adapter.setNoMorePages();
							} else {
								if (models.first == 0) {
									((TextView) getActivity().findViewById(
											R.id.no_items_found))
											.setVisibility(View.VISIBLE);
									adapter.setNoMorePages();
								} else {
									((TextView) getActivity().findViewById(
											R.id.no_items_found))
											.setVisibility(View.GONE);
									if (hasMorePages(models.first, 1)) {
										adapter.showLoadingFooter();
									} else {
										adapter.setNoMorePages();
									}
								}
							}

							// The page listener is told page index 0, the parks and models.first.
							if (pageCallback != null) {
								pageCallback.onPageLoaded(0, models.second,
										models.first);
							}
						} else {
							showNoNetworkDialog();
						}
					}

					@Override
					protected void runSearch() {
						showNoNetworkDialog();
					}

					// Passes the task's raw result to onResults as a pair of count and park list.
					@Override
					protected void onPostExecute(Object result) {
						onResults((Pair<Integer, ArrayList<Park>>) result);
					}
				};
				loadTask.execute();
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked park becomes the shared selection, which NewParkDialog and
				// selectCurrentPark read later.
				selectedPark = (Park) parent.getItemAtPosition(position);

				SimplePoi.getInstance().parks.selected = selectedPark;
				if (getResources().getBoolean(R.bool.has_two_panes)) {
					if (selectionListener != null) {
						selectionListener.onPoiLoaded(selectedPark);
					}
				} else {
					ParkInfoDialog.newInstance().show(
							getActivity().getSupportFragmentManager(), "dialog");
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
		// Single-pane layouts add the menu items here; two-pane layouts skip them.
		if (!getResources().getBoolean(R.bool.has_two_panes)) {
			addMenuItems(menu);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight page search, allowing interruption, before the fragment goes away.
		if(loadTask!=null){
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * The Class DistanceRange.
	 */
	public final class DistanceRange extends Pair<Integer, Integer> {

		/**
		 * Instantiates a new distance range.
		 *
		 * @param from the from
		 * @param to the to
		 */
		public DistanceRange(Integer from, Integer to) {
			super(from, to);
		}
	}

	/**
	 * The Class ParkListAdapter.
	 */
	protected final class ParkListAdapter extends
			BaseListAdapter<Park> {

		/** The center. */
		private LatLng center = null;

		/**
		 * Instantiates a new park list adapter.
		 *
		 * @param models the models
		 * @param center the center
		 */
		public ParkListAdapter(Pair<Integer, ArrayList<Park>> models,
				LatLng center) {
			super(models);
			// center is kept for every later page request, so all pages are searched around the
			// same point.
			this.center = center;
		}

		/**
		 * Builds the sections.
		 *
		 * @return the distance ranges
		 */
		private DistanceRange[] buildSections() {
			// Turns the radius labels into contiguous ranges with inclusive lower and exclusive
			// upper bounds, e.g. labels 500, 1000, 2000 give [0,500), [500,1000), [1000,2000) and
			// [2000, MAX_VALUE). At least one label is needed, each must parse as an integer, and
			// the array is rebuilt on every call.
			String[] sectionLabels = getResources().getStringArray(
					R.array.preferences__park_radius_values);
			DistanceRange[] sections = new DistanceRange[sectionLabels.length + 1];
			sections[0] = new DistanceRange(0,
					Integer.valueOf(sectionLabels[0]));
			for (int i = 0; i < sectionLabels.length - 1; i++) {
				sections[i + 1] = new DistanceRange(Integer
						.valueOf(sectionLabels[i]), Integer
						.valueOf(sectionLabels[i + 1]));
			}
			sections[sections.length - 1] = new DistanceRange(Integer
					.valueOf(sectionLabels[sectionLabels.length - 1]),
					Integer.MAX_VALUE);
			return sections;
		}

		@Override
		public View getItemView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;
			// convertView is reused when given, and a new row is inflated only otherwise.
			if (convertView == null) {
				vi = (View) getActivity().getLayoutInflater().inflate(
						R.layout.poi_endless_item, null);
			}

			TextView description = (TextView) vi
					.findViewById(R.id.poi_endless_item__stop);
			TextView distance = (TextView) vi
					.findViewById(R.id.poi_endless_item__distance);
			String distanceValue = "";
			Park poi = (Park) getItem(position);
			description.setText(poi.name);

			// Distances over 1000 show in kilometres through the decimal pattern, e.g. 1500
			// becomes 1500 / 1000f = 1.5 formatted by that pattern; up to and including 1000,
			// whole metres are shown.
			if (poi.getDistance() > 1000) {
				DecimalFormat df = (DecimalFormat) NumberFormat
						.getNumberInstance(Locale.getDefault());
				df.applyPattern(getString(R.string.parameters__decimal_pattern));
				distanceValue = String
						.format(getString(R.string.global__list_poi_distance),
								df.format(poi.getDistance() / 1000f),
								getString(R.string.preferences__decimal_system_kilometers));

			} else {
				distanceValue = String
						.format(getString(R.string.global__list_poi_distance),
								(int) poi.getDistance(),
								getString(R.string.preferences__decimal_system_meters));
			}
			String capacity = null;
			// -1 means no real time data for the park
			if (AppSettings
					.getInstance(
							getActivity()
									.getApplicationContext()).getCurrentCity().getService("DynamicParking")==null
					|| poi.rating == -1) {
				capacity = String.format(
						getString(R.string.park__capacity_no_realtime),
						poi.id);
			} else {
				capacity = String
						.format(
								getString(R.string.park__capacity_short),
								poi.rating, poi.id);
			}
			// A zero distance shows only the capacity; otherwise distance and capacity are joined
			// with the directions separator.
			if (poi.getDistance() == 0) {
				distance.setText(capacity);
			} else {
				distanceValue = String.format("%1$s %2$s %3$s", distanceValue, getString(R.string.directions__action_separator), capacity);
				distance.setText(distanceValue);

			}
			description.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getParkIcon(poi, getActivity()
							.getApplicationContext()), null);
			return vi;
		}

		@Override
		protected void loadPage(final int page) {
			// The previous task is cancelled without interruption before the next page starts, and
			// onResults drops the results of a cancelled task.
			if (loadTask != null)
				loadTask.cancel(false);
			loadTask = new ParkPageSearch(AppSettings.getInstance(getActivity()).getCurrentCity().bounds, AppSettings
					.getInstance(
							getActivity())
					.getCurrentCity()
					.getService("PagedParks").url,
					center, page, getActivity().getResources().getInteger(
							R.integer.parameters__page_size), getResources()
							.getBoolean(R.bool.parameters__use_post_method),
							SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

				@Override
				protected void runSearch() {
					showNoNetworkDialog();

				}

				@Override
				protected void onPostExecute(Object result) {
					onResults((Pair<Integer, ArrayList<Park>>) result);
				}

				@Override
				protected void onResults(Pair<Integer, ArrayList<Park>> models) {
					if (models != null) {
						if (!isCancelled()) {
							// New parks go to both the adapter items and the shared results, so
							// the cached list that onActivityCreated restores stays in step with
							// the visible one.
							items.addAll(models.second);
							SimplePoi.getInstance().parks.results.second
									.addAll(models.second);
							nextPage();

							listView.requestLayout();

							// Checks against the page just loaded, e.g. page 2, to decide whether
							// to keep the loading footer.
							if (hasMorePages(models.first, page)) {
								listView.getLoadingView().setVisibility(
										View.VISIBLE);
								showLoadingFooter();
							} else {
								setNoMorePages();
							}
						}
					} else {
						// A null result shows the no-network dialog through runSearch and leaves
						// the list unchanged.
						runSearch();
					}
				}
			};
			loadTask.execute();
		}

		@Override
		public void bindSectionHeader(View header, int position) {
			String title = "";
			// The last range, whose upper bound is MAX_VALUE, gets an open-ended header with only
			// its lower bound; other ranges show both bounds in metres.
			if (buildSections()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
				title = String
						.format(getString(R.string.global__list_last_header),
								buildSections()[getSectionForPosition(position)].first, getString(R.string.preferences__decimal_system_meters));
			} else {
				title = String
						.format(getString(R.string.global__list_header),
								buildSections()[getSectionForPosition(position)].first,
								getString(R.string.preferences__decimal_system_meters),
								buildSections()[getSectionForPosition(position)].second,
								getString(R.string.preferences__decimal_system_meters));
			}
			((TextView) header).setText(title);
		}

		@Override
		protected void updateHeader(final View header, int position,
				boolean isLastSection) {
			// The pinned header is shown with a title only when isLastSection is true; otherwise
			// it is hidden.
			if (isLastSection) {
				header.findViewById(R.id.base_endless_item_header__header)
						.setVisibility(View.VISIBLE);
				TextView headerView = ((TextView) header
						.findViewById(R.id.base_endless_item_header__header));
				String title = "";
				if (buildSections()[getSectionForPosition(position)].second == Integer.MAX_VALUE) {
					title = String
							.format(getString(R.string.global__list_last_header),
									buildSections()[getSectionForPosition(position)].first, getString(R.string.preferences__decimal_system_meters));
				} else {
					title = String.format(
							getString(R.string.global__list_header),
							buildSections()[getSectionForPosition(position)].first, 
							getString(R.string.preferences__decimal_system_meters),
							buildSections()[getSectionForPosition(position)].second, 
							getString(R.string.preferences__decimal_system_meters));
				}
				headerView.setText(title);
			} else {
				header.findViewById(R.id.base_endless_item_header__header)
						.setVisibility(View.GONE);
			}

		}

		@Override
		public int getPositionForSection(int section) {
			// Clamps the section into the valid range, then returns the first item whose distance
			// lies in it, or 0 if none does.
			if (section < 0)
				section = 0;
			if (section >= buildSections().length)
				section = buildSections().length - 1;
			for (int i = 0; i < items.size(); i++) {
				// The lower bound is inclusive and the upper bound exclusive, so a distance exactly
				// equal to a range boundary matches the upper range here.
				if (items.get(i).getDistance() >= buildSections()[section].first
						&& items.get(i).getDistance() < buildSections()[section].second) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the first range holding the item's distance, e.g. 750 with the ranges above
			// gives section 1; a distance in no range, such as a negative one, maps to 0.
			for (int i = 0; i < buildSections().length; i++) {
				// A position whose distance equals a boundary falls in the upper section.
				if (items.get(position).getDistance() >= buildSections()[i].first
						&& items.get(position).getDistance() < buildSections()[i].second) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public Object[] getSections() {
			// The section objects are DistanceRange instances built afresh on each call.
			return buildSections();
		}
	}
}
