package it.zalledor.free2move.business.parsing;

public final class UrlParams {
	public static String CODE_KEY = "CODICE";
	public static String BASIN_KEY = "BACINO";
	public String[] params;
	public String codeValue;
	public String basinValue;
	
	/**
	 * Only the text after the first "?" is split into "&"-separated pairs; codeValue and
	 * basinValue stay null here.
	 */
	public UrlParams(String query) {
		this.codeValue = null;
		this.basinValue = null;
		this.params = null;
		if (query != null && !query.equals("")) {
			String[] parts = query.split("\\?");
			// A non-empty query with no "?", or nothing after it, leaves params null.
			if (parts.length > 1) {
				this.params = parts[1].split("&");
			}
		}
	}
}
