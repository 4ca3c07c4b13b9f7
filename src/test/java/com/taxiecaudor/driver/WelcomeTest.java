/*
 * Covers the welcome screen and the language choice against a test backend. Each test starts the
 * backend and grants the splash's permissions up front, then usually builds a screen directly
 * rather than through the splash. Language tests save a code in preferences and read a translated
 * button label. Flow tests inspect the intent a click starts or whether the screen is finishing.
 * Waits.until covers work that completes on background threads, and tearDown drains outstanding
 * requests so that none of them reaches the next test.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dravivo.driver.ChooseLanguageActivity;
import com.dravivo.driver.MainActivity;
import com.dravivo.driver.MapActivity;
import com.dravivo.driver.RegisterActivity;
import com.zendevan.drivrrpartner.fragments.TermsFragment;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.zendevan.drivrrpartner.storage.DatabaseGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Start, welcome and language. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Uses the same preferences the app reads and writes, both to preset a language and to check
     * what the app saved.
     */
    private PrefStore prefs;

    @After
    public void tearDown() {
        Screens.drain();
    }

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Granted before any screen is built, since most tests here skip the splash and its
        // permission prompt.
        Screens.grantSplashPermissions();
        prefs = new PrefStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the welcome screen with no intent, as a cold start that bypasses the splash does.
     */
    private MainActivity welcome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theSplashAppliesTheSavedLanguage() {
        // Saved before launch so that the splash picks it up; "Registro" is the Spanish label
        // expected on the register button.
        prefs.setLanguageCode("es");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.launch()).setup().get();
        assertEquals("Registro", ((Button) main.findViewById(R.id.register)).getText().toString());
    }

    @Test
    public void aColdStartWithoutTheSplashShowsTheSavedLanguage() {
        prefs.setLanguageCode("es");
        assertEquals("Registro", ((Button) welcome().findViewById(R.id.register)).getText().toString());
    }

    @Test
    public void aSignedInDriverGoesStraightToTheMap() throws Exception {
        // A stored session should make the welcome screen forward to the map and finish itself.
        Screens.signedInDriver();
        MainActivity main = welcome();
        Screens.next(main, MapActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theFirstLaunchDownloadsTheModelsAndRegistersForPush() {
        MainActivity main = welcome();
        // Both values are set by work that finishes off the main thread, so the test polls for up
        // to 20 s until the model list is saved and a push token exists.
        Waits.until(() -> prefs.getCarModelSave() && prefs.getDeviceToken() != null);
        // The models came from the backend and now live in the local database; a prefix search for
        // "Civ" must return Civic first.
        assertEquals("Civic", new DatabaseGateway(main).searchModels("Civ").get(0).getModelName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void registerAndSignInOpenTheirScreens() {
        MainActivity main = welcome();
        main.findViewById(R.id.register).performClick();
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // The default is true, so this fails both when the extra is missing and when it is true.
        assertFalse(register.getBooleanExtra("isSignin", true));
        main.findViewById(R.id.login).performClick();
        // The default is false here, for the same reason: a missing extra fails the check.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("isSignin", false));
    }

    @Test
    public void termsAndPrivacyShowTheirPagesUntilBack() {
        MainActivity main = welcome();
        main.findViewById(R.id.policy).performClick();
        // Runs the fragment transaction that the click committed, so that the page can be found in
        // the container.
        Screens.idle(10);
        TermsFragment page = (TermsFragment) main.getFragmentManager().findFragmentById(R.id.container);
        assertEquals("http://dispatch.example/privacy_policy.html", shadowOf((WebView) page.getView()).getLastLoadedUrl());
        // The welcome content stays hidden while a page is shown, and pressing back restores it.
        assertEquals(View.GONE, main.findViewById(R.id.view).getVisibility());

        main.onBackPressed();
        Screens.idle(10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view).getVisibility());
    }

    @Test
    public void theLanguageDialogRestartsTheScreenInArabic() {
        MainActivity main = welcome();
        main.findViewById(R.id.choose_language).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the dialog's list must be Arabic, which the saved code "ar" confirms.
        shadowOf(dialog).clickOnItem(1);

        assertEquals("ar", prefs.getLanguageCode());
        assertTrue(main.isFinishing());
        // The screen restarts itself by starting a new MainActivity; building it from that intent
        // shows the Arabic labels.
        MainActivity again = Screens.next(main, MainActivity.class).get();
        assertEquals("التسجيل", ((Button) again.findViewById(R.id.register)).getText().toString());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwice() {
        MainActivity main = welcome();
        // The first press only shows the toast; the second, right after it, finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.click_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theChosenLanguageIsSavedAndTheMapOpensInIt() throws Exception {
        Screens.signedInDriver();
        ChooseLanguageActivity screen = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        // Picking the option saves the code at once, before Save is pressed.
        screen.findViewById(R.id.spanish_RB).performClick();
        assertEquals("es", prefs.getLanguageCode());

        screen.findViewById(R.id.save_BTN).performClick();
        MapActivity map = Screens.next(screen, MapActivity.class).get();
        // Looking the string up through the map's own resources shows that the Spanish locale was
        // applied to it.
        assertEquals("Perfil", map.getString(R.string.text_profile));
    }
}
