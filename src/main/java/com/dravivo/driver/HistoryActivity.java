/*
 * Fetches the signed-in driver's ride history from the server, either in full or limited to a
 * stored date range, and shows it as a list grouped by day under pinned header rows. Each request
 * is sent through ApiRequest with a numeric id, and onComplete dispatches on that id: it sorts the
 * parsed rides newest first, builds the grouped display list, and hands both the list and the
 * header positions to the adapter. A filter dialog with a date picker keeps the chosen range in
 * the activity fields and in PrefStore. Tapping a row opens a ride detail dialog that can ask the
 * server to send that ride's invoice.
 */
package com.dravivo.driver;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.adapter.HistoryListAdapter;
import com.zendevan.drivrrpartner.model.HistoryItem;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import de.halfbit.pinnedsection.PinnedSectionListView;

/**
 * The activity is its own UploadCallback, so every ApiRequest started here reports back to
 * onComplete with the request id it was given.
 */
public class HistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener, UploadCallback {
    /**
     * Set once in onCreate to read today's date; onComplete declares a local of the same name, so
     * this field is not touched there.
     */
    private Calendar calendar;
    /**
     * Today's date, read in onCreate, with the month zero-based as Calendar returns it; used to
     * seed the date picker and the default filter dates.
     */
    private int pickerDay, pickerMonth, pickerYear;
    private PinnedSectionListView historyList;
    private ArrayList<HistoryItem> historyItems;
    private HistoryListAdapter adapter;
    private ImageView emptyView;
    private PrefStore session;
    private ResponseParser parser;
    /**
     * Indices into displayItems of the day header rows; a TreeSet keeps them sorted and unique for
     * the adapter.
     */
    private TreeSet<Integer> sectionPositions = new TreeSet<Integer>();
    /**
     * The list actually shown: header items interleaved with ride items, rebuilt on every history
     * response.
     */
    private ArrayList<HistoryItem> displayItems;
    /**
     * One Date per distinct day, in the order the days first appear in the sorted ride list.
     */
    private ArrayList<Date> sectionDates = new ArrayList<Date>();
    Dialog filterDialog;
    TextView startDateView, endDateView;
    /**
     * Server-side form of the chosen start date, year-month-day without zero padding; filled as a
     * side effect of formatStartDate or restored from PrefStore.
     */
    String startDateParam = "";
    String endDateParam = "";
    /**
     * Tells the shared date picker listener which text view should receive the picked date.
     */
    boolean pickingStartDate = false;

    /**
     * Returns the day/month/year text for display and, as a side effect, stores the year-month-day
     * form in startDateParam; for example day 5 and month 3 give "5/3/<year>" and "<year>-3-5".
     * The month is expected one-based, and no zero padding is added.
     */
    private String formatStartDate(int year, int month, int day) {
        String yearValue, monthValue, dayValue, localStartDate;

        yearValue = String.valueOf(year);
        monthValue = String.valueOf(month);
        dayValue = String.valueOf(day);
        localStartDate = dayValue + "/" + monthValue + "/" + yearValue;
        startDateParam = yearValue + "-" + monthValue + "-" + dayValue;

        return localStartDate;
    }

    /**
     * Mirror of formatStartDate for the end of the range: returns the display text and writes
     * endDateParam.
     */
    private String formatEndDate(int year, int month, int day) {
        String yearValue, monthValue, dayValue, localEndDate;

        yearValue = String.valueOf(year);
        monthValue = String.valueOf(month);
        dayValue = String.valueOf(day);
        localEndDate = dayValue + "/" + monthValue + "/" + yearValue;
        endDateParam = yearValue + "-" + monthValue + "-" + dayValue;

        return localEndDate;
    }

    /**
     * Sends the history request limited to startDateParam and endDateParam, so those fields must
     * be set first by the filter dialog; without a network connection it only shows a toast and
     * sends nothing.
     */
    private void requestFilteredHistory() {

        String url;

        if (!AppUtils.isNetworkConnected(this)) {

            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), this);

