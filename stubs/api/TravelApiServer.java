// Stand-in for the transit agency's travel API server (a host we lack): serves the endpoints of the
// Travelguide app from travel-data.txt, computing each answer from that data.
// Pure JDK 17. Run: java stubs/api/TravelApiServer.java [port] [data-file]
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.stream.Stream;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a JSON HTTP API on the loopback address from a pipe-separated data file, which load reads
 * once into insertion-ordered maps and rejects at the first unknown record type or id. Each
 * request goes from handle to dispatch, which checks the path, the method, an api parameter and
 * the agency before it computes the answer; an ApiError becomes its status with an "error" object,
 * and any other runtime exception becomes a 500. Trips and departures are computed on each request
 * from a direction's first and last minute, headway and minutes between stops, in the system time
 * zone. After start, only the subscriptions and their id counter change, under the map's lock.
 */
public class TravelApiServer {
    static final String BASE = "/timemachine/v1/";
    static final int UPCOMING = 5; // departures per route direction in stop answers
    static final Set<String> GET_PATHS = Set.of("stops", "stations", "stop", "route_directions", "route_direction",
            "vehicle_positions", "trip", "alerts", "reset_password");

    // ---- data model -------------------------------------------------------------------------------
    record Stop(String id, String name, String fullName, double lat, double lon, String stationId) {}
    record Station(String id, String name, double lat, double lon) {}
    record Route(String id, String shortName, String name, int type) {}
    record Direction(Route route, int dir, List<Stop> stops, int first, int last, int headway, int between) {
        String key() { return route.id() + "-" + dir; }
        String headsign() { return stops.get(stops.size() - 1).name(); }
        List<Trip> trips(LocalDate date) {
            List<Trip> trips = new ArrayList<>();
            for (int m = first; m <= last; m += headway) trips.add(new Trip(this, m, date));
            return trips;
        }
    }
    record Trip(Direction d, int startMin, LocalDate date) {
        String id() { return d.key() + "-" + String.format("%02d%02d", startMin / 60, startMin % 60); }
        long departure(int stopIndex) {
            return date.atTime(LocalTime.of(startMin / 60, startMin % 60)).atZone(ZoneId.systemDefault())
                    .plusMinutes((long) stopIndex * d.between()).toEpochSecond();
        }
        long end() { return departure(d.stops().size() - 1); }
    }
    record Selector(String stopId, String routeId, Integer dir) {}
    record Alert(String id, String cause, String start, String end, String description, List<Selector> selectors) {}

    static class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    // ---- state ------------------------------------------------------------------------------------
    String agency;
    final Map<String, Stop> stops = new LinkedHashMap<>();
    final Map<String, Station> stations = new LinkedHashMap<>();
    final Map<String, Route> routes = new LinkedHashMap<>();
    final Map<String, Direction> directions = new LinkedHashMap<>();
    final Map<String, Alert> alerts = new LinkedHashMap<>();
    final Set<String> accounts = new HashSet<>();
    final Map<String, Map<String, Object>> subscriptions = new LinkedHashMap<>();
    int nextSubscriptionId = 1;
    private HttpServer server;
    private ExecutorService pool;

    // ---- lifecycle --------------------------------------------------------------------------------
    public static TravelApiServer start(int port, String dataFile) {
        TravelApiServer s = new TravelApiServer();
        try {
            s.load(Path.of(dataFile));
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "travel-api");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + BASE; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/api/travel-data.txt";
        System.out.println("Travel API stand-in listening on " + start(port, file).getBaseUrl());
    }

