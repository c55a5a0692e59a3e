// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.Method;
import java.util.Collection;

import org.json.JSONObject;

/**
 * A login ends at once: cancelled, or signed in as the account set with setAccount. As from the SDK's login
 * screen, the result reaches the asking activity's or fragment's onActivityResult under the login request
 * code, and from there the callback registered with the CallbackManager it hands the result to.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken account;

    private static final int REQUEST_CODE = CallbackManagerImpl.LOGIN_REQUEST_CODE;
    private AccessToken pending;

    public static LoginManager getInstance() { return INSTANCE; }

    /** The one switch (for a test or a run): the account that signs in, with its Graph "me" fields; null = cancel. */
    public static void setAccount(String token, JSONObject me) {
        account = me == null ? null : new AccessToken(token, me);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && pending != null) {
                AccessToken.setCurrentAccessToken(pending);
                callback.onSuccess(new LoginResult(pending));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) { logIn(activity); }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) { logIn(fragment); }

    private void logIn(Object asker) {
        pending = account;
        final int resultCode = account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (asker instanceof Fragment) {
                ((Fragment) asker).onActivityResult(REQUEST_CODE, resultCode, new Intent());
                return;
            }
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(asker, REQUEST_CODE, resultCode, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
