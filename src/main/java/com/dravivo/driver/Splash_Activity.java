/*
 * Splash screen that fixes the app language and gates entry on runtime permissions. It reads the
 * saved language code, falling back to the English_locale string, writes it back and applies it to
 * the base resources. After a 3.5 s delay it opens MainActivity, but on Android M and later only
 * once six permissions are granted. Otherwise it requests them with code 9194.
 * onRequestPermissionsResult opens the main screen if none were denied, or shows an exit/retry
 * dialog.
 */
package com.dravivo.driver;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.util.Locale;

public class Splash_Activity extends AppCompatActivity {

    /**
     * finish() removes the splash from the back stack, so Back from MainActivity does not return
     * here.
     */
    public void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));

        finish();
    }
    /**
     * Delay in milliseconds before the permission check runs: 3500 ms, i.e. 3.5 s.
     */
    private static int splashDelayMs = 3500;
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before super.onCreate, so the first layout is already in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_scren);
        getSupportActionBar().hide();

        PrefStore session = new PrefStore(this);

        String languageCode;
        languageCode = session.getLanguageCode();
        // The first launch has no saved code, so the default is used. Saving it back means later
        // reads get a value.
        if (languageCode == null) {
            languageCode = getString(R.string.English_locale);
        }
        session.setLanguageCode(languageCode);

        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        // The new Configuration only has its locale set. Once applied to the base context,
        // getString calls made after this point resolve in that language.
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // The Runnable runs on this thread's looper after splashDelayMs, so the splash layout
        // stays visible at least that long.
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Before M, permissions are granted at install time, so the check is skipped and
                // the main screen opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    // If any one of the six permissions is missing, all six are requested
                    // together, not just the missing ones.
                    if (ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED


                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {


                        // Code 9194 ties this request to the matching case in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Splash_Activity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                , Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE}, 9194);
                    } else {
                        openMainActivity();
                    }
                } else {
                    openMainActivity();
                }
            }
        }, splashDelayMs);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9194: {
                // Starts true and turns false at the first denied entry with a non-null name. An
                // empty grantResults array leaves it true, so the main screen opens. For example,
                // results [GRANTED, DENIED, …] stop the loop at index 1 with check false.
                boolean check = true;

                for (int i = 0; i < grantResults.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED && permissions[i] != null) {
                        check = false;
                        break;

                    }
                }

                if (check == true) {
                    openMainActivity();
                } else {
                    final AlertDialog dialog = new AlertDialog.Builder(Splash_Activity.this)
                            .create();
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setMessage(getString(R.string.permission_message));
                    // Exit only finishes the splash and never opens the main screen.
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                    // Retry checks seven permissions, including GET_ACCOUNTS, but re-requests the
                    // original six.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED
                                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.CAMERA)
                                            != PackageManager.PERMISSION_GRANTED
                                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED
                                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED
                                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED


                                            || ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.CALL_PHONE)
                                            != PackageManager.PERMISSION_GRANTED
                                            || ActivityCompat.checkSelfPermission(Splash_Activity.this,Manifest.permission.GET_ACCOUNTS)
                                            != PackageManager.PERMISSION_GRANTED)
                                    {
                                        // Reusing 9194 sends the new answers back into this same
                                        // case, which can show the dialog again.
                                        ActivityCompat.requestPermissions(Splash_Activity.this
                                                , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                , Manifest.permission.CAMERA,
                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                                , Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE}, 9194);
                                        // The dialog is dismissed only when a new request is made.
                                        dialog.dismiss();
                                    }
                                }

                            });
                    dialog.show();
                }
            }
            break;

        }

    }

    @Override
    protected void onDestroy() {
        // A splash left during the delay opens nothing and asks for nothing.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
