/*
 * Replacement of the app's back end: the Google map web services that the app calls (place
 * autocomplete and details, geocode and reverse geocode, directions, distance matrix), in Google's
 * JSON shape, answered from the place list shipped in places.json. Distances are haversine along a
 * two-leg (north-south, then east-west) road path between the coordinates.
 */
package replacementserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers map web-service requests (place autocomplete and details, geocoding both ways,
 * directions and distance matrix) from a fixed list of places loaded once in the constructor. Each
 * place gets the id "NVP" plus 1000 plus its list index. handle picks the service from the path
 * after /maps/api/ and returns the JSON text, or null for an unknown service. Points are resolved
 * through locate and ranked by match. Every distance follows a two-leg path, north or south first
 * and then east or west, timed at a fixed 24 km/h.
 */
class GoogleServices {

    /** Average city driving speed used for durations, in metres per second (24 km/h). */
    static final double SPEED = 24000 / 3600.0;

    static class Place {
        String id, name, area;
        double lat, lng;
        String address;
    }

    final JsonObject data;
    final List<Place> places = new ArrayList<>();

    GoogleServices() {
        data = loadData();
        String city = data.get("city").getAsString();
        JsonArray list = data.getAsJsonArray("places");
        for (int i = 0; i < list.size(); i++) {
            JsonArray a = list.get(i).getAsJsonArray();
            Place p = new Place();
            p.id = "NVP" + (1000 + i);
            p.name = a.get(0).getAsString();
            p.area = a.get(1).getAsString();
            p.lat = a.get(2).getAsDouble();
            p.lng = a.get(3).getAsDouble();
            p.address = p.name + ", " + p.area + ", " + city;
            places.add(p);
        }
    }

