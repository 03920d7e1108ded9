/*
 * Shows a scrollable list of news articles and fetches them page by page from the current city's
 * news service. On activity creation it either rebuilds the adapter from the page already cached
 * in the SimplePoi singleton, or clears that cache and starts a NewsListTask for page 1, filtered
 * by the selected source. Each fetched page is written back to SimplePoi, so a recreated fragment
 * shows every page loaded so far. The adapter's loadPage fetches later pages through the same
 * newsLoadTask field, and onDestroy cancels that task. A tap stores the article as selectedNews,
 * then either notifies detailsListener in two-pane layouts or opens ArticleActivity.
 */
package it.zalledor.free2move.news;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.news.News;
import it.zalledor.free2move.business.news.NewsListTask;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * News list fragment.
 */
public final class NewsListFragment extends BaseListFragment {
	/**
	 * listener to show items
	 */
	protected PageListener<News>listener = null;
	/**
	 * details fragment listener
	 */
	PoiListener<News> detailsListener = null;
	/** The main news load task. */
	private NewsListTask newsLoadTask;
	/**
	 * Instantiates a new news list fragment.
	 *
	 * @return the news list fragment
	 */
	static NewsListFragment newInstance() {
		return new NewsListFragment();
	}
	
	/**
	 * Sets the listener.
	 *
	 * @param listener the new listener
	 */
	public final void setListener(final PageListener<News> listener) {
		this.listener = listener;
	}
	
