// Stand-in for GoogleAuthUtil (play-services-auth-base; needs the Play services APK): answers only for the account set with GoogleSignInApi.setAccount.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() { }

    /** The set account's ID token; any other account needs the user's consent, which the stand-in screen cancels. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignInApi.getAccount();
        if (account != null && accountName != null && accountName.equals(account.getEmail())) return account.getIdToken();
        throw new UserRecoverableAuthException("NeedPermission", new Intent(context, SignInHubActivity.class));
    }
}
