/*
 * Drives MapActivity end to end against the Backend: going online, receiving a ride offer by
 * polling or by push, accepting or rejecting it, stepping the trip through its statuses, the
 * invoice and rating, and location reports. The helpers build on each other: onTheMap signs a
 * driver in, makes it the only active one and puts the device GPS at a point in Madrid. riderAsks
 * posts a ride request near that point, and acceptedRide chains the two with an accept click.
 * Tests check both the views and the ride records held in Backend.store(), reached through ride.
 * tearDown closes the map screen the test opened.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dravivo.driver.MapActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.zendevan.drivrrpartner.e.GcmMessageService;
import com.zendevan.drivrrpartner.e.GcmRegistrationTask;
import com.zendevan.drivrrpartner.fragments.ClientRequestFragment;
import com.zendevan.drivrrpartner.fragments.FeedbackFragment;
import com.zendevan.drivrrpartner.fragments.JobFragment;
import com.zendevan.drivrrpartner.locationupdate.LocationUpdateService;
import com.zendevan.drivrrpartner.prefs.PrefStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.Map;

import backend.Backend;
import backend.Rides;

/** Home map, incoming rides, trip, invoice and rating, location reports. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {

    private Backend backend;
    private PrefStore prefs;
    /**
     * The signed-in driver's record in Backend.store(); tests set and read its fields, such as
     * is_active, directly.
     */
    private Map<String, String> driver;
    private MapActivity map;
    private ActivityController<MapActivity> mapScreen;

    @After
    public void tearDown() {
        Screens.close(mapScreen);
    }

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        Screens.grantSplashPermissions();
        prefs = new PrefStore(RuntimeEnvironment.getApplication());
    }

    /** The device's position, as its GPS reports it. */
    static void position(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so location listeners registered
        // for GPS receive it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** A signed-in driver at a spot in Madrid, the only one online, on the home map. */
    private void onTheMap(String deviceToken) throws Exception {
        driver = Screens.signedInDriver(deviceToken);
        // Every other stored driver is set inactive before this one is activated, so no driver
        // from an earlier sign-in stays online.
        for (Map<String, String> other : Backend.store().drivers.values()) {
            other.put("is_active", "0");
        }
        driver.put("is_active", "1");
        driver.put("latitude", "40.4168");
        driver.put("longitude", "-3.7038");
        position(40.4168, -3.7038);
        mapScreen = Robolectric.buildActivity(MapActivity.class).setup();
        map = mapScreen.get();
        // The wait ends only once the availability switch has a label and is checked, that is once
        // the screen has loaded the driver as online.
        Waits.until(() -> !((Switch) map.findViewById(R.id.avaibleStatus_TB)).getText().toString().isEmpty()
                && ((Switch) map.findViewById(R.id.avaibleStatus_TB)).isChecked());
    }

    /** A rider near the driver asks for a ride, through the rider side of the stand-in. */
    static int riderAsks(String name, String notes) throws Exception {
        // The phone number ends in System.nanoTime() modulo 100000, at most five digits, so riders
        // posted in one run rarely share a number. The pickup at 40.4200,-3.7000 lies a little
        // north-east of the driver's 40.4168,-3.7038, and the drop-off is 40.4300,-3.6900.
        String form = "name=" + URLEncoder.encode(name, "UTF-8") + "&phone=%2B3460" + System.nanoTime() % 100000
                + "&notes=" + URLEncoder.encode(notes, "UTF-8") + "&rating=4"
                + "&latitude=40.4200&longitude=-3.7000&d_latitude=40.4300&d_longitude=-3.6900"
                + "&pickup_address=Plaza+Mayor&dropoff_address=Retiro";
        JSONObject answer = Screens.post("http://dispatch.example/rider/createrequest", form);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // The id the server gave the ride, which ride() uses as its key.
        return answer.getInt("request_id");
    }

    private View view(int id) {
        return map.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Rides.Ride ride(int id) {
        return Backend.store().rides.rides.get(id);
    }

    private static GoogleMap googleMap(View mapView) {
        // getMapAsync hands the map over in a callback, so it is caught in an array and waited
        // for.
        final GoogleMap[] found = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(m -> found[0] = m);
        Waits.until(() -> found[0] != null);
        return found[0];
    }

    private void waitForOffer() {
        Waits.until(() -> view(R.id.llAcceptReject).getVisibility() == View.VISIBLE);
    }

    /** A ride asked for, offered by the poll and accepted: the trip screen is on. */
    private int acceptedRide() throws Exception {
        onTheMap(null);
        int id = riderAsks("Rosa Marín", "Two suitcases");
        waitForOffer();
        view(R.id.btnClientAccept).performClick();
        Waits.until(() -> Screens.shown(map) instanceof JobFragment && view(R.id.tvJobStatus) != null);
        return id;
    }

    private void tapStatus(int expectedLabel) {
        // One tap moves the trip forward one step; the wait is for the button's label to change to
        // the given status text.
        view(R.id.tvJobStatus).performClick();
        Waits.until(() -> text(R.id.tvJobStatus).equals(map.getString(expectedLabel)));
    }

    private void completeTrip() {
        // This tap opens a confirmation dialog; its positive button finishes the trip, and the
        // screen moves to FeedbackFragment.
        view(R.id.tvJobStatus).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> Screens.shown(map) instanceof FeedbackFragment);
    }

    /** Runs the location service the way its 20 s alarm starts it. */
    private void locationAlarmFires() {
        AlarmManager alarms = (AlarmManager) map.getSystemService(Context.ALARM_SERVICE);
        // Alarms do not fire by themselves here, so the next scheduled one is checked for its
        // 20000 ms repeat and its saved intent is used to start the service directly.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(20000, alarm.getIntervalMs());
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(LocationUpdateService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void theHomeMapShowsAndSwitchesAvailabilityAndTheDriversPosition() throws Exception {
        onTheMap(null);
        Switch status = (Switch) view(R.id.avaibleStatus_TB);
        assertEquals(map.getString(R.string.online), status.getText().toString());

        status.performClick();
        // The switch must also reach the server: the wait covers the driver's is_active turning
        // "0" as well as the switch turning off with the offline label.
        Waits.until(() -> "0".equals(driver.get("is_active")) && !status.isChecked()
                && map.getString(R.string.offline).equals(status.getText().toString()));

        position(40.4180, -3.7050);
        GoogleMap googleMap = googleMap(view(R.id.mapClientView));
        // The driver's own marker is taken as the last one on the map after the new position.
        Marker me = googleMap.markers.get(googleMap.markers.size() - 1);
        assertEquals(map.getString(R.string.my_location), me.getTitle());
        assertEquals(40.4180, me.getPosition().latitude, 1e-9);
        assertEquals(-3.7050, me.getPosition().longitude, 1e-9);
    }

    @Test
    public void theMapAsksForLocationWhenOnlyCallsAreAllowed() throws Exception {
        // With both location permissions denied, the activity asks for them itself; the assertion
        // pins the request code it uses.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        driver = Screens.signedInDriver();
        mapScreen = Robolectric.buildActivity(MapActivity.class).setup();
        map = mapScreen.get();
        Screens.idle(10);
        assertEquals(9191, shadowOf(map).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aPolledRideShowsItsRiderAndRouteAndAcceptOpensTheTrip() throws Exception {
        onTheMap(null);
        int id = riderAsks("Rosa Marín", "Two suitcases");
        waitForOffer();

        assertEquals("Rosa Marín", text(R.id.tvClientName));
        assertEquals(map.getString(R.string.notes) + "Two suitcases", text(R.id.tv_Client_Notes));
        assertEquals(4f, ((RatingBar) view(R.id.tvClientRating)).getRating(), 0.01);
        int secondsLeft = Integer.parseInt(text(R.id.btnClientReqRemainTime));
        // The countdown is shown in whole seconds and starts at no more than 60.
        assertTrue(secondsLeft > 0 && secondsLeft <= 60);
        // The route to the pickup is fetched after the offer appears, so the label is awaited
        // before its exact text is compared.
        Waits.until(() -> text(R.id.travelling_TD_TV).endsWith("km)"));
        assertEquals("1 mins(0.7 km)", text(R.id.travelling_TD_TV));
        assertFalse(googleMap(view(R.id.mapClientView)).polylines.isEmpty());

        view(R.id.btnClientAccept).performClick();
        Waits.until(() -> Screens.shown(map) instanceof JobFragment);
        assertEquals("accepted", ride(id).state);
        assertEquals(id, prefs.getRequestId());
        // The poll and the reply both went over https, judged by the host field the backend
        // records for each path.
        assertTrue(backend.last("/provider/getrequests").get("host").startsWith("https://"));
        assertTrue(backend.last("/provider/respondrequest").get("host").startsWith("https://"));
        Screens.idle(10);
        assertEquals("Rosa Marín", text(R.id.tvClientName));
    }

    @Test
    public void rejectingOrLettingTheTimeRunOutAnswersNoAndWaitsForTheNext() throws Exception {
        onTheMap(null);
        int first = riderAsks("Ana Pla", "");
        waitForOffer();
        view(R.id.btnClientReject).performClick();
        Waits.until(() -> view(R.id.llAcceptReject).getVisibility() == View.GONE);
        assertEquals("rejected", ride(first).state);
        assertEquals(-1, prefs.getRequestId());

        int second = riderAsks("Luis Roca", "");
        waitForOffer();
        // the minute passes for the stand-in as it does on the device's clock
        ride(second).offeredAt -= 61000;
        // Idling 61000 ms takes the device past the 60-second offer, so the app shows time_over
        // and answers the server with a rejection.
        Screens.idle(61000);
        assertEquals(map.getString(R.string.toast_time_over), ShadowToast.getTextOfLatestToast());
        Waits.until(() -> "rejected".equals(ride(second).state));
        assertEquals(View.GONE, view(R.id.llAcceptReject).getVisibility());
    }

    @Test
    public void aPushedRideReachesTheWaitingMapThroughThePushService() throws Exception {
        String[] token = new String[1];
        // InstanceID.getToken must not run on the main thread, so it runs on a separate thread
        // that is joined before the token is used.
        Thread register = new Thread(() -> {
            try {
                token[0] = InstanceID.getInstance(RuntimeEnvironment.getApplication())
                        .getToken(GcmRegistrationTask.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        register.start();
        register.join();
        onTheMap(token[0]);
        riderAsks("Eva Soler", "Gate B");

        // The push reaches the app as a started GcmMessageService intent, which the test then runs
        // by hand.
        Waits.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmMessageService.class.getName(), push.getComponent().getClassName());
        Robolectric.buildService(GcmMessageService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        // Handling the push posts notification 0; accepting the ride below removes it again.
        assertNotNull(shadowOf(notifications).getNotification(0));

        Waits.until(() -> view(R.id.llAcceptReject).getVisibility() == View.VISIBLE);
        assertEquals("Eva Soler", text(R.id.tvClientName));
        view(R.id.btnClientAccept).performClick();
        Waits.until(() -> Screens.shown(map) instanceof JobFragment);
        assertNull(shadowOf(notifications).getNotification(0));
        Screens.idle(10);
        assertEquals(map.getString(R.string.notes) + "Gate B", text(R.id.tv_Client_Notes));
    }

    @Test
    public void theTripStepsFromStartedToCompletedAndItsButtonsAct() throws Exception {
        int id = acceptedRide();
        assertEquals(map.getString(R.string.text_walker_started), text(R.id.tvJobStatus));

        view(R.id.reload_route_IMGBTN).performClick();
        Waits.until(() -> text(R.id.time_dis_forpickup_TV).endsWith("km)"));
        view(R.id.navigation_map_IMGBTN).performClick();
        // The pickup 40.4200,-3.7000 shows as 40.42,-3.7 because the doubles are printed without
        // trailing zeros.
        assertEquals("google.navigation:q=40.42,-3.7&mode=d", shadowOf(map).getNextStartedActivity().getData().toString());
        view(R.id.call_rider_IMGV).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ride(id).rider.get("phone"), call.getData().toString());

        // Each tap shows the next step's label, while the ride flag checked is the step just sent:
        // the tap that shows "arrived" sets walkerStarted.
        tapStatus(R.string.text_walker_arrived);
        assertTrue(ride(id).walkerStarted);
        tapStatus(R.string.text_walk_started);
        assertTrue(ride(id).walkerArrived);
        tapStatus(R.string.text_walk_completed);
        assertTrue(ride(id).started);
        assertEquals(View.VISIBLE, view(R.id.bottomTandD_LL).getVisibility());
        view(R.id.navigation_map_IMGBTN).performClick();
        // Once the walk has started, navigation points at the drop-off, 40.4300,-3.6900 shown as
        // 40.43,-3.69.
        assertEquals("google.navigation:q=40.43,-3.69&mode=d", shadowOf(map).getNextStartedActivity().getData().toString());
        completeTrip();
        assertTrue(ride(id).completed);
    }

    @Test
    public void theInvoiceShowsTheBillAndALowRatingAsksForAReason() throws Exception {
        // The default zone is switched for the invoice and restored in finally, so later tests
        // keep the original default; the inner check confirms the flow left the default as set.
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            invoiceAndRating();
            assertEquals("Asia/Kolkata", TimeZone.getDefault().getID());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    private void invoiceAndRating() throws Exception {
        int id = acceptedRide();
        tapStatus(R.string.text_walker_arrived);
        tapStatus(R.string.text_walk_started);
        tapStatus(R.string.text_walk_completed);
        completeTrip();
        Map<String, String> bill = ride(id).bill;
        // Waits until the shown total equals the server's bill total, then checks each field
        // against the ride's values.
        Waits.until(() -> text(R.id.bill_travelTotalPrice_TV).equals(bill.get("total")));
        assertEquals("5.00", bill.get("total"));
        assertEquals("3.00", text(R.id.bill_travelBasePrice_TV));
        assertEquals("Plaza Mayor", text(R.id.bill_pickupAddress_TV));
        assertEquals("Retiro", text(R.id.bill_dropoffAddress_TV));
        assertEquals("cash", text(R.id.bill_paymnet_TV));

        view(R.id.btnInvoiceDialogClose).performClick();
        assertEquals(View.VISIBLE, view(R.id.feedback_LL).getVisibility());
        ((RatingBar) view(R.id.ratingFeedback)).setRating(2);
        assertEquals(View.VISIBLE, view(R.id.reason_LL).getVisibility());
        view(R.id.tvFeedbackSubmit).performClick();
        assertEquals(map.getString(R.string.choose_reason), ShadowToast.getTextOfLatestToast());
        view(R.id.pickUp_RB).performClick();
        view(R.id.tvFeedbackSubmit).performClick();

        Waits.until(() -> Screens.shown(map) instanceof ClientRequestFragment);
        assertTrue(ride(id).rated);
        assertEquals(2, ride(id).riderRating);
        assertEquals(map.getString(R.string.text_pickup_reason), ride(id).comment);
        // After rating, the stored request id is back to -1 and a new offer can reach the driver.
        assertEquals(-1, prefs.getRequestId());
        riderAsks("Next Rider", "");
        waitForOffer();
    }

    @Test
    public void locationReportsReachTheServerAndFeedTheTrip() throws Exception {
        int id = acceptedRide();
        locationAlarmFires();
        // The first report carries the driver's starting longitude, -3.7038.
        Waits.until(() -> backend.last("/provider/location") != null
                && "-3.7038".equals(backend.last("/provider/location").get("longitude")));

        tapStatus(R.string.text_walker_arrived);
        tapStatus(R.string.text_walk_started);
        tapStatus(R.string.text_walk_completed);
        // Moves the device 0.0100° north, about 1.11 km at roughly 111.2 km per degree of
        // latitude, which becomes the trip distance shown as "1.11 km".
        position(40.4268, -3.7038);
        locationAlarmFires();
        Waits.until(() -> "1.11".equals(prefs.getDistance()));
        Waits.until(() -> text(R.id.treveling_distance_TV).equals("1.11 km"));
        assertEquals("0 " + map.getString(R.string.text_mins), text(R.id.treveling_time_TV));

        // The running service is started again by each alarm; it keeps one set of listeners.
        LocationManager manager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        int listening = shadowOf(manager).getRequestLocationUpdateListeners().size();
        // A second service instance is started twice; its two startCommand calls add one listener
        // between them, and destroy removes it again.
        ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class).create();
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        assertEquals(listening + 1, shadowOf(manager).getRequestLocationUpdateListeners().size());
        service.destroy();
        assertEquals(listening, shadowOf(manager).getRequestLocationUpdateListeners().size());

        completeTrip();
        // The distance gathered from reports is sent with the completion request and comes back on
        // the bill.
        assertEquals("1.11", backend.last("/provider/requestwalkcompleted").get("distance"));
        assertEquals("1.11", ride(id).bill.get("distance"));
    }
}
