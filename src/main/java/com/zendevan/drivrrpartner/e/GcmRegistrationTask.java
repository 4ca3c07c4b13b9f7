package com.zendevan.drivrrpartner.e;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;

/**
 * Registers the device for push messages as soon as it is constructed. The receiver it is given is
 * registered for REGISTER_GCM; the token is fetched off the main thread and kept in PrefStore,
 * then REGISTER_GCM is broadcast with the int extra "result": RESULT_OK, or RESULT_CANCELED when
 * the registration failed.
 */
public class GcmRegistrationTask {

    public static final String ACTION_REGISTER_GCM = "com.uberdriverforx.REGISTER_GCM";
    /** The project number the push messages are sent from. */
    public static final String SENDER_ID = "739104853621";

    public GcmRegistrationTask(final Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ACTION_REGISTER_GCM));
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    String token = InstanceID.getInstance(context).getToken(SENDER_ID,
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    new PrefStore(context).setDeviceToken(token);
                    Logger.logInfo("GcmRegistrationTask", "registered with " + token);
                    return Activity.RESULT_OK;
                } catch (Exception e) {
                    Logger.logInfo("GcmRegistrationTask", "registration failed: " + e);
                    return Activity.RESULT_CANCELED;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                context.sendBroadcast(new Intent(ACTION_REGISTER_GCM).putExtra("result", result));
            }
        }.execute();
    }
}
