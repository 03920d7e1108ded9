package it.zalledor.free2move.business;

/**
 * Reports activation changes; forceUpdate asks for a refresh even if the state is unchanged.
 */
public interface StateListener {
	void onStateChanged(boolean isActive, boolean forceUpdate);
}