	/**
	 * Scrolls list to selected news article.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void scrollToSelected() {
		// indexOf returns -1 when selectedNews is null or not in the cached list.
		int index = SimplePoi.getInstance().news.results.second.indexOf(SimplePoi.getInstance().news.selected);
		listView.setItemChecked(index, true);
    	// Selecting the row before the checked one keeps one earlier article visible above it;
    	// index 5 scrolls to position 4. The index > 0 guard keeps the position from going
    	// negative for index 0 or -1.
    	if (index > 0) {
    	    listView.setSelection(index - 1);
    	}
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		/// reuse the already loaded pages, if any
		if (SimplePoi.getInstance().news.results != null && SimplePoi.getInstance().news.results.second != null && SimplePoi.getInstance().news.results.second.size() != 0)  {
			final Pair<Integer, ArrayList<News>> articlesPage = SimplePoi.getInstance().news.results;
			LatLng location = AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().location;
			int pageSize = getActivity().getResources().getInteger(R.integer.parameters__page_size);
			// The page count is rounded up, so a partial last page still counts: 25 cached
			// articles with a page size of 10 give ceil(2.5) = 3 pages.
			int pageCount = (int) Math.ceil(articlesPage.second.size()/Double.valueOf(pageSize));
			adapter  = new NewsAdapter(articlesPage, location);
			adapter.pageCount = pageCount;

			adapter.init();

			listView.setAdapter(adapter);

			// articlesPage.first and the computed page count decide whether the footer offers more
			// pages or marks the end.
			if (hasMorePages(articlesPage.first, pageCount)) {
				adapter.showLoadingFooter();
			} else {
				adapter.setNoMorePages();
			}

			if (listener != null && articlesPage != null && articlesPage.second.size() > 0) {
				// selectedItem is -1 when nothing was selected before; the listener receives that
				// value unchanged.
				int selectedItem = SimplePoi.getInstance().news.results.second.indexOf(SimplePoi.getInstance().news.selected);
				listener.onPageLoaded(selectedItem, articlesPage.second, articlesPage.first);
				listView.setItemChecked(selectedItem, true);
			} else if (listener != null) {
				listener.onPageLoaded(-1, null, -1);
			}
			/// scroll to selected article (if a previous article page was loaded)
			if (SimplePoi.getInstance().news.selected != null) {
				// Scrolling to the selection only happens in two-pane layouts, where the list and
				// the article are visible together.
				if (getResources().getBoolean(R.bool.has_two_panes)) {
					scrollToSelected();
				}
			}
		} else {
			// This path runs when nothing is cached or the cached page is empty.
			int pageSize = getActivity().getResources().getInteger(R.integer.parameters__page_size);
			// The filter is the id of the currently selected news source.
			final String filter = SimplePoi.getInstance().sources.selected.id; 
			// clear previous value
			SimplePoi.getInstance().news.clear();
			// perform search query
			newsLoadTask = new NewsListTask(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.news).url, AppSettings.getInstance(getActivity()).getCurrentCity().location, 1, pageSize, filter, getResources().getBoolean(R.bool.parameters__use_post_method), 
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				@Override
				public void beforeFetch() {
					// The loading view is looked up on the activity and may be absent from the
					// layout, hence the null check before every use.
					if (((LinearLayout)getActivity().findViewById(R.id.amazing_list_view__loading)) != null) {
						((LinearLayout)getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void afterFetch() {
					if (((LinearLayout)getActivity().findViewById(R.id.amazing_list_view__loading)) != null) {
						((LinearLayout)getActivity().findViewById(R.id.amazing_list_view__loading)).setVisibility(View.GONE);
					}
				}

				@Override
				public void onPostExecute(final Object result) {
					// The raw task result is cast to the page pair and routed to onFetched, so the
					// overrides below handle it.
					onFetched((Pair<Integer, ArrayList<News>>) result);
				}

				@Override
				public void onFetched(final Pair<Integer, ArrayList<News>> articlesPage) {			     
					// The base onFetched runs before this fragment's handling.
					super.onFetched(articlesPage);

					if (articlesPage != null) {
						// Caching the page here is what lets a later onActivityCreated take the
						// reuse path instead of fetching again.
						SimplePoi.getInstance().news.setResults(articlesPage);

						LatLng location = AppSettings.getInstance(getActivity()).getCurrentCity().location;

						adapter  = new NewsAdapter(articlesPage, location);
						listView.setAdapter(adapter);

						// A first value of -1 means the fetch failed: the error text is shown and
						// the list is ended. A value of 0 means no articles, and only the empty
						// label is shown. Any other value hides the label and offers more pages.
						if (articlesPage.first == -1) {
							((TextView)getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
							((TextView)getActivity().findViewById(R.id.no_items_found)).setText(R.string.global__retrive_data_error);
							adapter.setNoMorePages();
						} else if (articlesPage.first == 0) {
							((TextView)getActivity().findViewById(R.id.no_items_found)).setVisibility(View.VISIBLE);
							adapter.setNoMorePages();
						} else {
							((TextView)getActivity().findViewById(R.id.no_items_found)).setVisibility(View.GONE);
							if (hasMorePages(articlesPage.first, 1)) {
								adapter.showLoadingFooter();
							} else {
								adapter.setNoMorePages();
							}
							if (listener != null) {
								listener.onPageLoaded(0, articlesPage.second, articlesPage.first);
								// Row 0 is checked to match the index 0 just passed to the
								// listener.
								listView.setItemChecked(0, true);
							}
						}
					} else {
						showNoNetworkDialog();
					}
				}

			};

			newsLoadTask.execute();
		}


		listView.setDivider(getResources().getDrawable(com.actionbarsherlock.R.drawable.abs__list_divider_holo_light));
		listView.setDividerHeight(2);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				// The list holds only News rows, so the tapped item is cast directly.
				News newsItem = (News) parent.getItemAtPosition(position);
				/// set selected news item as the the current news that will be loaded
				SimplePoi.getInstance().news.selected = newsItem;

				if (getResources().getBoolean(R.bool.has_two_panes)) {
					/// check that details listener exists
					if (detailsListener != null) {
						detailsListener.onPoiLoaded(newsItem);
					}

				} else {

					Intent intent = new Intent(getActivity(), ArticleActivity.class);
					startActivity(intent);
				}

			}
		});
	}

	@Override
	public void onDestroy() {
		if (newsLoadTask != null) {
			// Cancelling with interruption stops whichever task is current, the initial fetch or a
			// later page load.
			newsLoadTask.cancel(true);
		}
		super.onDestroy();
	}
	/**
	 * News list adapter.
	 */
	protected final class NewsAdapter extends BaseListAdapter<News> {
		