    // ---- data file --------------------------------------------------------------------------------
    void load(Path file) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "agency" -> agency = f[1];
                    case "station" -> stations.put(f[1], new Station(f[1], f[2], num(f[3]), num(f[4])));
                    case "stop" -> stops.put(f[1], new Stop(f[1], f[2], f[3], num(f[4]), num(f[5]),
                            f[6].isEmpty() ? null : known(stations, f[6])));
                    case "route" -> routes.put(f[1], new Route(f[1], f[2], f[3], Integer.parseInt(f[4])));
                    case "direction" -> {
                        List<Stop> order = new ArrayList<>();
                        for (String id : f[3].split(",")) order.add(stops.get(known(stops, id.trim())));
                        Direction d = new Direction(routes.get(known(routes, f[1])), Integer.parseInt(f[2]), order,
                                minutes(f[4]), minutes(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]));
                        directions.put(d.key(), d);
                    }
                    case "alert" -> alerts.put(f[1], new Alert(f[1], f[2], f[3], f[4], f[5], new ArrayList<>()));
                    case "selector" -> alerts.get(known(alerts, f[1])).selectors().add(new Selector(
                            f[2].isEmpty() ? null : known(stops, f[2]), f[3].isEmpty() ? null : known(routes, f[3]),
                            f[4].isEmpty() ? null : Integer.parseInt(f[4])));
                    case "account" -> accounts.add(f[1].toLowerCase(Locale.ROOT));
                    default -> throw new IllegalArgumentException("unknown record type " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        if (agency == null) throw new IOException(file + ": no agency record");
    }

    static String known(Map<String, ?> map, String id) {
        if (!map.containsKey(id)) throw new IllegalArgumentException("unknown id " + id);
        return id;
    }

    static double num(String s) { return Double.parseDouble(s); }

    static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** "DAYS HH:MM" relative to today, in epoch seconds. */
    static long relativeTime(String s) {
        String[] p = s.trim().split("\\s+");
        int m = minutes(p[1]);
        return LocalDate.now().plusDays(Integer.parseInt(p[0])).atTime(m / 60, m % 60)
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    // ---- HTTP -------------------------------------------------------------------------------------
    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = dispatch(ex);
        } catch (ApiError e) {
            status = e.status;
            body = obj("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = obj("error", String.valueOf(e));
        }
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    Object dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith(BASE)) throw new ApiError(404, "unknown path " + path);
        String[] seg = path.substring(BASE.length()).replaceAll("/+$", "").split("/");
        String method = ex.getRequestMethod();
        Set<String> allowed;
        if (seg[0].equals("subscriptions") && seg.length <= 2) allowed = seg.length == 1 ? Set.of("GET", "POST") : Set.of("PUT", "DELETE");
        else if (seg.length == 1 && GET_PATHS.contains(seg[0])) allowed = Set.of("GET");
        else throw new ApiError(404, "unknown path " + path);
        if (!allowed.contains(method)) throw new ApiError(405, method + " not allowed on " + path);

        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (q.get("api") == null) throw new ApiError(401, "missing api client id");
        if (!agency.equals(q.get("agency"))) throw new ApiError(400, "agency must be " + agency);
        long now = Instant.now().getEpochSecond();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return switch (seg[0]) {
            case "stops" -> stops.values().stream().map(TravelApiServer::stopJson).toList();
            case "stations" -> stations.values().stream().map(st -> obj("id", st.id(), "name", st.name(), "latitude", st.lat(),
                    "longitude", st.lon(), "stops", stopDetails(stopsOf(st.id()), now, new HashMap<>()))).toList();
            case "stop" -> stopAnswer(required(q, "id"), "true".equals(q.get("shapes")), now);
            case "route_directions" -> routeDirections(q.get("route_type"), now);
            case "route_direction" -> {
                Direction d = direction(required(q, "route_id"), required(q, "direction_id"));
                yield List.of(obj("route_direction", rdJson(d, upcoming(d, 0, now, 1), null, true),
                        "stops", d.stops().stream().map(TravelApiServer::stopJson).toList()));
            }
            case "vehicle_positions" -> vehiclePositions(q, now);
            case "trip" -> tripAnswer(required(q, "trip_id"), q.get("timestamp"));
            case "alerts" -> List.of(obj("alerts", alerts.values().stream()
                    .filter(a -> relativeTime(a.start()) <= now && now <= relativeTime(a.end()))
                    .map(this::alertJson).toList()));
            case "reset_password" -> {
                String uid = required(q, "uid");
                if (!accounts.contains(uid.toLowerCase(Locale.ROOT))) throw new ApiError(404, "unknown account " + uid);
                yield List.of(obj("message", "Password reset instructions have been sent to " + uid));
            }
            default -> subscriptions(method, seg.length > 1 ? seg[1] : null, body);
        };
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(400, "missing parameter " + name);
        return v;
    }

    static int integer(String value, String name) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad " + name + " " + value);
        }
    }

    Direction direction(String routeId, String dir) {
        Direction d = directions.get(routeId + "-" + integer(dir, "direction_id"));
        if (d == null) throw new ApiError(404, "unknown route direction " + routeId + "/" + dir);
        return d;
    }

    List<Direction> directionsThrough(Stop s) {
        return directions.values().stream().filter(d -> d.stops().contains(s)).toList();
    }

    /** The stop itself, or the stops of a station; 404 for an unknown id. */
    List<Stop> stopsOf(String id) {
        if (stops.containsKey(id)) return List.of(stops.get(id));
        if (stations.containsKey(id)) return stops.values().stream().filter(s -> id.equals(s.stationId())).toList();
        throw new ApiError(404, "unknown stop or station " + id);
    }

    /** Departures of today's and tomorrow's trips of d at its stop #index, now or later, at most limit. */
    static List<Object> upcoming(Direction d, int index, long now, int limit) {
        return Stream.concat(d.trips(LocalDate.now()).stream(), d.trips(LocalDate.now().plusDays(1)).stream())
                .filter(t -> t.departure(index) >= now).limit(limit)
                .map(t -> (Object) depJson(t, index)).toList();
    }

    // ---- endpoints --------------------------------------------------------------------------------
    Object stopAnswer(String id, boolean withShapes, long now) {
        Map<String, Object> shapes = new LinkedHashMap<>();
        List<Object> details = stopDetails(stopsOf(id), now, shapes);
        boolean isStop = stops.containsKey(id);
        return List.of(obj("stop", isStop ? details.get(0) : null, "stops", isStop ? List.of() : details,
                "shapes", withShapes ? new ArrayList<>(shapes.values()) : null));
    }

    /** The stops with their route directions and upcoming departures; shapes gains their shapes. */
    List<Object> stopDetails(List<Stop> list, long now, Map<String, Object> shapes) {
        List<Object> details = new ArrayList<>();
        for (Stop s : list) {
            Map<String, Object> stop = stopJson(s);
            List<Object> rds = new ArrayList<>();
            for (Direction d : directionsThrough(s)) {
                rds.add(rdJson(d, upcoming(d, d.stops().indexOf(s), now, UPCOMING), s, false));
                shapes.putIfAbsent(d.key(), shapeJson(d));
            }
            stop.put("route_directions", rds);
            details.add(stop);
        }
        return details;
    }

    Object routeDirections(String routeType, long now) {
        Integer type = routeType == null ? null : integer(routeType, "route_type");
        return directions.values().stream().filter(d -> type == null || d.route().type() == type)
                .map(d -> rdJson(d, upcoming(d, 0, now, 1), null, false)).toList();
    }

    Object vehiclePositions(Map<String, String> q, long now) {
        List<Direction> dirs;
        if (q.get("stop_id") != null) {
            Set<Direction> set = new LinkedHashSet<>();
            for (Stop s : stopsOf(q.get("stop_id"))) set.addAll(directionsThrough(s));
            dirs = new ArrayList<>(set);
        } else if (q.get("route_id") != null) {
            dirs = List.of(direction(q.get("route_id"), required(q, "direction_id")));
        } else {
            throw new ApiError(400, "missing parameter stop_id or route_id");
        }
        List<Object> vehicles = new ArrayList<>();
        Map<String, Object> at = new LinkedHashMap<>();
        LocalDate today = LocalDate.now();
        for (Direction d : dirs) {
            for (LocalDate day : List.of(today.minusDays(1), today)) { // yesterday's late trips may still run
                for (Trip t : d.trips(day)) {
                    long start = t.departure(0);
                    if (now < start || now > t.end()) continue;
                    long elapsed = now - start, step = d.between() * 60L;
                    int k = (int) Math.min(elapsed / step, d.stops().size() - 2);
                    double frac = (elapsed - k * step) / (double) step;
                    Stop a = d.stops().get(k), b = d.stops().get(k + 1);
                    boolean known = elapsed >= 60; // just started: location unknown, the app puts it at its stop
                    vehicles.add(obj("id", "V-" + t.id(), "trip_id", t.id(), "route_id", d.route().id(),
                            "direction_id", d.dir(), "stop_id", a.id(), "stop_name", a.name(),
                            "latitude", known ? between(a.lat(), b.lat(), frac) : null,
                            "longitude", known ? between(a.lon(), b.lon(), frac) : null));
                    at.putIfAbsent(a.id(), stopJson(a));
                }
            }
        }
        return List.of(obj("vehicle_positions", vehicles, "stops", new ArrayList<>(at.values())));
    }

    static double between(double from, double to, double frac) {
        return Math.round((from + (to - from) * frac) * 1e6) / 1e6;
    }

    Object tripAnswer(String tripId, String timestamp) {
        Matcher m = Pattern.compile("(.+)-(\\d+)-(\\d\\d)(\\d\\d)").matcher(tripId);
        Direction d = m.matches() ? directions.get(m.group(1) + "-" + m.group(2)) : null;
        int start = d == null ? -1 : Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
        if (d == null || start < d.first() || start > d.last() || (start - d.first()) % d.headway() != 0)
            throw new ApiError(404, "unknown trip " + tripId);
        LocalDate day = LocalDate.now();
        if (timestamp != null) {
            long ts;
            try {
                ts = Long.parseLong(timestamp);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad timestamp " + timestamp);
            }
            day = Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).toLocalDate();
            if (new Trip(d, start, day).departure(0) > ts) day = day.minusDays(1); // a run that crossed midnight
        }
        Trip t = new Trip(d, start, day);
        List<Object> deps = new ArrayList<>();
        for (int i = 0; i < d.stops().size(); i++) deps.add(depJson(t, i));
        return List.of(obj("trip", obj("id", t.id(), "route_id", d.route().id(), "direction_id", d.dir(),
                "departure_times", deps), "stops", d.stops().stream().map(TravelApiServer::stopJson).toList()));
    }

    Object subscriptions(String method, String id, String body) {
        synchronized (subscriptions) {
            switch (method) {
                case "GET":
                    return new ArrayList<>(subscriptions.values());
                case "DELETE":
                    if (subscriptions.remove(id) == null) throw new ApiError(404, "unknown subscription " + id);
                    return List.of();
                case "PUT":
                    if (!subscriptions.containsKey(id)) throw new ApiError(404, "unknown subscription " + id);
                    break;
                default: // POST: the id is given below
            }
            Map<String, String> f = parseFlatJson(body);
            String stopId = f.get("stop_id"), dir = f.get("direction_id");
            if (stopId == null || !stops.containsKey(stopId) && !stations.containsKey(stopId)) throw new ApiError(400, "missing or unknown stop_id");
            if (id == null) id = String.valueOf(nextSubscriptionId++);
            Map<String, Object> sub = obj("id", id, "stop_id", stopId, "route_id", f.get("route_id"), "direction_id", dir);
            subscriptions.put(id, sub);
            return List.of(sub);
        }
    }

    /** The string, number and literal fields of a flat JSON object, as strings (null values left out). */
    static Map<String, String> parseFlatJson(String body) {
        Map<String, String> f = new HashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+.\\w]+))").matcher(body);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            if (!"null".equals(v)) f.put(m.group(1), v);
        }
        return f;
    }

    // ---- JSON objects -----------------------------------------------------------------------------
    static Map<String, Object> stopJson(Stop s) {
        return obj("id", s.id(), "name", s.name(), "full_name", s.fullName(), "latitude", s.lat(),
                "longitude", s.lon(), "station_id", s.stationId());
    }

    static Map<String, Object> routeJson(Route r) {
        return obj("id", r.id(), "name", r.name(), "short_name", r.shortName(), "type", r.type());
    }

    static Map<String, Object> shapeJson(Direction d) {
        return obj("id", d.key(), "route_id", d.route().id(), "direction_id", d.dir(), "polyline", encodePolyline(d.stops()));
    }

    static Map<String, Object> depJson(Trip t, int index) {
        Direction d = t.d();
        return obj("trip_id", t.id(), "stop_id", d.stops().get(index).id(), "route_id", d.route().id(),
                "direction_id", d.dir(), "headsign", d.headsign(), "timestamp", t.departure(index));
    }

    static Map<String, Object> rdJson(Direction d, List<Object> departures, Stop forStop, boolean withShape) {
        return obj("route", routeJson(d.route()), "route_id", d.route().id(), "direction_id", d.dir(),
                "headsign", d.headsign(), "stop_ids", d.stops().stream().map(Stop::id).toList(),
                "shape", withShape ? shapeJson(d) : null, "departure_times", departures,
                "route_direction_stop", forStop == null ? null : stopJson(forStop));
    }

    Map<String, Object> alertJson(Alert a) {
        List<Object> selectors = new ArrayList<>();
        Set<String> routeIds = new LinkedHashSet<>(), stopIds = new LinkedHashSet<>();
        for (Selector s : a.selectors()) {
            selectors.add(obj("stop_id", s.stopId(), "route_id", s.routeId(), "direction_id", s.dir()));
            if (s.routeId() != null) routeIds.add(s.routeId());
            if (s.stopId() != null) stopIds.add(s.stopId());
        }
        return obj("id", a.id(), "cause", a.cause(), "description", a.description(),
                "time_ranges", List.of(obj("start", relativeTime(a.start()), "end", relativeTime(a.end()))),
                "routes", routeIds.stream().map(id -> routeJson(routes.get(id))).toList(),
                "entity_selectors", selectors,
                "stops", stopIds.stream().map(id -> stopJson(stops.get(id))).toList());
    }

    /** Google's encoded polyline algorithm format of the stops' coordinates, in order. */
    static String encodePolyline(List<Stop> points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLon = 0;
        for (Stop p : points) {
            long lat = Math.round(p.lat() * 1e5), lon = Math.round(p.lon() * 1e5);
            encodeValue(sb, lat - prevLat);
            encodeValue(sb, lon - prevLon);
            prevLat = lat;
            prevLon = lon;
        }
        return sb.toString();
    }

    static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }

    // ---- JSON output ------------------------------------------------------------------------------
    /** An ordered JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            sb.append(j);
        } else if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            sb.append(j);
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char ch : String.valueOf(o).toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }
}
