/*
 * Stand-in for Google sign-in's client. Its intent asks the device for a Google account; the
 * answer's extras (id, email, displayName, givenName, familyName, photoUrl) are the account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
