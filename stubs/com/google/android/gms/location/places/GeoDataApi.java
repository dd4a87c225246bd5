// Stand-in for Google Places' GeoDataApi (com.google.android.gms.location.places.GeoDataApi).
// Google's place server cannot be had, so this asks the replacement server's place endpoints,
// which keep Google's web-service paths and JSON under the base URL given by the system property
// "norvelia.server" (default http://127.0.0.1:8089):
//   <base>/maps/api/place/autocomplete/json?input=..[&location=lat,lng&radius=m]
//       -> status, predictions[].description/place_id/structured_formatting/matched_substrings
//   <base>/maps/api/place/details/json?placeid=..
//       -> status, result.formatted_address/geometry.location.lat/lng
// over HttpURLConnection on a worker thread; PendingResult hands the result to the callback on
// the main thread. A failed request, or a status other than OK (and ZERO_RESULTS for
// autocomplete), gives an unsuccessful Status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class GeoDataApi {

    private static final int TIMEOUT_MILLIS = 15000;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                return autocomplete(query, bounds);
            }
        }) {
            @Override
            protected AutocompletePredictionBuffer createFailedResult(Status status) {
                return new AutocompletePredictionBuffer(status, Collections.<AutocompletePrediction>emptyList());
            }
        };
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<PlaceBuffer>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                return details(placeIds);
            }
        }) {
            @Override
            protected PlaceBuffer createFailedResult(Status status) {
                return new PlaceBuffer(status, Collections.<Place>emptyList());
            }
        };
    }

    private static AutocompletePredictionBuffer autocomplete(String query, LatLngBounds bounds) {
        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        try {
            StringBuilder url = new StringBuilder(baseUrl())
                    .append("/maps/api/place/autocomplete/json?input=").append(encode(query == null ? "" : query));
            // The bounds go out as a circle around their centre that reaches the northeast corner,
            // at least 1 metre, so the bias covers more than the box; Play services biases by the
            // bounds themselves.
            if (bounds != null) {
                LatLng centre = bounds.getCenter();
                float[] radius = new float[1];
                android.location.Location.distanceBetween(centre.latitude, centre.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude, radius);
                url.append("&location=").append(centre.latitude).append(',').append(centre.longitude)
                        .append("&radius=").append(Math.max(1, Math.round(radius[0])));
            }
            JSONObject response = get(url.toString());
            String status = response.optString("status");
            if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
                return new AutocompletePredictionBuffer(serverStatus(response), predictions);
            }
            JSONArray list = response.optJSONArray("predictions");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String description = item.optString("description");
                JSONObject formatting = item.optJSONObject("structured_formatting");
                String primary;
                String secondary;
                int[] primaryMatches;
                if (formatting != null) {
                    primary = formatting.optString("main_text", description);
                    secondary = formatting.optString("secondary_text", "");
                    primaryMatches = matches(formatting.optJSONArray("main_text_matched_substrings"));
                } else {
                    // Without structured_formatting the description is split at its first ", ":
                    // "Main St 1, Town, Country" gives primary "Main St 1", secondary "Town,
                    // Country" and no primary matches.
                    int comma = description.indexOf(", ");
                    primary = comma < 0 ? description : description.substring(0, comma);
                    secondary = comma < 0 ? "" : description.substring(comma + 2);
                    primaryMatches = new int[0];
                }
                predictions.add(new AutocompletePrediction(item.optString("place_id"), description,
                        matches(item.optJSONArray("matched_substrings")), primary, primaryMatches, secondary));
            }
            return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions);
        } catch (IOException e) {
            return new AutocompletePredictionBuffer(new Status(Status.NETWORK_ERROR, e.toString()),
                    Collections.<AutocompletePrediction>emptyList());
        } catch (JSONException e) {
            return new AutocompletePredictionBuffer(new Status(Status.INTERNAL_ERROR, e.toString()),
                    Collections.<AutocompletePrediction>emptyList());
        }
    }

    private static PlaceBuffer details(String[] placeIds) {
        List<Place> places = new ArrayList<Place>();
        try {
            for (String placeId : placeIds) {
                JSONObject response = get(baseUrl() + "/maps/api/place/details/json?placeid="
                        + encode(placeId == null ? "" : placeId));
                if (!"OK".equals(response.optString("status"))) {
                    return new PlaceBuffer(serverStatus(response), Collections.<Place>emptyList());
                }
                JSONObject result = response.getJSONObject("result");
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                // Only the formatted address and the position are kept; Play services' Place also
                // carries the name, id, phone number and more.
                places.add(new Place(result.optString("formatted_address", ""),
                        new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
            }
            return new PlaceBuffer(Status.RESULT_SUCCESS, places);
        } catch (IOException e) {
            return new PlaceBuffer(new Status(Status.NETWORK_ERROR, e.toString()), Collections.<Place>emptyList());
        } catch (JSONException e) {
            return new PlaceBuffer(new Status(Status.INTERNAL_ERROR, e.toString()), Collections.<Place>emptyList());
        }
    }

    private static Status serverStatus(JSONObject response) {
        String message = response.optString("status");
        String detail = response.optString("error_message", "");
        return new Status(Status.INTERNAL_ERROR, detail.isEmpty() ? message : message + ": " + detail);
    }

    private static int[] matches(JSONArray list) {
        if (list == null) {
            return new int[0];
        }
        int[] pairs = new int[list.length() * 2];
        for (int i = 0; i < list.length(); i++) {
            JSONObject match = list.optJSONObject(i);
            if (match != null) {
                pairs[2 * i] = match.optInt("offset");
                pairs[2 * i + 1] = match.optInt("length");
            }
        }
        return pairs;
    }

    private static String baseUrl() {
        String base = System.getProperty("norvelia.server", "http://127.0.0.1:8089");
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static JSONObject get(String address) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + address);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    out.write(chunk, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
