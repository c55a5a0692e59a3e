/*
 * Runs the Facebook sign-up path under Robolectric against the ReplacementServers rule and
 * provides two helpers that the Google sign-up test reuses. openSignup sets a device ID and grants
 * permissions before building SignupActivity. registered runs the register command that the screen
 * started, then checks the next screen and the stored account. registered must therefore be called
 * after the click that starts the command.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.login.LoginManager;
import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.LocalAccountManager;
import com.quametro.api.User;
import com.quametro.authenticator.AuthenticatorActivity;
import com.quametro.services.InteractorService;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-up with Facebook (its stand-in signed in as a test account) against the servers' replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignupByFacebookTest {
    /**
     * As a class rule, the servers are started once for all tests in the class.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void signsUpWithFacebook() throws Exception {
        // nanoTime gives each run a distinct id to sign up with.
        String id = "fb" + System.nanoTime();
        // The Facebook login returns this token and profile; the final assertion compares against
        // the profile's id.
        LoginManager.setAccount("fb-token", new JSONObject().put("id", id).put("name", "Ann"));
        SignupActivity signup = openSignup();
        signup.findViewById(R.id.signupByFacebook).performClick();
        registered(signup);
        assertEquals(id, User.get().getFbid());
    }

    static SignupActivity openSignup() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed device ID is written and the contacts and storage permissions are granted up
        // front, so no permission request interrupts the flow.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    /** The register command that the screen started is run as the system would; then the account exists and the phone is asked for. */
    static void registered(SignupActivity signup) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // waitFor polls until the screen has started the command service; the intent is then taken
        // off the queue and handled synchronously through onHandleIntent.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent command = shadowOf(app).getNextStartedService();
        Robolectric.buildService(InteractorService.class, command).create().get().onHandleIntent(command);
        waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);
        Intent next = shadowOf(signup).getNextStartedActivity();
        // After registration the screen opens AuthenticatorActivity with attach set to true, and
        // an account now exists locally.
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("attach", false));
        assertNotNull(LocalAccountManager.getExistingAccount(app));
    }
}
