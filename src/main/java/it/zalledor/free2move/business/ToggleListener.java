package it.zalledor.free2move.business;

public interface ToggleListener {
	/**
	 * Reports the new visibility after a toggle.
	 */
	void onToggled(boolean isVisible);
}
