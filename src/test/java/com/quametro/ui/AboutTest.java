/*
 * Saves a user with a phone, an e-mail and two linked account ids, plus a linked e-mail kept for
 * only one of those accounts. It then builds AboutActivity and checks the texts and visibility of
 * the version, phone, e-mail and account rows. The @After hook clears the registration so this
 * user does not carry into other tests.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.SettingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About (from the More tab) shows the app version and the user's own accounts, each only when linked. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void forgetUser() {
        User.get().clearRegistrationInfo();
    }

    @Test
    public void showsVersionAndLinkedAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setId("15550100");
        user.setMyPhone("15550100");
        user.setEmail("ann@mail.test");
        user.setFbid("fb-1");
        user.setGgid("gg-1");
        UserManager.save(app, user);
        // Facebook was linked with its e-mail; Google has an id but no e-mail kept.
        SettingManager.getInstance(app).setFacebookEmail("ann@fb.test");

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version row is its label followed by the build's version string.
        assertEquals(app.getString(R.string.string_yabb_version) + " 4.0.3 (A7103689)", text(about, R.id.text_version));
        // The stored number 15550100 is shown with a leading '+'.
        assertEquals(app.getString(R.string.string_phone_number) + ": +15550100", text(about, R.id.tv_phonenumber));
        assertEquals(app.getString(R.string.string_email) + ": ann@mail.test", text(about, R.id.tv_email));
        // An account row shows the linked e-mail kept in the settings, not the user's own e-mail.
        assertEquals(app.getString(R.string.string_facebook) + ": ann@fb.test", text(about, R.id.tv_facebook));
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_facebook).getVisibility());
        // The second account has an id but no kept e-mail, so its row is GONE.
        assertEquals(View.GONE, about.findViewById(R.id.tv_google).getVisibility());
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
