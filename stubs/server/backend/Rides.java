/*
 * The backend stand-in's rides (see Backend.java): riders ask for rides through the rider path,
 * the nearest active driver gets the offer by polling and by a push message, and each step the
 * driver reports moves the ride on. Distance and time are summed from the locations the driver
 * reports during the trip; the bill comes from the driver's fares. Also the Directions path.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps rides and riders in memory and answers the ride paths. A rider's request is offered to the
 * nearest active driver with no open ride, and that driver polls for offers, accepts or rejects
 * within RESPOND_SECONDS, and reports each step in order: started towards the rider, arrived, trip
 * started, trip completed, rated. While a trip runs, each reported position adds its great-circle
 * distance to the ride, and completion fixes the bill from that distance, the whole minutes
 * elapsed and the driver's fares, with the minimum price as a floor. Driver paths need a session
 * from Store, and paths naming a ride need that ride to belong to the driver, but creating a
 * request and the Directions path need neither.
 */
public class Rides {

    /** Seconds a driver has to accept or reject an offer. */
    static final int RESPOND_SECONDS = 60;

    public static class Ride {
        public int id;
        public int driverId;
        public Map<String, String> rider;
        public String notes;
        public double pickupLat, pickupLng, dropLat, dropLng;
        public String pickupAddress, dropoffAddress;
        public long offeredAt;
        /** offered, accepted, rejected, expired */
        public String state = "offered";
        public boolean walkerStarted, walkerArrived, started, completed, rated;
        public long startTime, endTime;
        public double distanceKm;
        public List<double[]> points = new ArrayList<>();
        public int riderRating;
        public String comment;
        public Map<String, String> bill;
    }

    private final Store store;
    public final Map<Integer, Ride> rides = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> riders = new LinkedHashMap<>();

    Rides(Store store) {
        this.store = store;
    }

    /** Kilometres between two points on the earth. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    Object answer(Backend.Request r) throws JSONException {
        if (r.path.equals("/rider/createrequest")) {
            return create(r);
        }
        if (r.path.equals("/maps/api/directions/json")) {
            return directions(r.get("origin"), r.get("destination"));
        }
        Map<String, String> driver = store.session(r);
        if (driver == null) {
            return Backend.error(405);
        }
        int driverId = Integer.parseInt(driver.get("id"));
        switch (r.path) {
            case "/provider/checkstate":
                return Backend.ok().put("is_active", Integer.parseInt(driver.get("is_active")));
            case "/provider/availabilitystate":
                driver.put("is_active", r.get("status").equals("1") ? "1" : "0");
                return Backend.ok().put("is_active", Integer.parseInt(driver.get("is_active")));
            case "/provider/location":
                driver.put("latitude", r.get("latitude"));
                driver.put("longitude", r.get("longitude"));
                return Backend.ok();
            case "/provider/getrequests":
                return incoming(driver, driverId);
            case "/provider/getearnings": {
                double total = 0;
                for (Ride ride : completed(driverId, r)) {
                    total += Double.parseDouble(ride.bill.get("total"));
                }
                return Backend.ok().put("totalearnings", money(total));
            }
            case "/provider/history": {
                JSONArray requests = new JSONArray();
                for (Ride ride : completed(driverId, r)) {
                    JSONObject item = new JSONObject().put("id", ride.id).put("date", time(ride.endTime));
                    for (Map.Entry<String, String> line : ride.bill.entrySet()) {
                        item.put(line.getKey(), line.getValue());
                    }
                    item.put("type", new JSONArray()).put("owner", new JSONObject()
                            .put("first_name", ride.rider.get("first_name")).put("last_name", ride.rider.get("last_name"))
                            .put("phone", ride.rider.get("phone")).put("picture", ride.rider.get("picture"))
                            .put("email", ride.rider.get("email")).put("bio", ride.rider.get("bio"))
                            .put("rating", ride.rider.get("rating")));
                    requests.put(item);
                }
                return Backend.ok().put("requests", requests);
            }
            default:
                break;
        }
        Ride ride = rides.get(Integer.valueOf(r.get("request_id").matches("\\d+") ? r.get("request_id") : "0"));
        if (ride == null || ride.driverId != driverId) {
            return Backend.error(407);
        }
        switch (r.path) {
            case "/provider/respondrequest":
                if (r.get("accepted").equals("1")) {
                    if (!ride.state.equals("offered") || expired(ride)) {
                        return Backend.error(408);
                    }
                    ride.state = "accepted";
                    return Backend.ok().put("booking_type", "now");
                }
                ride.state = "rejected";
                return Backend.ok();
            case "/provider/requestwalkerstarted":
                return step(ride, ride.state.equals("accepted") && !ride.walkerStarted, () -> ride.walkerStarted = true);
            case "/provider/requestwalkerarrived":
                return step(ride, ride.walkerStarted && !ride.walkerArrived, () -> ride.walkerArrived = true);
            case "/provider/requestwalkstarted":
                return step(ride, ride.walkerArrived && !ride.started, () -> {
                    ride.started = true;
                    ride.startTime = System.currentTimeMillis();
                    addPoint(ride, r);
                });
            case "/provider/requestwalkcompleted":
                if (!ride.started || ride.completed) {
                    return Backend.error(410);
                }
                addPoint(ride, r);
                ride.completed = true;
                ride.endTime = System.currentTimeMillis();
                ride.bill = bill(ride, driver);
                return status(ride);
            case "/provider/getrequest":
                return status(ride);
            case "/request/location":
                addPoint(ride, r);
                return Backend.ok().put("distance", money(ride.distanceKm)).put("unit", "km")
                        .put("time", String.valueOf(minutes(ride)));
            case "/provider/rating":
                if (!ride.completed || ride.rated) {
                    return Backend.error(410);
                }
                ride.rated = true;
                ride.riderRating = Integer.parseInt(r.get("rating"));
                ride.comment = r.get("comment");
                return Backend.ok();
            case "/provider/getinvoice":
                if (!ride.completed) {
                    return Backend.error(410);
                }
                store.mails.add(driver.get("email") + "|invoice " + ride.id);
                return Backend.ok();
            default:
                return null;
        }
    }

    /** The driver's completed rides, those ended between start_date and end_date when given. */
    private List<Ride> completed(int driverId, Backend.Request r) {
        String from = r.get("start_date"), to = r.get("end_date");
        List<Ride> found = new ArrayList<>();
        for (Ride ride : rides.values()) {
            String day = time(ride.endTime).substring(0, 10);
            if (ride.driverId == driverId && ride.completed
                    && (from.isEmpty() || day.compareTo(day(from)) >= 0) && (to.isEmpty() || day.compareTo(day(to)) <= 0)) {
                found.add(ride);
            }
        }
        return found;
    }

