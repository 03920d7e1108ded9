/*
 * Adds a pinned section header and an optional loading footer to ExpandableListView. setAdapter
 * accepts only a SectionExpandableAdapter, points it back at the list and makes it the scroll
 * listener, so every scroll calls updatePinnedHeader with the first visible position. onMeasure
 * sizes the header, and onLayout places it at the top and works out its state again. dispatchDraw
 * paints the header after the rows so it sits above them. The adapter's showLoading and
 * hideLoading reach showLoadingView and hideLoadingView through the LoadingListener interface.
 */
package it.zalledor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AmazingExpandableListView extends ExpandableListView implements SectionExpandableAdapter.LoadingListener {
	public static final String TAG = SectionExpandableAdapter.class.getSimpleName();	

	/**
	 * The three states updatePinnedHeader chooses between: no header, header at the top, or header
	 * pushed up by the next section's first row.
	 */
	private static final int PINNED_HEADER_GONE = 0;
	private static final int PINNED_HEADER_VISIBLE = 1;
	private static final int PINNED_HEADER_PUSHED_UP = 2;
	
	private SectionExpandableAdapter adapter;
	private View pinnedHeaderView;
	/**
	 * The footer shown while a page loads; loadingViewAdded stops showLoadingView from adding it
	 * twice.
	 */
	View loadingView;
	boolean loadingViewAdded = false;
	/**
	 * Read by dispatchDraw on every frame and changed only by updatePinnedHeader.
	 */
	private boolean pinnedHeaderVisible;
	/**
	 * Cached in onMeasure and used by every layout call on the header.
	 */
	private int pinnedHeaderWidth;
	private int pinnedHeaderHeight;	
	
	public AmazingExpandableListView(Context context) {
		super(context);
	}

	public AmazingExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	@Override
	public final void hideLoadingView() {
		if (loadingView != null) {
			removeFooterView(loadingView);
		}
		loadingViewAdded = false;
	}	
	
	/**
	 * Works out the header state from the adapter's sections for the given first visible position.
	 * It uses the adapter field with no null check, so setAdapter must run before a header view is
	 * set.
	 */
	public final void updatePinnedHeader(int position) {
		if (pinnedHeaderView != null) {
			SectionExpandableAdapter sectionAdapter = adapter;
			int pinnedHeaderState = PINNED_HEADER_GONE;

			// A negative position or an adapter with no groups leaves the state GONE.
			if (position >= 0 && sectionAdapter.getGroupCount() != 0) {
				// The list's flat position counts child rows too; the adapter's sections are by group.
				int currentSection = sectionAdapter.getSectionForPosition(getPackedPositionGroup(getExpandableListPosition(position)));
				// A result of -1 means there is no next section, so the header in the last section
				// is never pushed.
				int nextSectionPosition = sectionAdapter.getPositionForSection(currentSection + 1);
				// The last row before the next section's first group pushes the header up
				if (nextSectionPosition != -1 && position == getFlatListPosition(getPackedPositionForGroup(nextSectionPosition)) - 1) {
					pinnedHeaderState = PINNED_HEADER_PUSHED_UP;
				}

				else {
					pinnedHeaderState = PINNED_HEADER_VISIBLE;
				}
			}

			switch (pinnedHeaderState) {
			case PINNED_HEADER_GONE: {
				pinnedHeaderVisible = false;
				break;
			}

			case PINNED_HEADER_VISIBLE: {
				sectionAdapter.updateHeader();
				// Calls layout only when the header has moved, so steady scrolling does not lay it
				// out again each time.
				if(pinnedHeaderView.getTop() != 0){
					pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
				}
				
				pinnedHeaderVisible = true;
				break;
			}

			case PINNED_HEADER_PUSHED_UP: {
				View firstView = getChildAt(0);
				// With no visible child, pinnedHeaderVisible keeps its previous value.
				if (firstView != null) {
					int bottom = firstView.getBottom();
					int headerHeight = pinnedHeaderView.getHeight();
					int y; 
                	 
                	// Example: with a 40 px header and the first row's bottom at 25, y is 25 - 40
                	// = -15, so the header slides up by 15 px. Once the bottom is 40 or more, y
                	// stays 0.
                	if (bottom < headerHeight) { 
                		y = (bottom - headerHeight); 
                    } else { 
                       y = 0;  
                    }
					
					sectionAdapter.updateHeader();
					if(pinnedHeaderView.getTop() != y){
						pinnedHeaderView.layout(0, y, pinnedHeaderWidth, y + pinnedHeaderHeight);
					}
					pinnedHeaderVisible = true;				
				}
				break;
			}
			}

		}
	}	
	
	@Override
	public final void showLoadingView() {
		if (!loadingViewAdded && loadingView != null) {
			addFooterView(loadingView);
			loadingViewAdded = true;
		}
	}	
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after super puts the header on top of the list rows.
		super.dispatchDraw(canvas);
		if (pinnedHeaderVisible) {
			drawChild(canvas, pinnedHeaderView, getDrawingTime());
		}
	}

	@Override
	public ExpandableListAdapter getExpandableListAdapter() {
		return adapter;
	}
	
	public View getLoadingView() {
		return loadingView;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeaderView != null) {
			// Puts the header back at the top before updatePinnedHeader decides whether it must be
			// shifted.
			pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
			updatePinnedHeader(getFirstVisiblePosition());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeaderView != null) {
			// Measured with the list's own specs, so the header's width follows the list.
			measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
			pinnedHeaderWidth = pinnedHeaderView.getMeasuredWidth();
			pinnedHeaderHeight = pinnedHeaderView.getMeasuredHeight();
		}
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// Any other adapter type, including null, makes instanceof false and throws
		// IllegalArgumentException.
		if (!(adapter instanceof SectionExpandableAdapter)) {
			throw new IllegalArgumentException(SectionExpandableAdapter.class
					.getSimpleName()
					+ " must use adapter of type "
					+ SectionExpandableAdapter.class.getSimpleName());
		}

		// Detaches the previous adapter so it no longer gets scroll events or loading calls from
		// this list.
		if (this.adapter != null) {
			this.adapter.listView = null;
			setOnScrollListener(null);						
		}
		
		this.adapter = (SectionExpandableAdapter) adapter;
		this.adapter.listView = this;
		setOnScrollListener(this.adapter);
			
		// A temporary footer is added before setting the adapter and removed afterwards
		View tempFooter = new View(getContext());
		// ListView wraps the adapter for footers only if a footer exists when setAdapter runs,
		// which lets showLoadingView add its footer later.
		super.addFooterView(tempFooter);
		super.setAdapter(adapter);
		super.removeFooterView(tempFooter);		
	}
	
	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}
	
	public void setPinnedHeaderView(View view) {
		pinnedHeaderView = view;
		if (pinnedHeaderView != null) {
			// Turns off the fading edge whenever a header is set. requestLayout then makes
			// onMeasure and onLayout size and place the new header.
			setFadingEdgeLength(0);
		}			
		requestLayout();
	}	
}
