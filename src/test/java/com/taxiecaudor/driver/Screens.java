package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.dravivo.driver.Splash_Activity;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.prefs.PrefStore;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

/** Helpers that move through the app's screens the way a driver does. */
public final class Screens {

    private static final AtomicInteger drivers = new AtomicInteger();

    private Screens() {
    }

    /** Builds and shows the activity the given one started last, checking its class. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Starts the splash, waits its 3.5 s, grants what it asks and answers the intent it starts. */
    public static Intent launch() {
        Splash_Activity splash = Robolectric.buildActivity(Splash_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request == null) {
            return shadowOf(splash).getNextStartedActivity();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The permissions a driver grants at the splash, for tests that start after it. */
    public static void grantSplashPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.CALL_PHONE");
    }

    /**
     * Lets the app's requests still under way finish and their answers run before the test ends,
     * so that none of them reaches the next test. An answer to a screen that is gone may fail;
     * that is the screen's business, not the next test's.
     */
    public static void drain() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (pool.getActiveCount() > 0) {
                quietSince = System.currentTimeMillis();
            }
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable lateAnswer) {
                // an answer for a screen that is already gone
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Ends the screens as the system does, once the requests they started have been answered. */
    public static void close(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) {
            if (screen != null) {
                screen.pause();
            }
        }
        drain();
        for (ActivityController<?> screen : screens) {
            if (screen != null) {
                screen.stop().destroy();
            }
        }
        drain();
    }

    /** Posts a form to the stand-in as another party (a rider, another member) does, and returns its answer. */
    public static JSONObject post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return new JSONObject(new String(Backend.readAll(connection.getInputStream()), "UTF-8"));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A driver registered on the stand-in by email and password: "email" and "password". */
    public static Map<String, String> registeredDriver() throws Exception {
        int n = drivers.incrementAndGet();
        return Backend.store().addDriver("Dana" + n, "Driver", "dana" + n + "." + System.nanoTime() + "@example.com", "secret1" + n);
    }

    /** Signs a registered driver in and stores the session and profile through the app's parser. */
    public static Map<String, String> signedInDriver() throws Exception {
        return signedInDriver(null);
    }

    /** The same, on a device registered for push messages with that token. */
    public static Map<String, String> signedInDriver(String deviceToken) throws Exception {
        Map<String, String> driver = registeredDriver();
        String login = Backend.store().signIn(driver.get("email"), deviceToken).toString();
        ResponseParser parser = new ResponseParser(Robolectric.buildActivity(Activity.class).setup().get());
        parser.parseLoginResponse(login);
        parser.parseUser(login);
        new PrefStore(RuntimeEnvironment.getApplication()).setPassword(driver.get("password"));
        return driver;
    }
}
