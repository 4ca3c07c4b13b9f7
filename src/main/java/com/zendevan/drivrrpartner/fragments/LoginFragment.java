/*
 * Takes the driver's credentials and signs in. A manual sign-in checks the email and password
 * fields first. Google uses the last signed-in account or opens the account picker (request 0),
 * and Facebook opens FbLoginActivity (request 7). Each path ends in signIn, which posts the login
 * request as request 2. onComplete then stores the user and opens the map. loginBy carries the
 * chosen method from signIn to onComplete.
 */
package com.zendevan.drivrrpartner.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dravivo.driver.MapActivity;
import com.dravivo.driver.activities.FbLoginActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.zendevan.drivrrpartner.activity.BaseRegisterFragment;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.util.HashMap;

/**
 * Sign-in: email and password, or the Google or Facebook account a driver registered with. On
 * success the session and the profile are stored and the map opens.
 */
public class LoginFragment extends BaseRegisterFragment implements UploadCallback {

    private final String TAG = "LoginFragment";
    private EditText emailInput;
    private EditText passwordInput;
    private GoogleSignInClient googleSignInClient;
    /**
     * Set by signIn before each request. onComplete reads it to decide whether the typed password
     * should be stored.
     */
    private String loginBy = "manual";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        emailInput = (EditText) view.findViewById(R.id.etLoginEmail);
        passwordInput = (EditText) view.findViewById(R.id.etLoginPassword);
        view.findViewById(R.id.btnSignIn).setOnClickListener(this);
        view.findViewById(R.id.btnLoginGoogle).setOnClickListener(this);
        view.findViewById(R.id.btnLoginFacebook).setOnClickListener(this);
        view.findViewById(R.id.tvForgotPassword).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.actionBar.show();
        activity.setActionBarTitle(getResources().getString(R.string.text_signin));
        // Fills the email field with the email stored as remembered.
        emailInput.setText(new PrefStore(activity).getRememberEmail());
        // The client asks for the email because signIn sends the account's email to the server.
        googleSignInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSignIn:
                // The email is trimmed before it is checked, but the password is sent exactly as
                // typed.
                String email = emailInput.getText().toString().trim();
                if (email.length() == 0) {
                    AppUtils.showToast(getResources().getString(R.string.error_empty_email), activity);
                } else if (!AppUtils.isValidEmail(email)) {
                    AppUtils.showToast(getResources().getString(R.string.error_valid_email), activity);
                } else if (passwordInput.getText().length() == 0) {
                    AppUtils.showToast(getResources().getString(R.string.error_empty_password), activity);
                } else {
                    signIn(email, "manual", null);
                }
                break;
            case R.id.btnLoginGoogle:
                // An account that is already signed in skips the picker and is used directly.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account != null) {
                    signIn(account.getEmail(), "google", account.getId());
                } else {
                    startActivityForResult(googleSignInClient.getSignInIntent(), 0);
                }
                break;
            case R.id.btnLoginFacebook:
                // Request code 7 is matched in onActivityResult, together with RESULT_OK and
                // non-null data.
                startActivityForResult(new Intent(activity, FbLoginActivity.class), 7);
                break;
            case R.id.tvForgotPassword:
                // The fragment is added to the back stack, so Back returns to sign-in.
                activity.replaceFragment(new ForgotPasswordFragment(), true, "forgotPasswordFragment", false);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A failed or cancelled picker makes getResult throw ApiException, so every outcome other
        // than an account ends in the catch.
        if (requestCode == 0) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                signIn(account.getEmail(), "google", account.getId());
            } catch (ApiException e) {
                Logger.logInfo(TAG, "signInResult:failed code=" + e.getStatusCode());
                Toast.makeText(activity, R.string.info_null, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null) {
            signIn(data.getStringExtra("EMAIL"), "facebook", data.getStringExtra("ID"));
        }
    }

    private void signIn(String email, String loginBy, String socialId) {
        // Without a network no request is sent and loginBy keeps its earlier value.
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), activity);
            return;
        }
        // This must be set before the request goes out, so onComplete can read the method it
        // belongs to.
        this.loginBy = loginBy;
        AppUtils.showProgressDialog(activity, "", getResources().getString(R.string.progress_loading), false);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://server.example/provider/login");
        params.put("email", email);
        // A manual sign-in sends the password, while a social sign-in sends the account id as
        // social_unique_id instead.
        if (loginBy.equals("manual")) {
            params.put("password", passwordInput.getText().toString());
        } else {
            params.put("social_unique_id", socialId);
        }
        params.put("device_type", "android");
        // Sends the push token that GcmRegistrationTask stores in PrefStore.
        params.put("device_token", new PrefStore(activity).getDeviceToken());
        params.put("login_by", loginBy);
        // Request code 2 ties the response to the check in onComplete.
        new ApiRequest(activity, params, 2, this);
    }

    @Override
    public void onComplete(String response, int requestCode) {
        // The progress dialog is dismissed on every response, whether the login worked or not.
        AppUtils.dismissDialog();
        Logger.logInfo(TAG, "login response :" + response);
        ResponseParser responseParser = new ResponseParser(activity);
        // Only a login response that passes parseLoginResponse stores the user. Otherwise the
        // driver stays on this screen.
        if (requestCode == 2 && responseParser.parseLoginResponse(response)) {
            responseParser.parseUser(response);
            if (loginBy.equals("manual")) {
                // The password is read from the field again at this point, and is stored only for
                // a manual sign-in.
                new PrefStore(activity).setPassword(passwordInput.getText().toString());
            }
            startActivity(new Intent(activity, MapActivity.class));
            // The activity is finished so that Back from the map does not return to sign-in.
            activity.finish();
        }
    }
}
