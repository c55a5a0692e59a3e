// Stand-in for GoogleAuthUtil (play-services-auth-base; needs the Play services APK): answers only for the account set with GoogleSignInApi.setAccount.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) { super(message); }
}
