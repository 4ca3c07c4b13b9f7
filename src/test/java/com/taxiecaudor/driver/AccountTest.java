/*
 * Drives the account screens that open from the map screen's drawer, under Robolectric, and checks
 * both the views and the records in the Backend store. setUp starts the backend, signs a driver
 * in, sets the device location and opens MapActivity; tearDown closes it. Helpers open drawer
 * rows, post forms straight to backend paths, and run whole rides so that fares, earnings and
 * history have data. The driver map is the backend's own record, so tests read changes from it
 * directly and also compare the PrefStore and DatabaseGateway copies.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravivo.driver.ChatActivity;
import com.dravivo.driver.ChooseLanguageActivity;
import com.dravivo.driver.Driver_Earning_Activity;
import com.dravivo.driver.HistoryActivity;
import com.dravivo.driver.MainActivity;
import com.dravivo.driver.MapActivity;
import com.dravivo.driver.ProfileActivity;
import com.dravivo.driver.SettingActivity;
import com.dravivo.driver.activities.Select_farePrice_Activity;
import com.zendevan.drivrrpartner.model.DriverProfile;
import com.zendevan.drivrrpartner.model.HistoryItem;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.zendevan.drivrrpartner.storage.DatabaseGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import backend.Backend;
import backend.Rides;

/** Drawer, profile, fares, settings, earnings, history. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Started fresh in setUp; tests read the latest request sent to a path through last.
     */
    private Backend backend;
    private PrefStore prefs;
    /**
     * The signed-in driver's backend record; after the app sends a change, tests read fields such
     * as first_name or is_active from it.
     */
    private Map<String, String> driver;
    private MapActivity map;
    private ActivityController<MapActivity> mapScreen;

    /**
     * Closes the map screen opened in setUp, so each test starts with a new one.
     */
    @After
    public void tearDown() {
        Screens.close(mapScreen);
    }

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        Screens.grantSplashPermissions();
        Photos.mediaStore();
        prefs = new PrefStore(RuntimeEnvironment.getApplication());
        // The driver is signed in and the location set before MapActivity is built, so the map
        // opens with a session and a position.
        driver = Screens.signedInDriver();
        DrivingTest.position(40.4168, -3.7038);
        mapScreen = Robolectric.buildActivity(MapActivity.class).setup();
        map = mapScreen.get();
    }

    /** Opens a drawer entry the way a driver does: the menu button, then the row. */
    private <T extends Activity> T fromDrawer(int row, Class<T> screen) {
        map.findViewById(R.id.btnActionMenu).performClick();
        shadowOf((ListView) map.findViewById(R.id.left_drawer)).performItemClick(row);
        // Builds the activity that the row click started, as the given class.
        return Screens.next(map, screen).get();
    }

    private static JSONObject post(String path, String form) throws Exception {
        // Every helper post goes to the one backend host, with form as the url-encoded body.
        return Screens.post("https://backend.example" + path, form);
    }

    /** A whole ride of about 1.1 km, run through the stand-in's paths as the driver's app runs it. */
    private Rides.Ride completedRide(String rider) throws Exception {
        // Every other driver is set inactive, so this driver is the only active one when the rider
        // asks.
        for (Map<String, String> other : Backend.store().drivers.values()) {
            other.put("is_active", "0");
        }
        driver.put("is_active", "1");
        int id = DrivingTest.riderAsks(rider, "");
        // The token goes into a form body, so it is URL-encoded.
        String session = "id=" + driver.get("id") + "&token=" + URLEncoder.encode(driver.get("token"), "UTF-8")
                + "&request_id=" + id;
        // The posts follow the order of the trip stages: accept, start out, arrive, start the
        // trip, send one location, complete, then rate.
        post("/provider/respondrequest", session + "&accepted=1");
        post("/provider/requestwalkerstarted", session);
        post("/provider/requestwalkerarrived", session);
        post("/provider/requestwalkstarted", session + "&latitude=40.42&longitude=-3.70");
        // The start point at 40.42 and this point at 40.43 give the ride its distance.
        post("/request/location", session + "&latitude=40.43&longitude=-3.70");
        // Only completion is checked for success; the ride's bill exists after it.
        assertTrue(post("/provider/requestwalkcompleted", session + "&latitude=40.43&longitude=-3.70").getBoolean("success"));
        post("/provider/rating", session + "&rating=5&comment=");
        // Leaves the driver inactive after the ride, as before it.
        driver.put("is_active", "0");
        // The returned record holds the bill that the fare, earnings and history tests compare
        // against.
        return Backend.store().rides.rides.get(id);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickInDialog(String name) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.state_LV);
        // The list fills only after a network answer, so the helper waits until it has rows.
        Waits.until(() -> list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row may be a bare TextView or a layout holding state_TV, and both are handled.
            TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.state_TV);
            if (label.getText().toString().equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // The test fails when no row carries the name.
        throw new AssertionError(name + " not listed");
    }

    /** Picks a day in the date picker that the view opens. */
    private static void pickDate(View opener, Calendar day) {
        opener.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based, which is what DatePickerDialog expects.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date to the opening view.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(10);
    }

    @Test
    public void theDrawerOpensEachScreenAndLogoutEndsTheSession() {
        Class<?>[] screens = {ProfileActivity.class, HistoryActivity.class, SettingActivity.class,
                ChooseLanguageActivity.class, Driver_Earning_Activity.class, Select_farePrice_Activity.class, ChatActivity.class};
        ListView drawer = map.findViewById(R.id.left_drawer);
        // Eight rows: the seven screens listed above at 0 to 6, and logout at 7.
        assertEquals(8, drawer.getAdapter().getCount());
        for (int row = 0; row < screens.length; row++) {
            map.findViewById(R.id.btnActionMenu).performClick();
            shadowOf(drawer).performItemClick(row);
            // Each row must start exactly the listed activity, clicked in order from 0 to 6.
            assertEquals(screens[row].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
        TextView last = drawer.getAdapter().getView(7, null, drawer).findViewById(R.id.tvMenuItem);
        assertEquals(map.getString(R.string.text_logout), last.getText().toString());

        // Logout must clear the stored id and password and the database user, finish the map, and
        // open the welcome screen with register showing.
        shadowOf(drawer).performItemClick(7);
        assertNull(prefs.getUserId());
        assertNull(prefs.getPassword());
        assertNull(new DatabaseGateway(map).getUser());
        assertTrue(map.isFinishing());
        MainActivity welcome = Screens.next(map, MainActivity.class).get();
        assertFalse(welcome.isFinishing());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.register).getVisibility());
    }

    @Test
    public void theProfileShowsTheStoredDriverAndUpdatesItWithPhotosAndPlace() throws Exception {
        ProfileActivity profile = fromDrawer(0, ProfileActivity.class);
        assertEquals(driver.get("first_name"), text(profile, R.id.FName_profileupdate_TV));
        // Phone and city come from the driver that Screens.signedInDriver stored.
        assertEquals("+15550100", text(profile, R.id.phone_profileupdate_ET));
        assertEquals("Los Angeles", text(profile, R.id.city_profileupdate_ET));
        // Fields start disabled. The first submit click turns on editing and relabels the button,
        // and the second sends the update.
        assertFalse(profile.findViewById(R.id.FName_profileupdate_TV).isEnabled());

        Button submit = profile.findViewById(R.id.tvProfileSubmit);
        submit.performClick();
        assertTrue(profile.findViewById(R.id.FName_profileupdate_TV).isEnabled());
        assertEquals(profile.getString(R.string.text_update_profile), submit.getText().toString());
        type(profile, R.id.FName_profileupdate_TV, "Daniela");
        type(profile, R.id.phone_profileupdate_ET, "+34600111222");

        // Clicking state before a country is chosen only shows the verify_country toast while the
        // country list loads.
        profile.findViewById(R.id.state_profileupdate_ET).performClick();
        assertEquals(profile.getString(R.string.verify_country), ShadowToast.getTextOfLatestToast());
        Waits.until(() -> backend.last("/provider/getcountry") != null);
        Screens.drain();
        profile.findViewById(R.id.country_profileupdate_ET).performClick();
        pickInDialog("Spain");
        // Picking Spain must fetch its regions with countryId 2.
        Waits.until(() -> backend.last("/provider/getregion") != null && "2".equals(backend.last("/provider/getregion").get("countryId")));
        Screens.drain();
        profile.findViewById(R.id.state_profileupdate_ET).performClick();
        Dialog states = ShadowDialog.getLatestDialog();
        pickInDialog("Catalonia");
        Waits.until(() -> !states.isShowing());
        // After Catalonia is chosen, the city field must read Barcelona.
        assertEquals("Barcelona", text(profile, R.id.city_profileupdate_ET));
        profile.findViewById(R.id.city_profileupdate_ET).performClick();
        pickInDialog("Girona");

        // A file that does not exist gives an empty path and no exception.
        assertEquals("", profile.saveRotatedImage(new File(profile.getCacheDir(), "gone.jpg").getPath()));
        profile.findViewById(R.id.ivProfileProfile).performClick();
        // Item 0 of the photo dialog picks from the gallery; the helpers then answer the gallery
        // and crop requests with an orange image.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Photos.answerGallery(profile, profile.getCacheDir(), Color.ORANGE);
        Photos.answerCrop(profile, Color.ORANGE);
        String oldPicture = driver.get("picture");

        submit.performClick();
        Waits.until(() -> ShadowToast.showedToast(profile.getString(R.string.toast_update_profile_success)));
        // The profile update must go over https.
        assertTrue(backend.last("/provider/update").get("host").startsWith("https://"));
        assertEquals("Daniela", driver.get("first_name"));
        assertEquals("Spain", driver.get("country"));
        assertEquals("Catalonia", driver.get("state"));
        assertEquals("Girona", driver.get("city"));
        // The picture must change to a path under /uploads/.
        assertTrue(!driver.get("picture").equals(oldPicture) && driver.get("picture").contains("/uploads/"));
        // The local database copy must hold the new name and city as well.
        assertEquals("Daniela", new DatabaseGateway(profile).getUser().getFirstName());
        assertEquals("Girona", new DatabaseGateway(profile).getUser().getCity());
    }

    @Test
    public void aCarColourMissingFromTheListStillOffersEveryColour() {
        // Both an empty and a null stored colour must still offer all seven colours, starting with
        // red.
        for (String stored : new String[]{"", null}) {
            DatabaseGateway database = new DatabaseGateway(map);
            DriverProfile profile = database.getUser();
            profile.setCarColor(stored);
            database.saveUser(profile);
            ProfileActivity screen = fromDrawer(0, ProfileActivity.class);
            Spinner colours = screen.findViewById(R.id.select_color_spinner);
            assertEquals(7, colours.getAdapter().getCount());
            assertEquals(screen.getString(R.string.text_color_Red), colours.getAdapter().getItem(0));
        }
    }

    @Test
    public void theChangePasswordDialogChangesWhatTheNextSignInChecks() {
        ProfileActivity profile = fromDrawer(0, ProfileActivity.class);
        profile.findViewById(R.id.changePassword_IMGV).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_password_ET)).setText("short");
        // A five-character password is refused with the long_password toast.
        dialog.findViewById(R.id.changePassword_BTN).performClick();
        assertEquals(profile.getString(R.string.long_password), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.new_password_ET)).setText("longer-secret");
        // A valid password closes the dialog and updates the backend, the prefs and the shown
        // field.
        dialog.findViewById(R.id.changePassword_BTN).performClick();
        Waits.until(() -> !dialog.isShowing());
        assertEquals("longer-secret", driver.get("password"));
        assertEquals("longer-secret", prefs.getPassword());
        assertEquals("longer-secret", text(profile, R.id.password_profileupdate_TV));
    }

    @Test
    public void faresAreEditedStoredAndUsedForTheNextBill() throws Exception {
        // Row 5 opens the fare screen.
        Select_farePrice_Activity fares = fromDrawer(5, Select_farePrice_Activity.class);
        assertEquals("3.00", text(fares, R.id.price_base_ET));
        assertEquals("1.50", text(fares, R.id.price_perdistance_ET));
        Button submit = fares.findViewById(R.id.submit_updateFare_BTN);
        assertFalse(fares.findViewById(R.id.price_base_ET).isEnabled());
        submit.performClick();
        assertTrue(fares.findViewById(R.id.price_base_ET).isEnabled());
        type(fares, R.id.price_min_ET, "2.00");
        type(fares, R.id.price_base_ET, "4.00");
        type(fares, R.id.price_perdistance_ET, "2.00");
        type(fares, R.id.price_pertime_ET, "");
        // An empty per-time price blocks the submit with the Fill all Price toast.
        submit.performClick();
        assertEquals("Fill all Price...", ShadowToast.getTextOfLatestToast());
        type(fares, R.id.price_pertime_ET, "0.25");
        submit.performClick();
        Waits.until(() -> ShadowToast.showedToast(fares.getString(R.string.toast_update_profile_success)));
        // The new base price must reach both the backend record and the local database.
        assertEquals("4.00", driver.get("service_base_price"));
        assertEquals("4.00", new DatabaseGateway(fares).getUser().getServiceBasePrice());

        Rides.Ride ride = completedRide("Bea Pons");
        // The next bill uses the new base price.
        assertEquals("4.00", ride.bill.get("base_price"));
        // The expected total is base 4 plus 2 per distance unit, with no time part: a distance of
        // 1.11 gives 4 + 2.22 = 6.22.
        assertEquals(String.format(java.util.Locale.US, "%.2f", 4 + 2 * Double.parseDouble(ride.bill.get("distance"))),
                ride.bill.get("total"));
    }

    @Test
    public void settingsShowAndSwitchTheAvailability() {
        // Set active before the screen opens, so the first fetch shows the switch on.
        driver.put("is_active", "1");
        SettingActivity settings = fromDrawer(2, SettingActivity.class);
        SwitchCompat available = settings.findViewById(R.id.switchAvaibility);
        Waits.until(available::isChecked);
        available.performClick();
        Waits.until(() -> "0".equals(driver.get("is_active")));
        Screens.drain();
        // After the click and the backend change, the switch must read off.
        assertFalse(available.isChecked());
    }

    @Test
    public void theSwitchStillSendsAfterAFailedFirstFetch() {
        driver.put("is_active", "1");
        // The expired token makes the screen's first availability fetch fail.
        prefs.setSessionToken("expired");
        SettingActivity settings = fromDrawer(2, SettingActivity.class);
        Screens.drain();
        // The valid token is restored before the click, so the send can succeed.
        prefs.setSessionToken(driver.get("token"));
        settings.<SwitchCompat>findViewById(R.id.switchAvaibility).performClick();
        // The failed fetch leaves the switch off, so the click must send status 1 for this driver.
        Waits.until(() -> backend.last("/provider/availabilitystate") != null
                && driver.get("id").equals(backend.last("/provider/availabilitystate").get("id"))
                && "1".equals(backend.last("/provider/availabilitystate").get("status")));
    }

    @Test
    public void earningsAddUpTheRidesOfTheDates() throws Exception {
        Rides.Ride first = completedRide("Carla Vives");
        Rides.Ride second = completedRide("Jon Ibarra");
        // Moves the second ride three days back, so the default date range holds only the first.
        second.endTime -= 3 * 24 * 3600 * 1000L;
        Driver_Earning_Activity earnings = fromDrawer(4, Driver_Earning_Activity.class);
        earnings.findViewById(R.id.submit_caringdate_BTN).performClick();
        Waits.until(() -> earnings.findViewById(R.id.amount_caring_TV).getVisibility() == View.VISIBLE);
        // The default range shows only the first ride's total, and the earnings fetch must go over
        // https.
        assertEquals("$ " + first.bill.get("total"), text(earnings, R.id.amount_caring_TV));
        assertTrue(backend.last("/provider/getearnings").get("host").startsWith("https://"));

        Calendar then = Calendar.getInstance();
        // A start date five days back covers both rides, so the amount is their sum with two
        // decimals.
        then.add(Calendar.DAY_OF_MONTH, -5);
        pickDate(earnings.findViewById(R.id.startDate_TV), then);
        earnings.findViewById(R.id.submit_caringdate_BTN).performClick();
        double total = Double.parseDouble(first.bill.get("total")) + Double.parseDouble(second.bill.get("total"));
        Waits.until(() -> text(earnings, R.id.amount_caring_TV).equals("$ " + String.format(java.util.Locale.US, "%.2f", total)));
    }

    @Test
    public void historyGroupsRidesByDayAndFiltersAndSendsInvoices() throws Exception {
        Rides.Ride today = completedRide("Nuria Sala");
        Rides.Ride older = completedRide("Pere Font");
        Rides.Ride noon = completedRide("Marta Puig");
        // An empty rider rating must still let the history list load.
        noon.rider.put("rating", "");
        // A UTC day two days back; the older ride ends on it at 9:15 and the noon ride at 12:30.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DAY_OF_MONTH, -2);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 15);
        older.endTime = day.getTimeInMillis();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 30);
        noon.endTime = day.getTimeInMillis();
        HistoryActivity history = fromDrawer(1, HistoryActivity.class);
        ListView list = history.findViewById(R.id.lvHistory);
        // Five rows: today's header and ride, then the older day's header, the 12:30 ride and the
        // 9:15 ride, with later rides first within a day.
        Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // Header rows cannot be clicked.
        assertFalse(list.getAdapter().isEnabled(0));
        assertEquals(today.id, ((HistoryItem) list.getAdapter().getItem(1)).getRequestId());
        assertEquals(noon.id, ((HistoryItem) list.getAdapter().getItem(3)).getRequestId());
        assertEquals(older.id, ((HistoryItem) list.getAdapter().getItem(4)).getRequestId());
        // A header's date is the first ten characters of its rides' date.
        assertEquals(((HistoryItem) list.getAdapter().getItem(1)).getDate().substring(0, 10),
                ((HistoryItem) list.getAdapter().getItem(0)).getDate());

        history.findViewById(R.id.actionBar_filter_history).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // Setting both ends of the filter to the older day leaves its header and its two rides,
        // three rows with the 9:15 ride last.
        pickDate(filter.findViewById(R.id.startDate_TV), day);
        pickDate(filter.findViewById(R.id.endDate_TV), day);
        filter.findViewById(R.id.submit_filter_BTN).performClick();
        Waits.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(older.id, ((HistoryItem) list.getAdapter().getItem(2)).getRequestId());

        history.findViewById(R.id.actionBar_filter_history).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_filter_BTN).performClick();
        // Clearing the filter brings back all five rows.
        Waits.until(() -> list.getAdapter().getCount() == 5);

        shadowOf(list).performItemClick(1);
        Dialog invoice = ShadowDialog.getLatestDialog();
        assertEquals("Nuria Sala", ((TextView) invoice.findViewById(R.id.bill_driver_Name_TV)).getText().toString());
        assertEquals("$" + today.bill.get("total"), ((TextView) invoice.findViewById(R.id.bill_travelTotalPrice_TV)).getText().toString());
        // The invoice hides the drop-off date row.
        assertEquals(View.GONE, invoice.findViewById(R.id.dropOffDT_LL).getVisibility());
        invoice.findViewById(R.id.sendInvoice_LL).performClick();
        Waits.until(() -> ShadowToast.showedToast(history.getString(R.string.send_in_mail)));
        // The backend records the sent invoice as the driver's email, a bar and the ride id.
        assertTrue(Backend.store().mails.contains(driver.get("email") + "|invoice " + today.id));
    }
}
