/*
 * Reads the device's last known position from GPS or the network provider, registers itself with
 * the LocationManager for further fixes from that provider, and writes each latitude and longitude
 * as strings into PrefStore so other code can read the latest position from preferences. The
 * constructor runs updateLocation straight away, so building the object already registers the
 * listener. After that, onLocationChanged keeps the stored values current and hands each fix to an
 * optional Callback. GPS is preferred: the network provider is registered only when GPS is
 * disabled, or when GPS is enabled but has no last known fix. Although it extends Service, it is
 * created directly with a Context, and onBind returns null.
 */
package com.zendevan.drivrrpartner.locationupdate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zendevan.drivrrpartner.prefs.PrefStore;

public class LocationTracker extends Service implements LocationListener {

	/**
	 * Supplied by the constructor, not by the Service lifecycle. It is the source of the
	 * LocationManager, the toasts and the PrefStore.
	 */
	private final Context context;

	// flag for GPS status
	boolean gpsEnabled = false;

	// flag for network status
	boolean networkEnabled = false;

	// whether any location provider is enabled
	boolean hasProvider = false;

	/**
	 * Holds the cached fix found by updateLocation. It is null when the chosen provider had no
	 * last known fix, and onLocationChanged never updates it.
	 */
	Location lastLocation;
	/**
	 * Set only from a last known fix; live updates from onLocationChanged go to PrefStore, not
	 * here.
	 */
	double latitude;
	double longitude;

	// Declaring a Location Manager
	protected LocationManager locationManager;

	public interface Callback {
		public void onLocation(Location l);
	}

	private Callback callback = null;
	private PrefStore prefStore;

	/**
	 * Registration happens during construction. Any failure, such as a SecurityException from
	 * requestLocationUpdates, is caught and printed inside updateLocation, so the constructor does
	 * not throw.
	 */
	public LocationTracker(Context context) {
		this.context = context;
		prefStore = new PrefStore(context);
		updateLocation();
	}

	public Location updateLocation() {
		try {
			// The manager is looked up again on every call, and both provider flags are refreshed
			// from it.
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// getting GPS status
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// getting network status
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (gpsEnabled || networkEnabled) {
				this.hasProvider = true;
				// GPS is tried first. Updates are requested with a minimum of 1000 ms and 1 m
				// between fixes, with this object as the listener.
				if (gpsEnabled) {
					// First get location interface from gps
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 1, this);
					if (locationManager != null) {
						lastLocation = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						// When GPS already has a cached fix, the network provider is not
						// registered at all.
						if (lastLocation != null) {
							latitude = lastLocation.getLatitude();
							longitude = lastLocation.getLongitude();
							prefStore.setLatitude(String.valueOf(lastLocation.getLatitude()));
							prefStore.setLongitude(String.valueOf(lastLocation
									.getLongitude()));
							prefStore.getLatitude();
							prefStore.getLongitude();
						} else if (networkEnabled) {
							// GPS is enabled but has no cached fix, so the network provider is
							// registered as well. From here on both providers deliver to
							// onLocationChanged.
							locationManager.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER, 1000, 1,
									this);
							if (locationManager != null) {
								lastLocation = locationManager
										.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								if (lastLocation != null) {
									latitude = lastLocation.getLatitude();
									longitude = lastLocation.getLongitude();
									prefStore.setLatitude(String.valueOf(lastLocation
											.getLatitude()));
									prefStore.setLongitude(String.valueOf(lastLocation
											.getLongitude()));
									prefStore.getLatitude();
									prefStore.getLongitude();
								}
							}
						}
					}
				} else if (networkEnabled) { // get network interpolated gps
					// Network-only path, taken when GPS is disabled. Only this path shows toasts
					// about the result.
					Toast.makeText(context, "is From Network", Toast.LENGTH_SHORT).show();
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 1000, 1, this);
					if (locationManager != null) {
						lastLocation = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (lastLocation != null) {
							Toast.makeText(context, "update network loc :-\n"
									+ lastLocation.getLatitude(), Toast.LENGTH_SHORT).show();
							latitude = lastLocation.getLatitude();
							longitude = lastLocation.getLongitude();
							prefStore.setLatitude(String.valueOf(lastLocation.getLatitude()));
							prefStore.setLongitude(String.valueOf(lastLocation
									.getLongitude()));
							prefStore.getLatitude();
							prefStore.getLongitude();
						} else {
							Toast.makeText(context, "Network location is null", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, " Network locationManager is null", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(context, "no loc provider found", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any exception is printed, and lastLocation is returned as it stood before the
			// failing step.
			e.printStackTrace();
		}

		return lastLocation;
	}

	/**
	 * Only one callback is held; a second call replaces the first, and passing null stops
	 * notifications.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Each fix is stored in preferences and logged before the callback runs. An exception thrown
	 * by the callback is caught and printed, so it does not reach the LocationManager's dispatch.
	 */
	@Override
	public void onLocationChanged(Location location) {
		prefStore.setLatitude(String.valueOf(location.getLatitude()));
		prefStore.setLongitude(String.valueOf(location.getLongitude()));
		prefStore.getLatitude();
		prefStore.getLongitude();
		Log.d("New Gps Loc Saved 3=",
				location.getLatitude() + "," + location.getLongitude());
		try {
			if (callback != null) {
				if (location != null) {
					callback.onLocation(location);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Provider on/off changes are ignored here; gpsEnabled and networkEnabled change only when
	 * updateLocation runs again.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	int sdkVersion = Build.VERSION.SDK_INT;

}
