/*
 * Plays the system's part in adding an account. It binds AuthenticatorService with the
 * authenticator intent, calls addAccount through the binder with a response stub that records each
 * bundle, and opens the screen intent from the first bundle. It then signs up by phone against the
 * replacement servers using SignupByPhoneTest's helpers. Finally it checks the activity result,
 * the account name in the next answer and the account stored locally.
 */
package com.quametro.authenticator;

import static com.quametro.authenticator.SignupByPhoneTest.activate;
import static com.quametro.authenticator.SignupByPhoneTest.newDevice;
import static com.quametro.authenticator.SignupByPhoneTest.toVerificationScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.quametro.ReplacementServers;
import com.quametro.api.LocalAccountManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Settings → Accounts → add a com.quametro account: the system asks the app's authenticator, which signs up by phone. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountFromSettingsTest {
    /**
     * Starts the replacement servers once for the class, and stops them afterwards only if this
     * rule started them.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void addsTheAccountAndAnswersTheSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newDevice();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER); // the system's own
        List<Bundle> answers = new ArrayList<>();
        // Records each answer in order; onError fails the test at once.
        IAccountAuthenticatorResponse system = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle result) { answers.add(result); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { fail(message); }
        };
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(system, "com.quametro", null, null, new Bundle());
        // remove(0) takes out the first answer, the screen intent, so that after sign-up
        // answers.get(0) is the answer that names the account.
        Intent screen = answers.remove(0).getParcelable(AccountManager.KEY_INTENT);
        // setup runs create, start and resume, as the system would when showing the screen.
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, screen).setup().get();

        // The country shown is not kept (a resume reloads the user from storage): the user picks it.
        auth.register.buttonSelectCountry.performClick();
        // Delivers the country picker's result as if it returned RESULT_OK with United States, idd
        // 1.
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("country", "United States").putExtra("idd", "1").putExtra("ccode", "US"));
        toVerificationScreen(auth);
        // Read before activation so that the answer and the stored account can be compared with
        // the typed number.
        String phone = auth.register.getPhone();
        activate(auth);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(phone, answers.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(phone, LocalAccountManager.getExistingAccount(app).name);
    }
}
