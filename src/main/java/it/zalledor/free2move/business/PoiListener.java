/*
 * Callback handed a single loaded point of interest of its type.
 */
package it.zalledor.free2move.business;

public interface PoiListener<T extends BasePOI> {
	void onPoiLoaded(T loadedPoi);
}
