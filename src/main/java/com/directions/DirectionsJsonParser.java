package com.directions;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Directions API answer. parse gives each route as its points, each a map with "lat" and
 * "lng", decoded from the polylines of its steps; it also keeps the start and end, the duration
 * and the distance (as display texts) of the first route's first leg in the static fields.
 */
public class DirectionsJsonParser {

    public static LatLng startLocation, endLocation;
    public static String duration, distance;

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
                List<HashMap<String, String>> path = new ArrayList<>();
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONObject leg = jLegs.getJSONObject(j);
                    if (i == 0 && j == 0) {
                        startLocation = toLatLng(leg.getJSONObject("start_location"));
                        endLocation = toLatLng(leg.getJSONObject("end_location"));
                        duration = leg.getJSONObject("duration").getString("text");
                        distance = leg.getJSONObject("distance").getString("text");
                    }
                    JSONArray jSteps = leg.getJSONArray("steps");
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                        for (LatLng point : decodePolyline(polyline)) {
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("lat", Double.toString(point.latitude));
                            hm.put("lng", Double.toString(point.longitude));
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routes;
    }

    private static LatLng toLatLng(JSONObject location) throws JSONException {
        return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
    }

    /**
     * Decodes an encoded polyline: each coordinate is the difference from the previous one, in
     * 1e-5 degrees, zig-zag signed and written in 5-bit chunks offset by 63.
     */
    private static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] values = new int[2];
            for (int v = 0; v < 2; v++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                values[v] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += values[0];
            lng += values[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
