/*
 * Checked exception whose message is always the fixed text "No network".
 */
package it.zalledor.free2move.business;

public final class NoNetworkException extends Exception {

	@Override
	public final String getMessage() {
		return "No network";
	}

}
