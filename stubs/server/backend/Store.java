/*
 * The backend stand-in's data and the answer to each path the app calls (see Backend.java): a
 * small set of countries, regions, cities, car types and models, and whatever the app and the
 * rider side register and send at run time.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Holds the backend's in-memory data and answers each request path. The constructor fills in fixed
 * countries, regions, cities, models and car types, with a generated icon for each type. Drivers
 * are registered, signed in and updated here, and uploaded files are served back from memory.
 * Paths under /chat/ go to Chat, and any other path not handled here goes to Rides, and both use
 * this store's drivers, uploads and mails. Because answer is synchronized on the store, the Rides
 * and Chat answers reached through it run under that lock.
 */
public class Store {

    private static final String[] PROFILE_KEYS = {"email", "first_name", "last_name", "address", "bio",
            "zipcode", "picture", "carpicture", "phone", "type", "color", "model", "regno",
            "service_min_price", "service_base_price", "service_price_distance", "service_price_time",
            "city", "state", "country", "othercompany", "customernumber", "dob"};
    private static final String[] FILE_KEYS = {"picture", "carpicture", "license_file",
            "registration_file", "insurance_file", "additional1"};

    final Map<Integer, String> countries = new LinkedHashMap<>();
    final Map<Integer, Map<String, String>> regions = new LinkedHashMap<>();
    final Map<String, List<String>> cities = new LinkedHashMap<>();
    final Map<Integer, String> carTypes = new LinkedHashMap<>();
    final List<String> models = new ArrayList<>();
    /** Drivers by id, each a map of its fields under the names the API uses. */
    public final Map<Integer, Map<String, String>> drivers = new LinkedHashMap<>();
    /** Files uploaded or made here, served at /uploads/NAME. */
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** Mails the server would send: "to|subject". */
    public final List<String> mails = new ArrayList<>();
    public final Rides rides = new Rides(this);
    public final Chat chat = new Chat(this);
    final Backend backend;

    Store(Backend backend) {
        this.backend = backend;
        addCountry(1, "United States", "California:Los Angeles,San Francisco", "Texas:Houston,Austin");
        addCountry(2, "Spain", "Madrid:Madrid,Alcalá", "Catalonia:Barcelona,Girona");
        addCountry(3, "Egypt", "Cairo:Cairo,Giza", "Alexandria:Alexandria");
        String[] types = {"Sedan", "SUV", "Van"};
        Color[] colors = {new Color(0x1565C0), new Color(0x2E7D32), new Color(0x6A1B9A)};
        for (int i = 0; i < types.length; i++) {
            carTypes.put(i + 1, types[i]);
            uploads.put("type" + (i + 1) + ".png", image(colors[i]));
        }
        for (String model : "Corolla,Camry,Civic,Accord,Model 3,Sonata,Elantra,Passat".split(",")) {
            models.add(model);
        }
    }

    private void addCountry(int id, String name, String... regionCities) {
        countries.put(id, name);
        Map<String, String> byId = new LinkedHashMap<>();
        for (String region : regionCities) {
            String regionId = id + "" + (byId.size() + 1);
            byId.put(regionId, region.split(":")[0]);
            List<String> names = new ArrayList<>();
            for (String city : region.split(":")[1].split(",")) {
                names.add(city);
            }
            cities.put(regionId, names);
        }
        regions.put(id, byId);
    }

    static byte[] image(Color color) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(2, 2, 28, 28);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    synchronized Object answer(Backend.Request r) throws JSONException {
        switch (r.path) {
            case "/walker/getmodel": {
                List<JSONObject> list = new ArrayList<>();
                for (String model : models) {
                    list.add(new JSONObject().put("modelname", model));
                }
                return Backend.ok().put("models", Backend.array(list));
            }
            case "/application/types": {
                List<JSONObject> list = new ArrayList<>();
                for (Map.Entry<Integer, String> type : carTypes.entrySet()) {
                    list.add(new JSONObject().put("id", type.getKey()).put("name", type.getValue())
                            .put("icon", r.host + "/uploads/type" + type.getKey() + ".png"));
                }
                return Backend.ok().put("types", Backend.array(list));
            }
            case "/provider/getcountry": {
                List<JSONObject> list = new ArrayList<>();
                for (Map.Entry<Integer, String> country : countries.entrySet()) {
                    list.add(new JSONObject().put("countryId", country.getKey()).put("name", country.getValue()));
                }
                return Backend.ok().put("country", Backend.array(list));
            }
            case "/provider/getregion": {
                Map<String, String> found = regions.get(Integer.valueOf(r.get("countryId").isEmpty() ? "0" : r.get("countryId")));
                if (found == null) {
                    return Backend.error(404);
                }
                List<JSONObject> list = new ArrayList<>();
                for (Map.Entry<String, String> region : found.entrySet()) {
                    list.add(new JSONObject().put("regionId", region.getKey()).put("name", region.getValue()));
                }
                return Backend.ok().put("region", Backend.array(list));
            }
            case "/provider/getcity": {
                List<String> found = cities.get(r.get("regionId"));
                if (found == null) {
                    return Backend.error(404);
                }
                List<JSONObject> list = new ArrayList<>();
                for (String city : found) {
                    list.add(new JSONObject().put("name", city));
                }
                return Backend.ok().put("cities", Backend.array(list));
            }
            case "/provider/register":
                return register(r);
            case "/provider/login":
                return login(r);
            case "/provider/update":
                return update(r);
            case "/application/forgot-password": {
                Map<String, String> driver = byEmail(r.get("email"));
                if (driver == null) {
                    return Backend.error(411);
                }
                mails.add(driver.get("email") + "|new password");
                return Backend.ok();
            }
            case "/terms_and_conditions.html":
                return page("Terms and conditions", "Drivers keep their documents valid and follow the rules of the road.");
            case "/privacy_policy.html":
                return page("Privacy policy", "Your position is shared with riders only during a trip.");
            default:
                if (r.path.startsWith("/uploads/")) {
                    return uploads.get(r.path.substring("/uploads/".length()));
                }
                return r.path.startsWith("/chat/") ? chat.answer(r) : rides.answer(r);
        }
    }

