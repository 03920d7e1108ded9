/*
 * Describes a menu item with a title, subtitle, code, click listener, and an enabled flag that
 * starts true.
 */
package it.zalledor.free2move.business;

public final class MenuEntry implements Comparable {

	public String title;
	public String subtitle;
	public int code;
	public Integer priority;
	public boolean enabled;
	
	private int flags;
	
	public android.view.View.OnClickListener clickListener;

	public MenuEntry(String title, int code, String subtitle, int priority, android.view.View.OnClickListener listener) {
		this.title = title;
		this.code = code;
		this.subtitle = subtitle;
		this.priority = priority;
		enabled = true;
		clickListener = listener;
		flags = 0;
	}
	
	@Override
	public final int compareTo(Object arg0) {
		// Compares the other entry's priority to this one, so sorting puts higher priorities
		// first, for example 5 before 1.
		return ((MenuEntry)arg0).priority.compareTo(this.priority);
	}
}
