/*
 * Shows the end-of-trip invoice to the driver and then collects a star rating and an optional
 * reason for the rider. On activity creation it clears stored card data, shows a progress dialog
 * and starts a background loop that fetches the request status every five seconds. Once the status
 * is 5, the response fills the invoice views. The shared flag `active` keeps that loop running
 * until the fragment is destroyed or a payment response succeeds. Submitting validates rating and
 * reason, posts them, clears the session's request fields and switches to `ClientRequestFragment`.
 */
package com.zendevan.drivrrpartner.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.activity.BaseMapFragment;
import com.zendevan.drivrrpartner.model.RequestDetails;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.taxiecaudor.driver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*-----------------------------------------------------------------------
       		FILE		: FeedbackFragment.java
   		------------------------------------------------------------

       		DESCRIPTION	:
       				This class is responsible for getting rating and feedback and
       				displaying bill, fare breakup & total fare to rider
     		
			--------------------------------------------------------------------*/
@SuppressWarnings("ALL")
public class FeedbackFragment extends BaseMapFragment implements UploadCallback {
    private EditText commentInput;
    /**
     * Radio buttons for low-rating reasons; the layout holding it is shown only while the rating
     * is 3 or less.
     */
    private RadioGroup reasonGroup;
    private LinearLayout reasonLayout, otherReasonLayout, paymentLayout, totalInvoiceLayout,
            feedbackLayout, confirmPaymentLayout, addPaymentStatusLayout;
    private TextView riderNameText, pickupAddressText, dropoffAddressText, pickupTimeText, dropoffTimeText,
            travelTimeText, travelDistanceText, paymentText, basePriceText, timePriceText, serviceTaxText,
            distancePriceText, tollPriceText, servicePriceText, totalPriceText, promoValueText, clientNameText;
    /**
     * Empty means no reason has been chosen yet. The radio listener sets it to a resource string,
     * and `submitFeedback` may overwrite it with the typed comment before it is sent.
     */
    private String reason = "";
    private ImageView driverImage, riderImage;
    private RatingBar feedbackRating, riderRating;
    private Button invoiceCloseButton, cashAcceptButton;
    /**
     * Latest status parsed from the polling response; it stays null until the first successful
     * poll and is what `populateInvoice` reads.
     */
    RequestDetails rideRequest;
    private final String logTag = "FeedbackFrament";
    /**
     * Loop condition for the polling thread; cleared in `onDestroy` and when a request-code 25
     * response parses as success.
     */
    boolean active = true;
  /* ********* Called When at first called and shows the UI for selecting rating ********* */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        commentInput = (EditText) rootView.findViewById(R.id.etComment);
        reasonGroup = (RadioGroup) rootView.findViewById(R.id.reason_RG);
        reasonLayout = (LinearLayout) rootView.findViewById(R.id.reason_LL);
        otherReasonLayout = (LinearLayout) rootView.findViewById(R.id.otherReasonComment);
        paymentLayout = (LinearLayout) rootView.findViewById(R.id.paymentLL);
        riderNameText = (TextView) rootView.findViewById(R.id.bill_rider_Name_TV);
        pickupAddressText = (TextView) rootView.findViewById(R.id.bill_pickupAddress_TV);
        dropoffAddressText = (TextView) rootView.findViewById(R.id.bill_dropoffAddress_TV);
        pickupTimeText = (TextView) rootView.findViewById(R.id.bill_pickupDT_TV);
        dropoffTimeText = (TextView) rootView.findViewById(R.id.bill_dropOffDT_TV);
        travelTimeText = (TextView) rootView.findViewById(R.id.bill_travel_Time);
        travelDistanceText = (TextView) rootView.findViewById(R.id.bill_travel_Distance);
        basePriceText = (TextView) rootView.findViewById(R.id.bill_travelBasePrice_TV);
        serviceTaxText = (TextView) rootView.findViewById(R.id.bill_travelServicetax);
        timePriceText = (TextView) rootView.findViewById(R.id.bill_travelTimePrice_TV);
        distancePriceText = (TextView) rootView.findViewById(R.id.bill_travelDistancePrice_TV);
        tollPriceText = (TextView) rootView.findViewById(R.id.bill_travelTollPrice_TV);
        servicePriceText = (TextView) rootView.findViewById(R.id.bill_travelServicePrice_TV);
        totalPriceText = (TextView) rootView.findViewById(R.id.bill_travelTotalPrice_TV);
        paymentText = (TextView) rootView.findViewById(R.id.bill_paymnet_TV);

