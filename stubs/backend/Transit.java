/* Stand-in for the app's backend (it can't be had): the test city's stops, lines, routes and
 * timetables (stubs/backend/data/stops.json, lines.json), and the departures computed from them. */
package backend;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Transit {

	/** One run of a route passing a stop. */
	static final class Departure {
		final JSONObject line, route;
		final int stopIndex;
		final LocalDate date;
		final int originMinute;
		final long at;

		Departure(JSONObject line, JSONObject route, int stopIndex, LocalDate date, int originMinute, long at) {
			this.line = line;
			this.route = route;
			this.stopIndex = stopIndex;
			this.date = date;
			this.originMinute = originMinute;
			this.at = at;
		}

		String id() {
			return route.optString("id") + "-" + date.format(DateTimeFormatter.BASIC_ISO_DATE) + "-"
					+ String.format("%02d%02d", originMinute / 60, originMinute % 60);
		}
	}

	final Map<String, JSONObject> stops = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> lines;
	final ZoneId zone;
	final LocalDate validFrom, validTo;

	Transit(Path dir) throws Exception {
		for (JSONObject s : Catalog.array(dir, "stops.json"))
			stops.put(s.getString("id"), s);
		JSONObject file = new JSONObject(Catalog.read(dir.resolve("lines.json")));
		zone = ZoneId.of(file.getString("timeZone"));
		validFrom = LocalDate.parse(file.getString("validFrom"));
		validTo = LocalDate.parse(file.getString("validTo"));
		lines = Geo.list(file.getJSONArray("lines"));
		Collections.sort(lines, (a, b) -> {
			int c = Integer.compare(a.optInt("sr", Integer.MAX_VALUE), b.optInt("sr", Integer.MAX_VALUE));
			return c != 0 ? c : a.optString("ln").compareToIgnoreCase(b.optString("ln"));
		});
	}

	static long todayUtcMidnight() {
		return LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	// ---- look-ups ----

	JSONObject line(String id) {
		for (JSONObject l : lines)
			if (l.optString("id").equals(id))
				return l;
		return null;
	}

	/** The route and its line: [line, route], or null. */
	JSONObject[] route(String id) {
		for (JSONObject l : lines) {
			JSONArray routes = l.optJSONArray("routes");
			for (int i = 0; i < routes.length(); i++)
				if (routes.optJSONObject(i).optString("id").equals(id))
					return new JSONObject[] { l, routes.optJSONObject(i) };
		}
		return null;
	}

	List<JSONObject> routeStops(JSONObject route) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray ids = route.optJSONArray("stops");
		for (int i = 0; i < ids.length(); i++)
			out.add(stops.get(ids.optString(i)));
		return out;
	}

	static int indexOf(JSONObject route, String stopId) {
		JSONArray ids = route.optJSONArray("stops");
		for (int i = 0; i < ids.length(); i++)
			if (ids.optString(i).equals(stopId))
				return i;
		return -1;
	}

	JSONObject nearestStop(double lat, double lng) {
		JSONObject best = null;
		double bestD = Double.MAX_VALUE;
		for (JSONObject s : stops.values()) {
			double d = Geo.metres(lat, lng, s.optDouble("lat"), s.optDouble("lng"));
			if (d < bestD) {
				bestD = d;
				best = s;
			}
		}
		return best;
	}

	JSONObject stopByCode(String code) {
		for (JSONObject s : stops.values())
			if (code.equals(s.optString("code")))
				return s;
		return null;
	}

	// ---- timetable ----

	static int minutes(String hhmm) {
		LocalTime t = LocalTime.parse(hhmm);
		return t.getHour() * 60 + t.getMinute();
	}

	/** Every run of the route past the stop on a local date: first..last every N minutes from the origin. */
	List<Departure> runs(JSONObject line, JSONObject route, int stopIndex, LocalDate date) {
		List<Departure> out = new ArrayList<Departure>();
		if (stopIndex < 0 || date.isBefore(validFrom) || date.isAfter(validTo))
			return out;
		int offset = route.optJSONArray("minutes").optInt(stopIndex);
		int every = route.optInt("every", 30);
		for (int m = minutes(route.optString("first")); m <= minutes(route.optString("last")); m += every) {
			long at = date.atStartOfDay(zone).plusMinutes(m + offset).toInstant().toEpochMilli();
			out.add(new Departure(line, route, stopIndex, date, m, at));
		}
		return out;
	}

	/** Departures at a stop between two instants, all routes of the lines kept, in time order. */
	List<Departure> departures(String stopId, long from, long to, String lineId, boolean activeOnly) {
		List<Departure> out = new ArrayList<Departure>();
		LocalDate first = Instant.ofEpochMilli(from).atZone(zone).toLocalDate().minusDays(1);
		LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate();
		for (JSONObject l : lines) {
			if ((lineId != null && !lineId.equals(l.optString("id"))) || (activeOnly && !l.optBoolean("active")))
				continue;
			JSONArray routes = l.optJSONArray("routes");
			for (int i = 0; i < routes.length(); i++) {
				JSONObject r = routes.optJSONObject(i);
				int idx = indexOf(r, stopId);
				// the last stop of a route is an arrival, not a departure
				if (idx < 0 || idx == r.optJSONArray("stops").length() - 1)
					continue;
				for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1))
					for (Departure dep : runs(l, r, idx, d))
						if (dep.at >= from && dep.at <= to)
							out.add(dep);
			}
		}
		Collections.sort(out, (a, b) -> Long.compare(a.at, b.at));
		return out;
	}

	// ---- reply forms ----

	/** StopPoint: id, n, x, y, t (8 bus stop, 2 metro). */
	JSONObject stop(JSONObject s) throws JSONException {
		JSONObject o = Catalog.geo(s);
		o.put("n", s.getString("n"));
		o.put("t", s.optInt("t", 8));
		return o;
	}

	/** Schedule: n line name, rid route, d ms after today's UTC midnight, t towards, r real time, dl delay in seconds. */
	JSONObject schedule(Departure dep, long now) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", dep.id());
		o.put("n", dep.line.getString("ln"));
		o.put("rid", dep.route.getString("id"));
		o.put("d", dep.at - todayUtcMidnight());
		o.put("t", dep.route.getString("t"));
		long wait = (dep.at - now) / 1000;
		boolean realTime = dep.line.optBoolean("realtime") && wait >= -60 && wait <= 30 * 60;
		o.put("r", realTime);
		if (realTime)
			o.put("dl", String.valueOf(Math.floorMod(dep.id().hashCode(), 5) * 60));
		return o;
	}

	JSONObject lineView(JSONObject l, boolean withRoutes) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", l.getString("id"));
		o.put("ln", l.getString("ln"));
		o.put("tw", l.optString("tw"));
		o.put("sr", l.optInt("sr", -1));
		if (withRoutes) {
			JSONArray r = new JSONArray();
			JSONArray routes = l.getJSONArray("routes");
			for (int i = 0; i < routes.length(); i++)
				r.put(routeView(l, routes.getJSONObject(i)));
			o.put("r", r);
		}
		return o;
	}

	JSONObject routeView(JSONObject l, JSONObject r) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", r.getString("id"));
		o.put("n", r.getString("n"));
		o.put("t", r.getString("t"));
		o.put("a", l.optBoolean("active") ? 1 : 0);
		return o;
	}

	List<double[]> shape(JSONObject route, int from, int to) {
		List<double[]> pts = new ArrayList<double[]>();
		List<JSONObject> s = routeStops(route);
		for (int i = from; i <= to; i++)
			pts.add(Geo.point(s.get(i)));
		return pts;
	}
}
