/*
 * Asks the server for the driver's total earnings between two chosen dates. Both dates start at
 * today. Tapping either date field opens one shared date picker, and the pickingStart flag sends
 * the picked date to the start setter or the end setter; each setter updates the shown text and
 * the query value. Submitting sends both query values with the user id and session token under
 * request code 50, and onComplete shows the returned total.
 */
package com.dravivo.driver;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver_Earning_Activity extends BaseActivity implements View.OnClickListener,
        UploadCallback {

    private LinearLayout closeLayout;
	TextView startDateText,endDateText,amountText;
	Button submitButton;

    private PrefStore session;
    private final String logTag = "Fare Activity==";
    private Calendar calendar;
    private DateFormat displayFormat;
    private DateFormat apiFormat;
    /**
     * Today's date, captured once in onCreate. These fields seed the picker dialog, with the month
     * zero-based as Calendar gives it.
     */
    private int year;
    private int month;
    private int day;
    String startDisplay="";
    String endDisplay="";
    /**
     * Query values sent to the server as year-month-day, without zero padding.
     */
    String startDate="";
    String endDate="";
    /**
     * Set by whichever date field was tapped last and read by dateListener to decide which date
     * the picker result replaces.
     */
    boolean pickingStart = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_carring_screen);
		setActionBarTitle(getResources().getString(R.string.text_driver_earning));

        session = new PrefStore(getApplicationContext());

		submitButton = (Button) findViewById(R.id.submit_caringdate_BTN);
		startDateText = (TextView) findViewById(R.id.startDate_TV);
        endDateText = (TextView) findViewById(R.id.endDate_TV);
        amountText =(TextView) findViewById(R.id.amount_caring_TV);
        closeLayout = (LinearLayout) findViewById(R.id.close_Earning_LL);

		submitButton.setOnClickListener(Driver_Earning_Activity.this);
		startDateText.setOnClickListener(Driver_Earning_Activity.this);
        endDateText.setOnClickListener(Driver_Earning_Activity.this);
        closeLayout.setOnClickListener(Driver_Earning_Activity.this);

        // initializing date time picker
        calendar = Calendar.getInstance();
        displayFormat = new SimpleDateFormat("dd-MM-yyyy");
        apiFormat = new SimpleDateFormat("yyyy-MM-dd");

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar months count from zero, so one is added: month index 0 becomes 1 in both the
        // label and the query value.
        setStartDate(year, month + 1, day);
        setEndDate(year, month + 1, day);

	}

    private void setStartDate(int year2, int month2, int day2)
    {
        // Shown as day/month/year, while startDate keeps year-month-day. Neither pads its numbers,
        // so the ninth day stays 9, not 09.
        startDateText.setText(new StringBuilder().append(day2).append("/").append(month2).append("/").append(year2));
        startDate = year2+"-"+month2+"-"+day2;
    }
    private void setEndDate(int year2, int month2, int day2)
    {
        endDateText.setText(new StringBuilder().append(day2).append("/").append(month2).append("/").append(year2));
        endDate = year2+"-"+month2+"-"+day2;
    }

    private void fetchEarnings()
    {
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet),
                    Driver_Earning_Activity.this);
        } else {
            // The progress dialog stays open until onComplete, which dismisses it first for any
            // reply.
            AppUtils.showProgressDialog(this, "", getResources().getString(
                    R.string.progress_getting_info), false);
            Logger.logInfo(logTag, "Simple Profile update method");
            HashMap<String, String> map = new HashMap<String, String>();

            // The dates are inserted as the setters built them, after the user id and session
            // token.
            map.put("url",
                    "https://taxi-dispatch.example/provider/getearnings?" + "id=" + session.getUserId()
                    + "&token=" + session.getSessionToken() + "&start_date=" + startDate + "&end_date="
                    + endDate);
            new ApiRequest(Driver_Earning_Activity.this, map,
                    50, true, this);
        }
    }

    /**
     * The platform calls this on the first showDialog(999) and reuses the dialog after that. Both
     * date fields therefore share one picker, which first opens at today's date.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 999) {
            return new DatePickerDialog(this,
                    dateListener, year, month, day);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker also reports months from zero, hence the same +1 as in onCreate.
            if(pickingStart)
            {
                setStartDate(year, month + 1, day);
            }else
            {
                setEndDate(year, month + 1, day);
            }

        }
    };
	
	@Override
	public void onComplete(String response, final int requestCode) {
        // Dismissed before the request code is checked, so every reply closes the progress dialog.
        AppUtils.dismissDialog();
        Logger.logInfo(logTag, response);
        /*
         * Parsing Response on Complete
		 */
        if (requestCode == 50) {
            if (!response.equals("") && response != null) {
                try {
                    JSONObject jsonAvailable = new JSONObject(response);

                    // Only a success field equal to the string true shows the total. Otherwise, or
                    // when the JSON is malformed or lacks a field, the amount view keeps its
                    // previous state.
                    if(jsonAvailable.getString("success").equals("true"))
                    {
                        amountText.setVisibility(View.VISIBLE);
                        String value = jsonAvailable.getString("totalearnings");
                        // The total is shown as the server sent it, behind a dollar sign, with no
                        // number formatting.
                        amountText.setText("$ "+value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_caringdate_BTN:
            fetchEarnings();
			break;
		case R.id.startDate_TV:
            pickingStart = true;
            showDialog(999);
			break;
		case R.id.endDate_TV:
            pickingStart = false;
            showDialog(999);
			break;
        // The close row and the header button both go back with the same slide animation.
        case R.id.close_Earning_LL:
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left,
            R.anim.slide_out_right);
            break;
		case R.id.btnActionNotification:
			onBackPressed();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

}
