/*
 * Callback given one loaded page: its index, items and total count.
 */
package it.zalledor.free2move.business;

import java.util.ArrayList;

public interface PageListener<T> {
	void onPageLoaded(int index, ArrayList<T> data, int totalCount);
}
