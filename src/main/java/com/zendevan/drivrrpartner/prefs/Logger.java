/*
 * Writes info-level log lines under the caller's tag; "" + message turns a null message into
 * "null".
 */
package com.zendevan.drivrrpartner.prefs;

import android.util.Log;

public class Logger {

    public static final void logInfo(String from, String message) {
        Log.i(from, "" + message);
    }
}