    /** places.json from the class path, else from the norvelia.places file, else from stubs/. */
    static JsonObject loadData() {
        try {
            InputStream in = GoogleServices.class.getResourceAsStream("places.json");
            if (in == null) {
                File f = new File(System.getProperty("norvelia.places", "stubs/replacementserver/places.json"));
                if (!f.exists()) {
                    f = new File(new File(GoogleServices.class.getProtectionDomain().getCodeSource()
                            .getLocation().toURI()).getParentFile().getParentFile(), "stubs/replacementserver/places.json");
                }
                in = Files.newInputStream(f.toPath());
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("places.json not found (set -Dnorvelia.places=FILE)", e);
        }
    }

    // ---------------------------------------------------------------- geometry

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Road distance in metres: north-south to the destination's latitude, then east-west. */
    static double roadMeters(double lat1, double lng1, double lat2, double lng2) {
        // Unlike Google's routing, which follows the real road network, this adds two great-circle
        // legs. A point 1 km north and 1 km east therefore gives about 2000 m, not the 1414 m
        // straight line.
        return haversine(lat1, lng1, lat2, lng1) + haversine(lat2, lng1, lat2, lng2);
    }

    static double roadSeconds(double meters) {
        // Unlike Google, whose durations depend on roads and traffic, this uses one fixed speed,
        // so 2000 m always gives 300 s.
        return meters / SPEED;
    }

    /** Points of the road path, one about every 100 m. */
    static List<double[]> path(double lat1, double lng1, double lat2, double lng2) {
        List<double[]> pts = new ArrayList<>();
        leg(pts, lat1, lng1, lat2, lng1);
        leg(pts, lat2, lng1, lat2, lng2);
        pts.add(new double[]{lat2, lng2});
        return pts;
    }

    private static void leg(List<double[]> pts, double lat1, double lng1, double lat2, double lng2) {
        int n = Math.max(1, (int) (haversine(lat1, lng1, lat2, lng2) / 100));
        for (int i = 0; i < n; i++) {
            pts.add(new double[]{lat1 + (lat2 - lat1) * i / n, lng1 + (lng2 - lng1) * i / n});
        }
    }

    /** Google's encoded polyline algorithm. */
    static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - pLat);
            encodeValue(sb, lng - pLng);
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : places) {
            if (best == null || haversine(lat, lng, p.lat, p.lng) < haversine(lat, lng, best.lat, best.lng)) {
                best = p;
            }
        }
        return best;
    }

    Place byId(String id) {
        for (Place p : places) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /** An address near the point: the nearest listed place, or "Near" it when further than 300 m. */
    String addressOf(double lat, double lng) {
        Place p = nearest(lat, lng);
        return haversine(lat, lng, p.lat, p.lng) < 300 ? p.address : "Near " + p.address;
    }

    /** "lat,lng", "place_id:ID" or a place name; null when nothing matches. */
    double[] locate(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        if (s.startsWith("place_id:")) {
            Place p = byId(s.substring(9));
            return p == null ? null : new double[]{p.lat, p.lng};
        }
        String[] ll = s.split(",");
        if (ll.length == 2) {
            try {
                return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
            } catch (NumberFormatException ignored) {
            }
        }
        List<Place> m = match(s, Double.NaN, Double.NaN);
        return m.isEmpty() ? null : new double[]{m.get(0).lat, m.get(0).lng};
    }

    // ---------------------------------------------------------------- matching

    /**
     * Places whose name or address hold every word of the input, best first: the name starting with
     * the input, then a name word starting with it, then anywhere; ties nearest to the bias point.
     */
    List<Place> match(String input, final double biasLat, final double biasLng) {
        final String in = input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").trim().replaceAll(" +", " ");
        List<Place> out = new ArrayList<>();
        if (in.isEmpty()) return out;
        final java.util.HashMap<Place, Integer> score = new java.util.HashMap<>();
        for (Place p : places) {
            String name = p.name.toLowerCase(Locale.ROOT), addr = p.address.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : in.split(" ")) {
                if (!(" " + addr.replaceAll("[^a-z0-9 ]", " ")).contains(" " + w)) all = false;
            }
            if (!all) continue;
            int s = name.startsWith(in) ? 3 : (" " + name).contains(" " + in) ? 2 : name.contains(in) ? 1 : 0;
            score.put(p, s);
            out.add(p);
        }
        Collections.sort(out, (a, b) -> {
            int c = score.get(b) - score.get(a);
            if (c != 0 || Double.isNaN(biasLat)) return c != 0 ? c : a.name.compareTo(b.name);
            return Double.compare(haversine(biasLat, biasLng, a.lat, a.lng), haversine(biasLat, biasLng, b.lat, b.lng));
        });
        return out;
    }

    // ---------------------------------------------------------------- web services

    /** Answers a request under <base>/maps/api/; sub is the part after that, e.g. "geocode/json". */
    String handle(String sub, Map<String, String> q) {
        JsonObject r;
        switch (sub) {
            case "place/autocomplete/json": r = autocomplete(q); break;
            case "place/details/json": r = details(q); break;
            case "geocode/json": r = geocode(q); break;
            case "directions/json": r = directions(q); break;
            case "distancematrix/json": r = distanceMatrix(q); break;
            default: return null;
        }
        return r.toString();
    }

    private JsonObject autocomplete(Map<String, String> q) {
        JsonObject r = new JsonObject();
        JsonArray preds = new JsonArray();
        r.add("predictions", preds);
        String input = q.get("input");
        if (input == null || input.trim().isEmpty()) {
            r.addProperty("status", "INVALID_REQUEST");
            return r;
        }
        // Only input and location are read, so Google's radius, types and components filters have
        // no effect here. Predictions come only from the shipped place list.
        double[] bias = q.containsKey("location") ? locate(q.get("location")) : null;
        List<Place> m = match(input, bias == null ? Double.NaN : bias[0], bias == null ? Double.NaN : bias[1]);
        for (Place p : m.subList(0, Math.min(5, m.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("description", p.address);
            o.addProperty("place_id", p.id);
            JsonObject sf = new JsonObject();
            sf.addProperty("main_text", p.name);
            sf.addProperty("secondary_text", p.address.substring(p.name.length() + 2));
            o.add("structured_formatting", sf);
            JsonArray ms = new JsonArray();
            int at = p.address.toLowerCase(Locale.ROOT).indexOf(input.trim().toLowerCase(Locale.ROOT));
            if (at >= 0) {
                JsonObject sub = new JsonObject();
                sub.addProperty("offset", at);
                sub.addProperty("length", input.trim().length());
                ms.add(sub);
            }
            o.add("matched_substrings", ms);
            o.add("types", types());
            preds.add(o);
        }
        r.addProperty("status", preds.size() == 0 ? "ZERO_RESULTS" : "OK");
        return r;
    }

    private static JsonArray types() {
        JsonArray t = new JsonArray();
        t.add("point_of_interest");
        t.add("establishment");
        return t;
    }

    /**
     * These results carry no address_components, which Google's geocoding results do include.
     */
    private JsonObject placeResult(Place p, double lat, double lng, String address) {
        JsonObject o = new JsonObject();
        o.addProperty("formatted_address", address);
        o.addProperty("place_id", p.id);
        if (p.lat == lat && p.lng == lng) o.addProperty("name", p.name);
        o.addProperty("vicinity", p.area);
        JsonObject geo = new JsonObject();
        geo.add("location", latLng(lat, lng));
        geo.addProperty("location_type", "ROOFTOP");
        JsonObject vp = new JsonObject();
        vp.add("northeast", latLng(lat + 0.0013, lng + 0.0013));
        vp.add("southwest", latLng(lat - 0.0013, lng - 0.0013));
        geo.add("viewport", vp);
        o.add("geometry", geo);
        o.add("types", types());
        return o;
    }

    private JsonObject details(Map<String, String> q) {
        JsonObject r = new JsonObject();
        Place p = byId(q.containsKey("place_id") ? q.get("place_id") : String.valueOf(q.get("placeid")));
        if (p == null) {
            r.addProperty("status", q.containsKey("place_id") || q.containsKey("placeid") ? "NOT_FOUND" : "INVALID_REQUEST");
        } else {
            r.add("result", placeResult(p, p.lat, p.lng, p.address));
            r.addProperty("status", "OK");
        }
        return r;
    }

    private JsonObject geocode(Map<String, String> q) {
        JsonObject r = new JsonObject();
        JsonArray res = new JsonArray();
        r.add("results", res);
        if (q.containsKey("place_id")) {
            Place p = byId(q.get("place_id"));
            if (p != null) res.add(placeResult(p, p.lat, p.lng, p.address));
        } else if (q.containsKey("latlng")) {
            double[] ll = locate(q.get("latlng"));
            if (ll == null) {
                r.addProperty("status", "INVALID_REQUEST");
                return r;
            }
            // The point itself first, named after its nearest place, then the nearest places.
            res.add(placeResult(nearest(ll[0], ll[1]), ll[0], ll[1], addressOf(ll[0], ll[1])));
            List<Place> byDist = new ArrayList<>(places);
            Collections.sort(byDist, (a, b) -> Double.compare(haversine(ll[0], ll[1], a.lat, a.lng), haversine(ll[0], ll[1], b.lat, b.lng)));
            for (Place p : byDist.subList(0, 3)) res.add(placeResult(p, p.lat, p.lng, p.address));
        } else if (q.containsKey("address")) {
            // Only listed places whose address holds every word of the input are found. Any other
            // address gives ZERO_RESULTS, where Google would geocode it.
            for (Place p : match(q.get("address"), Double.NaN, Double.NaN)) res.add(placeResult(p, p.lat, p.lng, p.address));
        } else {
            r.addProperty("status", "INVALID_REQUEST");
            return r;
        }
        r.addProperty("status", res.size() == 0 ? "ZERO_RESULTS" : "OK");
        return r;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    static JsonObject distance(double m) {
        return textValue(m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000), Math.round(m));
    }

    static JsonObject duration(double s) {
        long min = Math.max(1, Math.round(s / 60));
        String t = min < 60 ? min + (min == 1 ? " min" : " mins")
                : (min / 60) + (min / 60 == 1 ? " hour " : " hours ") + (min % 60) + " mins";
        return textValue(t, Math.round(s));
    }

    private JsonObject step(double[] a, double[] b, String instruction) {
        JsonObject s = new JsonObject();
        double m = haversine(a[0], a[1], b[0], b[1]);
        s.add("distance", distance(m));
        s.add("duration", duration(roadSeconds(m)));
        s.add("start_location", latLng(a[0], a[1]));
        s.add("end_location", latLng(b[0], b[1]));
        s.addProperty("html_instructions", instruction);
        JsonObject pl = new JsonObject();
        pl.addProperty("points", encode(path(a[0], a[1], b[0], b[1])));
        s.add("polyline", pl);
        s.addProperty("travel_mode", "DRIVING");
        return s;
    }

    private JsonObject directions(Map<String, String> q) {
        JsonObject r = new JsonObject();
        JsonArray routes = new JsonArray();
        r.add("routes", routes);
        // Only origin and destination are read, so mode, waypoints and alternatives are ignored,
        // unlike the Google service. The answer always has one route with one leg of two steps
        // marked DRIVING.
        double[] o = locate(q.get("origin")), d = locate(q.get("destination"));
        if (o == null || d == null) {
            r.addProperty("status", q.get("origin") == null || q.get("destination") == null ? "INVALID_REQUEST" : "NOT_FOUND");
            return r;
        }
        double[] corner = {d[0], o[1]};
        double m = roadMeters(o[0], o[1], d[0], d[1]);
        JsonObject leg = new JsonObject();
        leg.add("distance", distance(m));
        leg.add("duration", duration(roadSeconds(m)));
        leg.addProperty("start_address", addressOf(o[0], o[1]));
        leg.addProperty("end_address", addressOf(d[0], d[1]));
        leg.add("start_location", latLng(o[0], o[1]));
        leg.add("end_location", latLng(d[0], d[1]));
        JsonArray steps = new JsonArray();
        steps.add(step(o, corner, "Head <b>" + (d[0] >= o[0] ? "north" : "south") + "</b>"));
        steps.add(step(corner, d, "Turn <b>" + ((d[1] >= o[1]) == (d[0] >= o[0]) ? "right" : "left")
                + "</b> toward <b>" + nearest(d[0], d[1]).name + "</b>"));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", latLng(Math.max(o[0], d[0]), Math.max(o[1], d[1])));
        bounds.add("southwest", latLng(Math.min(o[0], d[0]), Math.min(o[1], d[1])));
        route.add("bounds", bounds);
        route.add("legs", legs);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encode(path(o[0], o[1], d[0], d[1])));
        route.add("overview_polyline", overview);
        route.addProperty("summary", nearest(corner[0], corner[1]).area);
        route.add("warnings", new JsonArray());
        route.add("waypoint_order", new JsonArray());
        routes.add(route);
        r.addProperty("status", "OK");
        return r;
    }

    private JsonObject distanceMatrix(Map<String, String> q) {
        JsonObject r = new JsonObject();
        if (q.get("origins") == null || q.get("destinations") == null) {
            r.addProperty("status", "INVALID_REQUEST");
            return r;
        }
        String[] os = q.get("origins").split("\\|"), ds = q.get("destinations").split("\\|");
        JsonArray oa = new JsonArray(), da = new JsonArray(), rows = new JsonArray();
        for (String d : ds) {
            double[] ll = locate(d);
            da.add(ll == null ? d : addressOf(ll[0], ll[1]));
        }
        for (String os1 : os) {
            double[] o = locate(os1);
            oa.add(o == null ? os1 : addressOf(o[0], o[1]));
            JsonArray els = new JsonArray();
            for (String ds1 : ds) {
                double[] d = locate(ds1);
                JsonObject e = new JsonObject();
                if (o == null || d == null) {
                    e.addProperty("status", "NOT_FOUND");
                } else {
                    double m = roadMeters(o[0], o[1], d[0], d[1]);
                    e.add("distance", distance(m));
                    e.add("duration", duration(roadSeconds(m)));
                    e.addProperty("status", "OK");
                }
                els.add(e);
            }
            JsonObject row = new JsonObject();
            row.add("elements", els);
            rows.add(row);
        }
        r.add("destination_addresses", da);
        r.add("origin_addresses", oa);
        r.add("rows", rows);
        r.addProperty("status", "OK");
        return r;
    }

    JsonElement statesAndCities() {
        return data.get("states");
    }
}
