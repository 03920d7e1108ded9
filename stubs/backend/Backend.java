/* Stand-in for the app's backend web services (they can't be had): the registry of one test city (and a second on a setting) and
 * every data source the client calls, served on localhost from stubs/backend/data; starts the FTP stand-in too. */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ftpserver.FtpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Backend {

	public static final int PORT = 8765;
	public static final int FTP_PORT = 21;
	/** Paths relative to the working directory, the project root. */
	public static final Path DATA = Paths.get("stubs/backend/data");
	public static final Path FTP_HOME = Paths.get("stubs/backend/ftp");
	public static final Path STRINGS = Paths.get("src/main/res/values/strings.xml");

	/** A read source: answers a JSONObject, a JSONArray, plain text (counts) or bytes (images). */
	private interface Source {
		Object answer(Params p) throws Exception;
	}

	private interface View {
		JSONObject of(JSONObject item) throws JSONException;
	}

	private interface Filter {
		boolean keep(JSONObject item, Params p);
	}

	private static final class NotFound extends Exception {
		private static final long serialVersionUID = 1L;

		NotFound(String what) {
			super(what);
		}
	}

	private final int port;
	private final String password;
	private final Catalog catalog;
	private final Transit transit;
	private final Planner planner;
	private final byte[] camImage;
	private final Map<String, Source> sources = new LinkedHashMap<String, Source>();
	private final Map<String, String> insertResults = new LinkedHashMap<String, String>();
	private final Map<String, String> insertEnvelopes = new LinkedHashMap<String, String>();
	private final List<String> flags = new ArrayList<String>();
	private final Map<String, JSONArray> sourceParams = new LinkedHashMap<String, JSONArray>();
	private final Map<String, List<JSONObject>> inserted = new LinkedHashMap<String, List<JSONObject>>();
	private HttpServer http;
	private ExecutorService workers;
	private FtpServer ftp;
	private volatile boolean log;

	// ---- start and stop ----

	/** Starts the server on localhost:port and the FTP stand-in on port 21, with the app's strings.xml. */
	public static Backend start(int port) {
		return start(port, FTP_PORT, STRINGS);
	}

	public static Backend start(int port, int ftpPort, Path stringsXml) {
		try {
			Map<String, String> strings = readStrings(stringsXml, "parameters__authentication_password",
					"parameters__ftp_username", "parameters__ftp_password");
			Backend b = new Backend(port, strings.get("parameters__authentication_password"));
			b.startHttp();
			try {
				b.ftp = FtpStandIn.start(ftpPort, FTP_HOME, strings.get("parameters__ftp_username"), strings.get("parameters__ftp_password"));
			} catch (Exception e) {
				b.stop();
				throw e;
			}
			return b;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in did not start: " + e, e);
		}
	}

	public void stop() {
		if (ftp != null)
			ftp.stop();
		if (http != null)
			http.stop(0);
		if (workers != null)
			workers.shutdownNow();
	}

	/** java backend.Backend [port] [ftpPort] [strings.xml]: runs until killed, logging each request. */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : FTP_PORT;
		Path strings = args.length > 2 ? Paths.get(args[2]) : STRINGS;
		Backend b = start(port, ftpPort, strings);
		b.log = true;
		System.out.println("backend stand-in: registry http://localhost:" + port + "/Registry, FTP localhost:" + ftpPort);
	}

	/** What the POST inserts stored so far, for a source name (e.g. "QoSFeedback"). */
	public List<JSONObject> inserts(String source) {
		synchronized (inserted) {
			List<JSONObject> list = inserted.get(source);
			return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
		}
	}

	/** The app's resource strings, read from res/values/strings.xml; each one asked for must be there. */
	static Map<String, String> readStrings(Path file, String... names) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("string");
		Map<String, String> found = new LinkedHashMap<String, String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			for (String n : names)
				if (n.equals(e.getAttribute("name"))) {
					String v = e.getTextContent().trim();
					if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
						v = v.substring(1, v.length() - 1);
					found.put(n, v.replace("\\'", "'").replace("\\\"", "\""));
				}
		}
		for (String n : names)
			if (!found.containsKey(n))
				throw new IllegalStateException("string " + n + " is missing from " + file.toAbsolutePath());
		return found;
	}

	private Backend(int port, String password) throws Exception {
		this.port = port;
		this.password = password;
		catalog = new Catalog(DATA);
		transit = new Transit(DATA);
		planner = new Planner(transit, catalog);
		camImage = Files.readAllBytes(DATA.resolve("cam.png"));
		register();
	}

	private void startHttp() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		workers = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(workers);
		http.createContext("/", this::serve);
		http.start();
	}

	// ---- the signature (business/SignatureUtils.computeTimeSignature) ----

	boolean signed(String signature) {
		if (signature == null)
			return false;
		long seconds = Catalog.now() / 1000;
		long window = new BigDecimal(seconds / 900.0).setScale(0, RoundingMode.HALF_UP).longValue();
		for (long w = window - 1; w <= window + 1; w++)
			if (signature.equals(sha1Hex(w * 900 + password)))
				return true;
		return false;
	}

	static String sha1Hex(String s) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) {
		int status = 200;
		Object reply;
		String name = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		try {
			if (name.equals("CamImage")) {
				String id = Params.fromQuery(ex.getRequestURI().getRawQuery()).str("id");
				find(catalog.cams, "id", id);
				reply = camImage;
			} else if (name.equals("Registry")) {
				Params p = Params.fromQuery(ex.getRequestURI().getRawQuery());
				if (!signed(p.str("session"))) {
					status = 403;
					reply = error("wrong or missing signature (session)");
				} else {
					reply = registry();
				}
			} else if ("POST".equals(ex.getRequestMethod()) && insertResults.containsKey(name)) {
				JSONObject body = new JSONObject(body(ex));
				String key = insertResults.get(name);
				String envelope = insertEnvelopes.get(name);
				if (envelope != null && !signed(body.optString("session", null))) {
					status = 403;
					reply = error("wrong or missing signature (session)").put(key, false);
				} else {
					JSONObject item = envelope != null ? body.optJSONObject(envelope) : body;
					if (item == null || (envelope == null && !(item.has("ssi") && item.has("esi") && item.has("ri")))) {
						status = 400;
						reply = error(envelope != null ? "\"" + envelope + "\" is missing" : "ssi, esi and ri are required").put(key, false);
					} else {
						synchronized (inserted) {
							if (!inserted.containsKey(name))
								inserted.put(name, new ArrayList<JSONObject>());
							inserted.get(name).add(item);
						}
						reply = new JSONObject().put(key, true);
					}
				}
			} else {
				Params p;
				if ("POST".equals(ex.getRequestMethod())) {
					if (name.endsWith("Post") && sources.containsKey(name.substring(0, name.length() - 4)))
						name = name.substring(0, name.length() - 4);
					p = new Params(new JSONObject(body(ex)));
				} else {
					p = Params.fromQuery(ex.getRequestURI().getRawQuery());
				}
				Source source = sources.get(name);
				if (source == null)
					throw new NotFound("no source " + name);
				if (!signed(p.str("s"))) {
					status = 403;
					reply = error("wrong or missing signature (s)");
				} else {
					reply = source.answer(p);
				}
			}
		} catch (NotFound e) {
			status = 404;
			reply = error(e.getMessage());
		} catch (IllegalArgumentException e) {
			status = 400;
			reply = error(e.getMessage());
		} catch (Exception e) {
			status = 500;
			reply = error(String.valueOf(e));
		}
		try {
			byte[] bytes;
			String type;
			if (reply instanceof byte[]) {
				bytes = (byte[]) reply;
				type = "image/png";
			} else if (reply instanceof String) {
				bytes = ((String) reply).getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=utf-8";
			} else {
				bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			}
			if (log)
				System.out.println(ex.getRequestMethod() + " /" + name + " -> " + status + " (" + bytes.length + " bytes)");
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request body as text: UTF-8 when it is valid UTF-8, else latin-1 (StringEntity's default). */
	private static String body(HttpExchange ex) throws Exception {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			buf.write(chunk, 0, n);
		byte[] bytes = buf.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	// ---- the registry ----

	/** The test city; with -Dbackend.secondCity=true also data/second_city.json, a small city with the sources it names. */
	private JSONArray registry() throws Exception {
		JSONArray cities = new JSONArray().put(city(catalog.region, null));
		if (Boolean.getBoolean("backend.secondCity")) {
			JSONObject second = new JSONObject(Catalog.read(DATA.resolve("second_city.json")));
			cities.put(city(second, second.getJSONArray("sources").toString()));
		}
		return cities;
	}

	/** A city of the registry with every source, or only those whose quoted names the text holds. */
	private JSONObject city(JSONObject r, String only) throws JSONException {
		JSONObject city = new JSONObject();
		for (String k : new String[] { "id", "n", "lllat", "lllng", "urlat", "urlng", "lulat", "lulng" })
			city.put(k, r.get(k));
		JSONArray ss = new JSONArray();
		List<String> names = new ArrayList<String>(sources.keySet());
		names.addAll(insertResults.keySet());
		names.addAll(flags);
		for (String n : names) {
			if (only != null && !only.contains("\"" + n + "\""))
				continue;
			JSONObject s = new JSONObject();
			s.put("sn", n);
			s.put("url", "http://localhost:" + port + "/" + n);
			s.put("pp", sourceParams.containsKey(n) ? sourceParams.get(n) : new JSONArray());
			ss.put(s);
		}
		city.put("ss", ss);
		return city;
	}

	private void pp(String source, Object... keysAndValues) throws JSONException {
		JSONArray list = sourceParams.containsKey(source) ? sourceParams.get(source) : new JSONArray();
		for (int i = 0; i < keysAndValues.length; i += 2)
			list.put(new JSONObject().put("k", keysAndValues[i]).put("v", String.valueOf(keysAndValues[i + 1])));
		sourceParams.put(source, list);
	}

	// ---- the sources ----

	private void register() throws Exception {
		final List<JSONObject> stops = new ArrayList<JSONObject>(transit.stops.values());
		View stopView = s -> transit.stop(s);
		View parkView = p -> catalog.park(p);
		View camView = c -> catalog.cam(c, port);
		View vmsView = v -> catalog.vms(v);
		View trafficView = t -> catalog.traffic(t);
		View eventView = e -> catalog.event(e);
		View poiView = g -> catalog.poi(g);
		Filter mask = (item, p) -> (item.optInt("ty") & p.integer("type", 511)) != 0;

		// stops
		lists(stops, stopView, null, "StopList", "StopCount", "PagedStops", "StopPointSearch");
		// car parks and bike-sharing stations
		lists(catalog.parks, parkView, parks(false), "ParkList", "ParkCount", "PagedParks", "ParkSearch");
		lists(catalog.parks, parkView, parks(true), "BikeSharingList", "BikeSharingCount", "PagedBikeSharing", "BikeSharingSearch");
		parkDetails("SinglePark", "DynamicParking", false);
		parkDetails("SingleBikeSharing", "DynamicBikeSharing", true);
		// cams, message signs, traffic, scheduled events
		lists(catalog.cams, camView, null, "CamList", "CamCount", "PagedCams", null);
		lists(catalog.vms, vmsView, null, "VmsList", "VmsCount", "PagedVms", null);
		sources.put("SingleVms", p -> catalog.vms(find(catalog.vms, "id", p.str("vmsid"))));
		lists(catalog.traffic, trafficView, mask, "TrafficSearch", "TrafficTypeCount", "PagedTraffics", null);
		lists(catalog.events, eventView, mask, "ScheduledEvents", "ScheduledEventCount", "PagedScheduledEvents", null);
		// generic points of interest, by type code
		lists(catalog.pois, poiView, type(Catalog.TRAIN), "TrainStationList", "TrainStationCount", "PagedTrainStation", null);
		lists(catalog.pois, poiView, type(Catalog.WEATHER), "WeatherList", "WeatherCount", "PagedWeather", null);
		lists(catalog.pois, poiView, type(Catalog.POLLUTION), "PollutionList", "PollutionCount", "PagedPollution", null);
		lists(catalog.pois, poiView, type(Catalog.WIFI), "WiFiList", "WiFiCount", "PagedWiFi", null);
		lists(catalog.pois, poiView, type(Catalog.CHARGING), "ChargingStationList", "ChargingStationCount", "PagedChargingStation", null);
		lists(catalog.pois, poiView, type(Catalog.GATE), "ElectronicGateList", null, "PagedElectronicGate", null);
		lists(catalog.pois, poiView, type(Catalog.SENSOR), "TrafficSensorList", null, "PagedTrafficSensor", null);
		lists(catalog.pois, poiView, type(Catalog.METER), "ParkingMeterList", null, null, null);
		poiDetail("SingleWeather", Catalog.WEATHER);
		poiDetail("SinglePollution", Catalog.POLLUTION);

		registerTransit(stopView);
		registerNews();

		sources.put("JourneyPlanner", p -> planner.plan(p));
		sources.put("UserNotificationQuestionList", p -> {
			if (!p.has("serviceId"))
				throw new IllegalArgumentException("serviceId is required");
			int service = p.integer("serviceId", 0);
			double[] b = p.bounds();
			JSONArray out = new JSONArray();
			for (JSONObject q : catalog.questions) {
				JSONObject item = catalog.question(q, p.str("lang"));
				if (q.getInt("sid") == service && Params.inside(b, item.getDouble("lat"), item.getDouble("lon")))
					out.put(item);
			}
			return out;
		});

		// POST inserts: envelope key holding the payload (null: the body itself), result key
		insert("QoSFeedback", "feedback", "SendQoSFeedbackResult");
		insert("PTQualityFeedback", "feedback", "SendPtdataFeedbackResult");
		insert("ParkQualityFeedback", "feedback", "SendParkdataFeedbackResult");
		insert("ParkUserFeedback", "feedback", "SendParkingResult");
		insert("TrafficQualityFeedback", "feedback", "SendTmdataFeedbackResult");
		insert("JPQualityFeedback", "feedback", "SendJpdataFeedbackResult");
		insert("VehicleOccupancyFeedback", "feedback", "SendVehicleOccupancyResult");
		insert("TrafficFeedback", "trafficFeedback", "SendTrafficResult");
		insert("UserNotificationInsert", "notification", "SendNotificationResult");
		insert("TravelDiaryInsert", null, "s");

		// presence-only sources
		flags.add("VoiceRecognition");
		flags.add("ScanQrCode");
		flags.add("Versioning");
		flags.add("TrafficSegments");

		// source parameters the client reads
		for (String s : new String[] { "PagedStops", "PagedParks", "PagedBikeSharing", "PagedCams", "PagedVms", "PagedWeather",
				"PagedTrainStation", "SingleStop", "SinglePark", "SingleBikeSharing", "JourneyPlanner" })
			pp(s, "Bookmarks", "true");
		pp("JourneyPlanner", "TransportModalityType", Planner.MODE_WALK | Planner.MODE_BIKE | Planner.MODE_TRANSIT | Planner.MODE_CAR,
				"DepartureTime", "true", "ArrivalTime", "true", "PathPoligon", "true", "TurnByTurn", "true");
		pp("RouteById", "RoutePolylineAvailable", "true");
		pp("TrafficSegments", "UseNativeTrafficLayer", "true");
		pp("Versioning", "VersionCode", 1);
		JSONObject r = catalog.region;
		pp("UserNotificationInsert", "UserNotificationSendDelay", r.getInt("userNotificationSendDelay"));
		JSONArray menu = r.getJSONArray("userNotificationMenu");
		for (int i = 0; i < menu.length(); i++)
			pp("UserNotificationInsert", "Menu" + (i + 1), menu.getJSONObject(i).toString());
		flags.add("SmsTicketing");
		JSONObject sms = r.getJSONObject("smsTicketing");
		pp("SmsTicketing", "SmsServiceNumber", sms.getString("number"), "SmsServiceCenter", sms.getString("center"));
		JSONArray tickets = sms.getJSONArray("tickets");
		for (int i = 0; i < tickets.length(); i++)
			pp("SmsTicketing", "Ticket" + (i + 1), tickets.getJSONObject(i).toString());
		pp("TravelDiaryInsert", "TravelDiaryMinLat", r.get("lllat"), "TravelDiaryMaxLat", r.get("urlat"),
				"TravelDiaryMinLong", r.get("lllng"), "TravelDiaryMaxLong", r.get("urlng"),
				"TravelDiarySendDelay", r.getInt("travelDiarySendDelay"));
	}

	private void insert(String name, String envelope, String resultKey) {
		insertResults.put(name, resultKey);
		if (envelope != null)
			insertEnvelopes.put(name, envelope);
	}

	/** ParkList, PagedParks... keep car parks; the bike endpoints, or type 4096, keep bike-sharing stations. */
	private static Filter parks(final boolean bikeEndpoint) {
		return (item, p) -> {
			boolean bike = bikeEndpoint || p.integer("type", 0) == Catalog.BIKE;
			return (item.optInt("ty") == Catalog.BIKE) == bike;
		};
	}

	/** Generic POIs: the request's type when it sends one (the WiFi list's first page goes elsewhere), else the endpoint's. */
	private static Filter type(final int endpointType) {
		return (item, p) -> {
			int t = p.integer("type", 0);
			return item.optInt("t") == (t != 0 ? t : endpointType);
		};
	}

	/** Registers the list, count, page and name-search sources of one kind (a null name: not served). */
	private void lists(final List<JSONObject> items, final View view, final Filter filter, String list, String count, String paged,
			String search) {
		if (list != null)
			sources.put(list, p -> {
				List<JSONObject> found = select(items, view, filter, p, null);
				return capped(found, p.centre() != null ? p.integer("maxResults", 0) : 0);
			});
		if (count != null)
			sources.put(count, p -> String.valueOf(select(items, view, filter, p, null).size()));
		if (paged != null)
			sources.put(paged, p -> Geo.page(select(items, view, filter, p, null), p.integer("index", 1), p.integer("size", 10)));
		if (search != null)
			sources.put(search, p -> {
				String text = p.str("st");
				if (text == null)
					throw new IllegalArgumentException("st (the searched text) is required");
				int max = p.integer("maxResults", 0);
				return capped(select(items, view, filter, p, text), max > 0 ? max : 20);
			});
	}

	/** In the rectangle, of the type, with the text in the name; with "d" and nearest first when getDist. */
	private static List<JSONObject> select(List<JSONObject> items, View view, Filter filter, Params p, String text) throws JSONException {
		double[] bounds = p.bounds();
		double[] centre = p.centre();
		String needle = text == null ? null : text.trim().toLowerCase(Locale.ROOT);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject item : items) {
			double lat = item.getDouble("lat"), lng = item.getDouble("lng");
			if (!Params.inside(bounds, lat, lng) || (filter != null && !filter.keep(item, p)))
				continue;
			if (needle != null && !item.getString("n").toLowerCase(Locale.ROOT).contains(needle))
				continue;
			JSONObject o = view.of(item);
			if (centre != null)
				o.put("d", Math.round(Geo.metres(centre[0], centre[1], lat, lng)));
			out.add(o);
		}
		if (centre != null)
			Collections.sort(out, (a, b) -> Long.compare(a.optLong("d"), b.optLong("d")));
		return out;
	}

	private static JSONArray capped(List<JSONObject> list, int max) {
		JSONArray out = new JSONArray();
		for (JSONObject o : list) {
			if (max > 0 && out.length() >= max)
				break;
			out.put(o);
		}
		return out;
	}

	static JSONObject find(List<JSONObject> items, String key, String value) throws NotFound {
		if (value == null)
			throw new IllegalArgumentException(key + " is required");
		for (JSONObject item : items)
			if (value.equals(item.optString(key)))
				return item;
		throw new NotFound("no item with " + key + " " + value);
	}

	private void parkDetails(String single, String dynamic, final boolean bike) {
		final Filter filter = parks(bike);
		sources.put(single, p -> {
			JSONObject park = find(catalog.parks, "id", p.str("id"));
			if (!filter.keep(park, p))
				throw new NotFound("no " + (bike ? "bike-sharing station " : "car park ") + p.str("id"));
			return catalog.park(park);
		});
		sources.put(dynamic, p -> catalog.parkStatus(find(catalog.parks, "id", p.str("id"))));
	}

	private void poiDetail(String name, final int type) {
		sources.put(name, p -> {
			JSONObject poi = find(catalog.pois, "id", p.str("id"));
			if (poi.getInt("t") != type)
				throw new NotFound("no point " + p.str("id") + " of type " + type);
			return catalog.poi(poi);
		});
	}

	// ---- stops, lines, routes and timetables ----

	private void registerTransit(final View stopView) {
		sources.put("SingleStop", p -> {
			JSONObject stop, byLabel = null;
			// a trip segment asks with its line's label as nodeID and the first point of its path
			for (JSONObject l : transit.lines)
				if (p.has("nodeID") && !transit.stops.containsKey(p.str("nodeID")) && l.optString("ln").equals(p.str("nodeID")))
					byLabel = l;
			if (byLabel != null && p.position() != null)
				stop = transit.nearestStop(p.position()[0], p.position()[1]);
			else if (p.has("nodeID"))
				stop = find(new ArrayList<JSONObject>(transit.stops.values()), "id", p.str("nodeID"));
			else if (p.has("code"))
				stop = find(new ArrayList<JSONObject>(transit.stops.values()), "code", p.str("code"));
			else if (p.position() != null)
				stop = transit.nearestStop(p.position()[0], p.position()[1]);
			else
				throw new IllegalArgumentException("nodeID, code or lat/lon is required");
			boolean activeOnly = p.bool("getActive", false);
			long now = Catalog.now();
			String id = stop.getString("id");
			JSONObject o = transit.stop(stop);
			if (p.position() != null)
				o.put("d", Math.round(Geo.metres(p.position()[0], p.position()[1], stop.getDouble("lat"), stop.getDouble("lng"))));
			JSONArray s = new JSONArray();
			if (p.bool("getSchedule", true)) {
				// next departures: lines out of service (not active) have none, whatever getActive says
				for (Transit.Departure d : transit.departures(id, now - 60000, now + 24 * 3600000L, byLabel != null ? byLabel.getString("id") : p.str("lineId"), true)) {
					if (s.length() >= 20)
						break;
					s.put(transit.schedule(d, now));
				}
			}
			o.put("s", s);
			if (p.bool("getLine", false)) {
				JSONArray l = new JSONArray();
				for (JSONObject line : transit.lines)
					if ((!activeOnly || line.optBoolean("active")) && serves(line, id))
						l.put(transit.lineView(line, true));
				o.put("l", l);
			}
			JSONArray uds = new JSONArray();
			JSONArray files = stop.optJSONArray("timetables");
			for (int i = 0; files != null && i < files.length(); i++) {
				JSONObject f = files.getJSONObject(i);
				// the client's FTP form is host/path, no scheme: "localhost/timetables/x.pdf"
				uds.put(new JSONObject().put("u", "localhost/" + f.getString("path")).put("ut", 2).put("udt", f.getInt("udt")));
			}
			o.put("uds", uds);
			o.put("lu", now - Transit.todayUtcMidnight());
			return o;
		});
		Source lines = p -> {
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject line : transit.lines)
				if (!p.bool("getActive", false) || line.optBoolean("active"))
					out.add(transit.lineView(line, p.bool("getRoutes", false)));
			return Geo.page(out, p.integer("index", 1), p.integer("size", 10));
		};
		sources.put("PagedLines", lines);
		sources.put("PagedLinesOld", lines);
		sources.put("LineSearch", p -> {
			String text = p.str("st");
			if (text == null)
				throw new IllegalArgumentException("st (the searched text) is required");
			String needle = text.trim().toLowerCase(Locale.ROOT);
			JSONArray out = new JSONArray();
			for (JSONObject line : transit.lines) {
				if (p.bool("getActive", false) && !line.optBoolean("active"))
					continue;
				boolean match = line.getString("ln").toLowerCase(Locale.ROOT).contains(needle);
				JSONArray routes = line.getJSONArray("routes");
				for (int i = 0; !match && i < routes.length(); i++)
					match = routes.getJSONObject(i).getString("n").toLowerCase(Locale.ROOT).contains(needle);
				if (match && out.length() < 20)
					out.put(transit.lineView(line, true));
			}
			return out;
		});
		sources.put("RoutesByLine", p -> {
			JSONObject line = transit.line(p.str("lineId"));
			if (line == null)
				throw new NotFound("no line " + p.str("lineId"));
			String stopId = p.str("stopId");
			LocalDate date = null;
			if (p.bool("getSchedules", false) && p.has("date"))
				date = LocalDate.parse(p.str("date"), DateTimeFormatter.ofPattern("ddMMyyyy", Locale.US));
			long now = Catalog.now();
			JSONArray out = new JSONArray();
			if (p.bool("getActive", false) && !line.optBoolean("active"))
				return out;
			JSONArray routes = line.getJSONArray("routes");
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = routes.getJSONObject(i);
				int at = stopId == null ? -1 : Transit.indexOf(route, stopId);
				if (stopId != null && at < 0)
					continue;
				JSONObject o = transit.routeView(line, route);
				if (p.bool("getStops", true)) {
					JSONArray s = new JSONArray();
					for (JSONObject stop : transit.routeStops(route))
						s.put(transit.stop(stop));
					o.put("s", s);
				}
				if (date != null && stopId != null) {
					JSONArray sc = new JSONArray();
					if (at < route.getJSONArray("stops").length() - 1)
						for (Transit.Departure d : transit.runs(line, route, at, date))
							sc.put(transit.schedule(d, now));
					o.put("sc", sc);
				}
				out.put(o);
			}
			return out;
		});
		sources.put("RouteById", p -> {
			JSONObject[] lr = route(p);
			JSONObject o = transit.routeView(lr[0], lr[1]);
			if (p.bool("getPoly", false))
				o.put("p", Geo.encodePolyline(transit.shape(lr[1], 0, lr[1].getJSONArray("stops").length() - 1)));
			return o;
		});
		sources.put("StopsByRoute", p -> capped(routeStops(p, stopView), 0));
		sources.put("PagedStopsByRoute", p -> Geo.page(routeStops(p, stopView), p.integer("index", 1), p.integer("size", 10)));
		sources.put("ScheduledTimeValidity", p -> {
			return new JSONObject().put("vs", transit.validFrom.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
					.put("ve", transit.validTo.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - 1);
		});
	}

	private JSONObject[] route(Params p) throws NotFound {
		if (!p.has("routeId"))
			throw new IllegalArgumentException("routeId is required");
		JSONObject[] lr = transit.route(p.str("routeId"));
		if (lr == null)
			throw new NotFound("no route " + p.str("routeId"));
		return lr;
	}

	private List<JSONObject> routeStops(Params p, View stopView) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : transit.routeStops(route(p)[1]))
			out.add(stopView.of(s));
		return out;
	}

	private static boolean serves(JSONObject line, String stopId) {
		JSONArray routes = line.optJSONArray("routes");
		for (int i = 0; i < routes.length(); i++)
			if (Transit.indexOf(routes.optJSONObject(i), stopId) >= 0)
				return true;
		return false;
	}

	// ---- news ----

	private void registerNews() {
		sources.put("NewsSources", p -> {
			JSONArray out = new JSONArray();
			for (JSONObject s : catalog.newsSources)
				out.put(new JSONObject().put("id", s.getString("id")).put("n", s.getString("n")));
			return out;
		});
		sources.put("News", p -> {
			List<String> wanted = new ArrayList<String>();
			if (p.has("sources"))
				for (String s : p.str("sources").split(","))
					if (!s.trim().isEmpty())
						wanted.add(s.trim());
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject a : catalog.news)
				if (wanted.isEmpty() || wanted.contains(a.getString("source")))
					found.add(a);
			final int sign = p.bool("desc", false) ? -1 : 1;
			Collections.sort(found, (a, b) -> sign * Long.compare(Catalog.isoMillis(a.optString("start")), Catalog.isoMillis(b.optString("start"))));
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject a : found)
				out.add(catalog.newsItem(a, p.bool("complete", true)));
			return Geo.page(out, p.integer("index", 1), p.integer("size", 10));
		});
		sources.put("SingleNews", p -> catalog.newsItem(find(catalog.news, "id", p.str("id")), true));
	}
}
