/* Stand-in for the app's backend (it can't be had): the geometry it needs, i.e. distances, bounds,
 * paging and the two polyline forms the client decodes. */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Geo {

	private Geo() {
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Google's encoded polyline (1e-5 precision), as RouteById sends in "p". */
	static String encodePolyline(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encodeValue(long v, StringBuilder out) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	/** The journey planner's polyline: "lon,lat|lon,lat|...". */
	static String lonLatPolyline(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		for (double[] p : points) {
			if (out.length() > 0)
				out.append('|');
			out.append(p[1]).append(',').append(p[0]);
		}
		return out.toString();
	}

	static double[] point(JSONObject item) {
		return new double[] { item.optDouble("lat"), item.optDouble("lng") };
	}

	/** Slice of a sorted list for a 1-based page index; {"c": total, "objs": slice}. */
	static JSONObject page(List<JSONObject> all, int index, int size) {
		JSONArray objs = new JSONArray();
		long from = (long) Math.max(index, 1) - 1;
		from *= Math.max(size, 1);
		long to = Math.min(all.size(), from + Math.max(size, 1));
		for (long i = from; i < to; i++)
			objs.put(all.get((int) i));
		JSONObject page = new JSONObject();
		try {
			page.put("c", all.size());
			page.put("objs", objs);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return page;
	}

	static List<JSONObject> list(JSONArray array) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			out.add(array.optJSONObject(i));
		return out;
	}
}
