/*
 * Shows the stops of one route as a paged list whose rows are drawn as a connected route strip.
 * The route id comes from the "ROUTE_ID" argument. If the shared SimplePoi stop cache already
 * holds stops, the adapter is rebuilt from it. Otherwise the cache is cleared and page 1 is
 * fetched with a RouteStopPointTask, whose result is stored in the cache and wrapped in a new
 * adapter. Later pages come from the adapter's loadPage and are appended to both the adapter and
 * the cache. Tapping a row records it as the cache's selected stop and opens a
 * StopPointDialogFragment.
 */
package it.zalledor.free2move.stoppoint;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.RouteStopPointTask;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public final class RouteStopPointListFragment extends BaseListFragment {

	/**
	 * The latest fetch task, kept so loadPage and onDestroy can cancel it.
	 */
	private RouteStopPointTask loadTask;
	protected PageListener<StopPoint> callback = null;
	private StopPoint selectedStopPoint = null;

	static RouteStopPointListFragment newInstance() {
		RouteStopPointListFragment f = new RouteStopPointListFragment();
		return f;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// Without a ROUTE_ID argument nothing is loaded, but the click listener below is still
		// registered.
		if (getArguments() != null && getArguments().getString("ROUTE_ID") != null) {
			if (!SimplePoi.getInstance().stopPoints.isEmpty()) {
				Pair<Integer, ArrayList<StopPoint>> results = SimplePoi.getInstance().stopPoints.results;
				final String routeId = getArguments().getString("ROUTE_ID");
				// Page count is the cached stop count over the page size, rounded up, e.g. 45
				// stops with a page size of 20 gives ceil(2.25) = 3.
				int pageCount = (int) Math.ceil(results.second.size()
						/ Double.valueOf(getActivity().getResources().getInteger(R.integer.parameters__page_size)));

				adapter = new RouteStopPointAdapter(results, routeId);
				adapter.pageCount = pageCount;
				adapter.init();
				listView.setAdapter(adapter);

				// The footer choice depends on hasMorePages, given the cached first value and the
				// computed page count.
				if (hasMorePages(results.first, pageCount)) {
					adapter.showLoadingFooter();
				} else {
					adapter.setNoMorePages();
				}
				setRouteSubtitle();

			} else {
				final String routeId = getArguments().getString("ROUTE_ID");
				// The cache is emptied before page 1 is requested so that later pages append to a
				// fresh list.
				SimplePoi.getInstance().stopPoints.clear();
				setRouteSubtitle();
				loadTask = new RouteStopPointTask(
						AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedStopsByRoute").url,
						AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().location, 1,
						getActivity().getResources().getInteger(R.integer.parameters__page_size), routeId,
						getResources().getBoolean(R.bool.parameters__use_post_method),
						SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
					@Override
					protected void onStart() {

						if (((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)) != null)
							((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading))
									.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoaded() {

						if (((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading)) != null)
							((LinearLayout) getActivity().findViewById(R.id.amazing_list_view__loading))
									.setVisibility(View.GONE);

					}

					@Override
					protected void onPostExecute(Object result) {
						handleResult((Pair<Integer, ArrayList<StopPoint>>) result);
					};

					@Override
					protected void handleResult(Pair<Integer, ArrayList<StopPoint>> result) {
						try {
							super.handleResult(result);
							if (result != null) {

								// The page-1 result becomes the shared cache, so a later
								// recreation of this fragment takes the cached branch above.
								SimplePoi.getInstance().stopPoints.setResults(result);

								listView.setAdapter(adapter = new RouteStopPointAdapter(result, routeId));

								adapter.showLoadingFooter();
							} else {
								showNoNetworkDialog();
							}
						} catch (Exception e) {
							Log.e("RouteStopPointListFragment", "Failed to handle first page of stops", e);
						}

					};
				};
				loadTask.execute();
			}

		}

		// The selected stop goes into the shared cache for the dialog to read, and the optional
		// "LineId" argument is forwarded only when present.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectedStopPoint = (StopPoint) parent.getItemAtPosition(position);
				BaseDialogFragment dialog = StopPointDialogFragment.newInstance();

				SimplePoi.getInstance().stopPoints.selected = selectedStopPoint;

				if (getArguments() != null && getArguments().getString("LineId") != null) {
					Bundle bundle = new Bundle();
					bundle.putString("LineId", getArguments().getString("LineId"));
					dialog.setArguments(bundle);
				}

				dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		});

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addMenuItems(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);

	}

	@Override
	public final void onDestroy() {
		if (loadTask != null) {
			// onLoaded is called directly so the loading indicator is hidden even though the task
			// is stopped here.
			loadTask.onLoaded();
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	protected final class RouteStopPointAdapter extends BaseListAdapter<StopPoint> {

		/**
		 * Route whose stops are requested on every later page fetch.
		 */
		private String routeId = null;

		public RouteStopPointAdapter(Pair<Integer, ArrayList<StopPoint>> results, String routeId) {
			super(results);
			this.routeId = routeId;
		}

		@Override
		public final View getItemView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Recycled rows are reused, and only new rows are inflated.
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.base_endless_item, null);
			}
			TextView stop = (TextView) v.findViewById(R.id.base_endless_item__text);
			ImageView okImage = (ImageView) v.findViewById(R.id.base_endless_item__icon);

			getResources().getDrawable(R.drawable.first);
			// Row icons draw the route: the first row gets the start piece, the last row
			// (getCount() - 1) the end piece, and the rest the middle piece.
			if (position == 0) {
				okImage.setImageDrawable((NinePatchDrawable) getResources().getDrawable(R.drawable.first));
			} else {
				if (Integer.valueOf(position) == getCount() - 1) {

					okImage.setImageDrawable((NinePatchDrawable) getResources().getDrawable(R.drawable.last));
				} else {
					okImage.setImageDrawable((NinePatchDrawable) getResources().getDrawable(R.drawable.middle));
				}
			}
			StopPoint si = (StopPoint) getItem(position);
			stop.setText(si.name);
			return v;
		}

		@Override
		protected final void loadPage(final int page) {
			if (loadTask != null) {
				// cancel(false) lets a running fetch finish, but its handler checks isCancelled
				// and so does not append that page.
				loadTask.cancel(false);
			}
			loadTask = new RouteStopPointTask(
					AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedStopsByRoute").url,
					AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().location, page,
					getActivity().getResources().getInteger(R.integer.parameters__page_size), routeId,
					getResources().getBoolean(R.bool.parameters__use_post_method),
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				@Override
				protected void onPostExecute(Object result) {

					handleResult((Pair<Integer, ArrayList<StopPoint>>) result);

				}

				@Override
				protected final void handleResult(Pair<Integer, ArrayList<StopPoint>> result) {

					try {
						super.handleResult(result);
						if (result != null) {

							adapter.notifyDataSetChanged();
							if (!isCancelled()) {
								// New rows go to both the adapter and the shared cache, so a
								// rebuilt fragment sees every page loaded so far.
								items.addAll(result.second);
								SimplePoi.getInstance().stopPoints.results.second.addAll(result.second);
								nextPage();

								listView.requestLayout();
								if (hasMorePages(result.first, page)) {
									listView.getLoadingView().setVisibility(View.VISIBLE);

									RouteStopPointAdapter.this.showLoadingFooter();
								} else {
									RouteStopPointAdapter.this.setNoMorePages();
								}
							}
						} else {
							showNoNetworkDialog();
						}
					} catch (Exception e) {
						Log.e("RouteStopPointListFragment", "Failed to handle page " + page + " of stops", e);
					}
				}
			};

			loadTask.execute();
		}
	}

	/**
	 * The "ROUTE" argument, when present, becomes the action bar subtitle; otherwise the subtitle
	 * is left as it is.
	 */
	private void setRouteSubtitle() {
		if ((getArguments() != null && getArguments().getString("ROUTE") != null)) {
			getSherlockActivity().getSupportActionBar().setSubtitle(getArguments().getString("ROUTE"));
		}
	}
}
