/* Replacement for com.foound.widget's AmazingAdapter (obfuscated name a; no registry serves the library),
 * written from its callers: a sectioned list adapter whose rows come from a(int,View,ViewGroup), whose row
 * headers are bound by a(View,int,boolean) and whose pinned header by a(View,int); reaching the last row while
 * more pages may exist asks for the next page through a(int). */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class a extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {
	protected int page = 1;
	protected boolean mayHaveMorePages;

	public abstract View a(int position, View convertView, ViewGroup parent);

	public abstract void a(View header, int position);

	protected abstract void a(View view, int position, boolean displaySectionHeader);

	protected abstract void a(int page);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = a(position, convertView, parent);
		if (mayHaveMorePages && position == getCount() - 1)
			a(page + 1);
		int section = getSectionForPosition(position);
		a(view, position, getPositionForSection(section) == position);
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
