// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** A login ends at once: cancelled, or signed in as the account set with setAccount. */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken account;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() { return INSTANCE; }

    /** The one switch (for a test or a run): the account that signs in, with its Graph "me" fields; null = cancel. */
    public static void setAccount(String token, JSONObject me) {
        account = me == null ? null : new AccessToken(token, me);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.remove(callbackManager);
        callbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) { callbacks.remove(callbackManager); }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) { logIn(); }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) { logIn(); }

    private void logIn() {
        FacebookCallback<LoginResult> callback = null;
        for (FacebookCallback<LoginResult> c : callbacks.values()) callback = c;
        if (callback == null) return;
        final FacebookCallback<LoginResult> last = callback;
        final AccessToken signedIn = account;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (signedIn == null) {
                last.onCancel();
            } else {
                AccessToken.setCurrentAccessToken(signedIn);
                last.onSuccess(new LoginResult(signedIn));
            }
        });
    }
}
