/* Replacement for com.foound.widget's AmazingAdapter (no registry serves the library), written from its
 * callers: a sectioned list adapter whose rows come from getAmazingView, whose row headers are bound by
 * bindSectionHeader and whose pinned header by configurePinnedHeader; reaching the last row while more pages
 * may exist asks for the next page through onNextPageRequested. */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {
	protected int page = 1;
	protected boolean mayHaveMorePages;

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	public abstract void configurePinnedHeader(View header, int position);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	protected abstract void onNextPageRequested(int page);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		if (mayHaveMorePages && position == getCount() - 1)
			onNextPageRequested(page + 1);
		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, getPositionForSection(section) == position);
		return view;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof AmazingListView)
			((AmazingListView) view).configureHeaderView(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