        feedbackRating = (RatingBar) rootView.findViewById(R.id.ratingFeedback);
        riderRating = (RatingBar) rootView.findViewById(R.id.bill_rider_rating_RTBAR);
        driverImage = (ImageView) rootView.findViewById(R.id.ivFeedbackDriverImage);
        riderImage = (ImageView) rootView.findViewById(R.id.billRider_IMGV);
        clientNameText = (TextView) rootView.findViewById(R.id.tvClientName);
        promoValueText = (TextView) rootView.findViewById(R.id.bill_promoValue_TV);
        invoiceCloseButton = (Button) rootView.findViewById(R.id.btnInvoiceDialogClose);
        cashAcceptButton = (Button) rootView.findViewById(R.id.payment_cash_acept_BTN);
        totalInvoiceLayout = (LinearLayout) rootView.findViewById(R.id.Total_invoice_LL);
        feedbackLayout = (LinearLayout) rootView.findViewById(R.id.feedback_LL);
        confirmPaymentLayout = (LinearLayout) rootView.findViewById(R.id.confirm_payment_LL);
        addPaymentStatusLayout = (LinearLayout) rootView.findViewById(R.id.add_payment_status_LL);

        // Every button registered below routes to this fragment's `onClick`, which switches on the
        // view id.
        activity.setActionBarTitle(getResources().getString(R.string.text_feedback));
        cashAcceptButton.setOnClickListener(this);
        invoiceCloseButton.setOnClickListener(this);
        rootView.findViewById(R.id.tvFeedbackSubmit).setOnClickListener(this);

        feedbackRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A rating of 3 or less (including 0) reveals the reason choices, which
                // `submitFeedback` then requires. Ratings above 3 hide them but do not clear
                // `reason`.
                if (rating <= 3) {
                    reasonLayout.setVisibility(View.VISIBLE);
                } else {
                    reasonLayout.setVisibility(View.GONE);
                }
            }
        });

        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch stores the localized reason text, so `submitFeedback` detects
                // "other" by comparing against the same resource string. Only the "other" choice
                // reveals the free-text comment layout.
                if (checkedId == R.id.pickUp_RB) {
                    reason = getResources().getString(R.string.text_pickup_reason);
                    otherReasonLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.dropOff_RB) {
                    reason = getResources().getString(R.string.text_dropoff_reason);
                    otherReasonLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.cleanCar_RB) {
                    reason = getResources().getString(R.string.text_cleanCar_reason);
                    otherReasonLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.driverCourtesy_RB) {
                    reason = getResources().getString(R.string.text_driverCourtesy_reason);
                    otherReasonLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.route_RB) {
                    reason = getResources().getString(R.string.text_route_reason);
                    otherReasonLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.otherReason_RB) {
                    reason = getResources().getString(R.string.text_other_reason);
                    otherReasonLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        return rootView;
    }

    /**
     * Parses `sourceDate` with one `SimpleDateFormat` pattern and re-renders it with another,
     * using the default locale. With the patterns in `populateInvoice`, an hour field of 14:05:00
     * comes out as 02:05 PM. A parse failure is only printed, leaving `date` null before it is
     * formatted.
     */
    public String formatDate(String fromDateFormat,
                             String toDateFormat, String sourceDate) {
        SimpleDateFormat fromDate = new SimpleDateFormat(fromDateFormat);
        SimpleDateFormat toDate = new SimpleDateFormat(toDateFormat);
        Date date = null;
        try {
            date = fromDate.parse(sourceDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String formattedDate = toDate.format(date.getTime());
        Log.d("fromDateFormat-->", fromDateFormat + " sourceDate-->" + sourceDate);
        Log.d("toDateFormat-->", toDateFormat + " formattedDate-->" + formattedDate);
        return formattedDate;
    }


  /* **************** When the activity is created, show a progress dialog and start polling the request status ************* */

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        resetPaymentData();
        AppUtils.showProgressDialog(activity, "", getResources().getString(R.string.progress_dialog_Invoice), false);
        startPolling();
    }

    void startPolling() {
        // Each pass calls `checkRequestStatus` and then sleeps 5000 ms, so requests go out about
        // every five seconds. An exception (including an interrupted sleep) is printed and the
        // loop simply continues. It stops only once `active` is false, checked after the current
        // sleep.
        Thread pollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (active) {
                    try {
                        checkRequestStatus();
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        });
        pollingThread.start();
    }

    private void checkRequestStatus() {
        // Runs on the polling thread. Without a network it shows a toast and sends nothing, and
        // the next pass retries five seconds later.
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), activity);
        } else {
            // The HTTP call is built and started on the main looper, so the response callbacks
            // below run on the UI thread and can touch views directly.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    // The session's driver id, current request id and token identify which ride's
                    // status to fetch.
                    params.put("id", sessionManager.getUserId());
                    params.put("request_id", String.valueOf(sessionManager
                            .getRequestId()));
                    params.put("token", sessionManager.getSessionToken());

                    client.get("https://backend.example/provider/getrequest?", params, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                      Header[] headers, String response) {
                            Log.d("CHECK_REQUEST_STATUS :", response);
                            // Every successful response replaces `rideRequest` and dismisses the
                            // dialog, even when the ride is not yet at the invoice stage.
                            rideRequest = responseParser.parseRequestStatus(response);
                            AppUtils.dismissDialog();
                            if (rideRequest.isSuccess()) {
                                Log.d("Payment :", String.valueOf(rideRequest.getStatus()));
                                // Status 5 is the only one that fills the invoice. Because polling
                                // continues, `populateInvoice` reruns on every poll while the
                                // status stays 5.
                                if (rideRequest.getStatus() == 5) {
                                    populateInvoice();
                                }

                            }

                        }

                        @Override
                        public void onFailure(int statusCode,
                                      Header[] headers,
                                      String response,
                                      Throwable throwable) {
                            // A failed poll only closes the dialog; the loop keeps retrying.
                            AppUtils.dismissDialog();

                        }
                    });

                }
            });

        }
    }

  /* ********** Function to submit the feedback ********** */

    public void submitFeedback() {
        // Validation order: a missing rating stops first, then a missing reason (only for ratings
        // of 3 or less), then an empty comment when "other" is chosen. Ratings above 4 skip reason
        // checks and send whatever `reason` already holds, possibly empty.
        if (feedbackRating.getRating() == 0) {
            Toast.makeText(getActivity(), R.string.give_rating, Toast.LENGTH_SHORT).show();
        } else if (feedbackRating.getRating() <= 3) {
            if (reason.equals("")) {
                Toast.makeText(getActivity(), R.string.choose_reason, Toast.LENGTH_SHORT)
                        .show();
            } else if (reason.equals
                    (getResources().getString(R.string.text_other_reason))) {
                if (commentInput.getText().length() == 0) {
                    Toast.makeText(getActivity(), R.string.give_reason, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // For the "other" choice, the typed text replaces the generic label, so the
                    // server receives the rider-specific comment.
                    reason = commentInput.getText().toString();
                    submitRating();
                }
            } else {
                submitRating();
            }
        } else {
            submitRating();
        }

    }


  /* ************* Function to submit the rating to the server ************ */

    private void submitRating() {
        // The progress dialog is shown only after the network check passes, so the offline path
        // leaves no dialog to dismiss.
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet),
                    activity);
        } else {
            AppUtils.showProgressDialog(activity, "",
                    getResources().getString(R.string.progress_rating),
                    false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sessionManager.getUserId());
            params.put("request_id", String.valueOf(sessionManager
                    .getRequestId()));
            params.put("token", sessionManager.getSessionToken());
            // The float rating is truncated by the int cast, for example 3.5 stars is sent as "3".
            params.put("rating", "" + (int) feedbackRating.getRating());
            params.put("comment", reason);
            client.post("https://backend.example/provider/rating", params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                              String responseString) {
                    AppUtils.dismissDialog();
                    // On success the session's request is cleared: job status "0", total "0.00"
                    // and request id -1. A toast follows, then `ClientRequestFragment` replaces
                    // this screen. On an unsuccessful parse only the dialog is closed.
                    if (responseParser.parseSuccessResponse(responseString)) {
                        sessionManager.resetRequest();
                        sessionManager.setJobStatus("0");
                        sessionManager.setTotalAmount("0.00");
                        sessionManager.setRequestId(-1);
                        AppUtils.showToast(activity.getResources().getString(R.string.toast_feedback_success),
                                activity);
                        activity.replaceFragment(new ClientRequestFragment(),
                                false,
                                "clientRequestFragment", true);

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
                    AppUtils.dismissDialog();
                }
            });
        }
    }

    /* *************** Listens the clicks on the various UI screen elements ************* */

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvFeedbackSubmit:
                submitFeedback();
                break;
            // The cash-accept button is registered but its case does nothing.
            case R.id.payment_cash_acept_BTN:
                break;
            // Closing the invoice swaps the visible section from invoice to the feedback form;
            // polling is not stopped here.
            case R.id.btnInvoiceDialogClose: {
                feedbackLayout.setVisibility(View.VISIBLE);
                totalInvoiceLayout.setVisibility(View.GONE);

            }
            break;
        }
    }


    @Override
    public void onComplete(String response, int requestCode) {
        // The dialog is dismissed for every request code before branching.
        AppUtils.dismissDialog();
        switch (requestCode) {
            // Request code 25 is the payment-completion reply. Success switches to the feedback
            // form and clears `active`, ending the polling loop after its current sleep.
            case 25:
                AppUtils.dismissDialog();
                Logger.logInfo(logTag, "CREATE_REQUEST_PAYMENT_COMPLETEED response" + response);

                if (responseParser.parseSuccessResponse(response)) {
                    feedbackLayout.setVisibility(View.VISIBLE);
                    totalInvoiceLayout.setVisibility(View.GONE);
                    active = false;
                }
                break;

            // Request code 11 is the rating reply, handled the same way as the success path in
            // `submitRating`.
            case 11:

                Logger.logInfo(logTag, "rating response" + response);
                if (responseParser.parseSuccessResponse(response)) {
                    sessionManager.resetRequest();
                    sessionManager.setJobStatus("0");
                    sessionManager.setTotalAmount("0.00");
                    sessionManager.setRequestId(-1);
                    AppUtils
                            .showToast(
                                    activity.getResources().getString(
                                            R.string.toast_feedback_success),
                                    activity);
                    activity.replaceFragment(
                            new ClientRequestFragment(),
                            false,
                            "clientRequestFragment",
                            true);

                }
                break;
            default:
                break;
        }

    }

    public void populateInvoice() {
        // Nothing is drawn until a poll has produced `rideRequest`.
        if (rideRequest != null) {
            Log.d("isPaidStatus==", String.valueOf(rideRequest
                    .getPaidStatus()));

            // The client's picture, cropped by `CircleTransform`, goes into `driverImage`, with
            // the rider icon as placeholder and error image. A null or empty URL sets the icon
            // directly.
            if (rideRequest.getClientPicture() != null && !rideRequest.getClientPicture().equals("")) {
                Picasso.with(getActivity()).load(rideRequest.getClientPicture())
                        .placeholder(R.drawable.rider_user_icon).transform(new CircleTransform())
                        .error(R.drawable.rider_user_icon).into(driverImage);
            } else {
                driverImage.setImageResource(R.drawable.rider_user_icon);
            }
            riderNameText.setText(rideRequest
                    .getClientName());
            pickupAddressText.setText(rideRequest
                    .getPickupAddress());
            dropoffAddressText.setText(rideRequest
                    .getDropoffAddress());

            // Server timestamps are read as 24-hour "yyyy-MM-dd HH:mm:ss" and shown as 12-hour
            // text with an AM/PM marker.
            String fromFormat = "yyyy-MM-dd HH:mm:ss";
            String toFormat = "MMM dd, yyyy hh:mm aa";
            String pickUpTime = formatDate(fromFormat,
                    toFormat, rideRequest
                            .getPickupTime());
            String dropOffTime = formatDate(fromFormat,
                    toFormat, rideRequest
                            .getDropoffTime().toString());
            pickupTimeText.setText(pickUpTime);
            dropoffTimeText.setText(dropOffTime);
            // Travel time gets " mins" appended, and distance gets its unit from the response.
            // Price fields are shown as the strings the parser supplies.
            travelTimeText.setText(rideRequest
                    .getTravelTime() + " mins");
            travelDistanceText.setText(rideRequest
                    .getDistance() + " " + rideRequest.getDistanceUnit());
            basePriceText.setText(rideRequest
                    .getBasePrice());
            timePriceText.setText(rideRequest
                    .getTimePrice());
            distancePriceText.setText(rideRequest
                    .getDistancePrice());
            tollPriceText.setText(rideRequest
                    .getTollPrice());
            servicePriceText.setText(rideRequest
                    .getServicePrice());
            totalPriceText.setText(rideRequest
                    .getTotalPrice());
            paymentText.setText(rideRequest.getPaymentMode());
            promoValueText.setText(rideRequest
                    .getPromoValue());
            serviceTaxText.setText(rideRequest.getServiceTax());
            // Paid status "1" shows the payment and confirm-payment sections and hides the
            // add-payment-status section; any other value shows the reverse.
            if (rideRequest.getPaidStatus().equals("1")) {
                paymentLayout.setVisibility(View.VISIBLE);
                addPaymentStatusLayout.setVisibility(View.GONE);
                confirmPaymentLayout.setVisibility(View.VISIBLE);
            } else {
                paymentLayout.setVisibility(View.GONE);
                addPaymentStatusLayout.setVisibility(View.VISIBLE);
                confirmPaymentLayout.setVisibility(View.GONE);
            }

            riderRating.setRating(rideRequest
                    .getClientRating());

            // The same client picture is loaded a second time for the rider image in the bill
            // header, with identical fallbacks.
            if (rideRequest.getClientPicture() == null || rideRequest.getClientPicture().equals("")) {
                riderImage
                        .setImageResource(R.drawable.rider_user_icon);
            } else {
                Picasso.with(getActivity())
                        .load(rideRequest
                                .getClientPicture())
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.rider_user_icon)
                        .error(R.drawable.rider_user_icon)
                        .into(riderImage);
            }

            clientNameText.setText(rideRequest
                    .getClientName());
            Log.d("total invoice =", String.valueOf(rideRequest
                    .getTotalPrice()));
        }
    }


  /* ************** 
   * Function to delete the current payment details stored in session manager *************** */

    public void resetPaymentData() {
        // Clears all four stored card fields so a previous ride's card data is not carried into
        // this invoice.
        sessionManager.setPaymentCardId(null);
        sessionManager.setPaymentCardType(null);
        sessionManager.setPaymentCardNumber(null);
        sessionManager.setPaymentCardExpiry(null);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the polling loop. The thread finishes its current sleep and any
        // in-flight request first, so a late response can still arrive.
        active = false;
        super.onDestroy();
    }

}
