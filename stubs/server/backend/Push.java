/*
 * The push service of the backend stand-in (stands in for Google Cloud Messaging's servers):
 * devices register for a sender and get a token; a message sent to a token waits until that
 * device's next receive call, which waits up to 20 s for one.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Push {
    private final Map<String, String> senders = new HashMap<>();
    private final Map<String, List<JSONObject>> queues = new HashMap<>();

    synchronized JSONObject register(Backend.Request r) throws JSONException {
        String token = UUID.randomUUID().toString();
        senders.put(token, r.get("sender"));
        queues.put(token, new ArrayList<JSONObject>());
        return new JSONObject().put("token", token);
    }

    /** Queues data for the device of that token; false when no device has the token. */
    public synchronized boolean send(String token, Map<String, String> data) throws JSONException {
        List<JSONObject> queue = queues.get(token);
        if (queue == null) {
            return false;
        }
        queue.add(new JSONObject().put("from", senders.get(token)).put("data", new JSONObject(data)));
        notifyAll();
        return true;
    }

    synchronized JSONArray receive(Backend.Request r) throws InterruptedException {
        List<JSONObject> queue = queues.get(r.get("token"));
        JSONArray messages = new JSONArray();
        if (queue == null) {
            return messages;
        }
        long end = System.currentTimeMillis() + 20000;
        while (queue.isEmpty() && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
        for (JSONObject message : queue) {
            messages.put(message);
        }
        queue.clear();
        return messages;
    }
}
