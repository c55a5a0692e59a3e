/*
 * Signs in a newly registered user, sets the Facebook account that sign-in will return, opens the
 * contacts page and taps its Facebook button. It then runs the import command the tap started and
 * waits for the page's progress bar to hide. runsTheImport is public and static so that other
 * tests can reuse the same find, check and run step.
 */
package com.quametro.ui.fragments;

import static com.quametro.ReplacementServers.register;
import static com.quametro.ReplacementServers.signIn;
import static com.quametro.ui.fragments.ChatsPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.facebook.login.LoginManager;
import com.quametro.ReplacementServers;
import com.quametro.services.InteractorService;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contacts → Facebook: the first tap, with no Facebook sign-in yet, signs in and imports the friends. */
@RunWith(RobolectricTestRunner.class)
public class FacebookImportTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void firstTapSignsInAndImports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn(app, register(3370000000L));
        // The id and token set here are what runsTheImport expects to find in the command.
        LoginManager.setAccount("fb-token-1", new JSONObject().put("id", "100200300").put("name", "Ann"));

        ContactsFragment contacts = HideFriendTest.openFriends();
        contacts.mButtonFacebook.performClick();
        runsTheImport(app);
        waitFor(() -> contacts.mProgressBar.getVisibility() == View.GONE); // the import answered
    }

    /** Waits for the import command that the tap started, checks that it carries the set account's id and token, and runs it. */
    public static void runsTheImport(Application app) {
        // A one-element array lets the lambda store the found intent, because captured locals must
        // be effectively final.
        Intent[] command = new Intent[1];
        waitFor(() -> {
            // Drains every started service intent on each poll and keeps the last one whose cmd is
            // socimport, so unrelated service starts are skipped.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                if ("socimport".equals(next.getStringExtra("cmd"))) command[0] = next;
            return command[0] != null;
        });
        // fbid and hash must carry the account's id and token.
        assertEquals("100200300", command[0].getStringExtra("fbid"));
        assertEquals("fb-token-1", command[0].getStringExtra("hash"));
        // The service is created and its onHandleIntent is called directly on the test thread, so
        // the import has run by the time this returns.
        Robolectric.buildService(InteractorService.class, command[0]).create().get().onHandleIntent(command[0]);
    }
}
