// Stand-in for the Google web APIs the app calls (geocode, elevation, directions, place autocomplete and details), answered from the data file's places and samples.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Google {
    private final Fleet fleet;

    Google(Fleet fleet) {
        this.fleet = fleet;
    }

    /**
     * Google's web services refuse requests without a valid API key (status REQUEST_DENIED). This
     * stub never reads a key, and it answers only from the data file's places and samples.
     */
    Object answer(String path, Map<String, List<String>> q) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        switch (path) {
            // Google's geocoder returns a list of candidate addresses with address components and
            // geometry. This stub returns a single result: the data-file place nearest to the
            // given point, with that place's name as its formatted address.
            case "/maps/api/geocode/json": {
                double[] p = latLng(StandInServer.get(q, "latlng"));
                Fleet.Place best = null;
                for (Fleet.Place place : fleet.data.places) {
                    if (best == null || Fleet.km(p[0], p[1], place.lat, place.lng) < Fleet.km(p[0], p[1], best.lat, best.lng)) best = place;
                }
                r.put("results", Collections.singletonList(map("formatted_address", best.name, "place_id", best.placeId)));
                return r;
            }
            // Google accepts several pipe-separated locations and adds a resolution to each
            // result. This stub reads one "lat,lng" pair and returns one result without a
            // resolution.
            case "/maps/api/elevation/json": {
                double[] p = latLng(StandInServer.get(q, "locations"));
                r.put("results", Collections.singletonList(map("elevation", fleet.elevation(p[0], p[1]), "location", map("lat", p[0], "lng", p[1]))));
                return r;
            }
            // Google returns routes that follow roads, with durations and steps. This stub draws a
            // straight line of five evenly spaced points, and its one leg carries only the
            // straight-line distance.
            case "/maps/api/directions/json": {
                double[] a = latLng(StandInServer.get(q, "origin")), b = latLng(StandInServer.get(q, "destination"));
                List<double[]> line = new ArrayList<>();
                for (int i = 0; i <= 4; i++) line.add(new double[]{a[0] + (b[0] - a[0]) * i / 4, a[1] + (b[1] - a[1]) * i / 4});
                double km = Fleet.km(a[0], a[1], b[0], b[1]);
                Object distance = map("text", String.format(Locale.US, "%.1f km", km), "value", Math.round(km * 1000));
                r.put("routes", Collections.singletonList(map("overview_polyline", map("points", polyline(line)),
                        "legs", Collections.singletonList(map("distance", distance)))));
                return r;
            }
            // Google's predictions come from its own place index. This stub offers only data-file
            // places whose names contain the input, ignoring case.
            case "/maps/api/place/autocomplete/json": {
                String input = StandInServer.get(q, "input").toLowerCase(Locale.ROOT);
                List<Object> predictions = new ArrayList<>();
                for (Fleet.Place place : fleet.data.places) {
                    if (place.name.toLowerCase(Locale.ROOT).contains(input)) predictions.add(map("description", place.name, "place_id", place.placeId));
                }
                if (predictions.isEmpty()) r.put("status", "ZERO_RESULTS");
                r.put("predictions", predictions);
                return r;
            }
            case "/maps/api/place/details/json": {
                String id = StandInServer.get(q, "placeid") != null ? StandInServer.get(q, "placeid") : StandInServer.get(q, "place_id");
                for (Fleet.Place place : fleet.data.places) {
                    if (place.placeId.equals(id)) {
                        r.put("result", map("name", place.name, "formatted_address", place.name,
                                "geometry", map("location", map("lat", place.lat, "lng", place.lng))));
                        return r;
                    }
                }
                r.put("status", "NOT_FOUND");
                return r;
            }
        }
        r.put("status", "INVALID_REQUEST");
        return r;
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Google's encoded polyline: each coordinate's delta in 1e-5 degrees, zig-zag signed, in 5-bit chunks plus 63. */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
