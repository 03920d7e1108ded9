/*
 * Turns pipe-separated text into a StopPoint. The constructor only splits the text; parse must be
 * called afterwards and sets type and, on success, poi. Only type SingleStop with exactly five
 * parts, a non-empty name and id, and numeric coordinates succeeds.
 */
package it.zalledor.free2move.business.parsing;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.BaseGeoPOI;
import it.zalledor.free2move.business.stoppoint.StopPoint;

public final class StopParser {
	public String type;
	private String raw;
	private String[] parts;
	public BaseGeoPOI poi;
	
	public StopParser(String text) {
		this.parts = null;
		this.poi = null;
		if (text != null && !text.equals("")) {
			this.raw = text;
			// For example, "SingleStop|Central|42|45.1|9.2" gives five parts. split drops trailing
			// empty strings, so "SingleStop|A|B|1|" gives only four and fails. Null or empty text
			// leaves parts null.
			this.parts = this.raw.split("\\|");
		}
	}
	
	// Expects "SingleStop|<value>|<value>|<latitude>|<longitude>"
	public final boolean parse() {
		if (this.parts != null && this.parts.length > 0) {
			this.type = this.parts[0];
			if (this.type != null && !this.type.equals("") && this.type.equals("SingleStop") && this.parts.length == 5) {
				try {
					String name = this.parts[1];
					if (name != null && !name.equals("")) {
						String id = this.parts[2];
						if (id != null && !id.equals("")) {
							// A non-numeric coordinate throws NumberFormatException, which is
							// caught below, so parse returns false and poi stays null.
							double lat = Double.parseDouble(this.parts[3]);
							double lng = Double.parseDouble(this.parts[4]);
							this.poi = new StopPoint(name, new LatLng(lat, lng), id);
							return true;
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return false;
	}
}
