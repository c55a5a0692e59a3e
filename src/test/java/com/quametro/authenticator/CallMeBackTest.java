/*
 * Drives the verification screen after a new number is confirmed. A local receiver for the
 * CALLMEBACK and REGISTER broadcasts records each answer as "action errorcode". The test clicks
 * "call me back" and "send again" in turn, runs each command the click started, and waits for its
 * answer before the next step. It then activates with the code the server now holds.
 */
package com.quametro.authenticator;

import static com.quametro.authenticator.SignupByPhoneTest.activate;
import static com.quametro.authenticator.SignupByPhoneTest.fromSignupScreen;
import static com.quametro.authenticator.SignupByPhoneTest.runStartedService;
import static com.quametro.authenticator.SignupByPhoneTest.toVerificationScreen;
import static com.quametro.authenticator.SignupByPhoneTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.ReplacementServers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The verification screen's "call me back" and "send the code again" during sign-up by phone. */
@RunWith(RobolectricTestRunner.class)
public class CallMeBackTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void callMeBackAndSendAgainReachTheTypedNumber() throws Exception {
        AuthenticatorActivity auth = toVerificationScreen(fromSignupScreen());
        List<String> answers = new ArrayList<>();
        // One filter with both actions feeds a single list, so one equality check covers both the
        // answers and their order.
        IntentFilter filter = new IntentFilter("com.quametro.CALLMEBACK");
        filter.addAction("com.quametro.REGISTER");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing errorcode extra shows up as 0.
                answers.add(intent.getAction() + " " + intent.getIntExtra("errorcode", 0));
            }
        }, filter);
        auth.activate.getView().findViewById(android.R.id.button2).performClick(); // call me back
        // Robolectric only records the started service, so its intent is handled here before any
        // answer can arrive.
        runStartedService();
        // Waiting for the first answer before the second click keeps the list in click order.
        waitFor(() -> answers.size() == 1);
        auth.activate.getView().findViewById(android.R.id.button1).performClick(); // send the code again
        runStartedService();
        waitFor(() -> answers.size() == 2);
        // The server read the code out to the number, then sent it a new one (errorcode 1: done).
        assertEquals(Arrays.asList("com.quametro.CALLMEBACK 1", "com.quametro.REGISTER 1"), answers);
        // activate fetches the code currently held for the number, so it uses the one sent last.
        activate(auth); // with the new code
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    }
}
