/*
 * Picks the sign-in or sign-up fragment from the isSignin extra, but only on a fresh start, and
 * records its tag as the current one. Permission answers are then looked up by that tag and passed
 * on. The notification button serves as a back button.
 */
package com.dravivo.driver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.fragments.LoginFragment;
import com.zendevan.drivrrpartner.fragments.RegisterFragment;
import com.taxiecaudor.driver.R;

/**
 * Hosts sign-up (extra isSignin false) and sign-in (isSignin true) in content_frame. Results of
 * the activities the fragments start, and the camera permission's answer, go to the fragment by
 * its tag.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The drawer menu button is hidden, since these screens come before any session exists.
        menuButton.setVisibility(View.GONE);
        // After a recreation the fragment manager restores the fragment, so nothing is added
        // again.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("isSignin", false)) {
                // The stored tag and the fragment's own tag must be the same string, or the lookup
                // by currentFragmentTag below would find nothing.
                setFragmentTag("loginFragment");
                replaceFragment(new LoginFragment(), false, "loginFragment", false);
            } else {
                setFragmentTag("registerFragment");
                replaceFragment(new RegisterFragment(), false, "registerFragment", false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If no fragment carries the current tag, the answer is dropped.
        Fragment fragment = getFragmentManager().findFragmentByTag(currentFragmentTag);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnActionNotification) {
            onBackPressed();
        }
    }
}
