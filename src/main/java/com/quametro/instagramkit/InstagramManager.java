// Stand-in for the Instagram sign-in service (not rebuilt): no sign-in screen is shown; an authorization answers as a user who cancels, unless an account's access token was set with setSignedInAccount.
package com.quametro.instagramkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs an Instagram authorization for the app. The answer comes back through onActivityResult
 * with REQUEST_CODE, which the calling screen forwards here, and then goes to the AuthListener
 * given to authorize().
 */
public class InstagramManager {

    public static final int REQUEST_CODE = 6353;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static InstagramManager sInstance;
    private static String sAccessToken;

    private AuthListener mListener;

    public static synchronized InstagramManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstagramManager();
        }
        return sInstance;
    }

    /** Sets (or, with null, removes) the account that later authorizations sign in with. */
    public static void setSignedInAccount(String accessToken) {
        sAccessToken = accessToken;
    }

    public void authorize(final Activity activity, AuthData authData, AuthListener listener) {
        mListener = listener;
        final String token = sAccessToken;
        // The result arrives later on the main thread, as it would from a sign-in screen.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != null) {
                onActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, token));
            } else {
                onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        AuthListener listener = mListener;
        mListener = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ACCESS_TOKEN) != null) {
            listener.onSuccess(data.getStringExtra(EXTRA_ACCESS_TOKEN));
        } else {
            listener.onFailure("Instagram sign-in cancelled");
        }
    }
}
