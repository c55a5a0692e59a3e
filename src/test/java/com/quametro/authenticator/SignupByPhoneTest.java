package com.quametro.authenticator;

import static com.quametro.ReplacementServers.get;
import static com.quametro.ReplacementServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quametro.ReplacementServers;
import com.quametro.R;
import com.quametro.api.LocalAccountManager;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbEncryptor;
import com.quametro.services.InteractorService;
import com.quametro.ui.SignupActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Sign-up by phone from the sign-up screen against the servers' replacement (stubs/servers.sh). */
@RunWith(RobolectricTestRunner.class)
public class SignupByPhoneTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void signsUpByPhoneWithTheCodeSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuthenticatorActivity auth = toVerificationScreen(fromSignupScreen());
        String phone = auth.register.getPhone();
        activate(auth);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        User saved = new User();
        UserManager.load(app, saved);
        assertEquals(phone, PreferenceManager.getDefaultSharedPreferences(app).getString("phone", null));
        assertTrue(saved.isRegistered());
        assertNotNull(LocalAccountManager.getExistingAccount(app));
        // The saved pass and udid are what the server issued and recorded: it answers with the saved pin.
        String reply = post("cmd=profile&json=1&get=pin&phone=" + saved.getPhone(),
                "X-Powered-By", YabbEncryptor.encrypt(saved.getPass()), "X-Model", YabbEncryptor.encrypt(saved.getUdid()));
        assertTrue(reply, reply.contains("\"pin\":\"" + saved.getPin() + "\""));
    }

    /** A new device: its id, the permissions granted. */
    static void newDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef"); // the device's id
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** On a new device, sign-up screen → "sign up by phone": the phone screen it opens. */
    static AuthenticatorActivity fromSignupScreen() {
        newDevice();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.signupByPhone).performClick();
        Intent authIntent = shadowOf(signup).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AuthenticatorActivity.class, authIntent).setup().get();
    }

    /** Types a new number, confirms it and waits for the server's answer: the code is sent. */
    static AuthenticatorActivity toVerificationScreen(AuthenticatorActivity auth) throws Exception {
        String number = String.valueOf(5550000000L + System.nanoTime() % 1000000L);
        auth.register.editPhone.setText(number);
        auth.register.buttonRegister.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        waitFor(() -> auth.phNumberConfirmed);
        return auth;
    }

    /** Enters the code the server sent, as the SMS retriever fills it (the last box submits), and waits for the screen to close. */
    static void activate(AuthenticatorActivity auth) throws Exception {
        auth.activate.setActivationCode(get("https://localhost/debug/code?for=phone:" + auth.register.getPhone()));
        runStartedService();
        waitFor(auth::isFinishing);
    }

    /** Runs the command that the app's code started, as the system would: InteractorService handles its intent. */
    static void runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no command was started", intent);
        InteractorService service = Robolectric.buildService(InteractorService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
