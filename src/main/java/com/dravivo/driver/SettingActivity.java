/*
 * Shows the driver's availability as a switch and keeps it in step with the dispatch server. On
 * create it fetches the current state (request code 19). Each toggle sends the new state (request
 * code 24). Both answers arrive in onComplete, which sets the switch to the server's value. The
 * listener is detached while the switch is set in code, so a server-driven change never sends
 * another request.
 */
package com.dravivo.driver;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.util.HashMap;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, UploadCallback {
    private SwitchCompat availabilitySwitch;
    private PrefStore session;
    private ResponseParser responseParser;

    /**
     * Sends "1" or "0" as the status. A progress dialog is shown here and closed in onComplete.
     * With no network, only a toast appears and the switch keeps the position the user gave it.
     */
    private void sendAvailability(String state) {
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), this);
            return;
        }
        AppUtils.showProgressDialog(this, "", getResources().getString(R.string.progress_changing_avaibilty), false);
        HashMap<String, String> map = new HashMap<>();
        // ApiRequest takes the endpoint from the "url" entry; the other entries are the request's
        // parameters.
        map.put("url", "https://dispatch-server.example/provider/availabilitystate");
        map.put("id", session.getUserId());
        map.put("token", session.getSessionToken());
        map.put("status", state);
        Log.d("state-->", state);
        // request code 24: availability toggle
        new ApiRequest(this, map, 24, this);
    }

    /**
     * Unlike sendAvailability, this passes id and token in the query string, not as map entries.
     */
    private void fetchAvailability() {
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), this);
            return;
        }
        AppUtils.showProgressDialog(this, "", getResources().getString(R.string.progress_getting_avaibility), false);
        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://dispatch-server.example/provider/checkstate?id=" + session.getUserId() + "&token=" + session.getSessionToken());
        // request code 19: availability check
        new ApiRequest(this, map, 19, true, this);
    }

    /**
     * Both request codes parse the reply the same way. If parseSuccessResponse fails, the method
     * returns before the switch is touched, so the listener attached in onCreate stays.
     */
    @Override
    public void onComplete(String result, int reason) {
        AppUtils.dismissDialog();
        switch (reason) {
            case 24: {
                if (!responseParser.parseSuccessResponse(result))
                    return;
                Logger.logInfo("TAG", "toggle state:" + result);
                if (!responseParser.parseIsActive(result)) {
                    // The listener is cleared before setChecked. Otherwise the programmatic change
                    // would call onCheckedChanged and post another toggle request, looping with
                    // each reply.
                    availabilitySwitch.setOnCheckedChangeListener(null);
                    availabilitySwitch.setChecked(false);
                } else {
                    availabilitySwitch.setOnCheckedChangeListener(null);
                    availabilitySwitch.setChecked(true);
                }
                break;
            }
            case 19: {
                Log.d("check state ",result);
                if (!responseParser.parseSuccessResponse(result))
                    return;
                Logger.logInfo("TAG", "toggle state:" + result);
                if (!responseParser.parseIsActive(result)) {
                    availabilitySwitch.setOnCheckedChangeListener(null);
                    availabilitySwitch.setChecked(false);
                } else {
                    availabilitySwitch.setOnCheckedChangeListener(null);
                    availabilitySwitch.setChecked(true);
                }
                break;
            }
            default:
                return;
        }
        // The listener cleared above for setChecked is attached again.
        availabilitySwitch.setOnCheckedChangeListener(this);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checked switch maps to "1" and an unchecked one to "0", the values the server reports
        // back through parseIsActive.
        sendAvailability(isChecked ? "1" : "0");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The toolbar button acts as Back, with a slide-out animation to the right.
            case R.id.btnActionNotification:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        session = new PrefStore(this);
        responseParser = new ResponseParser(this);

        // The listener is attached here, so a toggle is sent even when the first fetch fails.
        availabilitySwitch = (SwitchCompat) findViewById(R.id.switchAvaibility);
        availabilitySwitch.setOnCheckedChangeListener(this);
        setActionBarTitle(getString(R.string.text_setting));
        fetchAvailability();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still open from a pending request so it does not outlive the activity.
        AppUtils.dismissDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the home arrow as Back but still passes the item to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
