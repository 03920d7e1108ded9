/*
 * Per-layer holder of one result page, the selected item, favorites and the map marker drawn for
 * each item. The page is a pair of a count and an item list. clear resets all four parts, while
 * resetPage only swaps in a fresh empty page. Markers are keyed by item, so item equality decides
 * the lookup.
 */
package it.zalledor.free2move.business;

import android.util.Pair;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic paged result, used in AppState
 */
public final class PagedResult<T> {
	public T selected = null;
	public ArrayList<T> favorites = new ArrayList<T>();

	public Pair<Integer, ArrayList<T>> results = new Pair<Integer, ArrayList<T>>(0,
			new ArrayList<T>());

	public HashMap<T, Marker> markers = new HashMap<T, Marker>();

	public PagedResult() {
	}

	public final void resetPage() {
		results = new Pair<Integer, ArrayList<T>>(0, new ArrayList<T>());
	}

	public final void setResults(Pair<Integer, ArrayList<T>> page) {
		this.results = Pair.create(page.first, page.second);
	}

	public final boolean isEmpty() {
		return results == null || results.first == 0 || results.second.size() == 0;
	}

	public final boolean hasSelection() {
		return selected != null;
	}

	public final void clear() {
		resetPage();
		selected = null;
		favorites.clear();
		markers.clear();
	}
}
