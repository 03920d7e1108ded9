/*
 * Abstract base for the adapters AmazingExpandableListView requires. Subclasses build group and
 * child rows, map groups to sections, refresh the pinned header and load further pages. As the
 * list's scroll listener, it passes the first visible position to updatePinnedHeader. showLoading
 * and hideLoading switch the loading flag and the footer through listView, which setAdapter fills
 * in. While loading is true, drawing the last group asks for page+1.
 */
package it.zalledor.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.SectionIndexer;

public abstract class SectionExpandableAdapter extends BaseExpandableListAdapter
		implements AbsListView.OnScrollListener, SectionIndexer {
	public static final String TAG = SectionExpandableAdapter.class
			.getSimpleName();

	public abstract View buildChildView(int groupPosition, int childPosition,
			View convertView);

	public abstract View buildGroupView(int groupPosition, boolean isExpanded,
			View convertView);

	/**
	 * Both start at 1, and this class never changes page itself; loadPage is only handed page+1.
	 */
	public int page = 1;
	public int firstPage = 1;

	protected abstract void loadPage(int page);

	boolean loading = false;

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View child = buildChildView(groupPosition, childPosition, convertView);
		return child;
	}

	/**
	 * Set and cleared by AmazingExpandableListView.setAdapter; showLoading and hideLoading do
	 * nothing to the view while it is null.
	 */
	LoadingListener listView;

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View group = buildGroupView(groupPosition, isExpanded, convertView);
		
		// Example: with 5 groups and loading true, building group 4 calls loadPage(page+1). It can
		// fire again each time that row is rebuilt while loading stays true.
		if(groupPosition == getGroupCount() - 1 && loading){
			loadPage(page+1);
		}
		
		int section = getSectionForPosition(groupPosition);
		getPositionForSection(section);
		
		return group;
	}

	public final void hideLoading() {
		loading = false;
		if (listView != null) {
			listView.hideLoadingView();
		}
	}

	public final void showLoading() {
		loading = true;
		if (listView != null) {
			listView.showLoadingView();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Scroll events from any other list type are ignored.
		if (view instanceof AmazingExpandableListView) {
			((AmazingExpandableListView) view)
					.updatePinnedHeader(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public abstract void updateHeader();

	public interface LoadingListener {
		public void hideLoadingView();

		public void showLoadingView();
	}
	
	@Override
	public abstract int getSectionForPosition(int pos);
	
	@Override
	public abstract int getPositionForSection(int section);
}
