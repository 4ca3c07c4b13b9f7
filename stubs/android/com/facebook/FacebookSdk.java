/* Stand-in for the Facebook SDK (a sign-in service that cannot be reached here). */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /** Nothing to set up: the stand-in needs no app id or connection. */
    public static void sdkInitialize(Context context) {
    }
}
