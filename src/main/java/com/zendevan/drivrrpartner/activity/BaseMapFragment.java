/*
 * Abstract base for fragments hosted by MapActivity. onCreate captures the host and builds a
 * PrefStore, a ResponseParser and a LocationTracker bound to it for subclasses to use. These
 * fields are null until onCreate has run.
 */
package com.zendevan.drivrrpartner.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zendevan.drivrrpartner.locationupdate.LocationTracker;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.dravivo.driver.MapActivity;

public abstract class BaseMapFragment extends Fragment implements View.OnClickListener, UploadCallback {
	
	protected MapActivity activity;
	
	protected PrefStore sessionManager;
	
	protected ResponseParser responseParser;
	
	protected LocationTracker locationTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host is not a MapActivity.
		activity = (MapActivity) getActivity();
		sessionManager =new PrefStore(activity);
		responseParser= new ResponseParser(activity);
		locationTracker = new LocationTracker(activity);
	}
	
	/**
	 * Plain pass-through to Fragment's startActivityForResult.
	 */
	@Override
	@Deprecated
	public void startActivityForResult(final Intent data, final int requestCode){
		super.startActivityForResult(data, requestCode);
	}

}
