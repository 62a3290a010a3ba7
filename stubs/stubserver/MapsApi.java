/*
 * Stands in for Google's Geocoding and Directions web services as google-maps-services 2.2.0
 * calls them through a GeoApiContext whose base URL points here:
 * "/maps/api/geocode/json" (address with optional bounds, or latlng; language and key are
 * accepted and not checked) answers from the street addresses in cities.json, and
 * "/maps/api/directions/json" (origin and destination as "lat,lng") answers with a straight
 * walk between them at 5 km/h. Status is "OK", or "ZERO_RESULTS" when nothing matches.
 */
package stubserver;

import static stubserver.StubServer.latLng;
import static stubserver.StubServer.obj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MapsApi {
    /** Reverse geocoding offers addresses up to this far from the point, metres. */
    static final double REVERSE_RADIUS = 3000;
    static final int REVERSE_MAX = 3;
    static final double WALK_MPS = 5 / 3.6;

    private final CityData data;

    MapsApi(CityData data) { this.data = data; }

    boolean handle(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (path.equals("/maps/api/geocode/json")) {
            List<Object> results = new ArrayList<>();
            for (CityData.Address a : q.containsKey("latlng") ? nearest(q.get("latlng")) : matching(q.get("address"), q.get("bounds"))) {
                results.add(result(a));
            }
            StubServer.json(ex, obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
        } else if (path.equals("/maps/api/directions/json")) {
            double[] o = point(q.get("origin")), d = point(q.get("destination"));
            StubServer.json(ex, o == null || d == null ? obj("status", "ZERO_RESULTS", "routes", List.of())
                    : obj("status", "OK", "routes", List.of(walk(o, d))));
        } else {
            return false;
        }
        return true;
    }

    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[,\\s]+", " ").trim();
    }

    private String text(CityData.Address a) {
        String[] city = a.city.names.get("ua");
        return a.street + ", " + a.house + ", " + city[0] + ", " + city[2] + ", Україна";
    }

    /** Addresses whose text contains the query; those inside the bounds, if given, first. */
    private List<CityData.Address> matching(String address, String bounds) {
        List<CityData.Address> found = new ArrayList<>();
        if (address == null || norm(address).isEmpty()) return found;
        for (CityData.City c : data.cities) {
            for (CityData.Address a : c.addresses) if (norm(text(a)).contains(norm(address))) found.add(a);
        }
        String[] box = bounds == null ? new String[0] : bounds.split("\\|");
        double[] sw = box.length == 2 ? point(box[0]) : null, ne = box.length == 2 ? point(box[1]) : null;
        if (sw != null && ne != null) {
            found.sort(Comparator.comparing(a -> !(a.lat >= sw[0] && a.lat <= ne[0] && a.lng >= sw[1] && a.lng <= ne[1])));
        }
        return found;
    }

    private List<CityData.Address> nearest(String latlng) {
        double[] p = point(latlng);
        List<CityData.Address> found = new ArrayList<>();
        if (p == null) return found;
        for (CityData.City c : data.cities) {
            for (CityData.Address a : c.addresses) if (CityData.meters(p[0], p[1], a.lat, a.lng) <= REVERSE_RADIUS) found.add(a);
        }
        found.sort(Comparator.comparingDouble(a -> CityData.meters(p[0], p[1], a.lat, a.lng)));
        return found.subList(0, Math.min(REVERSE_MAX, found.size()));
    }

    private Map<String, Object> result(CityData.Address a) {
        String city = a.city.names.get("ua")[0];
        return obj("address_components", List.of(
                        obj("long_name", a.house, "short_name", a.house, "types", List.of("street_number")),
                        obj("long_name", a.street, "short_name", a.street, "types", List.of("route")),
                        obj("long_name", city, "short_name", city, "types", List.of("locality", "political"))),
                "formatted_address", text(a),
                "geometry", obj("location", latLng(a.lat, a.lng), "location_type", "ROOFTOP"),
                "place_id", "stub-" + a.city.id + "-" + Integer.toHexString(text(a).hashCode()),
                "types", List.of("street_address"));
    }

    private static double[] point(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> walk(double[] o, double[] d) {
        long meters = Math.round(CityData.meters(o, d));
        long seconds = Math.round(meters / WALK_MPS);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        Map<String, Object> distance = obj("value", meters, "text", meters < 1000 ? meters + " m" : String.format(Locale.ROOT, "%.1f km", meters / 1000.0));
        Map<String, Object> duration = obj("value", seconds, "text", minutes + (minutes == 1 ? " min" : " mins"));
        Map<String, Object> line = obj("points", encode(o, d));
        Map<String, Object> step = obj("html_instructions", "Walk", "distance", distance, "duration", duration,
                "start_location", latLng(o[0], o[1]), "end_location", latLng(d[0], d[1]), "polyline", line, "travel_mode", "WALKING");
        Map<String, Object> leg = obj("distance", distance, "duration", duration,
                "start_location", latLng(o[0], o[1]), "end_location", latLng(d[0], d[1]), "steps", List.of(step));
        return obj("summary", "", "legs", List.of(leg), "overview_polyline", line,
                "bounds", obj("northeast", latLng(Math.max(o[0], d[0]), Math.max(o[1], d[1])),
                        "southwest", latLng(Math.min(o[0], d[0]), Math.min(o[1], d[1]))));
    }

    /** The standard encoded polyline: per coordinate the delta in 1e-5 degrees, zigzag, 5-bit chunks + 63. */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[] {lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
