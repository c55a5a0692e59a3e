/*
 * Signs up with Google under Robolectric. It sets a signed-in Google account, clicks the Google
 * button, hands the chooser's result back to SignupActivity and reuses SignupByFacebookTest's
 * helpers to open the screen and finish registration. The Google id of the registered user must
 * equal the sub claim placed in the token.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-up with Google (its stand-in signed in as a test account; Google's profile answered by the servers' replacement) */
@RunWith(RobolectricTestRunner.class)
public class SignupByGoogleTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void signsUpWithGoogle() throws Exception {
        // The id goes into both the sub claim and the account JSON, and nanoTime keeps it distinct
        // per run.
        String id = "g" + System.nanoTime();
        // Google's ID token is a JWT; its claims name the account.
        String claims = Base64.encodeToString(new JSONObject().put("sub", id).put("name", "Bea").toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // tokenId is three dot-separated segments with the encoded claims in the middle; URL_SAFE,
        // NO_WRAP and NO_PADDING give the unpadded base64url form that JWT segments use.
        GoogleSignInApi.setAccount(GoogleSignInAccount.zaa(new JSONObject().put("id", id).put("email", "bea@example.com")
                .put("tokenId", "e30." + claims + ".c2ln").put("expirationTime", "9999999999").put("obfuscatedIdentifier", id)
                .put("grantedScopes", new JSONArray()).toString()));
        SignupActivity signup = SignupByFacebookTest.openSignup();
        signup.findViewById(R.id.signupByGoogle).performClick();
        // The account chooser hands back the signed-in account.
        Intent chooser = shadowOf(signup).getNextStartedActivity();
        // SignInHubActivity runs the chooser intent, and its result code and result intent are
        // delivered to the sign-up screen as the answer to that same intent.
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, chooser).setup().get();
        shadowOf(signup).receiveResult(chooser, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // registered runs the register command and checks the account, as on the Facebook path.
        SignupByFacebookTest.registered(signup);
        assertEquals(id, User.get().getGgid());
    }
}
