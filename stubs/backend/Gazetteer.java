/* Stand-in for the platform geocoder's data (android.location.Geocoder): the test city's street
 * and place names from stubs/backend/data/gazetteer.json, matched against the typed text. */
package backend;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gazetteer {

	public static final Path FILE = Paths.get("stubs/backend/data/gazetteer.json");

	/** One named place: what a geocoder match is made of. */
	public static final class Place {
		public final String name, city;
		public final double lat, lng;

		Place(String name, String city, double lat, double lng) {
			this.name = name;
			this.city = city;
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public String toString() {
			return name + ", " + city + " (" + lat + ", " + lng + ")";
		}
	}

	private static String city;
	private static List<Place> places;

	private Gazetteer() {
	}

	private static synchronized List<Place> places() throws Exception {
		if (places == null) {
			JSONObject file = new JSONObject(Catalog.read(FILE));
			city = file.getString("city");
			List<Place> list = new ArrayList<Place>();
			JSONArray array = file.getJSONArray("places");
			for (int i = 0; i < array.length(); i++) {
				JSONObject p = array.getJSONObject(i);
				list.add(new Place(p.getString("n"), city, p.getDouble("lat"), p.getDouble("lng")));
			}
			places = Collections.unmodifiableList(list);
		}
		return places;
	}

	/**
	 * Places whose name contains the query, case-insensitive, at most max of them, in file order.
	 * The app may append the city name to the query (parameters__append_city_name_in_gecoding_request);
	 * that trailing word is dropped before matching, unless it is all the query holds.
	 */
	public static List<Place> lookup(String query, int max) {
		List<Place> out = new ArrayList<Place>();
		try {
			List<Place> all = places();
			String q = query == null ? "" : query.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
			String suffix = " " + city.toLowerCase(Locale.ROOT);
			if (q.endsWith(suffix))
				q = q.substring(0, q.length() - suffix.length()).trim();
			if (q.isEmpty())
				return out;
			for (Place p : all) {
				if (out.size() >= max)
					break;
				if (p.name.toLowerCase(Locale.ROOT).contains(q))
					out.add(p);
			}
		} catch (Exception e) {
			throw new IllegalStateException("gazetteer " + FILE.toAbsolutePath() + ": " + e.getMessage(), e);
		}
		return out;
	}
}
