/*
 * Stands in for the transit data server (HTTPHelper's URL_DOZOR_CITY): the session page "/",
 * the city lists "/ru/cities" and "/ua/cities", the icons "/img/<city>_xdpi.png" and
 * "/img/<city>_marker_<i>.png", and "/data?t=1..4" (routes, vehicles, arrivals, trip search)
 * for the city named by the gts.web.city cookie. Replies of t=1..3 are one JSON body holding
 * both "hash" and "data", as HTTPHelper parses the same text twice.
 */
package stubserver;

import static stubserver.StubServer.hash;
import static stubserver.StubServer.json;
import static stubserver.StubServer.latLng;
import static stubserver.StubServer.obj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TransitApi {
    /** Farthest walk to or from a stop that the trip search offers, metres. */
    static final double MAX_WALK = 1000;
    /** Farthest walk between the two stops of a change, metres. */
    static final double MAX_CHANGE_WALK = 300;
    static final int MAX_TRIPS = 5;

    private static final Pattern ICON = Pattern.compile("/img/(.+?)_(xdpi|marker_(\\d+))\\.png");
    private final CityData data;

    TransitApi(CityData data) { this.data = data; }

    boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/")) {
            StubServer.send(ex, 200, "text/html; charset=UTF-8", "<html><body>transit stub</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ru/cities") || path.equals("/ua/cities")) {
            json(ex, cities(path.substring(1, 3)));
        } else if (path.equals("/data")) {
            Map<String, String> q = StubServer.query(ex);
            CityData.City city = data.city(String.valueOf(StubServer.cookie(ex, "gts.web.city")));
            String t = q.getOrDefault("t", ""), p = q.getOrDefault("p", "");
            if (t.equals("1")) json(ex, routesReply(city, q.get("h")));
            else if (t.equals("2")) json(ex, withHash(devices(city, ints(p))));
            else if (t.equals("3")) json(ex, withHash(arrivals(city, ints(p))));
            else if (t.equals("4")) json(ex, obj("data", search(city, p)));
            else return false;
        } else {
            Matcher m = ICON.matcher(path);
            if (!m.matches() || data.city(m.group(1)) == null) return false;
            CityData.City city = data.city(m.group(1));
            if (m.group(3) == null) {
                StubServer.sendPng(ex, StubServer.png(96, 96, StubServer.color(city.color), 0));
            } else {
                int i = Integer.parseInt(m.group(3));
                if (i >= city.layers.size()) return false;
                StubServer.sendPng(ex, StubServer.png(32, 32, StubServer.color(city.layers.get(i).color), 1));
            }
        }
        return true;
    }

    private List<Object> cities(String lang) {
        List<Object> list = new ArrayList<>();
        for (CityData.City c : data.cities) {
            String[] n = c.names.get(lang);
            List<Object> markers = new ArrayList<>();
            for (CityData.Layer l : c.layers) {
                List<Object> places = new ArrayList<>();
                for (CityData.Place p : l.list) places.add(obj("info", p.info, "latLng", latLng(p.lat, p.lng)));
                markers.add(obj("info", l.info[lang.equals("ru") ? 0 : 1], "list", places));
            }
            list.add(obj("id", c.id, "name0", n[0], "name1", n[1], "region", n[2], "latLng", latLng(c.lat, c.lng), "markers", markers));
        }
        return list;
    }

    private static Map<String, Object> withHash(Object data) {
        return obj("hash", hash(data), "data", data);
    }

    /** t=1. An h equal to the current hash gets the hash alone, which the app takes as "unchanged". */
    private Map<String, Object> routesReply(CityData.City city, String h) {
        if (city == null) return obj("hash", 0, "data", List.of());
        List<Object> routes = new ArrayList<>();
        for (CityData.Route r : city.routes) routes.add(route(city, r));
        int hash = hash(routes);
        return String.valueOf(hash).equals(h) ? obj("hash", hash) : obj("hash", hash, "data", routes);
    }

    private static Map<String, Object> route(CityData.City city, CityData.Route r) {
        List<Object> zones = new ArrayList<>();
        for (int[] s : r.stops) {
            CityData.Stop st = city.stop(s[0]);
            zones.add(obj("id", st.id, "name", st.name, "center", latLng(st.lat, st.lng), "point", latLng(st.lat, st.lng)));
        }
        List<Object> points = new ArrayList<>();
        for (double[] p : r.pts) points.add(latLng(p[0], p[1]));
        String[] first = city.stop(r.stops.get(0)[0]).name, last = city.stop(r.stops.get(r.stops.size() - 1)[0]).name;
        return obj("id", r.id, "shortName", r.shortName,
                "name", new String[] {first[0] + " - " + last[0], first[1] + " - " + last[1]},
                "info", "{" + r.type + "}", "price", r.price, "outLineColor", r.color,
                "zones", zones, "lines", List.of(obj("points", points)));
    }

    private static double now() { return System.currentTimeMillis() / 1000.0; }

    /** t=2: every requested route of the city, with its vehicles where they are now. */
    private static List<Object> devices(CityData.City city, List<Integer> routeIds) {
        List<Object> list = new ArrayList<>();
        if (city == null) return list;
        double now = now();
        for (int id : routeIds) {
            CityData.Route r = city.route(id);
            if (r == null) continue;
            List<Object> devices = new ArrayList<>();
            for (CityData.Vehicle v : r.vehicles) {
                double[] fix = CityData.fix(r, CityData.cyclePos(r, v, now));
                devices.add(obj("id", v.id, "location", latLng(fix[0], fix[1]), "speed", (int) Math.round(r.kmh),
                        "azimuth", (int) Math.round(fix[2]) % 360, "govNumber", v.gov,
                        "disabled", v.flags.contains("d"), "rad", v.flags.contains("r"),
                        "snf", v.flags.contains("s"), "bic", v.flags.contains("b")));
            }
            list.add(obj("routeId", r.id, "devices", devices));
        }
        return list;
    }

    /**
     * t=3: each vehicle of each route calling at the requested stops, with the minutes until it
     * gets there. a1 holds types {1},{4},{5},{6}, a2 type {2}, a3 type {3}, as the arrival
     * tables of the app are picked; each list runs soonest first.
     */
    private static Map<String, Object> arrivals(CityData.City city, List<Integer> stopIds) {
        List<List<int[]>> tables = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        if (city != null) {
            double now = now();
            for (CityData.Route r : city.routes) {
                for (CityData.Vehicle v : r.vehicles) {
                    double u = CityData.cyclePos(r, v, now), best = Double.MAX_VALUE;
                    for (int[] s : r.stops) if (stopIds.contains(s[0])) best = Math.min(best, CityData.metersTo(r, u, s[1]));
                    if (best == Double.MAX_VALUE) continue;
                    int table = r.type == 2 ? 1 : r.type == 3 ? 2 : 0;
                    tables.get(table).add(new int[] {r.id, v.id, (int) Math.ceil(best / r.mps() / 60)});
                }
            }
        }
        Map<String, Object> out = obj();
        for (int i = 0; i < 3; i++) {
            List<int[]> t = tables.get(i);
            t.sort(Comparator.comparingInt(a -> a[2]));
            List<Object> rows = new ArrayList<>();
            for (int[] a : t) rows.add(obj("routeId", a[0], "deviceId", a[1], "time", a[2]));
            out.put("a" + (i + 1), rows);
        }
        return out;
    }

    /**
     * t=4, p = latA,lngA,latB,lngB,flags where flags are five 0/1 digits ("1-0-1-0-0"), the
     * i-th for routes of type {i+1}. Each route of a flagged type is boarded at its stop nearest
     * A and left at its stop nearest B; where no route serves both within a walk, trips with one
     * change between two routes at the same stop or at stops a short walk apart are offered.
     */
    private static List<Object> search(CityData.City city, String p) {
        List<Object> out = new ArrayList<>();
        String[] parts = p.split(",", 5);
        if (city == null || parts.length < 4) return out;
        double[] a, b;
        try {
            a = new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            b = new double[] {Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim())};
        } catch (NumberFormatException e) {
            return out;
        }
        String flags = parts.length > 4 ? parts[4].replaceAll("[^01]", "") : "";
        List<CityData.Route> routes = new ArrayList<>();
        for (CityData.Route r : city.routes) {
            if (r.type >= 1 && (r.type > flags.length() || flags.charAt(r.type - 1) == '1')) routes.add(r);
        }
        List<Trip> trips = new ArrayList<>();
        for (CityData.Route r : routes) {
            int[] s = nearest(r, a), e = nearest(r, b);
            if (s[0] == e[0] || walk(r, s, a) > MAX_WALK || walk(r, e, b) > MAX_WALK) continue;
            trips.add(new Trip(a, b, r, s, e, null, null, null));
        }
        if (trips.isEmpty()) {
            for (CityData.Route r1 : routes) {
                int[] s = nearest(r1, a);
                if (walk(r1, s, a) > MAX_WALK) continue;
                for (CityData.Route r2 : routes) {
                    int[] e = nearest(r2, b);
                    if (r2 == r1 || walk(r2, e, b) > MAX_WALK) continue;
                    Trip best = null;
                    for (int[] x : r1.stops) {
                        for (int[] y : r2.stops) {
                            if (x[0] == s[0] || y[0] == e[0]) continue;
                            if (CityData.meters(r1.pts.get(x[1]), r2.pts.get(y[1])) > MAX_CHANGE_WALK) continue;
                            Trip t = new Trip(a, b, r1, s, x, r2, y, e);
                            if (best == null || t.seconds < best.seconds) best = t;
                        }
                    }
                    if (best != null) trips.add(best);
                }
            }
        }
        trips.sort(Comparator.comparingDouble(t -> t.seconds));
        for (int i = 0; i < trips.size() && i < MAX_TRIPS; i++) out.add(trips.get(i).json(i));
        return out;
    }

    private static int[] nearest(CityData.Route r, double[] point) {
        int[] best = r.stops.get(0);
        for (int[] s : r.stops) if (walk(r, s, point) < walk(r, best, point)) best = s;
        return best;
    }

    private static double walk(CityData.Route r, int[] stop, double[] point) {
        return CityData.meters(r.pts.get(stop[1]), point);
    }

    /** The vertices ridden between two stops of a route, in riding order. */
    private static List<double[]> ride(CityData.Route r, int[] from, int[] to) {
        List<double[]> pts = new ArrayList<>();
        int step = to[1] >= from[1] ? 1 : -1;
        for (int i = from[1]; i != to[1] + step; i += step) pts.add(r.pts.get(i));
        return pts;
    }

    /** One trip: route r1 from stop s to stop x, and for a change, route r2 from stop y to stop e. */
    private static final class Trip {
        final double[] a, b;
        final CityData.Route r1, r2;
        final int[] s, x, y, e;
        final double rideMeters, seconds;  // seconds: walking at 5 km/h plus riding at route speed

        Trip(double[] a, double[] b, CityData.Route r1, int[] s, int[] x, CityData.Route r2, int[] y, int[] e) {
            this.a = a; this.b = b; this.r1 = r1; this.s = s; this.x = x; this.r2 = r2; this.y = y; this.e = e;
            double ride1 = Math.abs(r1.cum[x[1]] - r1.cum[s[1]]), ride2 = 0, walked = walk(r1, s, a);
            if (r2 != null) {
                ride2 = Math.abs(r2.cum[e[1]] - r2.cum[y[1]]);
                walked += CityData.meters(r1.pts.get(x[1]), r2.pts.get(y[1])) + walk(r2, e, b);
            } else {
                walked += walk(r1, x, b);
            }
            rideMeters = ride1 + ride2;
            seconds = walked / MapsApi.WALK_MPS + ride1 / r1.mps() + (r2 == null ? 0 : ride2 / r2.mps());
        }

        Map<String, Object> json(int index) {
            CityData.Route last = r2 == null ? r1 : r2;
            int[] end = r2 == null ? x : e;
            List<Object> pts = new ArrayList<>();
            for (double[] p : ride(r1, s, x)) pts.add(latLng(p[0], p[1]));
            if (r2 != null) for (double[] p : ride(r2, y, e)) pts.add(latLng(p[0], p[1]));
            return obj("idx", index, "st", false,
                    "zIS", s[0], "zIE", end[0], "rIS", r1.id, "rIE", last.id,
                    "trs", r2 == null ? null : List.of(r1.id, r2.id),
                    "tzs", r2 == null ? null : List.of(x[0], y[0]),
                    "ptS", latLng(a[0], a[1]), "ptE", latLng(b[0], b[1]),
                    "d", Math.round(rideMeters), "dS", Math.round(walk(r1, s, a)), "dE", Math.round(walk(last, end, b)),
                    "pts", pts);
        }
    }

    private static List<Integer> ints(String csv) {
        List<Integer> list = new ArrayList<>();
        for (String s : csv.split(",")) {
            try {
                list.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException ignored) {
                // empty pieces such as the trailing comma of "3,7," carry no id
            }
        }
        return list;
    }
}
