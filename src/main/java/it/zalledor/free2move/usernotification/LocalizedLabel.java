/*
 * Fills text, id and enabled from the JSON string held in a region source parameter, choosing the
 * text field by the device's default language.
 */
package it.zalledor.free2move.usernotification;

import it.zalledor.free2move.business.Region;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalizedLabel {

	private Region.Source.SourceParam source;
	public String text;
	public int id;
	public Boolean enabled;

	public LocalizedLabel(Region.Source.SourceParam source) {
		super();
		this.source = source;
	}

	public final LocalizedLabel parseFromJson() throws JSONException {

		JSONObject obj = new JSONObject(source.value);

		// Asking for the name in Locale.US gives "Italian" for any Italian locale, whatever
		// language the device uses.
		String language = Locale.getDefault().getDisplayLanguage(Locale.US);

		if ("Italian".equals(language)) {
			text = obj.optString("nit", "-"); // Versione italiana o "-"
		} else {
			text = obj.optString("nen", "-"); // Versione inglese o "-"
		}

		id = obj.getInt("id");

		enabled = obj.optBoolean("lid", false);

		return this;
	}

}
