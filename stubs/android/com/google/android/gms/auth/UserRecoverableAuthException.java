// Stand-in for GoogleAuthUtil (play-services-auth-base; needs the Play services APK): answers only for the account set with GoogleSignInApi.setAccount.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() { return intent == null ? null : new Intent(intent); }
}
