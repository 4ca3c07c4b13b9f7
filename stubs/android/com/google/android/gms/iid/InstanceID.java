/*
 * Stand-in for Google Cloud Messaging's InstanceID, over the push stand-in of stubs/server
 * (https://push.example, pointed at this machine by stubs/hosts): getToken registers the app for
 * a sender and answers the device token; from then on a thread waits for the messages sent to
 * that token and starts the app's GcmListenerService with each.
 */
package com.google.android.gms.iid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InstanceID {
    static final String SERVER = "https://push.example/push/";
    private static final Set<String> listening = new HashSet<>();

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Unlike GCM, where Google Play services receives messages and wakes the app, a new token here
     * also gets a daemon thread in this process. The thread polls the push server and starts the
     * app's first matching GcmListenerService with each message. It ends only with the process, or
     * when it is interrupted while sleeping after a failed poll.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String form = new Uri.Builder().appendQueryParameter("sender", authorizedEntity)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("package", context.getPackageName()).build().getEncodedQuery();
        try {
            final String token = new JSONObject(call("register", form)).getString("token");
            synchronized (listening) {
                if (listening.add(token)) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listen(token);
                        }
                    }, "push-" + token);
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            return token;
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void listen(String token) {
        while (true) {
            try {
                JSONArray messages = new JSONArray(call("receive", "token=" + Uri.encode(token)));
                for (int i = 0; i < messages.length(); i++) {
                    deliver(messages.getJSONObject(i));
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private void deliver(JSONObject message) throws org.json.JSONException {
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName());
        intent.putExtra("from", message.getString("from"));
        JSONObject data = message.getJSONObject("data");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (!services.isEmpty()) {
            intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
            context.startService(intent);
        }
    }

    private static String call(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setDoOutput(true);
        connection.setReadTimeout(60000);
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
