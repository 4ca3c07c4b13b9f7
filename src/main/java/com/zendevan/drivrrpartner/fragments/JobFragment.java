/*
 * Driver-side screen for one active ride request: it shows the rider's details, draws a driving
 * route on an embedded map and moves the trip through four numbered states by posting each step to
 * the server. A tap on the status text sends the request for the next step, and each successful
 * reply sets jobState and calls updateJobState, which sets the walking flags, status label and
 * bottom panel and then redraws the route through refreshRoute, DirectionsDownloadTask and
 * DirectionsParseTask. Separately, startLocationLoop runs a background thread that once a second
 * reads the driver and target coordinates from sessionManager and posts marker and camera updates
 * to the main thread, until onDestroyView clears isActive. onCreateView must run before
 * onActivityCreated, because the latter writes to views through updateJobState. The map arrives
 * later through onMapReady, so the methods that add markers or lines check googleMap for null
 * first.
 */
package com.zendevan.drivrrpartner.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.activity.BaseMapFragment;
import com.zendevan.drivrrpartner.storage.DatabaseGateway;
import com.zendevan.drivrrpartner.locationupdate.LocationTracker;
import com.zendevan.drivrrpartner.model.RequestDetails;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dravivo.driver.MainActivity;
import com.taxiecaudor.driver.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JobFragment extends BaseMapFragment
        implements UploadCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Static lists, so they are shared by every instance of this fragment; onCreateView replaces
     * all three with new empty lists each time a view is built.
     */
    public static ArrayList<String> stopNames;
    public static ArrayList<String> stopAddresses;
    public static ArrayList<String> stopTimes;
    private final String TAG = "JobFragment";
    private TextView destinationAddressText, operandDropText, clientNameText, jobStatusText, clientNotesText,
            pickupTimeText, travelTimeText, travelDistanceText;
    private ImageButton navigationButton, reloadRouteButton, currentLocationButton;
    private RatingBar clientRatingBar;
    private ImageView clientImage, callRiderImage;
    /**
     * isWalking is true only in states 3 and 4 (set by updateJobState). navigateToTarget,
     * refreshRoute and updateLocation use it to choose between the pickup point and the drop-off
     * point.
     */
    private boolean isWalking = false, routeDrawn = false, walkStarted = false, walkCompleted = false;
    private LinearLayout upperLayout, bottomLayout;
    private ArrayList<LatLng> routePoints;
    /**
     * Read from the fragment arguments in onActivityCreated. Most later methods dereference it
     * without a null check.
     */
    private RequestDetails jobRequest;
    // 1 accepted, 2 driver on the way, 3 driver arrived, 4 trip in progress
    private int jobState = 0;
    private Location lastLocation;
    /**
     * Holds the one live Timer from startLocationTimer. It is null when no timer runs, so
     * stopLocationTimer can be called at any time.
     */
    private Timer locationTimer;
    private MapView mapView;
    private Marker pickupMarker, destinationMarker;
    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    private String manualTotal = "", travelMinutes;
    /**
     * Created in onActivityCreated with pattern "0.00", so 3.14159 would format as "3.14".
     */
    DecimalFormat decimalFormat;
    LocationTracker locationTracker2;

    public JobFragment() {

    }

    /**
     * Returns up to three address lines of the first Geocoder match, joined by commas, or an empty
     * string when there is no list or any step throws. The lookup blocks the calling thread until
     * the Geocoder returns.
     */
    private String reverseGeocode(double latitude, double longitude) {

        Geocoder geocoder;
        String Address1 = "";
        String address = "";
        geocoder = new Geocoder(getActivity());
        address = "";
        try {
            // Asks for up to 5 matches, but only the first is read. An empty list makes get(0)
            // throw, and the catch below then leaves address as "".
            List<Address> list = geocoder.getFromLocation(latitude,
                    longitude, 5);

            if (list != null) {
                StringBuilder addressStringBuilder = new StringBuilder("");

                Address1 = list.get(0).getAddressLine(0);

                String String_Address2 = list.get(0).getAddressLine(1);
                String String_Address3 = list.get(0).getAddressLine(2);

                if (String_Address3 != null
                        && !String_Address3.equals("null")) {
                    addressStringBuilder.append(Address1).append(",")
                            .append(String_Address2).append(",")
                            .append(String_Address3);
                } else if (String_Address2 != null
                        && !String_Address2.equals("null")) {
                    addressStringBuilder.append(Address1).append(",")
                            .append(String_Address2);
                } else {
                    addressStringBuilder.append(Address1);
                }

                address = addressStringBuilder.toString();

            } else {
                address = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Fetches the whole body of strUrl as one string, with line breaks dropped because readLine
     * strips them. Any error inside the try is logged and "" is returned. DirectionsParseTask then
     * fails to parse "" and draws nothing.
     */
    @SuppressLint("LongLogTag")
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            Log.d("Exception while downloading url", e.toString());
        } finally {
            if (iStream != null) iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Fills the rider panel from the request. It runs on every onResume, so the name, notes,
     * rating and photo are refreshed each time the screen returns.
     */
    private void bindRequestDetails(RequestDetails requestDetails) {
        clientNameText.setText(requestDetails.getClientName());
        String notes = requestDetails.getNotes();
        // Empty notes show the notes label followed by the "no notes" string. Any other value is
        // appended to the label as it is.
        if (notes.equals("")) {
            clientNotesText.setText(getString(R.string.notes) + getString(R.string.no_notes));
        } else {
            clientNotesText.setText(getString(R.string.notes) + notes);
        }
        // A rating of exactly 0.0 leaves the RatingBar at whatever value it already shows.
        if (requestDetails.getClientRating() != 0.0F) {
            clientRatingBar.setRating(requestDetails.getClientRating());
        }
        // Picasso loads the rider photo asynchronously and crops it to a circle with
        // CircleTransform. The default icon is shown while it loads and if it fails. A null or
        // empty picture value shows the icon directly.
        if (requestDetails.getClientPicture() != null && !requestDetails.getClientPicture().equals("")) {
            Picasso.with(getActivity())
                    .load(requestDetails.getClientPicture())
                    .placeholder(R.drawable.rider_user_icon)
                    .transform(new CircleTransform())
                    .error(R.drawable.rider_user_icon)
                    .into(clientImage);
        } else {
            clientImage.setImageResource(R.drawable.rider_user_icon);
        }
        if (googleMap == null) {

        }
    }

    /**
     * Launches turn-by-turn driving navigation in the Maps app ("&mode=d") to the given
     * coordinates. The coordinates are passed as strings because they come straight from
     * sessionManager.
     */
    private void openNavigation(String latitude, String longitude) {
        try {
            Uri navigationUri = Uri.parse("google.navigation:q=" + latitude + ","
                    + longitude + "&mode=d");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            // With no Maps app installed, startActivity throws ActivityNotFoundException, and the
            // store page for that app is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.google.android.apps.maps")));
        }
    }

    /**
     * Builds a Directions API JSON request for a driving route. For org (1.5, 2.5) and dest (3.0,
     * 4.0), the query part is "origin=1.5,2.5&destination=3.0,4.0&sensor=false&mode=driving".
     */
    private String buildDirectionsUrl(LatLng org, LatLng dest) {

        String str_org = "origin=" + org.latitude + "," + org.longitude;

        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        String sensor = "sensor=false&mode=driving";

        String parameters = str_org + "&" + str_dest + "&" + sensor;

        String output = "json";

        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        Log.d("url", url);
        return url;

    }

    /**
     * Runs after onCreateView, so the views that updateJobState writes to already exist. The
     * arguments must carry a "requestDetails" parcelable, because jobRequest is dereferenced below
     * without a check.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The formatter, tracker and route list are created here, before updateJobState runs,
        // because that call draws a route right away.
        decimalFormat = new DecimalFormat("0.00");
        locationTracker2 = new LocationTracker(getActivity());
        routePoints = new ArrayList<>();

        new DatabaseGateway(activity);

        // With no "jobstatus" argument, the screen starts in state 1.
        jobState = getArguments().getInt("jobstatus", 1);
        if (getArguments().getParcelable("requestDetails") != null) {
            jobRequest = getArguments().getParcelable("requestDetails");
        }

        // Copies the pickup and drop-off coordinates into sessionManager. navigateToTarget,
        // refreshRoute and updateLocation later read the drop-off point from there rather than
        // from jobRequest.
        sessionManager.setClientLatitude(jobRequest.getPickupLatitude());
        sessionManager.setClientLongitude(jobRequest.getPickupLongitude());
        sessionManager.setClientDropoffLatitude(jobRequest.getDestinationLatitude());
        sessionManager.setClientDropoffLongitude(jobRequest.getDestinationLongitude());

        // Sets the labels and flags for the starting state and requests the first route. The route
        // is drawn only once the map is ready, because DirectionsParseTask skips drawing while
        // googleMap is null.
        updateJobState(jobState);

        // Starts the once-a-second marker loop. It keeps running after this method returns, until
        // isActive is cleared.
        startLocationLoop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvJobStatus: {
                // Each tap reports the next step of the trip to the server
                switch (jobState) {
                    case 1:
                        markWalkerStarted();
                        break;
                    case 2:
                        markWalkerArrived();
                        break;
                    case 3:
                        startWalk();
                        break;
                    case 4:

                    // In state 4, ending the trip needs a Yes in this confirmation dialog.
                    // completeWalk is sent only from the positive button, and No just closes the
                    // dialog.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert
                            .setTitle(getString(R.string.dialog_complete))
                            .setMessage(getString(R.string.dialog_complete_msg))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            completeWalk();
                                        }
                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            dialog.cancel();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                        break;
                    default:
                        break;
                }
                break;
            }
            case R.id.navigation_map_IMGBTN:
                navigateToTarget();
                break;
            case R.id.reload_route_IMGBTN:
                refreshRoute();
                break;
            case R.id.driver_currentLoc_IMGBTN:
                moveToCurrentLocation();
                break;
            case R.id.call_rider_IMGV:

                // ACTION_CALL dials the number directly rather than opening the dialer. Any
                // exception from the launch is printed and the tap is ignored. An empty or null
                // phone number only shows a toast.
                if (!TextUtils.isEmpty(jobRequest.getClientPhone())) {
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + jobRequest.getClientPhone()));
                        startActivity(callIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.toast_number_not_found), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Applies one of the four states to the flags, the status label and the bottom panel, then
     * redraws the route. Any other value, such as 0, changes nothing here. The label shows the
     * action for the next tap, so state 1 shows the "walker started" text that onClick acts on.
     */
    private void updateJobState(int status) {
        Log.d("jobState--", String.valueOf(status));

        switch (status) {
            case 1:
                isWalking = false;
                walkStarted = false;
                walkCompleted = false;
                jobStatusText.setText(activity.getResources().getString(R.string.text_walker_started));
                bottomLayout.setVisibility(View.GONE);
                refreshRoute();
                break;
            case 2:
                isWalking = false;
                walkStarted = false;
                walkCompleted = false;
                jobStatusText.setText(activity.getResources().getString(R.string.text_walker_arrived));
                bottomLayout.setVisibility(View.GONE);
                refreshRoute();
                break;
            case 3:
                walkStarted = true;
                walkCompleted = false;
                isWalking = true;
                jobStatusText.setText(activity.getResources().getString(R.string.text_walk_started));
                bottomLayout.setVisibility(View.GONE);
                refreshRoute();
                break;
            // Only state 4 shows the bottom panel, which updateDriverMarker fills with the running
            // distance and minutes.
            case 4:
                walkCompleted = true;
                isWalking = true;
                walkStarted = true;
                jobStatusText.setText(activity.getResources().getString(R.string.text_walk_completed));
                bottomLayout.setVisibility(View.VISIBLE);
                refreshRoute();
                break;
        }

        Log.d("JOB Status==", String.valueOf(status));
    }

    /**
     * Computes the initial great-circle bearing from org to dest in degrees, from 0 to 360,
     * clockwise from north. Degrees are converted to radians with 3.14159 instead of Math.PI.
     */
    private float calculateBearing(LatLng org, LatLng dest) {

        double Lat1 = org.latitude * 3.14159 / 180;
        double Long1 = org.longitude * 3.14159 / 180;

        double Lat2 = dest.latitude * 3.14159 / 180;
        double Long2 = dest.longitude * 3.14159 / 180;

        double dLongg = Long2 - Long1;

        double y = Math.sin(dLongg) * Math.cos(Lat2);
        double x = (Math.cos(Lat1) * Math.sin(Lat2)) - (Math.sin(Lat1) * Math.cos(Lat2) * Math.cos(dLongg));

        double bearingRadian = Math.atan2(y, x);

        // atan2 gives values from -180 to 180 degrees, and adding 360 then taking the remainder
        // moves them into 0 to 360. From (0,0) to (0,1), y is about 0.01745 and x is 0, so the
        // result is 90 (east). From (0,0) to (0,-1), atan2 gives -90, which becomes 270 (west).
        return (float) ((Math.toDegrees(bearingRadian) + 360) % 360);
    }

    /**
     * Before the trip starts (isWalking false, states 1 and 2), navigation goes to the pickup
     * point. In states 3 and 4 it goes to the drop-off point. Both points are read as strings from
     * sessionManager.
     */
    private void navigateToTarget() {
        String latitude, longitude;

        if (isWalking) {
            latitude = sessionManager.getClientDropoffLatitude();
            longitude = sessionManager.getClientDropoffLongitude();
        } else {
            latitude = sessionManager.getClientLatitude();
            longitude = sessionManager.getClientLongitude();
        }

        openNavigation(latitude, longitude);
    }

    /**
     * Centers the camera on the driver's stored position. It does nothing while the latitude is
     * null or "0" or the map is not ready. A stored coordinate that cannot be parsed as a double
     * is caught and printed.
     */
    private void moveToCurrentLocation() {
        if (sessionManager.getLatitude() != null && !sessionManager.getLatitude().equals("0") && googleMap != null) {
            try {
                LatLng current = new LatLng(Double.parseDouble(sessionManager.getLatitude()), Double.parseDouble(sessionManager.getLongitude()));
                // Any zoom below 15 is set to 13, so zoom 10 zooms in to 13 and zoom 14 zooms out
                // to 13. Zoom 16 stays 16.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(current)
                        .zoom(googleMap.getCameraPosition().zoom < 15f ? 13f : googleMap.getCameraPosition().zoom)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the end of the trip with the driver's position, the stored distance and the total
     * time from sessionManager. Without a network it only shows a toast. The progress dialog is
     * dismissed in both the success and the failure handler.
     */
    private void completeWalk() {
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), activity);
        } else {
            AppUtils.showProgressDialog(activity, "", getResources().getString(R.string.progress_send_request), false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sessionManager.getUserId());
            params.put("request_id", String.valueOf(sessionManager.getRequestId()));
            params.put("token", sessionManager.getSessionToken());
            params.put("latitude", sessionManager.getLatitude());
            params.put("longitude", sessionManager.getLongitude());
            params.put("total_manual", manualTotal);
            params.put("distance", sessionManager.getDistance() + "");
            params.put("time", String.valueOf(sessionManager.getServiceTotalTime()));

            client.post("https://dispatch.example/provider/requestwalkcompleted", params,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String response) {
                            AppUtils.dismissDialog();
                            Logger.logInfo(TAG, "walk completed response " + response);
                            RequestDetails requestDetails = responseParser.parseRequestStatus(response);
                            // A null parse result is treated as a trip the rider cancelled, and
                            // the app returns to MainActivity. Only status 5 opens the feedback
                            // screen. Any other status just closes the progress dialog and leaves
                            // the screen as it is.
                            if (requestDetails != null) {
                                if (requestDetails.getStatus() == 5) {
                                    // Clearing isActive stops the location loop before this
                                    // fragment is replaced with FeedbackFragment.
                                    isActive = false;
                                    FeedbackFragment feedbackFragment = new FeedbackFragment();
                                    activity.replaceFragment(feedbackFragment, false, "feedbackFragment", true);
                                }
                            } else {
                                AppUtils.showToast(getResources().getString(R.string.text_tripCancelByUser), getActivity());
                                startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String response, Throwable e) {
                            AppUtils.dismissDialog();
                            Logger.logInfo(TAG, response);
                        }
                    });
        }
    }

    /**
     * Reports that the rider is on board, which is the tap in state 3. On success the screen moves
     * to state 4, the trip start time is set to now and the elapsed-time timer is restarted.
     */
    private void startWalk() {
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), activity);
        } else {
            AppUtils.showProgressDialog(activity, "", getResources().getString(R.string.progress_send_request), false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sessionManager.getUserId());
            params.put("request_id", String.valueOf(sessionManager.getRequestId()));
            params.put("token", sessionManager.getSessionToken());
            params.put("latitude", sessionManager.getLatitude());
            params.put("longitude", sessionManager.getLongitude());

            client.post("https://dispatch.example/provider/requestwalkstarted", params,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String response) {
                            AppUtils.dismissDialog();
                            // A null body does nothing beyond closing the dialog, so the state
                            // stays 3.
                            if (response != null) {
                                Logger.logInfo(TAG, "walk started response " + response);
                                if (responseParser.parseSuccessResponse(response)) {
                                    sessionManager.setTripStart(true);
                                    jobState = 4;
                                    updateJobState(jobState);
                                    // This overwrites the start time that markWalkerStarted
                                    // recorded in state 1, so the trip time counts from this
                                    // moment.
                                    sessionManager.setTripStartTime(Calendar.getInstance().getTimeInMillis());
                                    if (destinationMarker != null) {
                                        destinationMarker.setTitle(activity.getResources().getString(R.string.job_start_location));
                                    }
                                    startLocationTimer();
                                } else {
                                    AppUtils.showToast(getResources().getString(R.string.text_tripCancelByUser), getActivity());
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    getActivity().finish();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String response, Throwable e) {
                            AppUtils.dismissDialog();
                        }
                    });
        }
    }

    /**
     * Reports arrival at the pickup, which is the tap in state 2. A successful reply moves the
     * screen to state 3. A rejected reply is treated as a rider cancellation, and the app returns
     * to MainActivity.
     */
    private void markWalkerArrived() {
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), activity);
        } else {
            AppUtils.showProgressDialog(activity, "", getResources().getString(R.string.progress_send_request), false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sessionManager.getUserId());
            params.put("request_id", String.valueOf(sessionManager.getRequestId()));
            params.put("token", sessionManager.getSessionToken());
            params.put("latitude", sessionManager.getLatitude());
            params.put("longitude", sessionManager.getLongitude());

            client.post("https://dispatch.example/provider/requestwalkerarrived", params,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String response) {
                            AppUtils.dismissDialog();
                            Logger.logInfo(TAG, "walker arrived response " + response);
                            if (responseParser.parseSuccessResponse(response)) {
                                jobState = 3;
                                updateJobState(jobState);
                            } else {
                                AppUtils.showToast(getResources().getString(R.string.text_tripCancelByUser), getActivity());
                                startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String response, Throwable e) {
                            AppUtils.dismissDialog();
                        }
                    });
        }
    }

    /**
     * Reports that the driver is heading to the pickup, which is the tap in state 1. A successful
     * reply moves to state 2, records a start time and starts the one-minute timer.
     */
    private void markWalkerStarted() {
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), activity);
        } else {
            AppUtils.showProgressDialog(activity, "", getResources().getString(R.string.progress_send_request), false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("id", sessionManager.getUserId());
            params.put("request_id", String.valueOf(sessionManager.getRequestId()));
            params.put("token", sessionManager.getSessionToken());
            params.put("latitude", sessionManager.getLatitude());
            params.put("longitude", sessionManager.getLongitude());

            client.post("https://dispatch.example/provider/requestwalkerstarted", params,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String response) {
                            AppUtils.dismissDialog();
                            Logger.logInfo(TAG, "walker started response " + response);
                            if (responseParser.parseSuccessResponse(response)) {
                                jobState = 2;
                                updateJobState(jobState);
                                sessionManager.setTripStartTime(Calendar.getInstance().getTimeInMillis());
                                if (destinationMarker != null) {
                                    destinationMarker.setTitle(activity.getResources().getString(R.string.job_start_location));
                                }
                                startLocationTimer();
                            } else {
                                // Of the four step requests, only this rejection branch also
                                // clears the stored request before returning to MainActivity.
                                sessionManager.resetRequest();
                                AppUtils.showToast(getResources().getString(R.string.text_tripCancelByUser), getActivity());
                                startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String response, Throwable e) {
                            AppUtils.dismissDialog();
                        }
                    });
        }
    }

    /**
     * Replaces the marker info window with a custom view. Returning true from the click listener
     * consumes the click, so the map's default reaction is skipped and only the info window opens.
     */
    private void setMapListeners() {
        if (googleMap != null) {
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // The root of info_window_layout must be a TextView, because the next line
                    // casts the inflated view to one.
                    View v = activity.getLayoutInflater().inflate(R.layout.info_window_layout, null);

                    ((TextView) v).setText(marker.getTitle());
                    return v;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    return null;
                }
            });

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    return true;
                }
            });
        }
    }

    /**
     * Runs from onMapReady. Each call builds a new location client and connects it. onConnected
     * then stores the last known location.
     */
    private void initMap() {
        if (googleMap != null) {
            buildApiClient();
            googleApiClient.connect();
        }
    }

    /**
     * The first run happens immediately, then one every 60,000 ms (one minute). Each call cancels
     * the earlier Timer before it makes a new one.
     */
    private void startLocationTimer() {
        stopLocationTimer();
        locationTimer = new Timer();
        locationTimer.scheduleAtFixedRate(new ElapsedTimeTask(), 0, 60000);
    }

    /**
     * Timer.cancel stops future runs of ElapsedTimeTask. Setting the field to null lets
     * startLocationTimer tell that no timer is live.
     */
    private void stopLocationTimer() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }
    }

    /**
     * Binds every view field and registers this fragment as the click listener. It must run before
     * onActivityCreated, which calls updateJobState and writes to these views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_job, container, false);

        upperLayout = (LinearLayout) rootview.findViewById(R.id.uperTandD_LL);
        bottomLayout = (LinearLayout) rootview.findViewById(R.id.bottomTandD_LL);

        navigationButton = (ImageButton) rootview.findViewById(R.id.navigation_map_IMGBTN);
        operandDropText = (TextView) rootview.findViewById(R.id.operanddrop_TV);
        reloadRouteButton = (ImageButton) rootview.findViewById(R.id.reload_route_IMGBTN);
        currentLocationButton = (ImageButton) rootview.findViewById(R.id.driver_currentLoc_IMGBTN);
        jobStatusText = (TextView) rootview.findViewById(R.id.tvJobStatus);
        destinationAddressText = (TextView) rootview.findViewById(R.id.destinationAddress_TV);
        clientNameText = (TextView) rootview.findViewById(R.id.tvClientName);
        clientNotesText = (TextView) rootview.findViewById(R.id.tv_Client_Notes);
        pickupTimeText = (TextView) rootview.findViewById(R.id.time_dis_forpickup_TV);
        travelTimeText = (TextView) rootview.findViewById(R.id.treveling_time_TV);
        travelDistanceText = (TextView) rootview.findViewById(R.id.treveling_distance_TV);

        stopNames = new ArrayList<>();
        stopAddresses = new ArrayList<>();
        stopTimes = new ArrayList<>();

        clientRatingBar = (RatingBar) rootview.findViewById(R.id.tvClientRating);
        clientImage = (ImageView) rootview.findViewById(R.id.ivClientImage);
        callRiderImage = (ImageView) rootview.findViewById(R.id.call_rider_IMGV);

        mapView = (MapView) rootview.findViewById(R.id.mapJOBView);
        // A MapView inside a fragment needs the lifecycle calls forwarded by hand. Here it gets
        // only onCreate and onResume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The map arrives asynchronously. Until this callback runs, googleMap stays null, and
        // route drawing, markers and camera moves are skipped.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap = gMap;
                setMapListeners();
                initMap();
            }
        });

        jobStatusText.setOnClickListener(this);
        navigationButton.setOnClickListener(this);
        reloadRouteButton.setOnClickListener(this);
        currentLocationButton.setOnClickListener(this);
        callRiderImage.setOnClickListener(this);
        return rootview;
    }

    /**
     * Stops the minute timer and the location loop when the fragment itself is destroyed, in case
     * onDestroyView did not already clear isActive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationTimer();
        isActive = false;
    }

    /**
     * Clearing isActive ends the background loop. Nulling googleMap makes any late marker or route
     * callback skip its map work instead of touching a map whose view is gone.
     */
    @Override
    public void onDestroyView() {
        isActive = false;
        googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (jobRequest != null) {
            bindRequestDetails(jobRequest);
        }
    }

    /**
     * The client exists only after onMapReady has called buildApiClient. Before that, onStart has
     * nothing to connect, and initMap does the first connect.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    /**
     * getLastLocation can return null when the device has no recent fix. The value is stored in
     * lastLocation.
     */
    @Override
    public void onConnected(Bundle arg0) {
        lastLocation = LocationServices.FusedLocationApi
                .getLastLocation(googleApiClient);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Volatile, because the background loop reads it while the main thread clears it in
     * onDestroyView, onDestroy or after completeWalk.
     */
    volatile boolean isActive = true;
    /**
     * The loop thread exits when this field no longer points to itself, so a second call to
     * startLocationLoop retires the older thread.
     */
    private volatile Thread locationThread;

    /**
     * Runs on the main thread, once a second from updateLocation. It places the driver marker on
     * the first call, fills the distance and time in state 4, recenters the camera and slides the
     * marker to the new point.
     */
    public void updateDriverMarker(LatLng driver) {
        if (driver != null && googleMap != null) {
            // pickupMarker is created once, at the first driver position, with the "my location"
            // title. After that it is only moved by animateMarker.
            if (pickupMarker == null)
            {
                pickupMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(driver.latitude, driver.longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.rider_marker_30))
                        .title(getResources().getString(R.string.my_location)));
            }
            // In state 4 the bottom panel shows sessionManager's distance and total time. A
            // missing distance is first stored as "0.00", so the label reads for example "0.00 km"
            // when the unit is "km".
            if (jobState == 4) {
                if (sessionManager.getDistance() == null)
                    sessionManager.setDistance("0.00");

                travelDistanceText.setText(sessionManager.getDistance() + " " + sessionManager.getUnit());
                travelMinutes = String.valueOf(sessionManager.getServiceTotalTime());
                travelTimeText.setText(travelMinutes + " " + activity.getResources().getString(R.string.text_mins));
            }

            // The camera jumps to the new driver point, zooming in to at least 12 while keeping
            // any closer zoom. The marker then moves toward that point, so it stays in view.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(driver)
                    .zoom(googleMap.getCameraPosition().zoom < 12 ? 12 : googleMap.getCameraPosition().zoom).build();

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            animateMarker(pickupMarker, driver, false, bearing);
        }
    }

    Polyline routePolyline = null;
    Polyline secondaryPolyline = null;

    /**
     * Starts the two-step route pipeline. DirectionsDownloadTask fetches the JSON in the
     * background, and its onPostExecute starts DirectionsParseTask, which draws the line on the
     * main thread.
     */
    @SuppressLint("LongLogTag")
    public void drawRoute(LatLng org, LatLng dest) {
        String url = buildDirectionsUrl(org, dest);
        DirectionsDownloadTask downloadTask = new DirectionsDownloadTask();
        downloadTask.execute(url);
    }

    /**
     * Set by DirectionsParseTask from the route's start and end points and passed to animateMarker
     * on each update.
     */
    float bearing = 0;
    /**
     * Slides currentMarker in a straight line from its current position to directionPoint over
     * 1000 ms, re-posting itself about every 16 ms. It must run on a thread with a Looper, because
     * new Handler() binds to the calling thread. The bearing argument is not read.
     */
    public void animateMarker(final Marker currentMarker, final LatLng directionPoint, final boolean hideCurrentMarker, float bearing) {

        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();

        // The start point is converted to screen pixels and back with the map projection, so the
        // animation starts from the marker's position as projected on screen.
        final Projection proj = googleMap.getProjection();
        final LatLng markerLatLng = currentMarker.getPosition();
        Point startPoint = proj.toScreenLocation(markerLatLng);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        final long duration = 1000;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // The linear interpolator returns its input, so t is the elapsed fraction of one
                // second. At 500 ms, t is 0.5 and the marker is halfway, with each coordinate the
                // average of the start and the target.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * directionPoint.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * directionPoint.latitude + (1 - t) * startLatLng.latitude;
                currentMarker.setPosition(new LatLng(lat, lng));

                // The animation re-schedules itself until a frame reaches t of 1.0 or more. That
                // last frame then sets visibility, hiding the marker only when hideCurrentMarker
                // is true.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    currentMarker.setVisible(!hideCurrentMarker);
                }
            }
        });
    }

    LatLng cameraTarget = null;

    /**
     * Fires on the Timer thread every minute and hops to the UI thread. There it sets the trip
     * start time to now only while the fragment is visible and no start time is stored (-1).
     */
    private class ElapsedTimeTask extends TimerTask {
        @Override
        public void run() {
            Logger.logInfo(TAG, "In elapsed time timer");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        if (sessionManager.getTripStartTime() == -1) {
                            sessionManager.setTripStartTime(System.currentTimeMillis());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onComplete(String response, int reqType) {
    }

    /**
     * Builds a client with only the location services API and this fragment as both callback
     * listeners. It is called from initMap before each connect.
     */
    protected synchronized void buildApiClient() {
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    LatLng driverLocation = null, pickupLocation = null, currentLocation = null, destinationLocation = null;

    private boolean isCameraFollowing = false;

    /**
     * Creates the destination marker on the first call and on every call refreshes the address
     * text with reverseGeocode. An existing marker is not moved, so it keeps the position it was
     * created at.
     */
    public void showDestinationMarker(LatLng location) {
        if (location != null && googleMap != null) {
        try {
            if (destinationMarker == null) {

                destinationMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(location.latitude, location.longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_marker_new)).title("Destination"));

                // Both branches geocode the same point, so the address text follows the latest
                // target even though the marker does not move.
                destinationAddressText.setText(reverseGeocode(location.latitude, location.longitude));

            } else {
                destinationAddressText.setText(reverseGeocode(location.latitude, location.longitude));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

    /**
     * Requests a new route line from the driver's stored position. In states 1 and 2 it goes to
     * the pickup; when isWalking is true it goes to the drop-off; otherwise nothing is drawn. A
     * coordinate string that cannot be parsed is caught, and no request is sent.
     */
    public void refreshRoute() {
        try {
            Log.d("Job status-->", String.valueOf(jobState));
            // The navigation button is re-enabled on every call, even when the state leads to the
            // early return below.
            navigationButton.setEnabled(true);
            LatLng org, dest;
            if (jobState == 1 || jobState == 2) {
                Log.d("Start Polyline-->", "Onlocation received");

                destinationLocation = new LatLng(Double.parseDouble(jobRequest.getPickupLatitude()),
                        Double.parseDouble(jobRequest.getPickupLongitude()));

                driverLocation = new LatLng(Double.parseDouble(sessionManager.getLatitude()), Double.parseDouble(sessionManager.getLongitude()));
                org = driverLocation;
                dest = destinationLocation;

            } else if (isWalking) {
                Log.d("PolylineStartService-->", "Onlocation received");
                // Once the rider is on board, the target is the drop-off point stored in
                // sessionManager in onActivityCreated.
                destinationLocation = new LatLng(Double.parseDouble(sessionManager.getClientDropoffLatitude()), Double.parseDouble(sessionManager.getClientDropoffLongitude()));
                driverLocation = new LatLng(Double.parseDouble(sessionManager.getLatitude()), Double.parseDouble(sessionManager.getLongitude()));
                org = driverLocation;
                dest = destinationLocation;
            } else {
                return;
            }

            drawRoute(org, dest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the loop thread. It parses the target and driver coordinates there, then posts the
     * marker work to the main looper, because map objects must be changed on the main thread.
     */
    public void updateLocation() {

        try {
            // pickupLocation holds the drop-off point while isWalking is true and the pickup point
            // otherwise. If parsing throws, the fields keep their previous values, which are null
            // on the first pass, and the marker methods skip null.
            if (isWalking) {
                pickupLocation = new LatLng(Double.parseDouble(sessionManager.getClientDropoffLatitude()),
                        Double.parseDouble(sessionManager.getClientDropoffLongitude()));
                currentLocation = new LatLng(Double.parseDouble(sessionManager.getLatitude()), Double.parseDouble(sessionManager.getLongitude()));
            } else {
                pickupLocation = new LatLng(Double.parseDouble(jobRequest.getPickupLatitude()), Double.parseDouble(jobRequest.getPickupLongitude()));
                currentLocation = new LatLng(Double.parseDouble(sessionManager.getLatitude()), Double.parseDouble(sessionManager.getLongitude()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fields are read when the posted Runnable runs, not when it is posted, so a later
        // pass can change them in between.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                showDestinationMarker(pickupLocation);
                updateDriverMarker(currentLocation);
            }
        });
    }

    /**
     * Background loop: each pass refreshes the markers and then waits one second, until the
     * fragment's view is gone or a newer loop starts with a new view. An exception in one pass is
     * logged and the loop keeps going.
     */
    void startLocationLoop() {
        isActive = true;
        locationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The loop needs both conditions: isActive is cleared on teardown, and comparing
                // with locationThread retires an older thread once a newer loop has started.
                while (isActive && Thread.currentThread() == locationThread) {
                    try {
                        updateLocation();
                        Thread.sleep(1000);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        locationThread.start();
    }

    /**
     * Runs downloadUrl off the main thread, then hands the raw JSON, which may be "", to
     * DirectionsParseTask.
     */
    private class DirectionsDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {

            String data = "";

            try {
                data = downloadUrl(url[0]);

            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the parse task is started from there and
            // its drawing step also runs on the main thread.
            DirectionsParseTask parserTask = new DirectionsParseTask();
            parserTask.execute(result);

        }
    }

    /**
     * Parses the Directions JSON into routes, each a list of maps with "lat" and "lng" strings,
     * then draws one polyline and shows the travel time and distance.
     */
    private class DirectionsParseTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            List<List<HashMap<String, String>>> routes = null;

            try {
                // An empty body or invalid JSON throws here. routes then stays null, and
                // onPostExecute returns without drawing.
                JSONObject jObject = new JSONObject(jsonData[0]);
                com.directions.DirectionsJsonParser parser = new com.directions.DirectionsJsonParser();

                routes = parser.parse(jObject);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {

            // With no routes, the old polyline stays on the map and the labels keep their previous
            // values.
            if (result == null || result.size() < 1) {
                return;
            }
            try {
                ArrayList<LatLng> points;
                PolylineOptions lineOptions = null;
                com.directions.DirectionsJsonParser directionsParser = new com.directions.DirectionsJsonParser();

                if (googleMap != null) {

                    // Only one route line is kept: the previous polyline is removed before the new
                    // one is added.
                    if (routePolyline != null) {
                        routePolyline.remove();
                    }

                    // lineOptions is replaced on each pass, so the line added after the loop uses
                    // the points of the last route in the list, 10 px wide.
                    for (int i = 0; i < result.size(); i++) {
                        points = new ArrayList<>();
                        lineOptions = new PolylineOptions();

                        List<HashMap<String, String>> path = result.get(i);

                        for (int j = 0; j < path.size(); j++) {
                            HashMap<String, String> point = path.get(j);

                            double lat = Double.parseDouble(point.get("lat"));
                            double lng = Double.parseDouble(point.get("lng"));
                            LatLng position = new LatLng(lat, lng);

                            points.add(position);
                        }

                        lineOptions.addAll(points);
                        lineOptions.width(10f);
                        lineOptions.color(Color.parseColor("#eca12a"));

                    }

                    routePolyline = googleMap.addPolyline(lineOptions);
                    // The start and end points, duration and distance come from static fields on
                    // the parser class, not from result, and feed the marker bearing and the
                    // travel label.
                    LatLng org = com.directions.DirectionsJsonParser.startLocation;
                    LatLng dest = com.directions.DirectionsJsonParser.endLocation;

                    bearing = calculateBearing(org, dest);

                    String duration = com.directions.DirectionsJsonParser.duration;
                    String distance = com.directions.DirectionsJsonParser.distance;
                    // The pickup label shows duration followed by distance in parentheses, so "12
                    // mins" and "5.3 km" become "12 mins(5.3 km)".
                    distance = duration + "(" + distance + ")";

                    pickupTimeText.setText(distance);
                }
            }

            catch (Exception e) {
                Log.e("googlemap", "====", e);
            }
        }
    }
}
