package com.norvelia.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns a directions answer into the points of its routes: one list per route, each point a map
 * with "lat" and "lng" as decimal text, in driving order.
 */
public class PathJSONParser {

    /**
     * Each route is made of the encoded polylines of all its steps, leg after leg; a route that
     * has no steps is drawn from its overview polyline. Parsing stops at the first malformed part
     * and the routes read until then are returned, so the result is never null.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        try {
            // optJSONArray gives null for a missing or non-array key, so an answer without routes
            // returns an empty list instead of throwing.
            JSONArray jRoutes = jObject.optJSONArray("routes");
            if (jRoutes == null) {
                return routes;
            }
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONObject jRoute = jRoutes.getJSONObject(i);
                List<HashMap<String, String>> path = new ArrayList<>();
                JSONArray jLegs = jRoute.optJSONArray("legs");
                // A missing legs or steps array is skipped, not treated as an error. Such a route
                // then falls back to its overview polyline.
                for (int j = 0; jLegs != null && j < jLegs.length(); j++) {
                    JSONArray jSteps = jLegs.getJSONObject(j).optJSONArray("steps");
                    for (int k = 0; jSteps != null && k < jSteps.length(); k++) {
                        // A step without polyline.points throws here. The catch keeps the routes
                        // already added, but this route is dropped, because routes.add is not
                        // reached.
                        String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                        addPoints(path, decodePoly(polyline));
                    }
                }
                // Steps and overview cover the same road, so using both would draw it twice.
                if (path.isEmpty() && jRoute.has("overview_polyline")) {
                    addPoints(path, decodePoly(jRoute.getJSONObject("overview_polyline").getString("points")));
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routes;
    }

    private void addPoints(List<HashMap<String, String>> path, List<double[]> points) {
        for (double[] point : points) {
            HashMap<String, String> hm = new HashMap<>();
            // Double.toString gives text such as "38.5", which the readers of "lat" and "lng"
            // parse back.
            hm.put("lat", Double.toString(point[0]));
            hm.put("lng", Double.toString(point[1]));
            path.add(hm);
        }
    }

    /**
     * Decodes an encoded polyline: each coordinate is the difference to the previous point, in
     * units of 1e-5 degree, zig-zag signed and written as 5-bit chunks offset by 63, low chunk
     * first, with 0x20 marking that another chunk follows.
     */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Example: '_' (95) gives 32, which is chunk 0 with the continue bit set. '?' (63)
                // gives 0, a zero difference.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            // Zig-zag: result 3 gives ~1 = -2, and result 4 gives 2. Adding the difference keeps
            // lat a running total.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            if (index >= len) {
                // a latitude without its longitude: the text was cut short
                break;
            }

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // Example: 3850000 / 1E5 = 38.5 degrees.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}