            return;
        }

        // The progress dialog opened here is dismissed at the top of onComplete when the response
        // arrives.
        AppUtils.showProgressDialog(this, "",
                getResources().getString(R.string.progress_getting_history), false);

        HashMap<String, String> hashMap = new HashMap<String, String>();

        // Id, token and both dates travel as query parameters on a single URL, which is the only
        // entry placed in the map.
        url = "https://api.taxiservice.example/provider/history?id=" + session.getUserId() + "&token="
                + session.getSessionToken() + "&start_date=" + startDateParam + "&end_date=" + endDateParam;

        hashMap.put("url", url);

        // 51: filtered history request
        new ApiRequest(this, hashMap, 51, true, this);

    }

    /**
     * Same flow as requestHistory's filtered counterpart but without date parameters, so the
     * server returns the whole history.
     */
    private void requestHistory() {

        String url = "";

        if (!AppUtils.isNetworkConnected(this)) {

            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), this);

            return;
        }

        AppUtils.showProgressDialog(this, "",
                getResources().getString(R.string.progress_getting_history), false);

        HashMap<String, String> hashMap = new HashMap<String, String>();

        url = "https://api.taxiservice.example/provider/history?id=" + session.getUserId() + "&token="
                + session.getSessionToken();

        hashMap.put("url", url);

        // 18: full history request
        new ApiRequest(this, hashMap, 18, true, this);

    }

    /**
     * Rounds to two decimals and formats; for example 12.345 becomes round(1234.5) = 1235, then
     * 12.35, then "12.35".
     */
    String formatAmount(double amount) {

        // Math.round returns a long, which is widened back to double before the division by 100.
        amount = Math.round(amount * 100);
        amount = amount / 100;

        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        return String.format("%.2f", amount);

    }

    /**
     * Reparses sourceDate with one SimpleDateFormat pattern and prints it with another, for
     * example "yyyy-MM-dd HH:mm:ss" to "MMM dd, yyyy hh:mm aa"; a ParseException is only printed,
     * leaving date null.
     */
    public String convertDate(String fromDateFormat, String toDateFormat, String sourceDate) {

        SimpleDateFormat fromFormat = new SimpleDateFormat(fromDateFormat);
        SimpleDateFormat toFormat = new SimpleDateFormat(toDateFormat);
        Date date = null;

        try {
            date = fromFormat.parse(sourceDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Date.getTime() gives epoch milliseconds, which DateFormat.format accepts as a Number.
        String formattedDate = toFormat.format(date.getTime());

        Log.d("fromDateFormat-->", fromDateFormat + " sourceDate-->" + sourceDate);
        Log.d("toDateFormat-->", toDateFormat + " formattedDate-->" + formattedDate);

        return formattedDate;
    }

    /**
     * Dispatches on the request id: 51 and 18 rebuild the history list, 22 and 54 only toast on
     * success.
     */
    @Override
    public void onComplete(String response, int reqId) {
        // Runs before the switch so the progress dialog closes for every response, including
        // failed ones that return early below.
        AppUtils.dismissDialog();
        Calendar calendar;
        final SimpleDateFormat dFormat;
        switch (reqId) {
            case 51:
                Logger.logInfo("TAG", "History Response :" + response);
                // An unsuccessful response returns here, leaving the previous lists and adapter
                // untouched.
                if (!parser.parseSuccessResponse(response))
                    return;

                // All four collections are cleared together so header positions and section dates
                // always describe the current displayItems.
                displayItems.clear();  historyItems.clear(); sectionDates.clear(); sectionPositions.clear();

                parser.parseHistory(response, historyItems);

                try {
                    // Parsing ride dates with only "yyyy-MM-dd" reads the leading day part and
                    // ignores the trailing time, so every ride on one day maps to the same
                    // midnight Date.
                    dFormat = new SimpleDateFormat("yyyy-MM-dd");
                    calendar = Calendar.getInstance();

                    parser.parseHistory(response, historyItems);

                    // newest rides first
                    Collections.sort(historyItems, new Comparator<HistoryItem>() {


                        // Parses rhs into date1 and lhs into date2 and compares date1 to date2,
                        // which reverses the natural order; for lhs at 10:00 and rhs at 12:00 the
                        // result is positive, so lhs sorts after rhs. A parse failure returns 0,
                        // treating the pair as equal.
                        @Override
                        public int compare(HistoryItem lhs, HistoryItem rhs) {

                            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            int value = 0;
                            try {


                                Date date1 = null;
                                Date date2 = null;

                                String firstStrDate = lhs.getDate();
                                String secondStrDate = rhs.getDate();

                                Log.i("firstStrDate 1", "" + firstStrDate);
                                Log.i("secondStrDate 2", "" + secondStrDate);


                                date1 = dFormat.parse(secondStrDate);
                                date2 = dFormat.parse(firstStrDate);

                                Log.i("Date 1", "" + date2);
                                Log.i("Date 2", "" + date1);

                                value = date1.compareTo(date2);

                                Log.i("Value", "" + value);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return value;
                        }


                    });


                    // Date equality is by milliseconds, so add returns true only for the first
                    // ride of each day; with rides already sorted, sectionDates ends up newest day
                    // first.
                    HashSet distinctDates = new HashSet();

                    if (historyItems.size() != 0) {
                        for (int iLoop = 0; iLoop < historyItems.size(); iLoop++) {

                            Logger.logInfo("date", "" + historyItems.get(iLoop).getDate());

                            if (distinctDates.add(dFormat.parse(historyItems.get(iLoop).getDate()))) {
                                sectionDates.add(dFormat.parse(historyItems.get(iLoop).getDate()));
                            }

                        }

                        // one header row per day, followed by that day's rides
                        for (int jLoop = 0; jLoop < sectionDates.size(); jLoop++) {

                            // The shared calendar holds the current section day so each ride's day
                            // can be compared against it in the inner loop.
                            calendar.setTime(sectionDates.get(jLoop));

                            // A HistoryItem with only its date set serves as the header row for
                            // the day.
                            HistoryItem historyDate = new HistoryItem();
                            historyDate.setDate(dFormat.format(sectionDates.get(jLoop)));
                            displayItems.add(historyDate);
                            // The header index is recorded right after adding it; for two rides on
                            // day A and one on day B, displayItems becomes A, ride, ride, B, ride
                            // and the positions are 0 and 3.
                            sectionPositions.add(displayItems.size() - 1);
                            // Every section scans the full ride list, so the cost grows with days
                            // times rides; rides keep their sorted order inside each section.
                            for (int kLoop = 0; kLoop < historyItems.size(); kLoop++) {

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dFormat.parse(historyItems.get(kLoop).getDate()));
                                if (calendar.getTime().compareTo(cal.getTime()) == 0) {
                                    displayItems.add(historyItems.get(kLoop));
                                }

                            }

                        } //end top loop
                    }
                    // show the list or the empty placeholder
                    if (historyItems.size() > 0) {
                        // Visibility depends on historyItems, not displayItems, though both are
                        // empty together.
                        historyList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        historyList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // A new adapter is built each time over the rebuilt lists; a ParseException
                    // above skips this step and leaves the list without a new adapter.
                    adapter = new HistoryListAdapter(HistoryActivity.this, displayItems, sectionPositions);
                    historyList.setAdapter(adapter);
                    break;
                } catch(ParseException e){
                    e.printStackTrace();

                }
                break;
            // Full-history response; the steps below match the filtered case exactly, only the
            // request that produced the data differs.
            case 18:
                Logger.logInfo("TAG", "History Response :" + response);
                if (!parser.parseSuccessResponse(response))
                    return;

                // Same reset as the filtered case, so switching between full and filtered history
                // never mixes rows.
                displayItems.clear(); historyItems.clear(); sectionDates.clear(); sectionPositions.clear();
                parser.parseHistory(response, historyItems);

                try {
                    dFormat = new SimpleDateFormat("yyyy-MM-dd");
                    calendar = Calendar.getInstance();
                    parser.parseHistory(response, historyItems);

                    // newest rides first
                    Collections.sort(historyItems, new Comparator<HistoryItem>() {

                        @Override
                        public int compare(HistoryItem lhs, HistoryItem rhs) {

                            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            int value = 0;
                            try {


                                Date date1 = null;
                                Date date2 = null;

                                String firstStrDate = lhs.getDate();
                                String secondStrDate = rhs.getDate();

                                Log.i("firstStrDate 1", "" + firstStrDate);
                                Log.i("secondStrDate 2", "" + secondStrDate);


                                date1 = dFormat.parse(secondStrDate);
                                date2 = dFormat.parse(firstStrDate);

                                Log.i("Date 1", "" + date2);
                                Log.i("Date 2", "" + date1);

                                value = date1.compareTo(date2);

                                Log.i("Value", "" + value);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return value;
                        }


                    });

                    HashSet distinctDates = new HashSet();

                /*if no item in history the historyItems will be empty
                    and the list will not show*/
                    if (historyItems.size() != 0) {
                        for (int iLoop = 0; iLoop < historyItems.size(); iLoop++) {

                            Logger.logInfo("date", "" + historyItems.get(iLoop).getDate());

                            // First ride of each day adds that day to sectionDates, as in the
                            // filtered case.
                            if (distinctDates.add(dFormat.parse(historyItems.get(iLoop).getDate()))) {
                                sectionDates.add(dFormat.parse(historyItems.get(iLoop).getDate()));
                            }

                        }

                        // one header row per day, followed by that day's rides
                        for (int jLoop = 0; jLoop < sectionDates.size(); jLoop++) {

                            calendar.setTime(sectionDates.get(jLoop));

                            HistoryItem historyDate = new HistoryItem();
                            historyDate.setDate(dFormat.format(sectionDates.get(jLoop)));
                            displayItems.add(historyDate);
                            // Header position recorded before that day's rides are appended.
                            sectionPositions.add(displayItems.size() - 1);
                            for (int kLoop = 0; kLoop < historyItems.size(); kLoop++) {

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dFormat.parse(historyItems.get(kLoop).getDate()));
                                if (calendar.getTime().compareTo(cal.getTime()) == 0) {
                                    displayItems.add(historyItems.get(kLoop));
                                }

                            }

                        } //end top loop
                    }
                    // show the list or the empty placeholder
                    if (historyItems.size() > 0) {
                        historyList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        historyList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // Replaces the adapter with one over the freshly built display list and header
                    // positions.
                    adapter = new HistoryListAdapter(HistoryActivity.this, displayItems, sectionPositions);
                    historyList.setAdapter(adapter);
                    break;
                } catch(ParseException e){
                    e.printStackTrace();
                }
                break;

            // Shows a success toast only when the parser reports success; nothing else changes on
            // screen.
            case 22:

                AppUtils.dismissDialog();

                if (parser.parseSuccessResponse(response)) {

                    AppUtils.showToast(getString(R.string.update_success), this);

                }
                break;
            // Response to sendInvoice; on success the toast reports that the invoice was sent by
            // mail.
            case 54:
                AppUtils.dismissDialog();
                Logger.logInfo("Response-->", "SEND_INVOICE:" + response);
                if (parser.parseSuccessResponse(response))
                    Toast.makeText(this, R.string.send_in_mail, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }

    }


    /**
     * Fills and shows the ride detail dialog from string values; the six price arguments must be
     * numeric strings because each goes through Double.parseDouble, and both time values use the
     * "yyyy-MM-dd HH:mm:ss" pattern when present.
     */
    public void showInvoiceDialog(String isWhat, String riderImage, String riderName, double rating,
                                  String picktimeValue, String droptimeValue, String timeValue,
                                  String distanceValue, String distanceUnitValue, String timePriceValue,
                                  String distancePriceValue, String basePriceValue, String travelTotalPriceValue,
                                  String pickUpAddressValue, String dropAddressValue, String tollPriceValue,
                                  String travelIDValue, String serviceFeeValue) {
        // A translucent no-title theme plus a transparent window background lets the layout draw
        // its own card shape.
        final Dialog showInvoiceDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        showInvoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        showInvoiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        showInvoiceDialog.setContentView(R.layout.dialog_invoice_layout);

        TextView Icon = (TextView) showInvoiceDialog.findViewById(R.id.Invoice_TV);

        TextView driverName = (TextView) showInvoiceDialog.findViewById(R.id.bill_driver_Name_TV);

        TextView pickupDateTime = (TextView) showInvoiceDialog.findViewById(R.id.bill_pickupDT_TV);

        TextView dropOffDateTime = (TextView) showInvoiceDialog.findViewById(R.id.bill_dropOffDT_TV);

        TextView pickUpAddress = (TextView) showInvoiceDialog.findViewById(R.id.bill_pickupAddress_TV);

        TextView dropOffAddress = (TextView) showInvoiceDialog.findViewById(R.id.bill_dropoffAddress_TV);

        LinearLayout dropTimeSection = (LinearLayout) showInvoiceDialog.findViewById(R.id.dropOffDT_LL);

        LinearLayout sendInvoice = (LinearLayout) showInvoiceDialog.findViewById(R.id.sendInvoice_LL);

        LinearLayout closeDialog = (LinearLayout) showInvoiceDialog.findViewById(R.id.closeDialog_LL);

        TextView travelingTime_TV = (TextView) showInvoiceDialog.findViewById(R.id.bill_travel_Time);

        TextView travelDistanceTV = (TextView) showInvoiceDialog.findViewById(R.id.bill_travel_Distance);

        TextView bBasePrice = (TextView) showInvoiceDialog.findViewById(R.id.bill_travelBasePrice_TV);

        TextView tTimePrice = (TextView) showInvoiceDialog.findViewById(R.id.bill_travelTimePrice_TV);

        TextView dDistancePrice = (TextView) showInvoiceDialog.findViewById(R.id.bill_travelDistancePrice_TV);

        TextView totalPrice = (TextView) showInvoiceDialog.findViewById(R.id.bill_travelTotalPrice_TV);

        TextView tollPrice = (TextView) showInvoiceDialog.findViewById(R.id.bill_travelTollPrice_TV);

        TextView serviceFee = (TextView) showInvoiceDialog.findViewById(R.id.bill_travelServicePrice_TV);

        RatingBar ratingBar = (RatingBar) showInvoiceDialog.findViewById(R.id.bill_driver_rating_RTBAR);

        ImageView riderImageView = (ImageView) showInvoiceDialog.findViewById(R.id.billRider_IMGV);

        // When the caller passes the close label, the header is retitled to a ride detail view
        // instead of the layout's own text.
        if (isWhat.equals(getString(R.string.text_close)))

        {
            Icon.setText("RIDE DETAIL");
        }

        driverName.setText(riderName);

        pickUpAddress.setText(pickUpAddressValue);
        dropOffAddress.setText(dropAddressValue);

        // An empty drop time hides the whole drop-off row; onItemClick always passes an empty
        // string, so that row stays hidden for history taps.
        if (droptimeValue.equals("")) {
            dropTimeSection.setVisibility(View.GONE);

        } else {
            dropTimeSection.setVisibility(View.VISIBLE);
            // Converted only when present, since convertDate needs a parsable source.
            dropOffDateTime.setText(convertDate("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy hh:mm aa", droptimeValue));

        }

        pickupDateTime.setText(convertDate("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy hh:mm aa", picktimeValue));
        travelingTime_TV.setText(timeValue + " mins");

        travelDistanceTV.setText(distanceValue + " " + distanceUnitValue);

        // Each amount is rounded to cents by formatAmount and prefixed with a dollar sign.
        bBasePrice.setText("$" + formatAmount(Double.parseDouble(basePriceValue)));

        tTimePrice.setText("$" + formatAmount(Double.parseDouble(timePriceValue)));

        dDistancePrice.setText("$" + formatAmount(Double.parseDouble(distancePriceValue)));

        totalPrice.setText("$" + formatAmount(Double.parseDouble(travelTotalPriceValue)));

        tollPrice.setText("$" + formatAmount(Double.parseDouble(tollPriceValue)));

        serviceFee.setText("$" + formatAmount(Double.parseDouble(serviceFeeValue)));

        // The rating arrives as double and RatingBar takes a float.
        ratingBar.setRating((float) rating);

        // An empty picture URL shows the default icon directly; otherwise Picasso loads it, crops
        // it to a circle and falls back to the same icon on error.
        if (riderImage.equals("")) {

            riderImageView.setImageResource(R.drawable.rider_user_icon);

        } else {
            Picasso.with(HistoryActivity.this)
                   .load(riderImage)
                   .transform(new CircleTransform())
                   .error(R.drawable.rider_user_icon)
                   .into(riderImageView);

        }


        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInvoiceDialog.dismiss();
            }
        });

        // The travel id is captured by the listener, so each dialog sends the invoice for its own
        // ride.
        sendInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendInvoice(travelIDValue);

            }
        });

        // Back or an outside tap also closes the dialog, besides the close button.
        showInvoiceDialog.setCancelable(true);

        showInvoiceDialog.show();
    }


    /**
     * Unlike the history requests, this one puts the user id, request id and token as separate map
     * entries beside the url; the response comes back to onComplete under id 54.
     */
    public void sendInvoice(String requestID) {

        AppUtils.showProgressDialog(HistoryActivity.this, "",
                getResources().getString(R.string.sending_invoice), false);

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("url", "https://api.taxiservice.example/provider/getinvoice");
        // A fresh PrefStore is created for each value rather than reusing session.
        hashMap.put("id", new PrefStore(this).getUserId());
        hashMap.put("request_id", requestID);
        hashMap.put("token", new PrefStore(this).getSessionToken());

        // 54: send invoice request
        new ApiRequest(HistoryActivity.this, hashMap, 54, HistoryActivity.this);
    }

    /**
     * Builds the date range dialog; the dates shown and the request parameters come either from
     * today's date or from the range saved in PrefStore by a previous submit.
     */
    public void showFilterDialog() {

        filterDialog = new Dialog(this);

        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        filterDialog.setContentView(R.layout.history_filterdate_dialog_screen);

        startDateView = (TextView) filterDialog.findViewById(R.id.startDate_TV);

        endDateView = (TextView) filterDialog.findViewById(R.id.endDate_TV);

        Button submit = (Button) filterDialog.findViewById(R.id.submit_filter_BTN);

        Button clear = (Button) filterDialog.findViewById(R.id.clear_filter_BTN);

        // If either saved display date is empty, both fields default to today; the format calls
        // also reset both request parameters to today.
        if (session.getStartDate().equals("") || session.getEndDate().equals("")) {

            // One is added because pickerMonth is zero-based as read from Calendar.
            startDateView.setText(formatStartDate(pickerYear, pickerMonth + 1, pickerDay));
            endDateView.setText(formatEndDate(pickerYear, pickerMonth + 1, pickerDay));

        } else {

            // A saved range is restored in both forms, display text into the views and request
            // form into the params, so a submit without new picks resends the same range.
            startDateView.setText(session.getStartDate());
            endDateView.setText(session.getEndDate());
            endDateParam = session.getSendEndDate();
            startDateParam = session.getSendStartDate();
        }

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields open the same managed dialog id 999; this flag routes the picked
                // date back to the start field.
                pickingStartDate = true;
                showDialog(999);
            }


        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingStartDate = false;
                showDialog(999);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The empty-text checks are the only validation; start after end is not checked
                // here.
                if (startDateView.getText().toString().equals("")) {

                    Toast.makeText(HistoryActivity.this, R.string.choose_start_date, Toast.LENGTH_SHORT).show();

                } else if (endDateView.getText().toString().equals("")) {

                    Toast.makeText(HistoryActivity.this, R.string.choose_end_date, Toast.LENGTH_SHORT).show();

                } else {
                    // The range is saved in both forms before the request so reopening the dialog
                    // restores it.
                    session.setHistoryFilter(true);

                    session.setSendEndDate(endDateParam);

                    session.setSendStartDate(startDateParam);

                    session.setStartDate(startDateView.getText().toString());

                    session.setEndDate(endDateView.getText().toString());

                    // The filtered request reads startDateParam and endDateParam, which were set
                    // by the picker or restored above.
                    requestFilteredHistory();

                    // The filled icon marks that a date filter is active.
                    filterHistoryButton.setImageResource(R.drawable.filter_fill_icon);

                    filterDialog.dismiss();
                }

            }


        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing wipes the saved range so the next dialog defaults to today, then
                // reloads the unfiltered history.
                session.setHistoryFilter(false);

                session.setSendEndDate("");

                session.setSendStartDate("");

                session.setStartDate("");

                session.setEndDate("");

                requestHistory();

                filterHistoryButton.setImageResource(R.drawable.filter_unfill_icon);

                filterDialog.dismiss();
            }
        });

        filterDialog.show();

    }

    /**
     * Calendar months from the picker are zero-based, so month + 1 is passed to the format
     * helpers, which also update the matching request parameter.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (pickingStartDate) {
                startDateView.setText(formatStartDate(year, month + 1, day));
            } else {
                endDateView.setText(formatEndDate(year, month + 1, day));
            }
        }
    };

    /**
     * The back button on the action bar leaves the screen with a slide-out animation; the filter
     * button opens the date range dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnActionNotification:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.actionBar_filter_history:
                showFilterDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Clears any saved filter first, so every visit starts with the full history and the unfilled
     * filter icon.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        session = new PrefStore(this);

        session.setHistoryFilter(false);

        session.setSendEndDate("");

        session.setSendStartDate("");

        session.setStartDate("");

        session.setEndDate("");

        filterHistoryButton.setImageResource(R.drawable.filter_unfill_icon);

        filterHistoryButton.setVisibility(View.VISIBLE);

        // The list is a pinned-section list view so the adapter's header rows stay stuck to the
        // top while scrolling.
        historyList = (PinnedSectionListView) findViewById(R.id.lvHistory);

        emptyView = (ImageView) findViewById(R.id.tvHistoryEmpty);

        historyList.setOnItemClickListener(this);

        // The lists and parser are created before requestHistory, because onComplete clears and
        // fills them when the response arrives.
        historyItems = new ArrayList<HistoryItem>();

        sectionDates = new ArrayList<Date>();

        parser = new ResponseParser(this);

        displayItems = new ArrayList<HistoryItem>();

        setActionBarTitle(getString(R.string.text_history));

        calendar = Calendar.getInstance();

        // Today's date becomes the date picker's initial value and the default filter range.
        pickerYear = calendar.get(calendar.YEAR);

        pickerMonth = calendar.get(Calendar.MONTH);

        pickerDay = calendar.get(Calendar.DAY_OF_MONTH);

        // The initial load always fetches the unfiltered history, matching the cleared filter
        // above.
        requestHistory();


    }

    /**
     * Id 999 is the date picker shown by the filter dialog; the Activity keeps a managed dialog
     * after its first creation, so later shows reuse it rather than calling this again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 999) {
            // The picked value reaches dateSetListener, which decides by pickingStartDate which
            // field to update.
            return new DatePickerDialog(this, dateSetListener, pickerYear, pickerMonth, pickerDay);
        }
        return null;
    }

    /**
     * The position indexes displayItems, the list that includes header rows, since that is what
     * the adapter shows.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        HistoryItem item = displayItems.get(position);

        // The close label makes the dialog show as a ride detail view, and an empty drop time
        // hides the drop-off row; the request id is turned into a string for sendInvoice.
        showInvoiceDialog(getString(R.string.text_close), item.getPicture(),
                item.getFirstName() + " " + item.getLastName(),
                item.getRating(),
                item.getRideTime(),
                "",
                item.getTravelTime(),
                item.getDistance(),
                item.getDistanceUnit(),
                item.getTimeCost(),
                item.getDistanceCost(),
                item.getBasePrice(),
                item.getTotal(),
                item.getSourceAddress(),
                item.getDestinationAddress(),
                item.getTollCost(),
                String.valueOf(item.getRequestId()),
                item.getServiceFee());

    }

    /**
     * The home arrow behaves like the back button; the event is still passed to the superclass
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
