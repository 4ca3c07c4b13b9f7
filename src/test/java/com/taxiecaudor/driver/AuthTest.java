/*
 * Robolectric tests that walk a driver through sign-up, sign-up prefilled by Google or Facebook,
 * sign-in and password reset, against the backend started for each test. Each test enters through
 * open(), which waits on the welcome screen and then clicks into RegisterActivity. The helpers
 * type into fields, pick rows from list dialogs and answer the photo chooser. The tests then check
 * what the app wrote: the driver record in Backend.store(), the request log kept by the backend,
 * the shared preferences read through PrefStore, and the latest toast.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravivo.driver.MainActivity;
import com.dravivo.driver.MapActivity;
import com.dravivo.driver.RegisterActivity;
import com.dravivo.driver.activities.FbLoginActivity;
import com.zendevan.drivrrpartner.fragments.ForgotPasswordFragment;
import com.zendevan.drivrrpartner.fragments.LoginFragment;
import com.zendevan.drivrrpartner.fragments.RegisterFragment;
import com.zendevan.drivrrpartner.prefs.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.util.Map;

import backend.Backend;

/** Sign up, sign-up prefilled by Google or Facebook, sign in, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * Handle returned by Backend.start(); the forgot-password test reads its request log through
     * last().
     */
    private Backend backend;
    /**
     * Reads what the app saved in the application's preferences: device token, user id, session
     * token and login type.
     */
    private PrefStore prefs;
    /**
     * Application cache directory; gallery answers place their picture files here.
     */
    private File pictures;

    /**
     * Runs after every test, so leftover work from one test does not carry into the next.
     */
    @After
    public void tearDown() {
        Screens.drain();
    }

    /**
     * Starts the backend before any screen is built, because the welcome screen talks to it as
     * soon as it is set up.
     */
    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        Screens.grantSplashPermissions();
        prefs = new PrefStore(RuntimeEnvironment.getApplication());
        pictures = RuntimeEnvironment.getApplication().getCacheDir();
        Photos.mediaStore();
    }

    /** From the welcome screen (which stores the car models first) to Register or Sign in. */
    private ActivityController<RegisterActivity> open(boolean signIn) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks only once car models are saved and a device token exists. The sign-up test later
        // expects that same token in the stored record.
        Waits.until(() -> prefs.getCarModelSave() && prefs.getDeviceToken() != null);
        // Both buttons lead to RegisterActivity; only the fragment it shows first differs, sign-in
        // or sign-up.
        main.findViewById(signIn ? R.id.login : R.id.register).performClick();
        ActivityController<RegisterActivity> register = Screens.next(main, RegisterActivity.class);
        Screens.drain();
        return register;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        // Submit checks report failures as toasts, so tests compare this text with the matching
        // string resource.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Builds each row's view and compares the R.id.state_TV text exactly, case included, then
     * clicks the first match. If no row matches, it throws instead of returning quietly. Both the
     * country list and the state list go through it.
     */
    private static void pick(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView row = (TextView) adapter.getView(i, null, list).findViewById(R.id.state_TV);
            if (row.getText().toString().equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Clicks the image view, then picks row 1 (camera) or row 0 (gallery) in the chooser. The
     * matching Photos helper answers that request with a picture of the given colour. When cropped
     * is true, it also answers the crop step that follows.
     */
    private void choosePhoto(Activity activity, int image, boolean camera, boolean cropped, Color color) throws Exception {
        activity.findViewById(image).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(camera ? 1 : 0);
        if (camera) {
            Photos.answerCamera(activity, color);
        } else {
            Photos.answerGallery(activity, pictures, color);
        }
        if (cropped) {
            Photos.answerCrop(activity, color);
        }
    }

    /** Fills everything but names, email and password, as the sign-up screen asks for them. */
    private void fillTheRest(Activity activity) throws Exception {
        // Filling starts only after the progress bar is gone, so the loaded data does not
        // overwrite the fields.
        Waits.until(() -> activity.findViewById(R.id.loading_PB).getVisibility() == View.GONE);
        // Typed without a country code; the sign-up test expects "+345550142", with the chosen
        // "+34" put in front.
        type(activity, R.id.phone_register_ET, "5550142");
        activity.findViewById(R.id.dob_register_TV).performClick();
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May. The record later reads "5-12-1990",
        // which is month plus one, then day, then year.
        dob.updateDate(1990, 4, 12);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(activity, R.id.address_register_ET, "7 Calle Mayor");
        activity.findViewById(R.id.country_register_TV).performClick();
        pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.state_LV), "Spain");
        // The state list depends on the chosen country, so pending work runs before the state
        // dialog opens.
        Screens.drain();
        activity.findViewById(R.id.state_register_TV).performClick();
        Dialog states = ShadowDialog.getLatestDialog();
        // The state dialog can open with an empty list; it waits for rows before picking.
        Waits.until(() -> ((ListView) states.findViewById(R.id.state_LV)).getAdapter().getCount() > 0);
        pick((ListView) states.findViewById(R.id.state_LV), "Madrid");
        type(activity, R.id.city_register_ET, "Madrid");
        type(activity, R.id.zipCode_register_ET, "28013");

        AutoCompleteTextView model = activity.findViewById(R.id.car_Model_ET);
        model.setText("Coro");
        // Typing a prefix must offer the full model as the first suggestion before the full name
        // is typed.
        assertEquals("Corolla", model.getAdapter().getItem(0));
        model.setText("Corolla");
        type(activity, R.id.car_Number_ET, "M-4521-KX");
        ((Spinner) activity.findViewById(R.id.select_color_spinner)).setSelection(3);
        // Spinner index 3 chosen above ends up stored as the text of R.string.text_color_Green.
        Screens.idle(10);

        // The five photos here, plus the profile picture, make the six upload fields the sign-up
        // test checks.
        choosePhoto(activity, R.id.carImg_register_IMGV, true, true, Color.BLUE);
        choosePhoto(activity, R.id.license_register_IMGV, false, false, Color.GRAY);
        choosePhoto(activity, R.id.car_register_IMGV, true, false, Color.GRAY);
        choosePhoto(activity, R.id.insurance_register_IMGV, false, false, Color.GRAY);
        choosePhoto(activity, R.id.govt_register_IMGV, false, false, Color.GRAY);
        type(activity, R.id.editTextBankName, "Banco Uno");
        type(activity, R.id.editTextAccountNumber, "123456789");
        type(activity, R.id.editTextRoutingNumber, "0049");
    }

    /**
     * Linear scan of the stored drivers; returns null when no email matches, so callers can poll
     * it with Waits.until.
     */
    private Map<String, String> driverByEmail(String email) {
        for (Map<String, String> driver : Backend.store().drivers.values()) {
            if (driver.get("email").equals(email)) {
                return driver;
            }
        }
        return null;
    }

    /**
     * Full sign-up with a country code, a cropped profile photo, every other field and
     * another-company details. It ends on the sign-in screen with the email prefilled.
     */
    @Test
    public void aDriverSignsUpWithPhotosAndIsAskedToSignIn() throws Exception {
        RegisterActivity activity = open(false).get();
        activity.findViewById(R.id.cntryCode_register_TV).performClick();
        AlertDialog codes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Scans every entry in the code dialog and clicks the one reading "+34 Spain"; the label
        // then shows only "+34".
        for (int i = 0; i < codes.getListView().getCount(); i++) {
            if (codes.getListView().getItemAtPosition(i).equals("+34 Spain")) {
                shadowOf(codes).clickOnItem(i);
            }
        }
        assertEquals("+34", ((TextView) activity.findViewById(R.id.cntryCode_register_TV)).getText().toString());
        // A picked file that cannot be read gives no picture, and the screen stays up.
        assertEquals("", ((RegisterFragment) Screens.shown(activity)).saveRotatedImage(new File(activity.getCacheDir(), "gone.jpg").getPath()));
        choosePhoto(activity, R.id.profileImg_register_IMGV, false, true, Color.RED);
        type(activity, R.id.FName_register_ET, "Lucía");
        type(activity, R.id.LName_register_ET, "Gómez");
        // nanoTime makes the email unique, so this record cannot clash with drivers from other
        // tests.
        String email = "lucia." + System.nanoTime() + "@example.com";
        type(activity, R.id.email_register_ET, email);
        type(activity, R.id.password_register_ET, "secret12");
        type(activity, R.id.confirm_password_register_ET, "secret12");
        fillTheRest(activity);
        // Ticking "working with other" shows the company radios, and a customer number then
        // becomes required.
        activity.findViewById(R.id.working_withOther_CB).performClick();
        activity.findViewById(R.id.uber_RB).performClick();
        type(activity, R.id.client_Number_ET, "UB-77");

        activity.findViewById(R.id.submit_register_LL).performClick();
        // A successful sign-up swaps the screen to the sign-in fragment rather than closing the
        // activity.
        Waits.until(() -> Screens.shown(activity) instanceof LoginFragment);

        Map<String, String> driver = driverByEmail(email);
        assertEquals("Gómez", driver.get("last_name"));
        assertEquals("+345550142", driver.get("phone"));
        assertEquals("5-12-1990", driver.get("dob"));
        assertEquals("Spain", driver.get("country"));
        assertEquals("Madrid", driver.get("state"));
        assertEquals("Corolla", driver.get("model"));
        assertEquals(activity.getString(R.string.text_color_Green), driver.get("color"));
        assertEquals("uber", driver.get("othercompany"));
        assertEquals("UB-77", driver.get("customernumber"));
        assertEquals("manual", driver.get("login_by"));
        // The token that open() waited for is sent with the registration.
        assertEquals(prefs.getDeviceToken(), driver.get("device_token"));
        // Profile, car and the four document photos must each come back as an upload URL.
        for (String file : new String[]{"picture", "carpicture", "license_file", "registration_file", "insurance_file", "additional1"}) {
            assertTrue(file, driver.get(file).startsWith("https://server.example/uploads/"));
        }
        assertEquals(activity.getString(R.string.toast_register_success), toast());
        assertEquals(email, ((EditText) activity.findViewById(R.id.etLoginEmail)).getText().toString());
    }

    /**
     * Submit reports one problem at a time, in a fixed order: first name, driver picture, email,
     * password length, password match, PayPal email, customer number. Each step corrects the last
     * failure so that the next check is reached.
     */
    @Test
    public void eachMissingOrWrongFieldShowsItsMessage() throws Exception {
        RegisterActivity activity = open(false).get();
        View submit = activity.findViewById(R.id.submit_register_LL);
        submit.performClick();
        assertEquals(activity.getString(R.string.error_empty_fname), toast());
        type(activity, R.id.FName_register_ET, "Ana");
        type(activity, R.id.LName_register_ET, "Ruiz");
        submit.performClick();
        assertEquals(activity.getString(R.string.choose_driver_pic), toast());
        choosePhoto(activity, R.id.profileImg_register_IMGV, true, true, Color.RED);
        type(activity, R.id.email_register_ET, "ana@");
        submit.performClick();
        assertEquals(activity.getString(R.string.error_valid_email), toast());
        type(activity, R.id.email_register_ET, "ana.ruiz@example.com");
        // Called after the email, because fillTheRest leaves names, email and password alone.
        fillTheRest(activity);
        type(activity, R.id.password_register_ET, "abc");
        submit.performClick();
        // Three letters are rejected and six are accepted.
        assertEquals(activity.getString(R.string.error_valid_password), toast());
        type(activity, R.id.password_register_ET, "abcdef");
        type(activity, R.id.confirm_password_register_ET, "abcdeg");
        submit.performClick();
        assertEquals(activity.getString(R.string.pass_confirmpass_same), toast());
        type(activity, R.id.confirm_password_register_ET, "abcdef");
        type(activity, R.id.editTextPaypalEmail, "not-an-email");
        submit.performClick();
        assertEquals(activity.getString(R.string.enter_paypal_email), toast());
        // The PayPal email is optional: without one the registration goes out.
        type(activity, R.id.editTextPaypalEmail, "");
        // Choosing Lyft without a customer number stops the submit with its own message.
        activity.findViewById(R.id.working_withOther_CB).performClick();
        activity.findViewById(R.id.lyft_RB).performClick();
        submit.performClick();
        assertEquals(activity.getString(R.string.eneter_cutomer_no), toast());
        type(activity, R.id.client_Number_ET, "LY-5");
        submit.performClick();
        // Registration is asynchronous, so it polls the store until the record appears.
        Waits.until(() -> driverByEmail("ana.ruiz@example.com") != null);
        assertEquals("lyft", driverByEmail("ana.ruiz@example.com").get("othercompany"));
    }

    /**
     * Google sign-in returns account extras that prefill the form and hide the password fields.
     * The record is stored with login_by "google" and the account id.
     */
    @Test
    public void aGoogleAccountFillsTheSignUpAndRegistersAsGoogle() throws Exception {
        ActivityController<RegisterActivity> controller = open(false);
        RegisterActivity activity = controller.get();
        activity.findViewById(R.id.GP_register_LL).performClick();
        // The Google button starts an activity for result; the test answers it directly.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        String email = "g" + System.nanoTime() + "@example.com";
        // Pausing before delivering the result and resuming after it follows the lifecycle the
        // activity goes through while another screen is on top.
        controller.pause();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", "g-4411")
                .putExtra("email", email).putExtra("displayName", "Marta Vidal").putExtra("givenName", "Marta")
                .putExtra("familyName", "Vidal").putExtra("photoUrl", "https://server.example/uploads/type1.png"));
        controller.resume();

        assertEquals("Marta", ((EditText) activity.findViewById(R.id.FName_register_ET)).getText().toString());
        assertEquals(email, ((EditText) activity.findViewById(R.id.email_register_ET)).getText().toString());
        // Accounts from Google skip passwords, so the password layout is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.Edit_Pass_LL).getVisibility());
        choosePhoto(activity, R.id.profileImg_register_IMGV, false, true, Color.RED);
        fillTheRest(activity);
        activity.findViewById(R.id.submit_register_LL).performClick();
        Waits.until(() -> driverByEmail(email) != null);
        assertEquals("google", driverByEmail(email).get("login_by"));
        assertEquals("g-4411", driverByEmail(email).get("social_unique_id"));
    }

    /** Runs the Facebook login screen, answering its login with the account, and returns its result. */
    private Intent facebookLogin(Activity from, String id, String name, String email) {
        // Checks that the caller started FbLoginActivity, then builds that activity from the same
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(FbLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        FbLoginActivity facebook = Robolectric.buildActivity(FbLoginActivity.class, started.intent).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(facebook).getNextStartedActivityForResult();
        // Answers the login request that FbLoginActivity starts, with the account's id, name and
        // email.
        shadowOf(facebook).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", id).putExtra("name", name).putExtra("email", email));
        Screens.idle(10);
        // FbLoginActivity must finish by itself once it has the account.
        assertTrue(facebook.isFinishing());
        // Passes its result code and intent back to the caller, as the system would when it
        // finishes.
        shadowOf(from).receiveResult(started.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        return shadowOf(facebook).getResultIntent();
    }

    @Test
    public void aFacebookAccountFillsTheSignUpAndRegistersAsFacebook() throws Exception {
        ActivityController<RegisterActivity> controller = open(false);
        RegisterActivity activity = controller.get();
        activity.findViewById(R.id.FB_register_LL).performClick();
        String email = "f" + System.nanoTime() + "@example.com";
        controller.pause();
        facebookLogin(activity, "fb-9081", "Iker Sanz", email);
        controller.resume();

        // The name "Iker Sanz" is split, and the part after the space fills the last name.
        assertEquals("Sanz", ((EditText) activity.findViewById(R.id.LName_register_ET)).getText().toString());
        // Logging in again while withholding the email keeps none from the first login.
        activity.findViewById(R.id.FB_register_LL).performClick();
        controller.pause();
        // With no email given, the result carries "" under EMAIL, and the email field is cleared.
        assertEquals("", facebookLogin(activity, "fb-9081", "Iker Sanz", null).getStringExtra("EMAIL"));
        controller.resume();
        assertEquals("", ((EditText) activity.findViewById(R.id.email_register_ET)).getText().toString());
        type(activity, R.id.email_register_ET, email);
        assertEquals(View.GONE, activity.findViewById(R.id.Edit_Pass_LL).getVisibility());
        choosePhoto(activity, R.id.profileImg_register_IMGV, false, true, Color.RED);
        fillTheRest(activity);
        activity.findViewById(R.id.submit_register_LL).performClick();
        Waits.until(() -> driverByEmail(email) != null);
        assertEquals("facebook", driverByEmail(email).get("login_by"));
        assertEquals("fb-9081", driverByEmail(email).get("social_unique_id"));
    }

    /**
     * A stored driver signs in. The activity finishes into the map, and the id and token stay in
     * preferences. A fresh welcome screen then goes straight to the map.
     */
    @Test
    public void aRegisteredDriverSignsInAndStaysSignedIn() throws Exception {
        Map<String, String> driver = Screens.registeredDriver();
        RegisterActivity activity = open(true).get();
        type(activity, R.id.etLoginEmail, driver.get("email"));
        type(activity, R.id.etLoginPassword, driver.get("password"));
        activity.findViewById(R.id.btnSignIn).performClick();
        // A successful sign-in closes RegisterActivity.
        Waits.until(activity::isFinishing);

        Screens.next(activity, MapActivity.class);
        assertEquals(driver.get("id"), prefs.getUserId());
        assertEquals(driver.get("token"), prefs.getSessionToken());
        // A new start of the app checks the saved session and starts MapActivity without showing
        // the welcome buttons.
        MainActivity nextStart = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MapActivity.class.getName(), shadowOf(nextStart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsItsError() throws Exception {
        Map<String, String> driver = Screens.registeredDriver();
        RegisterActivity activity = open(true).get();
        type(activity, R.id.etLoginEmail, driver.get("email"));
        type(activity, R.id.etLoginPassword, "wrong-password");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The server rejects the password and the app shows the error_413 message. No user id is
        // saved.
        Waits.until(() -> ShadowToast.showedToast(activity.getString(R.string.error_413)));
        assertEquals(null, prefs.getUserId());
    }

    @Test
    public void googleAndFacebookSignInTheAccountsRegisteredThatWay() throws Exception {
        // The returned record is edited in place, and sign-in by that social id is then expected
        // to find it.
        Map<String, String> google = Screens.registeredDriver();
        google.put("login_by", "google");
        google.put("social_unique_id", "g-77");
        RegisterActivity activity = open(true).get();
        activity.findViewById(R.id.btnLoginGoogle).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-77").putExtra("email", google.get("email")));
        Waits.until(activity::isFinishing);
        assertEquals(google.get("id"), prefs.getUserId());
        assertEquals("google", prefs.getLoginBy());

        // Clears the Google session so the Facebook sign-in starts signed out.
        new PrefStore(activity).logout();
        Map<String, String> facebook = Screens.registeredDriver();
        facebook.put("login_by", "facebook");
        facebook.put("social_unique_id", "fb-5");
        RegisterActivity again = open(true).get();
        again.findViewById(R.id.btnLoginFacebook).performClick();
        facebookLogin(again, "fb-5", "Pau Gil", facebook.get("email"));
        Waits.until(again::isFinishing);
        assertEquals(facebook.get("id"), prefs.getUserId());
    }

    /**
     * The email is checked locally first, empty and then malformed, before any request. An unknown
     * address gives the error_411 message. A registered one sends a mail and shows success.
     */
    @Test
    public void forgotPasswordChecksTheEmailAndAsksTheServer() throws Exception {
        Map<String, String> driver = Screens.registeredDriver();
        RegisterActivity activity = open(true).get();
        activity.findViewById(R.id.tvForgotPassword).performClick();
        Screens.idle(10);
        assertTrue(Screens.shown(activity) instanceof ForgotPasswordFragment);
        View submit = activity.findViewById(R.id.tvForgetSubmit);

        submit.performClick();
        assertEquals(activity.getString(R.string.error_empty_email), toast());
        type(activity, R.id.etForgetEmail, "someone@");
        submit.performClick();
        assertEquals(activity.getString(R.string.error_valid_email), toast());
        type(activity, R.id.etForgetEmail, "nobody." + System.nanoTime() + "@example.com");
        submit.performClick();
        Waits.until(() -> ShadowToast.showedToast(activity.getString(R.string.error_411)));
        type(activity, R.id.etForgetEmail, driver.get("email"));
        submit.performClick();
        Waits.until(() -> ShadowToast.showedToast(activity.getString(R.string.toast_forget_password_success)));
        // The backend records each mail as "address|subject".
        assertTrue(Backend.store().mails.contains(driver.get("email") + "|new password"));
        assertNotNull(backend.last("/application/forgot-password"));

        // The answer comes after the driver has gone back from the screen.
        ShadowToast.reset();
        // Toasts were reset just above, so the wait can only match the toast from this request.
        // The response still shows it after the fragment has been popped.
        submit.performClick();
        activity.getFragmentManager().popBackStackImmediate();
        assertFalse(Screens.shown(activity) instanceof ForgotPasswordFragment);
        Waits.until(() -> ShadowToast.showedToast(activity.getString(R.string.toast_forget_password_success)));
    }
}
