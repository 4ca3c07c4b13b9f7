/* Stand-in for the Facebook SDK's LoginManager. */
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(CallbackManager.LOGIN_REQUEST_CODE,
                new CallbackManager.LoginHandler(callback));
    }

    /** No session outlives the login here, so there is nothing to end. */
    public void logOut() {
    }
}
