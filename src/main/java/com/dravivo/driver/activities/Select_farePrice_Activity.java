/*
 * Lets the driver view and edit four fare values: base, minimum, per distance and per time. Fields
 * are filled from the locally stored DriverProfile and start disabled. The submit button's label
 * holds the mode: "EDIT FARE" enables the fields and relabels the button, and "UPDATE FARE"
 * validates them and sends a multipart update with code 14. onComplete handles that code and, on
 * success, clears the stored users and passes the response to parseUser.
 */
package com.dravivo.driver.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendevan.drivrrpartner.model.DriverProfile;
import com.zendevan.drivrrpartner.network.MultipartUploader;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.zendevan.drivrrpartner.storage.DatabaseGateway;
import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.taxiecaudor.driver.R;

import java.util.HashMap;

public class Select_farePrice_Activity extends BaseActivity implements View.OnClickListener,
        UploadCallback {


    Button submitButton;
    EditText basePriceEdit, pricePerTimeEdit, pricePerDistanceEdit,minPriceEdit;
    private ResponseParser responseParser;
    private PrefStore session;
    private final String logTag = "Fare Activity==";
    /**
     * Assigned in loadFares, not in the constructor.
     */
    private DatabaseGateway priceStore;

    /**
     * Needs the EditTexts already found by onCreate. The getters' values go straight into setText.
     */
    private void loadFares() {
        priceStore = new DatabaseGateway(getApplicationContext());
        DriverProfile driverProfile = priceStore.getUser();
       minPriceEdit.setText(driverProfile.getServiceMinPrice());
       basePriceEdit.setText(driverProfile.getServiceBasePrice());
      pricePerDistanceEdit.setText(driverProfile.getServicePriceDistance());
      pricePerTimeEdit.setText(driverProfile.getServicePriceTime());

    }

    /**
     * The values are sent as typed text. No numeric parsing or range check happens here.
     */
    private void updateFares() {
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), this);
            return;
        }
        AppUtils.showProgressDialog(this, "", getResources().getString(R.string.progress_update_profile), false);
        Logger.logInfo(logTag, "Simple Profile update method");
        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://dispatch-server.example/provider/update");
        map.put("id", session.getUserId());
        map.put("token", session.getSessionToken());
        map.put("service_min_price",minPriceEdit.getText().toString());
        map.put("service_base_price",basePriceEdit.getText().toString());
      // The server expects the field names service_min_price, service_base_price,
      // service_price_distance and service_price_time.
      map.put("service_price_distance",pricePerDistanceEdit.getText().toString());
      map.put("service_price_time",pricePerTimeEdit.getText().toString());

        // request code 14: profile update
        new MultipartUploader(this, map, 14, this);
    }

    private void disableFields() {
        basePriceEdit.setEnabled(false);
        pricePerTimeEdit.setEnabled(false);
        pricePerDistanceEdit.setEnabled(false);
        minPriceEdit.setEnabled(false);
    }

    private void enableFields() {
        basePriceEdit.setEnabled(true);
        pricePerTimeEdit.setEnabled(true);
        pricePerDistanceEdit.setEnabled(true);
        minPriceEdit.setEnabled(true);
    }

    /**
     * Rejects only empty fields. A blank-padded or non-numeric entry such as " " passes to
     * updateFares.
     */
    private void validateAndSubmit() {

        String basePrice = String.valueOf(basePriceEdit.getText());
        String minPrice = String.valueOf(minPriceEdit.getText());
        String pricePerTime = String.valueOf(pricePerTimeEdit.getText());
        String pricePerDistance =String.valueOf(pricePerDistanceEdit.getText());

        if (minPrice.equals("") || pricePerTime.equals("") || pricePerDistance.equals("") || basePrice.equals("")) {
            Toast.makeText(Select_farePrice_Activity.this, "Fill all Price...", Toast.LENGTH_SHORT).show();
        } else {
            updateFares();
        }
    }

    /**
     * The dialog is dismissed before checking the code, so it closes on every reply. Codes other
     * than 14 do nothing else.
     */
    @Override
    public void onComplete(String result, int reason) {

        AppUtils.dismissDialog();
        Logger.logInfo(logTag, result);

        switch (reason) {
            case 14: {

                if (!responseParser.parseSuccessResponse(result))
                    return;
                // Stored users are deleted before parseUser handles the result. If parseUser
                // records the user, reversing these two calls would erase it.
                if (responseParser.parseLoginResponse(result)) {
                    AppUtils.showToast(getResources().getString(R.string.toast_update_profile_success), this);
                    new DatabaseGateway(this).deleteUsers();
                    responseParser.parseUser(result);
                    Log.d("profile response 120 ==", result);
                }
                break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnActionNotification:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.submit_updateFare_BTN:
                // The label is the mode state. After a successful update it stays "UPDATE FARE"
                // and the fields stay enabled, so the next tap submits again.
                if (submitButton.getText().equals("EDIT FARE")) {

                    submitButton.setText("UPDATE FARE");
                    enableFields();
                } else {
                    validateAndSubmit();
                }

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fare_price_screen);
        setActionBarTitle("Ride Fares");

        basePriceEdit = (EditText) findViewById(R.id.price_base_ET);
        pricePerTimeEdit = (EditText) findViewById(R.id.price_pertime_ET);
        pricePerDistanceEdit = (EditText) findViewById(R.id.price_perdistance_ET);
        minPriceEdit = (EditText) findViewById(R.id.price_min_ET);
        submitButton = (Button) findViewById(R.id.submit_updateFare_BTN);
        submitButton.setOnClickListener(this);
        // Sets the starting mode, overriding any label from the layout.
        submitButton.setText("EDIT FARE");
        responseParser = new ResponseParser(this);
        session = new PrefStore(this);

        // Fields are locked before loadFares fills them, so the screen opens read-only.
        disableFields();
        loadFares();
    }
}