    /** A date written as year-month-day, padded or not, as yyyy-MM-dd. */
    private static String day(String date) {
        String[] parts = date.split("-");
        return String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]));
    }

    private Object step(Ride ride, boolean allowed, Runnable change) throws JSONException {
        if (!allowed) {
            return Backend.error(410);
        }
        change.run();
        return Backend.ok();
    }

    private static boolean expired(Ride ride) {
        return System.currentTimeMillis() > ride.offeredAt + RESPOND_SECONDS * 1000L;
    }

    static long minutes(Ride ride) {
        if (!ride.started) {
            return 0;
        }
        return ((ride.completed ? ride.endTime : System.currentTimeMillis()) - ride.startTime) / 60000;
    }

    /** During a trip each reported position adds its distance from the one before. */
    private static void addPoint(Ride ride, Backend.Request r) {
        if (!ride.started || ride.completed || !r.get("latitude").matches("-?[\\d.]+") || !r.get("longitude").matches("-?[\\d.]+")) {
            return;
        }
        double[] point = {Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude"))};
        if (!ride.points.isEmpty()) {
            double[] last = ride.points.get(ride.points.size() - 1);
            ride.distanceKm += km(last[0], last[1], point[0], point[1]);
        }
        ride.points.add(point);
    }

    private static Map<String, String> bill(Ride ride, Map<String, String> driver) {
        double distance = Math.round(ride.distanceKm * 100) / 100.0;
        long minutes = minutes(ride);
        double base = Double.parseDouble(driver.get("service_base_price"));
        double distanceCost = distance * Double.parseDouble(driver.get("service_price_distance"));
        double timeCost = minutes * Double.parseDouble(driver.get("service_price_time"));
        double total = Math.max(Double.parseDouble(driver.get("service_min_price")), base + distanceCost + timeCost);
        Map<String, String> bill = new LinkedHashMap<>();
        bill.put("time", String.valueOf(minutes));
        bill.put("distance", money(distance));
        bill.put("unit", "km");
        bill.put("base_price", money(base));
        bill.put("distance_cost", money(distanceCost));
        bill.put("time_cost", money(timeCost));
        bill.put("toll", "0.00");
        bill.put("service_fee", "0.00");
        bill.put("service_tax", "0.00");
        bill.put("total", money(total));
        bill.put("pickup", ride.pickupAddress);
        bill.put("dropoff", ride.dropoffAddress);
        bill.put("payment_type", "cash");
        return bill;
    }

    private JSONObject owner(Ride ride) throws JSONException {
        return new JSONObject().put("name", ride.rider.get("first_name") + " " + ride.rider.get("last_name"))
                .put("notes", ride.notes).put("picture", ride.rider.get("picture")).put("phone", ride.rider.get("phone"))
                .put("rating", Double.parseDouble(ride.rider.get("rating")))
                .put("latitude", String.valueOf(ride.pickupLat)).put("longitude", String.valueOf(ride.pickupLng))
                .put("D_latitude", String.valueOf(ride.dropLat)).put("D_longitude", String.valueOf(ride.dropLng));
    }

    /** The offer as the driver's app receives it, by polling and in a push message. */
    private JSONObject offer(Ride ride, Map<String, String> driver) throws JSONException {
        int left = (int) ((ride.offeredAt + RESPOND_SECONDS * 1000L - System.currentTimeMillis()) / 1000);
        JSONArray type = new JSONArray().put(new JSONObject()
                .put("name", store.carTypes.get(Integer.valueOf(driver.get("type").matches("\\d+") ? driver.get("type") : "1")))
                .put("price", driver.get("service_base_price")));
        return new JSONObject().put("request_id", ride.id).put("total_base_price", driver.get("service_base_price"))
                .put("time_left_to_respond", left).put("type", type)
                .put("request_data", new JSONObject().put("owner", owner(ride)));
    }

    private JSONObject incoming(Map<String, String> driver, int driverId) throws JSONException {
        JSONArray offers = new JSONArray();
        for (Ride ride : rides.values()) {
            if (ride.driverId == driverId && ride.state.equals("offered")) {
                if (expired(ride)) {
                    ride.state = "expired";
                } else {
                    offers.put(offer(ride, driver));
                }
            }
        }
        return Backend.ok().put("incoming_requests", offers);
    }

    private JSONObject status(Ride ride) throws JSONException {
        JSONObject request = new JSONObject().put("is_walker_started", ride.walkerStarted ? 1 : 0)
                .put("is_walker_arrived", ride.walkerArrived ? 1 : 0).put("is_started", ride.started ? 1 : 0)
                .put("is_completed", ride.completed ? 1 : 0).put("is_dog_rated", ride.rated ? 1 : 0)
                .put("owner", owner(ride)).put("unit", "km");
        if (ride.started) {
            request.put("start_time", time(ride.startTime));
        }
        JSONObject bill = new JSONObject();
        if (ride.completed) {
            request.put("end_time", time(ride.endTime));
            for (Map.Entry<String, String> item : ride.bill.entrySet()) {
                bill.put(item.getKey(), item.getValue());
            }
            bill.put("is_paid", 0);
        } else {
            bill.put("time", String.valueOf(minutes(ride))).put("distance", money(ride.distanceKm)).put("total", "0.00");
        }
        return Backend.ok().put("request", request.put("bill", bill));
    }

    /**
     * A rider asks for a ride: name, phone, notes, latitude and longitude of the pickup, d_latitude
     * and d_longitude of the drop-off, optional addresses. The nearest active driver without a ride
     * gets the offer, also as a push message to the device the driver signed in on.
     */
    private Object create(Backend.Request r) throws JSONException {
        Map<String, String> rider = addRider(r.get("name"), r.get("phone"), r.get("picture"), r.get("email"),
                r.get("rating").isEmpty() ? "5" : r.get("rating"));
        Ride ride = new Ride();
        ride.rider = rider;
        ride.notes = r.get("notes");
        ride.pickupLat = Double.parseDouble(r.get("latitude"));
        ride.pickupLng = Double.parseDouble(r.get("longitude"));
        ride.dropLat = Double.parseDouble(r.get("d_latitude"));
        ride.dropLng = Double.parseDouble(r.get("d_longitude"));
        ride.pickupAddress = r.get("pickup_address").isEmpty() ? ride.pickupLat + "," + ride.pickupLng : r.get("pickup_address");
        ride.dropoffAddress = r.get("dropoff_address").isEmpty() ? ride.dropLat + "," + ride.dropLng : r.get("dropoff_address");
        Map<String, String> nearest = null;
        double best = Double.MAX_VALUE;
        for (Map<String, String> driver : store.drivers.values()) {
            if (!"1".equals(driver.get("is_active")) || busy(Integer.parseInt(driver.get("id")))) {
                continue;
            }
            double distance = driver.get("latitude") == null ? 1e6
                    : km(Double.parseDouble(driver.get("latitude")), Double.parseDouble(driver.get("longitude")), ride.pickupLat, ride.pickupLng);
            if (distance < best) {
                best = distance;
                nearest = driver;
            }
        }
        if (nearest == null) {
            return Backend.error(404);
        }
        ride.id = rides.size() + 1;
        ride.driverId = Integer.parseInt(nearest.get("id"));
        ride.offeredAt = System.currentTimeMillis();
        rides.put(ride.id, ride);
        String token = nearest.get("device_token");
        if (token != null && !token.isEmpty()) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("message", offer(ride, nearest).toString());
            store.backend.push.send(token, data);
        }
        return Backend.ok().put("request_id", ride.id).put("driver_id", ride.driverId);
    }

    /** The rider of that phone, who is new unless known already. */
    public synchronized Map<String, String> addRider(String name, String phone, String picture, String email, String rating) {
        Map<String, String> rider = riders.get(phone);
        if (rider == null) {
            rider = new LinkedHashMap<>();
            rider.put("id", String.valueOf(riders.size() + 1));
            String[] names = (name + " ").split(" ", 2);
            rider.put("first_name", names[0]);
            rider.put("last_name", names[1].trim());
            rider.put("phone", phone);
            rider.put("picture", picture);
            rider.put("email", email);
            rider.put("bio", "");
            rider.put("rating", rating);
            riders.put(phone, rider);
        }
        return rider;
    }

    private boolean busy(int driverId) {
        for (Ride ride : rides.values()) {
            if (ride.driverId == driverId && (ride.state.equals("offered") && !expired(ride)
                    || ride.state.equals("accepted") && !ride.rated)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A driving route from origin to destination ("lat,lng" each): along the origin's latitude to
     * the destination's longitude, then along that longitude, at 30 km/h.
     */
    static JSONObject directions(String origin, String destination) throws JSONException {
        // Origin and destination must each be "lat,lng" here, and a part that is not a number
        // throws NumberFormatException, whereas Google's Directions service also accepts addresses
        // and place names.
        String[] from = origin.split(","), to = destination.split(",");
        double[] a = {Double.parseDouble(from[0]), Double.parseDouble(from[1])};
        double[] b = {Double.parseDouble(to[0]), Double.parseDouble(to[1])};
        // The route is always two straight steps meeting at this corner, whatever the roads,
        // whereas Google's service follows the road network. Example: from 10,20 to 11,21 the
        // corner is 10,21, so the first step joins 10,20 to 10,21 and the second joins 10,21 to
        // 11,21.
        double[] corner = {a[0], b[1]};
        JSONArray steps = new JSONArray();
        double meters = 0;
        for (double[][] step : new double[][][]{{a, corner}, {corner, b}}) {
            double length = km(step[0][0], step[0][1], step[1][0], step[1][1]) * 1000;
            meters += length;
            steps.put(new JSONObject().put("polyline", new JSONObject().put("points", encode(step)))
                    .put("distance", new JSONObject().put("value", Math.round(length))));
        }
        // Travel time assumes a constant 30 km/h (30000 m per 3600 s, about 8.33 m/s), so 5000 m
        // gives 600 s, whereas Google estimates time from the roads. The duration text rounds to
        // the nearest minute with a minimum of 1, so 600 s reads "10 mins".
        long seconds = Math.round(meters / (30000 / 3600.0));
        JSONObject leg = new JSONObject()
                .put("start_location", new JSONObject().put("lat", a[0]).put("lng", a[1]))
                .put("end_location", new JSONObject().put("lat", b[0]).put("lng", b[1]))
                .put("distance", new JSONObject().put("value", Math.round(meters))
                        .put("text", String.format(Locale.US, "%.1f km", meters / 1000)))
                .put("duration", new JSONObject().put("value", seconds).put("text", Math.max(1, (seconds + 30) / 60) + " mins"))
                .put("steps", steps);
        // The status is always OK, and no API key or other parameter is read. Google's service
        // instead answers with statuses such as ZERO_RESULTS when no route is found or
        // REQUEST_DENIED when the key is missing or invalid.
        return new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
    }

    /** Google's encoded polyline: deltas in 1e-5 degrees, zig-zag signed, in 5-bit chunks + 63. */
    static String encode(double[][] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