		/** The location. */
		private LatLng location = null;
		
		/**
		 * Instantiates a new news adapter.
		 *
		 * @param articlesPage the articles page
		 * @param location the location
		 */
		public NewsAdapter(final Pair<Integer, ArrayList<News>> articlesPage, final LatLng location) {
			super(articlesPage);
			this.location = location;
		}
	    
	    @Override
	    public View getItemView(final int position, final View convertView, final ViewGroup parent) {
	    	
	    	View view = convertView;
	        if (view == null) {
	            // Recycled row views are reused; a new row is inflated only when none is passed
	            // in.
	            view = getActivity().getLayoutInflater().inflate(R.layout.poi_endless_item, null);
	        }
	        TextView newsTitle = (TextView) view.findViewById(R.id.poi_endless_item__stop);
	        TextView date = (TextView) view.findViewById(R.id.poi_endless_item__distance);
	        View header = (View) view.findViewById(R.id.base_endless_item_header__header);
	        // Rows never use the section header.
	        header.setVisibility(View.GONE);
	        News newsItem = (News) getItem(position);
	        newsTitle.setText(newsItem.title);
	        // The start date is shown in the locale's short date style.
	        date.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(newsItem.startDate));
	        return view;
	    }
	    
		@Override
		protected void loadPage(final int page) {
			/// cancel task if already running
			if (newsLoadTask != null) {
				// cancel(false) lets a running fetch finish, but the isCancelled check in
				// onFetched drops its result.
				newsLoadTask.cancel(false);
			}
			/// submit a new task
			newsLoadTask = new NewsListTask(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.news).url, location, page, getActivity().getResources().getInteger(R.integer.parameters__page_size), 
					SimplePoi.getInstance().sources.selected.id, getResources().getBoolean(R.bool.parameters__use_post_method), 
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
				@Override
				public void onPostExecute(final Object result) {
					onFetched((Pair<Integer, ArrayList<News>>) result);
				}

				@Override
				public void onFetched(final Pair<Integer, ArrayList<News>> articlesPage) {
					if (articlesPage != null) {
						if (!isCancelled()) {
							// Each new page goes into both the adapter's items and the cached list
							// in SimplePoi, so the two stay the same length and the reuse path in
							// onActivityCreated sees every page.
							items.addAll(articlesPage.second);
							SimplePoi.getInstance().news.results.second.addAll(articlesPage.second);
							nextPage();
							listView.requestLayout();
							// The number of the page just loaded is compared with
							// articlesPage.first to decide between the loading footer and the end
							// marker.
							if (hasMorePages(articlesPage.first, page)) {
								listView.getLoadingView().setVisibility(View.VISIBLE);
								NewsAdapter.this.showLoadingFooter();
							} else {
								NewsAdapter.this.setNoMorePages();
							}
						}
					} else {
						// A null page shows the error state. This happens even when the task was
						// cancelled, because the cancellation check only applies to non-null
						// pages.
						showNoNetworkDialog();
					}
				}
			};
			newsLoadTask.execute();
		}

		@Override
		protected void updateHeader(final View view, final int section,final boolean displaySectionHeader) {
			
		}

		@Override
		public Object[] getSections() {
			// The list has no section index: there are no sections, and every position maps to
			// section 0.
			return null;
		}

		@Override
		public int getPositionForSection(final int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(final int position) {
			return 0;
		}

		@Override
		public void bindSectionHeader(final View convertView, final int position) {
			
		}
    }
}
