package it.zalledor.free2move.park;

/**
 * Dialog fragment with the details of a {@link Park}.
 */
public class ParkInfoDialog extends ParkDetailsDialog {

	/**
	 * Instantiates a new park info dialog.
	 *
	 * @return the park info dialog
	 */
	public static ParkInfoDialog newInstance() {
		// Adds nothing to ParkDetailsDialog; it only gives the details dialog its own type for
		// showing from the list.
		ParkInfoDialog f = new ParkInfoDialog();
		return f;
	}
}
