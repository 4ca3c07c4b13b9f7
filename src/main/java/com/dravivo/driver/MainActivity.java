/*
 * Entry screen for a user with no stored user id. If PrefStore already holds a user id, it
 * forwards to MapActivity and finishes. Otherwise it applies the stored language and inflates the
 * layout with register, login, terms, privacy and language-chooser controls. On first run it
 * fetches the car model list once, and the response comes back through onComplete with request
 * code 49. It also starts push registration when no device token is stored, and gcmReceiver
 * handles the resulting broadcast; back presses need a second press within 2 seconds to exit.
 */
package com.dravivo.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendevan.drivrrpartner.fragments.TermsFragment;
import com.zendevan.drivrrpartner.e.GcmRegistrationTask;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.zendevan.drivrrpartner.model.CarModel;
import com.taxiecaudor.driver.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * View.OnClickListener serves the register and login buttons, and UploadCallback lets ApiRequest
 * deliver the car model response to onComplete.
 */
public class MainActivity extends Activity implements View.OnClickListener, UploadCallback {

    /**
     * Set only when onCreate starts push registration; onDestroy reads it to decide whether to
     * call stopGcmRegistration for gcmReceiver, then clears it.
     */
    private boolean receiverRegistered = false;

    Button chooseLanguageButton;
    /**
     * Created only on the logged-out path of onCreate, from the application context; the language
     * dialog and onComplete both use it, so they depend on that branch having run.
     */
    PrefStore appPrefs;
    Boolean enabled = false;
    ArrayList<CarModel> items = new ArrayList<CarModel>();
    /**
     * Position of the stored language in the chooser dialog (0 English, 1 Arabic, 2 Spanish);
     * stays 0 when the stored code matches none of the three.
     */
    private int languageIndex = 0;
    /**
     * True for 2 seconds after a first back press on an empty back stack; a second press inside
     * that window exits.
     */
    private boolean backPressedOnce = false;
    /**
     * Root of the main screen, hidden while a TermsFragment is on top and shown again by
     * onBackPressed.
     */
    private LinearLayout mainView;
    private PrefStore sessionPrefs;
    private String selectedLanguage;
    private Locale currentLocale;
    private ResponseParser responseParser;

