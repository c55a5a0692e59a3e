/*
 * Launches the Enter activity and checks which activity it starts next: AdsActivity when nothing
 * is stored, and MainActivity with a true noneed_login extra when a saved user and a local account
 * exist.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quametro.api.LocalAccountManager;
import com.quametro.api.User;
import com.quametro.api.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen routes a new user to the first screen and a stored login to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EnterTest {

    private Intent routed() {
        // Routing is posted to the main looper, so it is idled before the next started activity is
        // read.
        Enter enter = Robolectric.buildActivity(Enter.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(enter).getNextStartedActivity();
    }

    @Test
    public void newUserGoesToTheAdsScreen() {
        assertEquals(AdsActivity.class.getName(), routed().getComponent().getClassName());
    }

    @Test
    public void storedLoginGoesToTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setPhone("+15550100");
        user.setId("15550100");
        user.setPass("secret");
        // Both a saved user and a local account for that phone are created before launch, matching
        // a stored login.
        UserManager.save(app, user);
        LocalAccountManager.createAccount(app, user.getPhone());

        Intent intent = routed();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The extra tells MainActivity that no further login step is needed.
        assertTrue(intent.getBooleanExtra("noneed_login", false));
    }
}
