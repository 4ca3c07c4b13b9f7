/*
 * Static helpers for UI feedback and input checks. They keep a single progress dialog in a static
 * field: showProgressDialog replaces any earlier one, and either dismiss method clears it. They
 * also show toasts for plain messages and HTTP 401 to 417 codes, check whether any network is
 * connected and check that text looks like an email address.
 */
package com.zendevan.drivrrpartner.prefs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taxiecaudor.driver.R;

import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class AppUtils {
    /**
     * At most one dialog is tracked; each show first dismisses the previous one, and both dismiss
     * methods set this back to null.
     */
    private static Dialog dialog;

    static float defaultAlpha = 1.0f;
    public static String lastTitle = "";
    public static String lastMessage = "";
    public static String lastDetail = "";

    /**
     * Acts only when the dialog is showing, so a dialog that was created but is not showing stays
     * referenced; dismissDialog clears it regardless.
     */
    public static void dismissProgressDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final RuntimeException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 401 to 417 map to their own string resources; anything else, for example 500, shows
     * the literal text "Error".
     */
    public static void showErrorToast(int errorCode, Context context) {
        String msg = "Error";
        switch (errorCode) {
            case 401:
                msg = context.getResources().getString(R.string.error_401);
                break;
            case 402:
                msg = context.getResources().getString(R.string.error_402);
                break;
            case 403:
                msg = context.getResources().getString(R.string.error_403);
                break;
            case 404:
                msg = context.getResources().getString(R.string.error_404);
                break;
            case 405:
                msg = context.getResources().getString(R.string.error_405);
                break;
            case 406:
                msg = context.getResources().getString(R.string.error_406);
                break;
            case 407:
                msg = context.getResources().getString(R.string.error_407);
                break;
            case 408:
                msg = context.getResources().getString(R.string.error_408);
                break;
            case 409:
                msg = context.getResources().getString(R.string.error_409);
                break;
            case 410:
                msg = context.getResources().getString(R.string.error_410);
                break;
            case 411:
                msg = context.getResources().getString(R.string.error_411);
                break;
            case 412:
                msg = context.getResources().getString(R.string.error_412);
                break;
            case 413:
                msg = context.getResources().getString(R.string.error_413);
                break;
            case 414:
                msg = context.getResources().getString(R.string.error_414);
                break;
            case 415:
                msg = context.getResources().getString(R.string.error_415);
                break;
            case 416:
                msg = context.getResources().getString(R.string.error_416);
                break;
            case 417:
                msg = context.getResources().getString(R.string.error_417);
                break;
            default:
                break;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showProgressDialog(final Context context, final String title, final String detail, boolean cancellable) {
        try {
            // Dismissing first keeps only one progress dialog on screen and in the static field.
            dismissDialog();
            dialog = new Dialog(context, R.style.MyDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the custom layout visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_progress);
            final ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_dialog_progress);
            TextView titleText = (TextView) dialog.findViewById(R.id.tv_dialog_title);
            titleText.setText(title);
            TextView detailText = (TextView) dialog.findViewById(R.id.tv_dialog_detail);
            detailText.setText(detail);
            imageView.setBackgroundResource(R.drawable.progressbar);
            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_progress);
            // When false, back presses and outside touches do not close the dialog.
            dialog.setCancelable(cancellable);
            // Starting the rotation through post defers it until the view has been attached and
            // laid out.
            imageView.post(new Runnable() {

                @Override
                public void run() {
                    imageView.startAnimation(animation);
                }
            });
            dialog.show();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final RuntimeException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Function to check if the network is connected.
     *
     * @param context current context of operation
     * @return true if any network is connected, otherwise false
     */
    public static boolean isNetworkConnected(Context context) {
        // A missing connectivity service counts as no connection.
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;
        // Returns true as soon as any network reports CONNECTED, so one connected network out of
        // several is enough.
        NetworkInfo[] info = connManager.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the supplied value is a valid email.
     *
     * @param value Text to be validated
     * @return a boolean indicating whether the value matches the regular expression
     */
    public static boolean isValidEmail(String value) {
        // Null and empty input are rejected before the pattern is compiled.
        if (value == null || value.length() == 0)
            return false;
        Pattern regexEmail = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*" + "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        return regexEmail.matcher(value).matches();

    }


    /**
     * Method used to dismiss Dialog.
     */
    public static void dismissDialog() {
        // Unlike dismissProgressDialog, this dismisses whether or not the dialog is showing.
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
