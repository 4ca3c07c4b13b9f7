/*
 * Lets a user request a password reset by email. When the activity is created, focus moves to the
 * email field and the soft keyboard is forced open. Submitting checks for an empty email, then
 * email format, then connectivity, before `ApiRequest` sends the reset request with request code
 * 17. The result comes back through `onComplete`, which closes the progress dialog and shows a
 * success toast only when the response parses as successful.
 */
package com.zendevan.drivrrpartner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zendevan.drivrrpartner.activity.BaseRegisterFragment;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.taxiecaudor.driver.R;

import java.util.HashMap;

/*-----------------------------------------------------------------------
       		FILE		: 	ForgotPasswordFragment.java
   		------------------------------------------------------------

       		DESCRIPTION	: 	This class is responsible for Forgot Password module
     		
			--------------------------------------------------------------------*/
public class ForgotPasswordFragment extends BaseRegisterFragment implements UploadCallback {
    private EditText emailInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgetpassword, container, false);
        emailInput = (EditText) rootView.findViewById(R.id.etForgetEmail);
        rootView.findViewById(R.id.tvForgetSubmit).setOnClickListener(this);

        return rootView;
    }

    // Show the keyboard
    public void showKeyboard(View view) {
        // `SHOW_FORCED` asks the input method to open the keyboard even though the user did not
        // tap the field.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity
                .setActionBarTitle(getResources().getString(R.string.text_forget_password));
        // Focus is requested before showing the keyboard so the keyboard targets the email field.
        emailInput.requestFocus();
        showKeyboard(emailInput);

    }


    private void sendResetRequest() {
        // The dialog opened here is closed in `onComplete`, whatever the outcome.
        AppUtils.showProgressDialog(activity, "", getString(R.string.progress_loading),
                false);
        HashMap<String, String> params = new HashMap<>();
        // The endpoint travels inside the parameter map under "url" along with the form fields.
        // The request code 17 passed to `ApiRequest` is the one `onComplete` matches.
        params.put("url", "https://backend.example/application/forgot-password");
        params.put("type", "1");
        params.put("email", emailInput.getText().toString());
        new ApiRequest(activity, params, 17, this);

    }

    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tvForgetSubmit:
                // Checks run in order: empty email, then format, then network. So only one error
                // toast appears, and no request is sent unless all three pass.
                if (emailInput.getText().length() == 0) {
                    AppUtils
                            .showToast(getResources().getString(R.string.error_empty_email),
                                    activity);
                } else if (!AppUtils.isValidEmail(emailInput.getText().toString())) {
                    AppUtils.showToast(getResources().getString(R.string.error_valid_email),
                            activity);
                } else {
                    if (AppUtils.isNetworkConnected(activity)) {
                        sendResetRequest();
                    } else {
                        AppUtils.showToast(
                                getResources().getString(R.string.toast_no_internet)
                                , activity);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(String response, int requestCode) {
        AppUtils.dismissDialog();
        switch (requestCode) {
            case 17:
                Logger.logInfo("TAG", "forget res:" + response);

                // A new `ResponseParser` is built per response. An unsuccessful parse shows
                // nothing beyond the already-closed dialog.
                ResponseParser responseParser = new ResponseParser(activity);
                if (responseParser.parseSuccessResponse(response)) {
                    AppUtils.showToast(
                            activity.getResources().getString(R.string.toast_forget_password_success),
                            activity);
                }

                break;
        }

    }


}
