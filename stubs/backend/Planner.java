/* Stand-in for the app's backend (it can't be had): a plain journey planner; street legs go north-south then
 * east-west, public transport walks to a stop, rides one timetabled route and walks to the destination. */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Planner {

	/** Request mode bits (DirectionsTask "modes") and segment types (Segment "t"). */
	static final int MODE_WALK = 1, MODE_BIKE = 2, MODE_TRANSIT = 4, MODE_CAR = 8;
	static final int SEG_WALK = 1, SEG_CAR = 4, SEG_BIKE = 8, SEG_BUS = 32;
	static final double WALK = 1.3, BIKE = 4.2, CAR = 8.3; // metres per second
	static final double STOP_RADIUS = 1500;

	private final Transit transit;
	private final Catalog catalog;
	private int counter;

	Planner(Transit transit, Catalog catalog) {
		this.transit = transit;
		this.catalog = catalog;
	}

	JSONObject plan(Params p) throws Exception {
		double[] from = { p.dbl("fromLat", Double.NaN), p.dbl("fromLon", Double.NaN) };
		double[] to = { p.dbl("toLat", Double.NaN), p.dbl("toLon", Double.NaN) };
		if (Double.isNaN(from[0] + from[1] + to[0] + to[1]))
			throw new IllegalArgumentException("fromLat, fromLon, toLat and toLon are required");
		String fromName = p.has("from") ? p.str("from") : "";
		String toName = p.has("to") ? p.str("to") : "";
		int modes = p.integer("modes", 0);
		if (modes == 0)
			modes = MODE_WALK | MODE_BIKE | MODE_TRANSIT | MODE_CAR;
		boolean arriveBy = !p.has("startAt") && p.has("endAt");
		long time = p.has("startAt") ? parse(p.str("startAt")) : arriveBy ? parse(p.str("endAt")) : Catalog.now();

		JSONArray trips = new JSONArray();
		if ((modes & MODE_TRANSIT) != 0) {
			JSONObject t = transitTrip(from, to, toName, time, arriveBy);
			if (t != null)
				trips.put(t);
		}
		int[][] street = { { MODE_WALK, SEG_WALK }, { MODE_BIKE, SEG_BIKE }, { MODE_CAR, SEG_CAR } };
		double[] speeds = { WALK, BIKE, CAR };
		for (int i = 0; i < street.length; i++) {
			if ((modes & street[i][0]) == 0)
				continue;
			JSONObject seg = streetSegment(from, to, street[i][1], speeds[i], toName.isEmpty() ? "destination" : toName);
			long start = arriveBy ? time - seg.getInt("du") * 1000L : time;
			trips.put(trip(street[i][0], start, new JSONArray().put(seg)));
		}

		JSONObject result = new JSONObject();
		synchronized (this) {
			result.put("id", "jp-" + (++counter));
		}
		result.put("f", location(from, fromName));
		result.put("t", location(to, toName));
		result.put("ts", trips);
		return result;
	}

	/** "ddMMyyyyHH:mm" in UTC, as DirectionsTask sends startAt and endAt. */
	static long parse(String text) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("ddMMyyyyHH:mm", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(text).getTime();
	}

	private static JSONObject location(double[] p, String name) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("n", name);
		o.put("x", p[1]);
		o.put("y", p[0]);
		return o;
	}

	/** Trip: s/e as ms after today's UTC midnight, d metres, du seconds, m the request mode, co grams of CO2. */
	private JSONObject trip(int mode, long start, JSONArray segs) throws JSONException {
		int d = 0, du = 0, co2 = 0;
		for (int i = 0; i < segs.length(); i++) {
			d += segs.getJSONObject(i).getInt("d");
			du += segs.getJSONObject(i).getInt("du");
			int type = segs.getJSONObject(i).getInt("t");
			co2 += segs.getJSONObject(i).getInt("d") * (type == SEG_CAR ? 120 : type == SEG_BUS ? 70 : 0) / 1000;
		}
		long midnight = Transit.todayUtcMidnight();
		JSONObject t = new JSONObject();
		t.put("d", d);
		t.put("du", du);
		t.put("s", start - midnight);
		t.put("e", start + du * 1000L - midnight);
		t.put("m", mode);
		t.put("segs", segs);
		t.put("co", co2);
		t.put("dwf", segs.getJSONObject(0).getInt("t") == SEG_WALK);
		return t;
	}

	/** Length of the two street legs between a and b, rounded to the metre as the segments carry it. */
	static double streetMetres(double[] a, double[] b) {
		return Math.round(Geo.metres(a[0], a[1], b[0], a[1]) + Geo.metres(b[0], a[1], b[0], b[1]));
	}

	/** Two legs, north-south then east-west, with a turn-by-turn step for each. */
	private static JSONObject streetSegment(double[] a, double[] b, int type, double speed, String targetName) throws JSONException {
		double[] corner = { b[0], a[1] };
		double leg1 = Geo.metres(a[0], a[1], corner[0], corner[1]);
		double leg2 = Geo.metres(corner[0], corner[1], b[0], b[1]);
		List<double[]> pts = new ArrayList<double[]>();
		pts.add(a);
		JSONArray steps = new JSONArray();
		steps.put(step(a, (int) Math.round(leg1 > 1 ? leg1 : leg2), 0, targetName));
		if (leg1 > 1 && leg2 > 1) {
			pts.add(corner);
			boolean north = b[0] > a[0], east = b[1] > a[1];
			steps.put(step(corner, (int) Math.round(leg2), north == east ? 1 : 2, targetName));
		}
		pts.add(b);
		int d = (int) Math.round(leg1 + leg2);
		JSONObject seg = new JSONObject();
		seg.put("d", d);
		seg.put("du", (int) Math.round(d / speed));
		seg.put("t", type);
		seg.put("po", new JSONObject().put("c", Geo.lonLatPolyline(pts)));
		seg.put("ps", steps);
		return seg;
	}

	/** JourneyPath: m is the manoeuvre (0 straight, 1 right, 2 left), f the label, d metres. */
	private static JSONObject step(double[] at, int d, int manoeuvre, String label) throws JSONException {
		JSONObject s = new JSONObject();
		s.put("y", at[0]);
		s.put("x", at[1]);
		s.put("d", d);
		s.put("m", manoeuvre);
		s.put("f", "towards " + label);
		s.put("b", 0);
		s.put("rtc", 1);
		return s;
	}

	/** Best single-route connection: earliest arrival (or, arriving by a time, latest departure). */
	private JSONObject transitTrip(double[] from, double[] to, String toName, long time, boolean arriveBy) throws JSONException {
		Transit.Departure best = null;
		int bestAlight = -1;
		long bestScore = 0;
		long window = 24 * 3600 * 1000L;
		for (JSONObject line : transit.lines) {
			if (!line.optBoolean("active"))
				continue;
			JSONArray routes = line.getJSONArray("routes");
			for (int r = 0; r < routes.length(); r++) {
				JSONObject route = routes.getJSONObject(r);
				List<JSONObject> stops = transit.routeStops(route);
				JSONArray minutes = route.getJSONArray("minutes");
				for (int i = 0; i < stops.size(); i++) {
					double walk1 = streetMetres(from, Geo.point(stops.get(i)));
					if (walk1 > STOP_RADIUS)
						continue;
					for (int j = i + 1; j < stops.size(); j++) {
						double walk2 = streetMetres(Geo.point(stops.get(j)), to);
						if (walk2 > STOP_RADIUS)
							continue;
						long ride = (minutes.getInt(j) - minutes.getInt(i)) * 60000L;
						long w1 = Math.round(walk1 / WALK) * 1000L, w2 = Math.round(walk2 / WALK) * 1000L; // as streetSegment counts them
						List<Transit.Departure> deps = arriveBy
								? transit.departures(stops.get(i).getString("id"), time - window, time, line.getString("id"), true)
								: transit.departures(stops.get(i).getString("id"), time + w1, time + window, line.getString("id"), true);
						for (Transit.Departure dep : deps) {
							if (dep.route != route)
								continue;
							long arrival = dep.at + ride + w2;
							if (arriveBy && arrival > time)
								continue;
							long score = arriveBy ? -(dep.at - w1) : arrival;
							if (best == null || score < bestScore) {
								best = dep;
								bestAlight = j;
								bestScore = score;
							}
							if (!arriveBy)
								break; // departures are in time order: the first one is the earliest
						}
					}
				}
			}
		}
		if (best == null)
			return null;

		List<JSONObject> stops = transit.routeStops(best.route);
		JSONObject board = stops.get(best.stopIndex), alight = stops.get(bestAlight);
		long midnight = Transit.todayUtcMidnight();
		JSONArray segs = new JSONArray();
		double[] boardAt = Geo.point(board), alightAt = Geo.point(alight);
		JSONObject walkIn = streetSegment(from, boardAt, SEG_WALK, WALK, board.getString("n"));
		if (walkIn.getInt("d") > 0)
			segs.put(walkIn);

		long ride = (best.route.getJSONArray("minutes").getInt(bestAlight) - best.route.getJSONArray("minutes").getInt(best.stopIndex)) * 60000L;
		List<double[]> shape = transit.shape(best.route, best.stopIndex, bestAlight);
		double along = 0;
		for (int k = 1; k < shape.size(); k++)
			along += Geo.metres(shape.get(k - 1)[0], shape.get(k - 1)[1], shape.get(k)[0], shape.get(k)[1]);
		JSONObject vehicle = best.line.optJSONObject("vehicle");
		JSONObject v = new JSONObject();
		v.put("d", best.line.getString("id"));
		v.put("s", vehicle != null ? vehicle.optString("s") : "");
		v.put("e", vehicle != null ? vehicle.optString("e") : "");
		v.put("l", best.line.getString("ln"));
		v.put("t", vehicle != null ? vehicle.optString("t") : "Bus");
		v.put("st", best.at - midnight);
		v.put("et", best.at + ride - midnight);
		v.put("sid", best.id());
		JSONObject bus = new JSONObject();
		bus.put("d", (int) Math.round(along));
		bus.put("du", (int) (ride / 1000));
		bus.put("t", SEG_BUS);
		bus.put("po", new JSONObject().put("c", Geo.lonLatPolyline(shape)));
		bus.put("v", v);
		bus.put("sd", new JSONObject().put("n", best.line.getString("ln")).put("f", board.getString("n")).put("o", alight.getString("n"))
				.put("tw", stops.get(stops.size() - 1).getString("n")).put("dir", best.route.optString("n"))
				.put("st", best.at - midnight).put("et", best.at + ride - midnight));
		JSONArray vts = new JSONArray();
		JSONArray ids = best.line.optJSONArray("tariffs");
		for (int k = 0; ids != null && k < ids.length(); k++) {
			JSONObject t = catalog.tariffs.get(ids.getString(k));
			if (t == null)
				continue;
			vts.put(new JSONObject().put("n", t.getString("n")).put("p", t.getString("p")).put("u", t.optString("u")));
		}
		if (vts.length() > 0)
			bus.put("vts", vts);
		segs.put(bus);

		JSONObject walkOut = streetSegment(alightAt, to, SEG_WALK, WALK, toName.isEmpty() ? "destination" : toName);
		if (walkOut.getInt("d") > 0)
			segs.put(walkOut);

		// the trip leaves on foot just in time for the run, and waits at no stop
		long start = best.at - (walkIn.getInt("d") > 0 ? walkIn.getInt("du") * 1000L : 0);
		JSONObject trip = trip(MODE_TRANSIT, start, segs);
		return trip;
	}
}
