/* Stand-in for the Facebook SDK's LoginManager. */
package com.facebook.login;

import com.facebook.AccessToken;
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

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
