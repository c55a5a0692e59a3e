// Stand-in for Google Sign-In (play-services-auth; needs the Play services APK): a user who cancels unless GoogleSignInApi.setAccount was called.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = StandInClient.api("Auth.GOOGLE_SIGN_IN_API");
    public static final Api<Api.ApiOptions.NoOptions> CREDENTIALS_API = StandInClient.api("Auth.CREDENTIALS_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() { }
}
