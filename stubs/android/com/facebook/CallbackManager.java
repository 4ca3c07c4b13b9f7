/*
 * Stand-in for the Facebook SDK's CallbackManager: one callback per request code, the last one
 * registered; an activity result for that code reaches it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private final Map<Integer, ResultHandler> handlers = new HashMap<>();

        public void register(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = handlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onResult(resultCode, data);
            return true;
        }
    }

    interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    /** Request code of the login activity. */
    int LOGIN_REQUEST_CODE = 0xface;

    /** The answer of the login activity: RESULT_OK with the account's id, name and email. */
    class LoginHandler implements ResultHandler {
        private final FacebookCallback<com.facebook.login.LoginResult> callback;

        public LoginHandler(FacebookCallback<com.facebook.login.LoginResult> callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
                AccessToken token = new AccessToken(data.getStringExtra("id"), data.getStringExtra("name"),
                        data.getStringExtra("email"));
                callback.onSuccess(new com.facebook.login.LoginResult(token));
            } else {
                callback.onError(new FacebookException("login failed"));
            }
        }
    }
}
