/*
 * Checks a cold start against a freshly started test backend. The splash is launched, and after
 * its wait any permissions it requests are granted before the intent it starts is read. That
 * intent is then built into the welcome screen, and the test checks that screen's three buttons
 * for their expected labels.
 */
package com.taxiecaudor.driver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dravivo.driver.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // Lets requests still running finish and their answers run now, so none of them lands in
        // the next test.
        Screens.drain();
    }

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void theSplashOpensTheWelcomeScreen() {
        // No permissions are granted beforehand here, so launch grants whatever the splash
        // requests and then returns the intent it starts.
        Intent next = Screens.launch();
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
