package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dravivo.driver.MainActivity;
import com.dravivo.driver.Splash_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /** Starts the splash, waits its 3.5 s, grants what it asks and answers the intent it starts. */
    static Intent launch() {
        Splash_Activity splash = Robolectric.buildActivity(Splash_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void theSplashOpensTheWelcomeScreen() {
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Button register = main.findViewById(R.id.register);
        Button login = main.findViewById(R.id.login);
        Button language = main.findViewById(R.id.choose_language);
        assertEquals(View.VISIBLE, register.getVisibility());
        assertEquals(main.getString(R.string.text_register), register.getText().toString());
        assertEquals(main.getString(R.string.text_signin), login.getText().toString());
        assertEquals(main.getString(R.string.text_chooselanguage), language.getText().toString());
    }
}
