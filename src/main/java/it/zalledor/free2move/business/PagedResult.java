package it.zalledor.free2move.business;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic paged result, used in AppState
 */
public final class PagedResult<T> {
	public T selected = null;
	public ArrayList<T> items = new ArrayList<T>();

	/**
	 * first holds the total count and second holds the items of the current page.
	 */
	public Pair<Integer, ArrayList<T>> page = new Pair<Integer, ArrayList<T>>(0,
			new ArrayList<T>());

	public HashMap<T, com.google.android.gms.maps.model.c> markers = new HashMap<T, com.google.android.gms.maps.model.c>();

	public PagedResult() {
	}

	public final void resetPage() {
		page = new Pair<Integer, ArrayList<T>>(0, new ArrayList<T>());
	}

	public final void setPage(Pair<Integer, ArrayList<T>> page) {
		// This copies the pair but not the list, so the list is still shared with the caller.
		this.page = Pair.create(page.first, page.second);
	}

	public final boolean isEmpty() {
		// The result is true when there is no page, when the total is 0 or when the page has no
		// items.
		return page == null || page.first == 0 || page.second.size() == 0;
	}

	public final void clear() {
		resetPage();
		selected = null;
		items.clear();
		markers.clear();
	}
}
