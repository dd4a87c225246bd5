/*
 * Checks how PathJSONParser turns a directions answer into routes, given as one list per route of
 * points, each point a map holding lat and lng as strings. One test gives a route whose leg has
 * two steps and expects the steps' points joined in order. The other gives a route with no legs
 * and expects its overview polyline to be used.
 */
package com.norvelia.models;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathJSONParserTest {

    // (38.5, -120.2), (40.7, -120.95), (43.252, -126.453) in the encoded polyline format
    private static final String THREE_POINTS = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    // (43.252, -126.453), (43.262, -126.45)
    private static final String TWO_POINTS = "_t~fGfzxbWo}@wQ";

    @Test
    public void joinsTheStepPolylinesOfEachRouteInDrivingOrder() throws Exception {
        JSONObject answer = new JSONObject("{\"status\":\"OK\",\"routes\":[{"
                + "\"overview_polyline\":{\"points\":\"??\"},"
                + "\"legs\":[{\"distance\":{\"text\":\"1 km\",\"value\":1000},\"steps\":["
                + "{\"polyline\":{\"points\":\"" + THREE_POINTS + "\"}},"
                + "{\"polyline\":{\"points\":\"" + TWO_POINTS + "\"}}]}]}]}");

        List<List<HashMap<String, String>>> routes = new PathJSONParser().parse(answer);

        // One route in, one path out.
        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        // Five points: the first step's three, then the second step's two. The point where the
        // steps meet appears twice, so the parser does not merge it. The overview polyline is not
        // added when steps exist.
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453},
                {43.252, -126.453}, {43.262, -126.45}};
        assertEquals(expected.length, path.size());
        for (int i = 0; i < expected.length; i++) {
            // Coordinates come back as strings, so they are parsed and compared within 1e-9.
            assertEquals(expected[i][0], Double.parseDouble(path.get(i).get("lat")), 1e-9);
            assertEquals(expected[i][1], Double.parseDouble(path.get(i).get("lng")), 1e-9);
        }
    }

    @Test
    public void drawsARouteWithoutStepsFromItsOverviewPolyline() throws Exception {
        // With legs empty there are no steps, so the whole path must come from overview_polyline.
        JSONObject answer = new JSONObject("{\"status\":\"OK\",\"routes\":[{"
                + "\"overview_polyline\":{\"points\":\"" + TWO_POINTS + "\"},\"legs\":[]}]}");

        List<List<HashMap<String, String>>> routes = new PathJSONParser().parse(answer);

        assertEquals(1, routes.size());
        assertEquals(2, routes.get(0).size());
        assertEquals(43.262, Double.parseDouble(routes.get(0).get(1).get("lat")), 1e-9);
        assertEquals(-126.45, Double.parseDouble(routes.get(0).get(1).get("lng")), 1e-9);
    }
}
