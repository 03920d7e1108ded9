/*
 * Generic callback that receives one result of type T.
 */
package it.zalledor.free2move.business;

public interface ValueCallback<T> {
	public void onResult(T result);
}
