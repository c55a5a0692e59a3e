// Stand-in for Google Sign-In (play-services-auth; needs the Play services APK): a user who cancels unless GoogleSignInApi.setAccount was called.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stands for the Play services screens (account chooser, hint picker, consent): it finishes at once, handing
 * back the result its intent carries (RESULT_OK with those extras) or RESULT_CANCELED when it carries none.
 */
public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putExtras(extras));
        finish();
    }
}
