/* Stand-in for the app's backend (it can't be had): the inputs of one request, from a GET query
 * string (all values text) or a POST JSON body (typed values), read the same way. */
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

final class Params {

	final JSONObject values;

	Params(JSONObject values) {
		this.values = values;
	}

	/** "a=1&b=x+y" as HttpHelper.send builds it: keys raw, values URL-encoded UTF-8. */
	static Params fromQuery(String query) throws Exception {
		JSONObject values = new JSONObject();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				values.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return new Params(values);
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	boolean has(String key) {
		return values.has(key) && !values.isNull(key);
	}

	String str(String key) {
		return has(key) ? values.optString(key) : null;
	}

	double dbl(String key, double def) {
		return values.optDouble(key, def);
	}

	int integer(String key, int def) {
		return values.optInt(key, def);
	}

	boolean bool(String key, boolean def) {
		return values.optBoolean(key, def);
	}

	/** The rectangle llLat/llLon/urLat/urLon, or null when the request has none. */
	double[] bounds() {
		if (!has("llLat") || !has("llLon") || !has("urLat") || !has("urLon"))
			return null;
		return new double[] { dbl("llLat", 0), dbl("llLon", 0), dbl("urLat", 0), dbl("urLon", 0) };
	}

	static boolean inside(double[] bounds, double lat, double lng) {
		return bounds == null || (lat >= bounds[0] && lat <= bounds[2] && lng >= bounds[1] && lng <= bounds[3]);
	}

	/** The centre for distances: cenLat/cenLon when getDist is set, else null. */
	double[] centre() {
		if (bool("getDist", false) && has("cenLat") && has("cenLon"))
			return new double[] { dbl("cenLat", 0), dbl("cenLon", 0) };
		return null;
	}

	/** The reference position lat/lon of the non-bounds requests, or null. */
	double[] position() {
		if (has("lat") && has("lon"))
			return new double[] { dbl("lat", 0), dbl("lon", 0) };
		return null;
	}
}