    private static byte[] page(String title, String text) {
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private Map<String, String> byEmail(String email) {
        for (Map<String, String> driver : drivers.values()) {
            if (driver.get("email").equalsIgnoreCase(email)) {
                return driver;
            }
        }
        return null;
    }

    /** The signed-in driver named by the id and token parameters, or null. */
    Map<String, String> session(Backend.Request r) {
        Map<String, String> driver = drivers.get(Integer.valueOf(r.get("id").matches("\\d+") ? r.get("id") : "0"));
        if (driver == null || driver.get("token") == null || !driver.get("token").equals(r.get("token"))) {
            return null;
        }
        return driver;
    }

    /** Keeps the uploaded files of the request and points the driver's fields at their urls. */
    private void saveFiles(Backend.Request r, Map<String, String> driver) {
        for (String key : FILE_KEYS) {
            byte[] file = r.files.get(key);
            if (file != null && file.length > 0) {
                String name = "driver" + driver.get("id") + "-" + key + "-" + uploads.size() + ".jpg";
                uploads.put(name, file);
                driver.put(key, r.host + "/uploads/" + name);
            }
        }
    }

    private Object register(Backend.Request r) throws JSONException {
        String loginBy = r.get("login_by");
        boolean social = !loginBy.equals("manual");
        if (r.get("email").isEmpty() || r.get("first_name").isEmpty() || r.get("last_name").isEmpty()
                || (social ? r.get("social_unique_id").isEmpty() : r.get("password").isEmpty())) {
            return Backend.error(401);
        }
        if (r.files.get("picture") == null) {
            return Backend.error(416);
        }
        if (byEmail(r.get("email")) != null) {
            return Backend.error(402);
        }
        Map<String, String> driver = newDriver();
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            driver.put(param.getKey(), param.getValue());
        }
        saveFiles(r, driver);
        return profile(driver);
    }

    /** Registers a driver as the sign-up screen would, with a full profile; for tests and runs. */
    public synchronized Map<String, String> addDriver(String firstName, String lastName, String email, String password) {
        Map<String, String> driver = newDriver();
        String[] values = {email, firstName, lastName, "1 Main Street", "Careful driver", "90001", "", "",
                "+15550100", "1", "Red", "Corolla", "AB-123", "5.00", "3.00", "1.50", "0.50", "Los Angeles",
                "California", "United States", "", "", "1-2-1985"};
        for (int i = 0; i < PROFILE_KEYS.length; i++) {
            driver.put(PROFILE_KEYS[i], values[i]);
        }
        driver.put("password", password);
        driver.put("login_by", "manual");
        return driver;
    }

    /** Opens a session for the driver of that email, as a sign-in does. */
    public synchronized JSONObject signIn(String email, String deviceToken) throws JSONException {
        Map<String, String> driver = byEmail(email);
        driver.put("token", UUID.randomUUID().toString());
        driver.put("device_token", deviceToken);
        return profile(driver);
    }

    private Map<String, String> newDriver() {
        Map<String, String> driver = new LinkedHashMap<>();
        int id = drivers.size() + 1;
        driver.put("id", String.valueOf(id));
        for (String key : PROFILE_KEYS) {
            driver.put(key, "");
        }
        driver.put("service_min_price", "5.00");
        driver.put("service_base_price", "3.00");
        driver.put("service_price_distance", "1.50");
        driver.put("service_price_time", "0.50");
        driver.put("is_active", "0");
        driver.put("balance", "0.00");
        drivers.put(id, driver);
        return driver;
    }

    private Object login(Backend.Request r) throws JSONException {
        Map<String, String> driver = byEmail(r.get("email"));
        if (driver == null) {
            return Backend.error(411);
        }
        String loginBy = r.get("login_by");
        if (!driver.get("login_by").equals(loginBy)) {
            return Backend.error(412);
        }
        if (loginBy.equals("manual") ? !driver.get("password").equals(r.get("password"))
                : !driver.get("social_unique_id").equals(r.get("social_unique_id"))) {
            return Backend.error(413);
        }
        driver.put("token", UUID.randomUUID().toString());
        driver.put("device_token", r.get("device_token"));
        return profile(driver);
    }

    private Object update(Backend.Request r) throws JSONException {
        Map<String, String> driver = session(r);
        if (driver == null) {
            return Backend.error(405);
        }
        Map<String, String> other = byEmail(r.get("email"));
        if (other != null && other != driver) {
            return Backend.error(402);
        }
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!param.getKey().equals("id") && !param.getKey().equals("token") && !param.getValue().isEmpty()) {
                driver.put(param.getKey(), param.getValue());
            }
        }
        saveFiles(r, driver);
        return profile(driver);
    }

    /** The answer to a sign-in, a registration or an update: the session and the whole profile. */
    private JSONObject profile(Map<String, String> driver) throws JSONException {
        JSONObject answer = Backend.ok().put("id", Integer.parseInt(driver.get("id")))
                .put("token", driver.containsKey("token") ? driver.get("token") : "")
                .put("balance", driver.get("balance")).put("login_by", driver.get("login_by"))
                .put("social_unique_id", driver.containsKey("social_unique_id") ? driver.get("social_unique_id") : "");
        for (String key : PROFILE_KEYS) {
            answer.put(key, driver.get(key));
        }
        return answer;
    }
}
