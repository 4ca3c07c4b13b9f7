/*
 * Abstract base for fragments hosted by RegisterActivity; onCreate stores the host in activity,
 * which is null until then.
 */
package com.zendevan.drivrrpartner.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dravivo.driver.RegisterActivity;

public abstract class BaseRegisterFragment extends Fragment implements View.OnClickListener {
	
	protected RegisterActivity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException under any other host.
		activity = (RegisterActivity) getActivity();
	}
	
	@Override
	@Deprecated
	public void startActivityForResult(final Intent data, final int requestCode){
		super.startActivityForResult(data, requestCode);
	}

}
