/* Stand-in for the app's backend (it can't be had): the test city's points of interest read from
 * the JSON files in stubs/backend/data, and the reply form the client parses for each kind. */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {

	/** Generic POI type codes (GenericGeoPOI "t") and the data file of each. */
	static final int TRAIN = 108, WIFI = 118, GATE = 122, METER = 124, CHARGING = 125, SENSOR = 138, WEATHER = 139, POLLUTION = 140;
	static final int BIKE = 4096;

	final JSONObject region;
	final List<JSONObject> parks, cams, vms, traffic, events, pois, news, newsSources, questions;
	final Map<String, JSONObject> tariffs = new HashMap<String, JSONObject>();

	Catalog(Path dir) throws Exception {
		region = new JSONObject(read(dir.resolve("region.json")));
		parks = array(dir, "parks.json");
		cams = array(dir, "cams.json");
		vms = array(dir, "vms.json");
		traffic = array(dir, "traffic.json");
		events = array(dir, "scheduled_events.json");
		questions = array(dir, "questions.json");
		for (JSONObject t : array(dir, "tariffs.json"))
			tariffs.put(t.getString("id"), t);
		JSONObject newsFile = new JSONObject(read(dir.resolve("news.json")));
		newsSources = Geo.list(newsFile.getJSONArray("sources"));
		news = Geo.list(newsFile.getJSONArray("articles"));
		pois = new ArrayList<JSONObject>();
		addPois(dir, "train_stations.json", TRAIN);
		addPois(dir, "wifi.json", WIFI);
		addPois(dir, "electronic_gates.json", GATE);
		addPois(dir, "parking_meters.json", METER);
		addPois(dir, "charging_stations.json", CHARGING);
		addPois(dir, "traffic_sensors.json", SENSOR);
		addPois(dir, "weather.json", WEATHER);
		addPois(dir, "pollution.json", POLLUTION);
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	static List<JSONObject> array(Path dir, String name) throws Exception {
		return Geo.list(new JSONArray(read(dir.resolve(name))));
	}

	private void addPois(Path dir, String file, int type) throws Exception {
		for (JSONObject poi : array(dir, file)) {
			poi.put("t", type);
			pois.add(poi);
		}
	}

	static long now() {
		// Instant rather than System.currentTimeMillis: Robolectric rewrites the latter in the
		// classes it loads, and the client signs and dates with the real clock.
		return Instant.now().toEpochMilli();
	}

	static String jsonDate(long ms) {
		return "/Date(" + ms + "+0000)/";
	}

	static long isoMillis(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	static long updated(JSONObject item) {
		return now() - item.optLong("ageMinutes", 5) * 60000L;
	}

	// ---- reply forms, one per kind, with the keys the client's parsers read ----

	/** Park.readFromJson: c = capacity, rc = free places (-1 = no real time), ta = tariffs text. */
	JSONObject park(JSONObject p) throws JSONException {
		JSONObject o = geo(p);
		int capacity = p.getInt("capacity");
		int free = p.optInt("free", -1);
		o.put("n", p.getString("n"));
		o.put("c", capacity);
		o.put("rc", free);
		o.put("dc", p.optInt("disabledPlaces", -1));
		o.put("ty", p.getInt("ty"));
		o.put("st", free < 0 ? 0 : free == 0 ? 4 : free * 10 < capacity ? 2 : 1);
		o.put("isDyn", free >= 0);
		StringBuilder ta = new StringBuilder();
		JSONArray ids = p.optJSONArray("tariffs");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject t = tariffs.get(ids.getString(i));
			if (t != null)
				ta.append(ta.length() > 0 ? "\n" : "").append(t.getString("n")).append(": ").append(t.getString("p"));
		}
		o.put("ta", ta.toString());
		copy(p, o, "op", "oh", "a", "h", "t", "u");
		return o;
	}

	/** ParkRefreshTask: the new free places and when they were counted. */
	JSONObject parkStatus(JSONObject p) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("status", p.optInt("free", -1));
		o.put("lastUpdate", jsonDate(updated(p)));
		return o;
	}

	JSONObject cam(JSONObject c, int port) throws JSONException {
		JSONObject o = geo(c);
		o.put("n", c.getString("n"));
		o.put("u", "http://localhost:" + port + "/CamImage?id=" + c.getString("id"));
		return o;
	}

	/** Vms: "t" is the message the sign shows now. */
	JSONObject vms(JSONObject v) throws JSONException {
		JSONObject o = geo(v);
		o.put("n", v.getString("n"));
		o.put("t", v.getString("message"));
		return o;
	}

	/** Traffic: "n" is the event id, "ty" one traffic bit. */
	JSONObject traffic(JSONObject t) throws JSONException {
		JSONObject o = geo(t);
		o.put("n", t.getString("id"));
		o.put("desc", t.getString("desc"));
		o.put("ty", t.getInt("ty"));
		return o;
	}

	JSONObject event(JSONObject e) throws JSONException {
		JSONObject o = traffic(e);
		o.put("n", e.getString("n"));
		o.put("l", e.getString("l"));
		o.put("p", e.getString("p"));
		if (e.has("start"))
			o.put("s", jsonDate(isoMillis(e.getString("start"))));
		if (e.has("end"))
			o.put("e", jsonDate(isoMillis(e.getString("end"))));
		return o;
	}

	/** GenericGeoPOI: position under "p"; weather and pollution readings travel as JSON text. */
	JSONObject poi(JSONObject g) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", g.getString("id"));
		JSONObject p = new JSONObject();
		p.put("x", g.getDouble("lng"));
		p.put("y", g.getDouble("lat"));
		o.put("p", p);
		o.put("n", g.getString("n"));
		o.put("t", g.getInt("t"));
		copy(g, o, "ds", "adr", "u", "ed");
		if (g.has("readings")) {
			JSONObject ds = new JSONObject(g.getJSONObject("readings").toString());
			ds.put("lastUpdate", updated(g));
			o.put("ds", ds.toString());
		}
		if (g.has("attributes")) {
			JSONObject u = new JSONObject();
			u.put("attributes", g.getJSONArray("attributes"));
			u.put("lastUpdate", updated(g));
			o.put("u", u.toString());
			o.put("ds", new JSONObject().put("lastUpdate", updated(g)).toString());
		}
		return o;
	}

	JSONObject newsItem(JSONObject a, boolean complete) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", a.getString("id"));
		o.put("t", a.getString("t"));
		o.put("a", a.optString("a"));
		o.put("c", complete ? a.optString("c") : "");
		o.put("start", jsonDate(isoMillis(a.getString("start"))));
		return o;
	}

	/** QueryItem: "qt" is JSON text holding the question in the asked language. */
	JSONObject question(JSONObject q, String lang) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", q.getInt("id"));
		o.put("sid", q.getInt("sid"));
		o.put("t", q.getInt("t"));
		JSONObject term = new JSONObject();
		term.put("tid", q.getInt("tid"));
		term.put("lid", q.optInt("lid", 0));
		JSONObject texts = q.getJSONObject("q");
		term.put("q", "Italian".equalsIgnoreCase(lang) && texts.has("it") ? texts.getString("it") : texts.getString("en"));
		o.put("qt", new JSONArray().put(term).toString());
		o.put("lat", q.optDouble("lat", region.getDouble("lulat")));
		o.put("lon", q.optDouble("lng", region.getDouble("lulng")));
		o.put("s", q.optInt("s", 1));
		return o;
	}

	static JSONObject geo(JSONObject item) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", item.getString("id"));
		o.put("x", item.getDouble("lng"));
		o.put("y", item.getDouble("lat"));
		return o;
	}

	static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
		for (String k : keys)
			if (from.has(k))
				to.put(k, from.get(k));
	}
}