    /**
     * With no connection it only shows a toast; otherwise it opens a progress dialog that
     * onComplete dismisses when the response arrives.
     */
    private void fetchCarModels() {
        if (!AppUtils.isNetworkConnected(this)) {

            AppUtils.showToast(
                    getResources().getString(R.string.dialog_no_inter_message),
                    this);
        } else {
            AppUtils.showProgressDialog(this, "", "", false);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("url", "http://dispatch.example/walker/getmodel?");
            // request code 49 marks the car model list in onComplete
            new ApiRequest(this, map, 49, true, this);
        }
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionPrefs = new PrefStore(this);
        responseParser = new ResponseParser(this);
        // A non-empty stored user id means a session already exists, so the user goes straight to
        // MapActivity and this activity finishes before any layout is set.
        if (!TextUtils.isEmpty(sessionPrefs.getUserId())) {
            Intent registerClass = new Intent(MainActivity.this, MapActivity.class);
            startActivity(registerClass);
            finish();
        } else {
            appPrefs = new PrefStore(getApplicationContext());

            // When nothing is stored, the English locale resource is used as the default.
            selectedLanguage = appPrefs.getLanguageCode();
            if (selectedLanguage == null) {
                selectedLanguage = getString(R.string.English_locale);
            }

            // The locale is applied before setContentView, so the views inflated below are in the
            // stored language; a language change restarts the activity to pick up the new resources.
            applyLocale(selectedLanguage);

            setContentView(R.layout.fragment_main);

            // The saved flag is set in onComplete only after a successful parse, so a failed
            // request is tried again the next time this screen is created.
            if (!appPrefs.getCarModelSave()) {
                fetchCarModels();
            }

            findViewById(R.id.register).setOnClickListener(this);
            findViewById(R.id.login).setOnClickListener(this);

            chooseLanguageButton = (Button) findViewById(R.id.choose_language);
            mainView = (LinearLayout) findViewById(R.id.view);

            // For example, a stored code equal to the Arabic locale string gives index 1, so the
            // dialog preselects the second entry.
            if (selectedLanguage.equals(getString(R.string.English_locale))) {
                languageIndex = 0;
            } else if (selectedLanguage.equals(getString(R.string.Arabic_locale))) {
                languageIndex = 1;
            } else if (selectedLanguage.equals(getString(R.string.Spanish_locale))) {
                languageIndex = 2;
            }

            // Terms and privacy open the same fragment type with a different page address in the
            // "url" argument; adding it to the back stack lets back remove it again.
            findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TermsFragment fragment = new TermsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://dispatch.example/terms_and_conditions.html");
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction()
                            .add(R.id.container, fragment)
                            .addToBackStack(null)
                            .commit();
                    // Hiding mainView keeps the buttons from showing through the fragment;
                    // onBackPressed makes it visible again.
                    mainView.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TermsFragment fragment = new TermsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://dispatch.example/privacy_policy.html");
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction()
                            .add(R.id.container, fragment)
                            .addToBackStack(null)
                            .commit();
                    mainView.setVisibility(View.GONE);
                }
            });

            chooseLanguageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.text_chooselanguage);

                    // The order of these labels must match the which values handled below and the
                    // languageIndex values set in onCreate.
                    final String[] languages = new String[]{
                            getString(R.string.text_language_english),
                            getString(R.string.text_language_arabic),
                            getString(R.string.text_language_spanish)
                    };

                    builder.setSingleChoiceItems(languages, languageIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item

                                    if (which == 0) {
                                        // Each branch stores the choice before relaunching, so the
                                        // new onCreate reads it and applies it before inflating
                                        // views.
                                        selectedLanguage = getString(R.string.English_locale);
                                        appPrefs.setLanguageCode(selectedLanguage);
                                        applyLocale(selectedLanguage);
                                        finish();
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        // Starting the same intent again rebuilds the screen so
                                        // every view is inflated with the new locale's resources.
                                        startActivity(getIntent());
                                    } else if (which == 1) {
                                        selectedLanguage = getString(R.string.Arabic_locale);
                                        appPrefs.setLanguageCode(selectedLanguage);
                                        applyLocale(selectedLanguage);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        startActivity(getIntent());
                                        finish();
                                    } else if (which == 2) {
                                        selectedLanguage = getString(R.string.Spanish_locale);
                                        appPrefs.setLanguageCode(selectedLanguage);
                                        applyLocale(selectedLanguage);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        startActivity(getIntent());
                                        finish();
                                    }
                                }
                            });

                    builder.show();
                }
            });

            // An empty token means no push registration is stored yet; the flag is set first so
            // onDestroy later releases gcmReceiver.
            String deviceToken = new PrefStore(this).getDeviceToken();

            if (TextUtils.isEmpty(deviceToken)) {
                receiverRegistered = true;
                startGcmRegistration(gcmReceiver);
            } else {
                Logger.logInfo("FirstFragment", "device already registerd with :" + new PrefStore(this).getDeviceToken());
            }
        }

    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            stopGcmRegistration(gcmReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * An empty code leaves the configuration unchanged; otherwise the code becomes the JVM default
     * locale and is pushed into the base context's resources, which affects later getString calls
     * and inflation.
     */
    private void applyLocale(String language) {
        if (language.equalsIgnoreCase(""))
            return;
        currentLocale = new Locale(language);
        Locale.setDefault(currentLocale);
        Configuration config = new Configuration();
        config.locale = currentLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * A null receiver does nothing; otherwise it shows a loading dialog, which gcmReceiver
     * dismisses on its broadcast, and hands the receiver to GcmRegistrationTask.
     */
    public void startGcmRegistration(BroadcastReceiver gcmReceiver) {
        if (gcmReceiver != null) {
            AppUtils.showProgressDialog(MainActivity.this, "",
                    getResources().getString(R.string.progress_loading), false);
            new GcmRegistrationTask(this, gcmReceiver);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver not registered on this
     * context, so this is called only when receiverRegistered is set.
     */
    public void stopGcmRegistration(BroadcastReceiver receiver) {

        if (receiver != null && receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Any back press restores the main view, because it is hidden only while a fragment is on
        // top.
        if (mainView.getVisibility() == View.GONE) {
            mainView.setVisibility(View.VISIBLE);
        }

        // Example: a press at 0 s shows the toast and sets the flag; a press at 1.5 s exits
        // through super; a press at 2.5 s counts as a first press again because the handler has
        // already reset the flag.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            if (backPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.backPressedOnce = true;
            Toast.makeText(this, R.string.click_back_again, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        } else {
            // With a fragment on the back stack, the default handling pops it.
            super.onBackPressed();
        }
        // These shared static AppUtils fields are cleared on every back press that does not exit;
        // onClick clears the same fields before it opens RegisterActivity.
        AppUtils.lastTitle = "";
        AppUtils.lastDetail = "";
        AppUtils.lastMessage = "";
    }

    /**
     * Closes the dialog opened by startGcmRegistration. For the registration action, any result
     * other than RESULT_OK shows a failure toast and closes the screen; a different action or
     * missing extras leave the screen open.
     */
    private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.dismissDialog();
            if (intent.getAction().equals(
                    "com.uberdriverforx.REGISTER_GCM")) {
                Bundle resultData = intent.getExtras();
                if (resultData != null) {
                    int result = resultData.getInt("result");
                    Logger.logInfo("FirstFragment", "Result code-----> " + result);
                    if (result != Activity.RESULT_OK) {
                        Toast.makeText(MainActivity.this, getString(R.string.register_gcm_failed), Toast.LENGTH_SHORT).show();

                        finish();
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Both buttons use this one intent, which differs only in the isSignin extra: false for
        // register, true for login.
        Intent registerClass = new Intent(MainActivity.this, RegisterActivity.class);

        switch (view.getId()) {
            case R.id.register:
                AppUtils.lastTitle = "";
                AppUtils.lastMessage = "";
                AppUtils.lastDetail = "";
                // Only register checks connectivity; login opens RegisterActivity even when
                // offline.
                if (!AppUtils.isNetworkConnected(this)) {
                    AppUtils.showToast(
                            getResources().getString(R.string.toast_no_internet),
                            this);
                    return;
                }

                registerClass.putExtra("isSignin", false);
                startActivity(registerClass);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.login:
                AppUtils.lastTitle = "";
                AppUtils.lastMessage = "";
                AppUtils.lastDetail = "";

                registerClass.putExtra("isSignin", true);
                startActivity(registerClass);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;


        }

    }

    @Override
    public void onComplete(String result, int requestCode) {
        // The dialog is dismissed before the switch, so it closes even for request codes this
        // screen does not handle.
        AppUtils.dismissDialog();
        switch (requestCode) {
            case 49: // car model list
                Logger.logInfo("FirstFragment", "GET_CAR_MODELS :" + result);
                // Car models are parsed and the saved flag is stored only on a success response,
                // which stops fetchCarModels running on later launches; otherwise a toast is shown
                // and the flag stays false.
                if (responseParser.parseSuccessResponse(result)) {
                    responseParser.parseCarModels(result);
                    appPrefs.setCarModelSave(true);
                } else {
                    AppUtils.showToast("Response is null",
                            this);
                }
                AppUtils.dismissDialog();

                break;

            default:
                break;
        }

    }
}
