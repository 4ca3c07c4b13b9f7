/*
 * Signs in with Facebook as soon as the screen opens and returns the user's id, name and email to
 * the calling activity. A click on the login button starts the login. Its success callback runs a
 * Graph "me" request for those fields. The fields are copied into AppUtils' static lastTitle,
 * lastMessage and lastDetail and also put into the result intent as ID, NAME and EMAIL. Cancel and
 * error only show a toast or do nothing, and set no result.
 */
package com.dravivo.driver.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.taxiecaudor.driver.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FbLoginActivity extends Activity {

    private LoginButton loginButton;
    private CallbackManager callbackManager;

    /**
     * Passes the login activity's answer to callbackManager. Without this, none of the registered
     * FacebookCallbacks would fire.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the callback manager and before any other SDK call in this
        // method.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // This LoginManager callback shows the same toast for success, cancel and error. The data
        // work happens in the button's callback below.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                Toast.makeText(FbLoginActivity.this, "Facebook Login", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(FbLoginActivity.this, "Facebook Login", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(FbLoginActivity.this, "Facebook Login", Toast.LENGTH_SHORT).show();
            }


        });

        setContentView(R.layout.fb_login);

        loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);
        loginButton.setReadPermissions(Arrays.asList("public_profile,email,user_birthday"));
        // Registered on the same callbackManager. Its onSuccess is what reads the profile and ends
        // the activity.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.d("facebookrespose==", String.valueOf(response));
                                // An email that was not granted is read as "", so no earlier
                                // login's email is kept. getString throws JSONException when id or
                                // name is absent; the catch then clears the static fields and
                                // returns RESULT_CANCELED.
                                try {
                                    AppUtils.lastTitle = object.getString("id");
                                    AppUtils.lastMessage = object.getString("name");
                                    AppUtils.lastDetail =object.optString("email");
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("ID", AppUtils.lastTitle);
                                    returnIntent.putExtra("EMAIL", AppUtils.lastDetail);
                                    returnIntent.putExtra("NAME", AppUtils.lastMessage);
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                } catch (JSONException e) {
                                    AppUtils.lastTitle = AppUtils.lastMessage = AppUtils.lastDetail = "";
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("ID", AppUtils.lastTitle);
                                    returnIntent.putExtra("EMAIL", AppUtils.lastDetail);
                                    returnIntent.putExtra("NAME", AppUtils.lastMessage);
                                    setResult(RESULT_CANCELED, returnIntent);
                                    finish();
                                    finish();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the Graph response to these fields. Only id, name and email are read.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }


            // Cancel and error set no result and do not finish, so the screen stays open.
            @Override
            public void onCancel() {

                System.out.print("");
            }

            @Override
            public void onError(FacebookException exception) {

                System.out.print("");
            }
        });
        LoginManager.getInstance().logOut();
        // A programmatic click starts the login flow without the user tapping the button.
        loginButton.performClick();



    }


}
