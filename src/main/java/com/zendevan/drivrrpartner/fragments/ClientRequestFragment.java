/*
 * Shows the driver's availability switch and a map, polls the server every five seconds for a ride
 * request while no job is active, and presents each incoming request with a countdown until the
 * driver accepts, rejects or runs out of time. A request can arrive from the poll response
 * (onComplete, code 3) or from a local "new_request" broadcast (RequestReceiver). Either path
 * fills the shared request field, stops polling, shows the request views and starts a
 * ResponseCountdown. Accepting stores the request id in PrefStore and opens a JobFragment.
 * Rejecting or timing out resets state and restarts polling. Route drawing chains
 * RouteDownloadTask into RouteParseTask, which draws on the map.
 */
package com.zendevan.drivrrpartner.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.directions.DirectionsJsonParser;
import com.zendevan.drivrrpartner.activity.BaseMapFragment;
import com.zendevan.drivrrpartner.locationupdate.LocationTracker;
import com.zendevan.drivrrpartner.model.RequestDetails;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taxiecaudor.driver.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ApiRequest results through onComplete, keyed by request code: 3 polls for requests, 4
 * handles a respond reply, 19 checks availability and 24 sets availability. Location fixes arrive
 * through onLocation, and fused-location client events through onConnected.
 */
public class ClientRequestFragment extends BaseMapFragment implements UploadCallback, LocationTracker.Callback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = "ClientRequestFragment";


	private ImageView clientImage, callButton;
	private TextView nameView, notesView, dropoffView, pickupView, travelTimeView;

	private RatingBar ratingBar;
	private RequestDetails request;
	private Button acceptButton, rejectButton,remainTimeButton;
	private LinearLayout availableLayout, acceptRejectLayout,
			pickupLayout,travellingLayout;
	private View clientDetailView;
	/**
	 * Set in onComplete for code 3 from the request's pickup point and the stored driver position,
	 * just before the directions URL is built.
	 */
	LatLng clientLatLng = null, driverLatLng = null;
	/**
	 * The route line drawn last by RouteParseTask. It is removed before a new route is drawn, so
	 * only one route line stays on the map.
	 */
	Polyline routePolyline = null;
	private MapView mapView;
	private RequestReceiver requestReceiver;
	private Switch statusSwitch;

	protected PrefStore session;
	private LocationTracker locationHelper;

	private GoogleMap googleMap;
	/**
	 * myLocationMarker is added once in showCurrentLocation and moved on later calls. clientMarker
	 * is the pickup marker for the current request and is reset to null for each broadcast
	 * request.
	 */
	private Marker myLocationMarker, clientMarker;
	/**
	 * isPolling is read on every PollTask tick, so stopPolling both cancels the timer and clears
	 * this flag.
	 */
	private Timer pollTimer;
	private boolean isPolling;

	private GoogleApiClient apiClient;
	/**
	 * Remembers which button was pressed. The respond reply handlers read it to choose between
	 * opening JobFragment and going back to polling.
	 */
	private boolean isAccepting = false;

	/**
	 * The running answer timer, or null when none is running. onFinish checks for null, so a
	 * countdown that was already cleared does nothing.
	 */
	private ResponseCountdown countdown;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The session and location helper are created here, after onCreateView has bound the views
		// that the click listener and checkAvailability's response rely on.
		super.onActivityCreated(savedInstanceState);

		session = new PrefStore(getActivity().getApplicationContext());
		locationHelper = new LocationTracker(getActivity());
		locationHelper.setCallback(ClientRequestFragment.this);

		// Sends a code 19 request. Its response sets the switch to online or offline.
		checkAvailability();

		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// TextUtils.isEmpty is true for both null and "", so a missing phone shows a toast
				// instead of dialing. ACTION_CALL dials at once and depends on the CALL_PHONE
				// grant requested when the map is ready.
				if (!TextUtils.isEmpty(request.getClientPhone())) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"
								+ request.getClientPhone()));
						startActivity(callIntent);

					} catch (Exception e) {
						// Failures from startActivity, including a SecurityException when
						// CALL_PHONE is not granted, are only printed.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.toast_number_not_found),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The filter action matches the extra key read in RequestReceiver. Registration here is
		// paired with unregistration in onDestroy, so broadcasts are handled for the fragment's
		// whole life, including while it is paused.
		IntentFilter intentFilter = new IntentFilter("new_request");
		requestReceiver = new RequestReceiver();
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(requestReceiver,
						intentFilter);
	}

	// private class for timer
	private class ResponseCountdown extends CountDownTimer {

		/**
		 * Built with the request's timeLeft seconds times 1000 and a 1000 ms step. For example,
		 * timeLeft 30 gives 30000 ms and about thirty onTick calls.
		 */
		public ResponseCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			// Guard for a countdown that cancelCountdown has already cleared.
			if (countdown == null)
				return;

			AppUtils.showToast(
					activity.getResources().getString(R.string.toast_time_over),
					activity);

			// A timeout is handled like a rejection. The views are hidden, the stored request is
			// reset, the pickup marker is removed, the notification is cleared, accepted=0 is sent
			// and polling resumes.
			hideRequestViews();

			session.resetRequest();
			if (clientMarker != null && clientMarker.isVisible()) {
				clientMarker.remove();
			}

			cancelNotification();
			respondToRequest(0);
			startPolling();

			// The field is nulled so that later cancelCountdown calls find no timer.
			cancel();
			countdown = null;

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Integer division truncates, so 12400 ms left shows as 12.
			int second = (int) (millisUntilFinished / 1000);

			// Only the label update is skipped when the fragment is not visible. The timer itself
			// keeps running and still reaches onFinish.
			if (!isVisible())
				return;

			remainTimeButton.setText(second + "");

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Binds every view that the request, countdown and availability code later show, hide or
		// fill.
		View rootView = inflater.inflate(R.layout.fragment_client_requests,
				container, false);
		// layout
		availableLayout = (LinearLayout) rootView
				.findViewById(R.id.avalaible_LL);
		statusSwitch = (Switch) rootView.findViewById(R.id.avaibleStatus_TB);
		acceptRejectLayout = (LinearLayout) rootView
				.findViewById(R.id.llAcceptReject);
		clientDetailView = rootView.findViewById(R.id.clientDetailView);
		travellingLayout =  (LinearLayout) rootView
				.findViewById(R.id.travelling_TD_LL);
		pickupLayout = (LinearLayout) rootView
				.findViewById(R.id.pickupAddress_LL);

		// button
		acceptButton = (Button) rootView.findViewById(R.id.btnClientAccept);
		rejectButton = (Button) rootView.findViewById(R.id.btnClientReject);
		// text
		travelTimeView = (TextView) rootView
				.findViewById(R.id.travelling_TD_TV);
		// imageview
		callButton = (ImageView) rootView.findViewById(R.id.call_rider_IMGV);
		remainTimeButton = (Button) rootView
				.findViewById(R.id.btnClientReqRemainTime);
		nameView = (TextView) rootView.findViewById(R.id.tvClientName);
		notesView = (TextView) rootView.findViewById(R.id.tv_Client_Notes);
		dropoffView = (TextView) rootView.findViewById(R.id.dropoff_address_TV);
		pickupView = (TextView) rootView.findViewById(R.id.pickup_address_TV);
		ratingBar = (RatingBar) rootView.findViewById(R.id.tvClientRating);
		clientImage = (ImageView) rootView.findViewById(R.id.ivClientImage);

		mapView = (MapView) rootView.findViewById(R.id.mapClientView);
		// MapView needs its lifecycle forwarded by the host. Here onCreate and onResume are called
		// at once so the map renders inside this fragment.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		try {

			MapsInitializer.initialize(getActivity()
					.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				// Runtime permissions exist only from API 23. Older versions grant them at
				// install, so the map is configured directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ActivityCompat.checkSelfPermission(getActivity(),
							Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(
									getActivity(),
									Manifest.permission.ACCESS_COARSE_LOCATION)
									!= PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(getActivity(),
									Manifest.permission.CALL_PHONE)
									!= PackageManager.PERMISSION_GRANTED) {
						// Code 9191 sends the result to onRequestPermissionsResult, which
						// configures the map and connects the client once the grant arrives.
						ActivityCompat.requestPermissions(
								getActivity(),
								new String[] {
										Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION,
										Manifest.permission.CALL_PHONE },
								9191);
					} else
						configureMap();
				} else
					configureMap();
				// Runs whatever the permission outcome is. onConnected checks the grants again
				// before it reads the last location.
				connectApiClient();
			}
		});

		// Both buttons and btnMyLocation are handled by this fragment's onClick below.
		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);

		statusSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the switch state after the tap, "1" for online and "0" for offline. The
				// code 24 reply then sets the switch from the server's answer, so the shown state
				// follows the server rather than the tap.
				String availabilty = statusSwitch.isChecked() ? "1" : "0";

				setAvailability(availabilty);
			}
		});

		rootView.findViewById(R.id.btnMyLocation).setOnClickListener(this);

		return rootView;
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first requested permission decides the outcome. For code 9191 that is
		// ACCESS_COARSE_LOCATION.
		if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0])
				== PackageManager.PERMISSION_GRANTED) {
			// Permission has been granted.
			switch (requestCode) {
			case 9191:
				configureMap();
				connectApiClient();
				break;
			case 9192:
				showCurrentLocation();
				break;

			default:
				break;
			}
			Toast.makeText(getActivity(), R.string.permission_granted,
					Toast.LENGTH_SHORT).show();
		} else {
			// Permission request was denied.
			Toast.makeText(getActivity(), R.string.permission_denied,
					Toast.LENGTH_SHORT).show();
			// On denial, a dialog offers to finish the activity or to request the same three
			// permissions again with code 9191.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.create();
			dialog.setTitle(getString(R.string.app_name));
			dialog.setMessage(getString(R.string.permission_message));
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.exit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
							dialog.dismiss();
						}
					});
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Asks again only while at least one of the three permissions is still
							// missing.
							if (ActivityCompat.checkSelfPermission(getActivity(),
									Manifest.permission.ACCESS_FINE_LOCATION)
									!= PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(
											getActivity(),
											Manifest.permission.ACCESS_COARSE_LOCATION)
											!= PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(
											getActivity(),
											Manifest.permission.CALL_PHONE)
											!= PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(
										getActivity(),
										new String[] {
												Manifest.permission.ACCESS_COARSE_LOCATION,
												Manifest.permission.ACCESS_FINE_LOCATION,
												Manifest.permission.CALL_PHONE },
										9191);
								dialog.dismiss();
							}
						}
					});
			dialog.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the poll timer thread, the answer countdown and any progress dialog, and removes
		// the receiver registered in onCreate.
		stopPolling();
		cancelCountdown();
		AppUtils.dismissDialog();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				requestReceiver);

	}

	@Override
	public void onDestroyView() {
		// Nulling the map makes callbacks that arrive after the view is gone skip their map work
		// through their null checks. This covers the countdown, route tasks, broadcasts and
		// location updates.
		googleMap = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Polling is tied to the visible lifecycle only when no request is accepted (-1). Once a
		// job is active, onResume also leaves polling off.
		if (session.getRequestId() == -1)
			stopPolling();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (session.getRequestId() == -1)
			startPolling();

		activity.setActionBarTitle(getString(R.string.app_name));

	}

	@Override
	public void onStart() {
		super.onStart();
		// apiClient stays null until the map is ready and connectApiClient builds it, so before
		// that these lifecycle hooks do nothing.
		if (apiClient != null)
			apiClient.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.btnMyLocation:

			// Relies on the built-in location layer enabled in configureMap. It returns null until
			// a fix exists, and then the tap does nothing.
			Location location = googleMap.getMyLocation();

			if (location != null) {

				LatLng myTripLatLng = new LatLng(location.getLatitude(),
						location.getLongitude());
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(myTripLatLng));
				// showDriverLocation clears the whole map before it adds the driver marker.
				showDriverLocation(myTripLatLng);
			}

			break;

		case R.id.btnClientAccept:
		case R.id.btnClientReject:
			// The choice is recorded before responding because the reply handler reads
			// isAccepting. Cancelling the countdown first keeps it from timing out and sending a
			// second, rejecting reply.
			isAccepting = id == R.id.btnClientAccept;
			cancelCountdown();
			respondToRequest(isAccepting ? 1 : 0);
			break;

		}
	}

	private class RequestReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The extra carries the request as a JSON string under the same key as the intent
			// action.
			String requestData = intent.getStringExtra("new_request");

			Logger.logInfo(TAG, "FROM BROAD CAST-->" + requestData);

			try {

				// Parsed only to check it. Malformed JSON throws JSONException, which the catch
				// below prints, and the broadcast is then ignored.
				new JSONObject(requestData);

				request = responseParser.parseNotification(requestData);

				// A null parse result is treated as a withdrawn request. The else branch resets
				// everything and resumes polling.
				if (request != null) {
					stopPolling();
					showRequestViews();

					remainTimeButton.setText(request.getTimeLeft() + "");

					nameView.setText(request.getClientName());
					notesView.setText(request.getNotes());
					// Pickup and drop-off are shown as geocoded address lines, or an empty string
					// when geocoding fails.
					pickupView
							.setText(addressFromCoordinates(
									Double.parseDouble(request.getPickupLatitude()),
									Double.parseDouble(request.getPickupLongitude())));
					dropoffView.setText(addressFromCoordinates(
							Double.parseDouble(request.getDestinationLatitude()),
							Double.parseDouble(request.getDestinationLongitude())));
					// A rating of exactly 0 leaves the bar unchanged.
					if (request.getClientRating() != 0.0f) {
						ratingBar.setRating(request.getClientRating());
						Log.i("Rating", request.getClientRating() + "");
					}

					// Picasso crops the picture round with CircleTransform and shows the default
					// icon while loading and on error. A null or empty URL uses the icon directly.
					if (request.getClientPicture() != null && !request.getClientPicture().equals("")) {
						Picasso.with(getActivity())
								.load(request.getClientPicture())
								.transform(new CircleTransform())
								.placeholder(R.drawable.rider_user_icon)
								.error(R.drawable.rider_user_icon)
								.into(clientImage);

					} else {
						clientImage.setImageResource(R.drawable.rider_user_icon);
					}

					// Cleared first so a marker from an earlier request is not carried over. A
					// marker is added only when the map exists.
					clientMarker = null;
					if (googleMap != null)
						clientMarker = googleMap
							.addMarker(new MarkerOptions()
									.position(new LatLng(Double.parseDouble(request
											.getPickupLatitude()), Double.parseDouble(request
											.getPickupLongitude())))
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.rider_marker_30))
									.title(activity.getResources().getString(
											R.string.client_location)));

					// timer
					cancelCountdown();
					// Any earlier countdown has just been cancelled, so only one timer can reach
					// onFinish. For example, timeLeft 45 gives 45000 ms.
					countdown = new ResponseCountdown(request.getTimeLeft() * 1000, 1000);
					countdown.start();

					Logger.logInfo(TAG, "From broad cast recieved request");

					// The pickup and drop-off coordinate strings are kept in PrefStore along with
					// the request.
					session.setClientLatitude(request.getPickupLatitude());
					session.setClientLongitude(request.getPickupLongitude());
					session.setClientDropoffLatitude(request.getDestinationLatitude());
					session.setClientDropoffLongitude(request.getDestinationLongitude());

				} else {
					// Same reset as a timeout, except that no reply is sent to the server.
					hideRequestViews();
					session.resetRequest();

					if (clientMarker != null && clientMarker.isVisible()) {
						clientMarker.remove();
					}

					cancelCountdown();

					cancelNotification();

					startPolling();

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// //////////////////////////////////////////
	// Map Functions
	// //////////////////////////////////////////

	private void connectApiClient()
	{
		// The client is built only after the map is ready. onStart later reconnects this same
		// client.
		if (googleMap == null)
			return;

		buildApiClient();

		apiClient.connect();
	}

	protected synchronized void buildApiClient() {
		// Registers this fragment for connection success and failure callbacks and adds the fused
		// location API used by showCurrentLocation.
		apiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API)

				.build();
	}

	private void configureMap() {
		if (googleMap != null) {
			// The built-in location button is hidden because btnMyLocation plays that role. The
			// blue location dot stays on, and it requires a location permission grant.
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoContents(Marker marker) {
					// The Maps API uses getInfoContents only when getInfoWindow returns null.
					// getInfoWindow below always returns a view, so this is never used.
					return null;
				}

				@Override
				public View getInfoWindow(Marker marker) {

					// The root of info_window_layout is cast to TextView and shows the marker
					// title as the whole window.
					View v = activity.getLayoutInflater().inflate(
							R.layout.info_window_layout, null);
					((TextView) v).setText(marker.getTitle());
					return v;
				}
			});

			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					// Returning true stops the default marker behaviour of moving the camera and
					// opening the window, so the window is opened explicitly here.
					marker.showInfoWindow();
					return true;
				}
			});

		}

	}

	private void showCurrentLocation() {

		// The last known fused location can be null when location services are off or no fix
		// exists yet. That case shows the settings dialog.
		Location mCurrentLocation = LocationServices.FusedLocationApi
				.getLastLocation(apiClient);

		if (mCurrentLocation == null) {
			showLocationDisabledDialog();
		} else {

			if (googleMap != null) {

				// The first call adds the marker and zooms to level 17. Later calls only move the
				// existing marker.
				if (myLocationMarker == null) {

					myLocationMarker = googleMap.addMarker((new MarkerOptions())
							.position((new LatLng(mCurrentLocation.getLatitude(),
									mCurrentLocation.getLongitude())))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.rider_marker_30))
							.title(getResources().getString(R.string.my_location)));
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation
							.getLatitude(), mCurrentLocation.getLongitude()), 17));
				} else
					myLocationMarker.setPosition(new LatLng(mCurrentLocation
							.getLatitude(), mCurrentLocation.getLongitude()));

				showDriverLocation(new LatLng(mCurrentLocation.getLatitude(),
						mCurrentLocation.getLongitude()));

			}

			// Availability is checked again each time a location is shown, in addition to the
			// check made on activity creation.
			checkAvailability();

		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23 and later, permissions are requested only when none of the three is
			// granted. Otherwise the last location is read and shown.
			if (ActivityCompat.checkSelfPermission(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(
							getActivity(),
							Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(getActivity(),
							Manifest.permission.CALL_PHONE)
							!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						getActivity(),
						new String[] {
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.CALL_PHONE },
						9191);
			} else
				showCurrentLocation();
		} else
			showCurrentLocation();
	}

	/**
	 * Suspension and connection failure are ignored. The map then gets no fused location.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	// //////////////////////////////////////////
	// Server Request and Response
	// //////////////////////////////////////////

	public void showRequestViews() {
		// Replaces the availability row with the accept/reject controls and client details.
		// hideRequestViews reverses the same six views.
		acceptRejectLayout.setVisibility(View.VISIBLE);
		availableLayout.setVisibility(View.GONE);

		remainTimeButton.setVisibility(View.VISIBLE);
		clientDetailView.setVisibility(View.VISIBLE);
		travellingLayout.setVisibility(View.VISIBLE);
		pickupLayout.setVisibility(View.VISIBLE);
	}

	public void hideRequestViews() {
		availableLayout.setVisibility(View.VISIBLE);
		acceptRejectLayout.setVisibility(View.GONE);

		remainTimeButton.setVisibility(View.GONE);
		clientDetailView.setVisibility(View.GONE);
		travellingLayout.setVisibility(View.GONE);
		pickupLayout.setVisibility(View.GONE);
	}

	private void stopPolling() {
		Logger.logInfo(TAG, "stop checking upcomingRequests");

		// A second call finds pollTimer null and only clears the flag again.
		isPolling = false;

		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	private void startPolling() {

		// Clears all markers and route lines so nothing from the previous request stays on the map
		// while idle.
		if (googleMap != null)
			googleMap.clear();

		Logger.logInfo(TAG, "start checking upcomingRequests");

		isPolling = true;

		// Any earlier timer is cancelled so only one polls. The first poll runs immediately (delay
		// 0), then every 5000 ms at a fixed rate.
		if (pollTimer != null)
			pollTimer.cancel();
		pollTimer = new Timer();
		pollTimer.scheduleAtFixedRate(new PollTask(),
				0, 5000L);
	}

	private class PollTask extends TimerTask {

		@Override
		public void run() {

			// Runs on the Timer's own background thread. The flag check lets stopPolling halt a
			// tick that was already scheduled.
			if (isPolling)
				pollRequests();
		}
	}

	public void pollRequests() {

		// When offline the tick is skipped silently, and the next tick tries again.
		if (!AppUtils.isNetworkConnected(activity))
			return;

		HashMap<String, String> map = new HashMap<String, String>();
		// id and token travel in the query string. The reply arrives in onComplete with code 3.
		map.put("url", "https://api.example/provider/getrequests?id=" + session.getUserId()
				+ "&token=" + session.getSessionToken());

		new ApiRequest(activity, map, 3, true,
				ClientRequestFragment.this);
	}

	@Override
	public void onComplete(String response, int requestCode) {

		// Dispatches on the code passed to ApiRequest. The progress dialog is closed first for
		// every code.
		AppUtils.dismissDialog();

		switch (requestCode) {
		case 3:
			AppUtils.dismissDialog();

			Logger.logInfo(TAG, "getAllRequests Response :" + response);

			// An unsuccessful reply ends handling here, and the next poll tick tries again.
			if (!responseParser.parseSuccessResponse(response))
				return;

			request = responseParser.parseIncomingRequest(response);

			if (request != null) {

				stopPolling();

				showRequestViews();

				// The driver's position comes from the latitude and longitude strings stored in
				// the session. Without them no route is drawn and the details are not filled,
				// although polling has already stopped.
				if (session.getLatitude() != null) {

					clientLatLng = new LatLng(
							Double.parseDouble(request.getPickupLatitude()),
							Double.parseDouble(request.getPickupLongitude()));
					driverLatLng = new LatLng(
							Double.parseDouble(session.getLatitude()),
							Double.parseDouble(session.getLongitude()));

					String url = buildDirectionsUrl(driverLatLng,
							clientLatLng);

					// The download runs off the main thread. Its onPostExecute starts
					// RouteParseTask, which draws the route, driver marker and pickup marker.
					new RouteDownloadTask().execute(url);

					showRequestDetails();

				} else
					Toast.makeText(getActivity(), "walker null",
							Toast.LENGTH_SHORT).show();

			} 
			break;

		case 4:

			Logger.logInfo(TAG, "respond Request Response :" + response);

			/**
			 * parsing booking type
			 */
			try {
				JSONObject responseJson = new JSONObject(response);
				// getString throws when booking_type is missing. The catch then leaves the stored
				// preference unchanged and handling continues.
				String bookingType = responseJson.getString("booking_type");

				SharedPreferences sharedPreferences = getActivity()
						.getSharedPreferences("REQUEST_TYPE_PREF",
								Context.MODE_PRIVATE);
				// commit writes to disk synchronously before the rest of the handling runs.
				sharedPreferences.edit().putString("REQUEST_TYPE",
						bookingType).commit();

			} catch (Exception e) {
				e.printStackTrace();
			}

			cancelNotification();

			AppUtils.dismissDialog();
			if (responseParser.parseSuccessResponse(response)) {

				if (isAccepting) {
					try {
						// A stored id other than -1 keeps onPause and onResume from polling. The
						// job status and total amount are reset before JobFragment receives the
						// request and jobstatus 1.
						session.setRequestId(request.getRequestId());

						session.setJobStatus("0");

						/**
						 * reset total_amount when the request is accepted by
						 * the driver
						 */
						session.setTotalAmount("0.00");

						JobFragment jobDoneFragment = new JobFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("jobstatus",  1);
						bundle.putParcelable("requestDetails", request);
						jobDoneFragment.setArguments(bundle);

						activity.replaceFragment(jobDoneFragment, false, "jobDoneFragment", true);

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {// if the driver rejected the request

					// hide views
					hideRequestViews();
					cancelCountdown();

					if (clientMarker != null && clientMarker.isVisible()) {
						clientMarker.remove();
					}

					// -1 marks "no active request", the only state in which the lifecycle hooks
					// poll.
					session.setRequestId(-1);

					// start polling
					startPolling();

				}

			}

			break;

		case 24:

			Logger.logInfo("TAG", "toggle state:" + response);
			// The switch mirrors the server's state after a toggle. A tap is reverted when the
			// server reports the driver as inactive.
			if (!responseParser.parseIsActive(response)) {
				statusSwitch.setChecked(false);
				statusSwitch
						.setText(getResources().getString(R.string.offline));
			} else {
				statusSwitch.setChecked(true);
				statusSwitch.setText(getResources().getString(R.string.online));
			}
			break;

		case 19:

			// The initial state check sets the switch the same way as a toggle reply.
			if (!responseParser.parseIsActive(response)) {
				statusSwitch.setChecked(false);
				statusSwitch
						.setText(activity.getResources().getString(R.string.offline));
			} else {
				statusSwitch.setChecked(true);
				statusSwitch.setText(activity.getResources().getString(R.string.online));
			}

			break;
		}

	}

	// helper functions
	public void showRequestDetails() {

		// Fills the same views as the broadcast path, but prefixes the notes label and restarts
		// the countdown from timeLeft.
		remainTimeButton.setText(request.getTimeLeft() + "");
		nameView.setText(request.getClientName());

		pickupView
				.setText(addressFromCoordinates(
						Double.parseDouble(request.getPickupLatitude()),
						Double.parseDouble(request.getPickupLongitude())));
		dropoffView
				.setText(addressFromCoordinates(
						Double.parseDouble(request.getDestinationLatitude()),
						Double.parseDouble(request.getDestinationLongitude())));

		String notes = request.getNotes();

		// Empty notes show the label followed by "no notes".
		if (notes.equals(""))
			notesView.setText(getString(R.string.notes) + "no notes");
		else
			notesView.setText(getString(R.string.notes)
					+ request.getNotes());

		if (request.getClientRating() != 0.0f) {
			ratingBar.setRating(request.getClientRating());
			Log.i("Rating", request.getClientRating() + "");
		}

		if (request.getClientPicture() != null && !request.getClientPicture().equals(""))
			Picasso.with(getActivity()).load(request.getClientPicture())
					.transform(new CircleTransform())
					.placeholder(R.drawable.rider_user_icon)
					.error(R.drawable.rider_user_icon).into(clientImage);
		else
			clientImage.setImageResource(R.drawable.rider_user_icon);


		cancelCountdown();
		// Same timing as the broadcast path: timeLeft seconds times 1000, ticking each second.
		countdown = new ResponseCountdown(request.getTimeLeft() * 1000, 1000);
		countdown.start();

	}

	public void showDriverLocation(LatLng latLng) {
		// Does nothing without a position or a map.
		if (latLng == null || googleMap == null)
			return;

		// Clears every marker and line, so callers draw other overlays after this call.
		// RouteParseTask does exactly that.
		googleMap.clear();

		googleMap.addMarker(new MarkerOptions()
				.position(new LatLng(latLng.latitude, latLng.longitude))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.rider_marker_30))
				.title(getResources().getString(R.string.my_location)));

		LatLng latLngInst = new LatLng(latLng.latitude, latLng.longitude);
		// Keeps the current zoom when it is 15 or more, otherwise uses 13. For example, zoom 16.5
		// stays 16.5, and zoom 10 jumps to 13. moveCamera jumps without animation.
		CameraPosition cameraPosition =

		new CameraPosition.Builder().target(latLngInst)
				.zoom(googleMap.getCameraPosition().zoom >= 15 ? googleMap.getCameraPosition().zoom : 13)
				.build();
		
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	public void drawClientMarker(LatLng latLngInst) {

		// Adds a marker only while clientMarker is null, so one pickup marker is drawn per
		// request.
		if (latLngInst != null
				&& googleMap != null && clientMarker == null) {
			try {
				clientMarker = googleMap.addMarker(new MarkerOptions()
						.position((new LatLng(latLngInst.latitude, latLngInst.longitude)))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.rider_marker_30))
						.title(getResources().getString(R.string.client_location)));
			} catch (Exception npe) {
				npe.printStackTrace();
			}

		}

	}

	public void cancelCountdown() {
		// Cancels the timer and clears the field, so ResponseCountdown.onFinish's null check skips
		// the timeout handling.
		if (countdown != null) {
			countdown.cancel();
			countdown = null;
		}
	}

	@Override
	public void onLocation(Location location) {
		// Redraws the driver marker from the coordinate strings held in PrefStore.
		LatLng latLng = new LatLng(Double.parseDouble(session.getLatitude()),
				Double.parseDouble(session.getLongitude()));
		showDriverLocation(latLng);
	}

	private class RouteParseTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		/**
		 * Parses the Directions JSON off the main thread. Each route is a list of points stored as
		 * maps with "lat" and "lng" strings. Any parse error returns null.
		 */
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);
				DirectionsJsonParser parser = new DirectionsJsonParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		protected void drawRoute(List<List<HashMap<String, String>>> result) {


			// A null or empty result, for example from a failed download, leaves the map
			// untouched.
			if(result == null || result.size() < 1)
				return; 			
			try {		
				// Traversing through all the routes
				ArrayList<LatLng> points = null;
				PolylineOptions lineOptions = null;
				DirectionsJsonParser parser = new DirectionsJsonParser();
				
				if(googleMap != null){
					
					// The previous route line is removed before the new one is added.
					if(routePolyline != null)
						routePolyline.remove();

					for (int i = 0; i < result.size(); i++) {
						points = new ArrayList<LatLng>();
						lineOptions = new PolylineOptions();

						// Fetching i-th route
						List<HashMap<String, String>> path = result.get(i);

						// Fetching all the points in i-th route
						for (int j = 0; j < path.size(); j++) {
							HashMap<String, String> point = path.get(j);

							// Coordinates are stored as strings in each point map and parsed back
							// to doubles here.
							double lat = Double.parseDouble(point.get("lat"));
							double lng = Double.parseDouble(point.get("lng"));
							LatLng position = new LatLng(lat, lng);

							points.add(position);
						}

						// Adding all the points in the route to LineOptions
						lineOptions.addAll(points);
						lineOptions.width(10.0F);
						lineOptions.color(Color.RED);
					}
					
					// Duration, distance and the start and end points are read from static fields
					// of DirectionsJsonParser, not from result.
					String time = DirectionsJsonParser.duration;
					String distance = DirectionsJsonParser.distance;
					LatLng driverLatLng = DirectionsJsonParser.startLocation;
					LatLng clientLatLng = DirectionsJsonParser.endLocation;

					// The driver's marker first, since it clears the map; then the route and the
					// rider's marker on top of it.
					showDriverLocation(driverLatLng);
					// Drawing the last route's polyline in the Google Map
					routePolyline = googleMap.addPolyline(lineOptions);
					drawClientMarker(clientLatLng);
					// Shows the duration followed by the distance in parentheses.
					travelTimeView.setText(time + "("
							+ distance + ")");
					Log.d("Time -- ", time + " Distance -- "
							+ distance);
				}
				
			
				
			} catch (Exception e) {
				// Any failure while drawing is only logged.
				Log.e("google map", "====", e);
			}

		}

		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			// onPostExecute runs on the main thread, which map calls require.
			drawRoute(result);		
		}
	}

	public void showLocationDisabledDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);

		// The dialog cannot be cancelled, so the user must either open the location settings or
		// finish the activity.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.dialog_no_location_service_title))
				.setMessage(getString(R.string.dialog_no_location_service))
				.setPositiveButton(getString(R.string.dialog_enable_location_service),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								/*
								 * Open the location source settings
								 */
								Intent myIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(myIntent);
							}
						})
				.setNegativeButton(getString(R.string.dialog_exit),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								// E - exit button or cancel button
								dialog.dismiss();
								activity.finish();
							}
						});
		builder.create();

		builder.show();
	}

	private void setAvailability(String status) {
		// When offline, only a toast is shown and no request is sent.
		if (!AppUtils.isNetworkConnected(getActivity())) {
			AppUtils.showToast(getResources()
					.getString(R.string.toast_no_internet), getActivity());
		} else {
			// The progress text says going offline for "0" and going online otherwise.
			AppUtils.showProgressDialog(
					getActivity(),
					"",
					status.equals("0") ? getResources().getString(
							R.string.progress_goOffline) : getResources()
							.getString(R.string.progress_goOnline), false);
			HashMap<String, String> map = new HashMap<String, String>();
			// The "url" entry names the endpoint, and the other entries carry id, token and
			// status. The reply arrives in onComplete with code 24.
			map.put("url", "https://api.example/provider/availabilitystate");
			map.put("id", session.getUserId());
			map.put("token", session.getSessionToken());
			map.put("status", status);
			Log.d("state-->", status);
			new ApiRequest(getActivity(), map, 24, this);

		}

	}

	private void checkAvailability() {
		if (!AppUtils.isNetworkConnected(getActivity())) {
			AppUtils.showToast(getResources()
					.getString(R.string.toast_no_internet), getActivity());
		} else {
			AppUtils.showProgressDialog(getActivity(), "",
					getResources().getString(R.string.progress_getting_avaibility), false);
			HashMap<String, String> map = new HashMap<String, String>();
			// id and token are appended as a query string. The reply arrives with code 19 and sets
			// the switch.
			map.put("url", "https://api.example/provider/checkstate" +"?"+ ("id" + "=" + session.getUserId())
					+"&"+("token" + "=" + session.getSessionToken()));
			new ApiRequest(getActivity(), map, 19, true, this);

		}

	}

	private void respondToRequest(final int accept) {

		// When offline only a toast is shown. The request views stay up and the countdown has
		// already been cancelled by the caller.
		if (!AppUtils.isNetworkConnected(activity))
			AppUtils.showToast(getResources()
					.getString(R.string.toast_no_internet), activity);
		else {
			AppUtils.showProgressDialog(
					activity,
					"",
					getResources()
							.getString(R.string.progress_send_request), false);
			// Posts id, request_id, token and accepted ("1" or "0") as form parameters, and
			// handles the reply in this handler rather than in onComplete.
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", session.getUserId());
			params.put("request_id", String.valueOf(request.getRequestId()));
			params.put("token", session.getSessionToken());
			params.put("accepted", String.valueOf(accept));

			client.post("https://api.example/provider/respondrequest", params,
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String response) {

							try {
								// booking_type is stored in REQUEST_TYPE_PREF before the success
								// check. If it is missing, the exception is printed and the flow
								// continues.
								String bookingType = new JSONObject(response)
										.getString("booking_type");

								SharedPreferences sharedPreferences = getActivity()
										.getSharedPreferences(
												"REQUEST_TYPE_PREF",
												Context.MODE_PRIVATE);
								sharedPreferences.edit()
										.putString("REQUEST_TYPE",
												bookingType).commit();

							} catch (Exception e) {
								e.printStackTrace();
							}

							cancelNotification();

							AppUtils.dismissDialog();
							if (responseParser.parseSuccessResponse(response)) {

								if (isAccepting) {
									try {
										// The same acceptance steps as onComplete code 4: store
										// the id, reset the job status and total, then open
										// JobFragment with the request.
										session.setRequestId(request.getRequestId());


										session.setJobStatus("0");

										/**
										 * reset total_amount when the request
										 * is accepted by the driver
										 */
										session.setTotalAmount("0.00");

										JobFragment jobDoneFragment = new JobFragment();
										Bundle bundle = new Bundle();
										bundle.putInt("jobstatus", 1);
										bundle.putParcelable("requestDetails", request);
										jobDoneFragment.setArguments(bundle);

										activity.replaceFragment(
												jobDoneFragment,
												false,
												"jobDoneFragment", true);

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {// if the driver rejected the request

									// hide views
									hideRequestViews();
									cancelCountdown();

									if (clientMarker != null
											&& clientMarker.isVisible()) {
										clientMarker.remove();
									}

									// -1 restores the "no active request" state that lets polling
									// run.
									session.setRequestId(-1);

									// start polling
									startPolling();

								}

							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String response, Throwable error) {
							AppUtils.dismissDialog();
						}

					});
		}

	}

    private String addressFromCoordinates(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(getActivity());
        String address = "";

        List<Address> addresses;
        try {
            // Asks for up to five matches but uses only the first one.
            addresses = geocoder.getFromLocation(latitude, longitude, 5);
            if (addresses != null) {
                StringBuilder stringBuilder = new StringBuilder("");
                String addressLine1 = addresses.get(0).getAddressLine(0);
                String addressLine2 = addresses.get(0).getAddressLine(1);
                String addressLine3 = addresses.get(0).getAddressLine(2);
                // Joins up to three address lines with commas. A line that is null or the literal
                // "null" is dropped from the end. For example, "12 Main St", "Springfield", null
                // gives "12 Main St,Springfield".
                if(addressLine3 == null || addressLine3.equals("null"))
                {
                    if(addressLine2 == null || addressLine2.equals("null"))
                        stringBuilder.append(addressLine1);
                    else {
                        stringBuilder.append(addressLine1 + "," + addressLine2);
                    }
                }
                else{
                    stringBuilder.append(addressLine1 + "," + addressLine2 + "," + addressLine3);
                }

                address = stringBuilder.toString();

            }
        } catch (Exception e) {
            // Geocoder failures such as an IOException are printed, and the empty default is
            // returned.
            e.printStackTrace();
        }

        return address;

    }

	private void cancelNotification() {
        try {
            // Cancels the notification with id 0. Any failure is only printed.
            NotificationManager nMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

	}

	// build url to find directions route
	private String buildDirectionsUrl(LatLng origin, LatLng destination) {

		// Origin of route
		String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

		// Destination of route
		String str_dest = "destination=" + destination.latitude + ","
				+ destination.longitude;

		// Sensor enabled
		String sensor = "sensor=false";

		// For origin (12.5, 77.6) and destination (12.9, 77.5), the result is the directions json
		// endpoint followed by
		// "?origin=12.5,77.6&destination=12.9,77.5&sensor=false&mode=driving".
		String mode = "mode=driving";

		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&" + sensor + "&"
				+ mode;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/directions/" + output
				+ "?" + parameters;

		Log.d("url", url);

		return url;
	}

	// Get the download route from Background thread
	@SuppressLint("LongLogTag")
	private String downloadUrl(String url) throws IOException {
		// Reads the whole response body into one string. Errors inside the try are logged, and the
		// empty default is returned.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL getUrl = new URL(url);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) getUrl.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			// readLine drops the line breaks, so lines are concatenated directly. JSON parsing
			// does not depend on them.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();
			br.close();

		} catch (Exception e) {
			Log.d("Exception while downloading url", e.toString());
		} finally {
			iStream.close();
			urlConnection.disconnect();

		}
		return data;
	}

	/**
	 * Fetches the directions body in the background, with an empty string on failure.
	 * onPostExecute passes it to RouteParseTask. An empty body makes JSONObject throw there, so
	 * the parse yields null and drawRoute draws nothing.
	 */
	private class RouteDownloadTask extends AsyncTask<String, Void, String> {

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

			RouteParseTask routeParseTask = new RouteParseTask();
			routeParseTask.execute(result);
		}

	}

}
