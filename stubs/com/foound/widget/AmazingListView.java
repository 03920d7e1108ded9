/* Replacement for com.foound.widget's AmazingListView (no registry serves the library), written from its
 * callers: a list with a pinned section header over its first visible row and a loading footer. */
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {
	private View pinnedHeader, loadingView;
	private boolean headerVisible;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		requestLayout();
	}

	public void setLoadingView(View view) {
		if (loadingView != null)
			removeFooterView(loadingView);
		loadingView = view;
		addFooterView(view, null, false);
	}

	public View getLoadingView() {
		return loadingView;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof AmazingAdapter) {
			setOnScrollListener((AmazingAdapter) adapter);
			// the footer shows only while the adapter may have more pages to load
			if (loadingView != null)
				loadingView.setVisibility(((AmazingAdapter) adapter).mayHaveMorePages ? VISIBLE : GONE);
		}
	}

	/** Shows the pinned header for the section of the first visible row. */
	void configureHeaderView(int position) {
		ListAdapter adapter = getAdapter();
		headerVisible = pinnedHeader != null && adapter != null && position < adapter.getCount() && adapter.getCount() > 0;
		if (headerVisible) {
			AmazingAdapter amazing = (AmazingAdapter) (adapter instanceof AmazingAdapter ? adapter : ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter());
			amazing.configurePinnedHeader(pinnedHeader, position);
			measureChild(pinnedHeader, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible)
			drawChild(canvas, pinnedHeader, getDrawingTime());
	}
}
