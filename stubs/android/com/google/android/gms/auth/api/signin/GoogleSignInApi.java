// Stand-in for Google Sign-In (play-services-auth; needs the Play services APK): a user who cancels unless GoogleSignInApi.setAccount was called.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";
    private static GoogleSignInAccount account;

    /** The one switch (for a test or a run): the Google account that signs in; null = the user cancels. */
    public static void setAccount(GoogleSignInAccount signedIn) { account = signedIn; }

    /** The account set above (the Plus and GoogleAuthUtil stand-ins answer for it). */
    public static GoogleSignInAccount getAccount() { return account; }

    /** Opens the stand-in account chooser, which returns the set account or cancels. */
    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        if (account != null) intent.putExtra(EXTRA_SIGN_IN_ACCOUNT, account);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount signedIn = data == null ? null : (GoogleSignInAccount) data.getParcelableExtra(EXTRA_SIGN_IN_ACCOUNT);
        return new GoogleSignInResult(signedIn, signedIn == null ? Status.RESULT_CANCELED : Status.RESULT_SUCCESS);
    }
}
