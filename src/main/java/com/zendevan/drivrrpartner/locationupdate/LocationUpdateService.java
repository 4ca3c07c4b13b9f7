/*
 * Started service that, on each start command, makes sure one LocationTracker is listening and
 * then posts the position stored in PrefStore to the backend. The posted coordinates are whatever
 * PrefStore holds at that moment, because the tracker writes them asynchronously. On the first
 * start they may therefore come from an earlier run, or be null. When a trip request id is stored,
 * the trip post is sent first and its reply fills the distance, unit and time preferences; the
 * driver post follows in every online case. The work runs in onStartCommand itself, onHandleIntent
 * is empty, and onDestroy unregisters the tracker.
 */
package com.zendevan.drivrrpartner.locationupdate;

import android.app.IntentService;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdateService extends IntentService {

    private PrefStore prefStore;
    private LocationTracker tracker;
    private String userId;
    private String token;

    /**
     * The system uses this no-argument constructor when it creates the service.
     */
    public LocationUpdateService() {
        this("MySendLocationService");
    }

    /**
     * The name argument is ignored; super always receives the same fixed worker name.
     */
    public LocationUpdateService(String name) {
        super("MySendLocationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One tracker serves every start; its listeners keep the stored position current.
        if (tracker == null) tracker = new LocationTracker(getApplicationContext());
        // A fresh PrefStore is created on every start. Both posts read their values from it
        // directly.
        prefStore = new PrefStore(getApplicationContext());
        userId = prefStore.getUserId();
        token = prefStore.getSessionToken();
        sendLocationUpdates();
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    private void sendLocationUpdates() {
        // When offline, a toast is shown and both posts are skipped for this start; no retry is
        // scheduled.
        if (!AppUtils.isNetworkConnected(getApplicationContext())) {
            AppUtils.showToast(
                    getResources().getString(R.string.toast_no_internet),
                    getApplicationContext());
            return;
        }

        // -1 is both getRequestId's default and the value resetRequest writes, so any other id
        // means a trip is in progress.
        if (prefStore.getRequestId() != -1) {
            sendTripLocation();
        }

        // Both posts are asynchronous, so their replies can arrive in either order.
        sendDriverLocation();

    }

    private void sendDriverLocation() {


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();

        rp.put("id", prefStore.getUserId());
        rp.put("token", prefStore.getSessionToken());
        rp.put("latitude", prefStore.getLatitude());
        rp.put("longitude", prefStore.getLongitude());
        // Sends id, token, latitude and longitude as request parameters. The reply is only logged,
        // and failures are ignored.
        client.post("https://backend.example/provider/location", rp,
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        Log.d("Location Update--> ", response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {

                    }
                });

    }

    private void sendTripLocation() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();

        rp.put("id", prefStore.getUserId());
        rp.put("token", prefStore.getSessionToken());
        // request_id ties this position to the current trip; the rest matches the driver post.
        rp.put("request_id", prefStore.getRequestId());
        rp.put("latitude", prefStore.getLatitude());
        rp.put("longitude", prefStore.getLongitude());
        client.post("https://backend.example/request/location", rp,
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        Log.d("TripLocation Update--> ", res);
                        try {
                            JSONObject response = new JSONObject(res);
                            // The three values are saved only when success is true. A missing key
                            // throws JSONException, which is caught; values set before it stay
                            // saved. For example, if unit is absent, distance is stored but unit
                            // and time are not.
                            if (response.getBoolean("success")) {
                                prefStore.setDistance(response.getString("distance"));
                                prefStore.setUnit(response.getString("unit"));
                                prefStore.setServiceTotalTime(response.getString("time"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorMsg, Throwable error) {

                    }
                });
    }

    /** Called when The service is no longer used and is being destroyed */
    @Override
    public void onDestroy() {
        // Without removeUpdates the tracker would keep receiving fixes and writing preferences
        // after the service stops.
        if (tracker != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(tracker);
        super.onDestroy();
    }

}
