/*
 * Tests the feedback screen against the replacement servers. Send (menu item 2) starts
 * InteractorService, whose command delivers the text, and the screen finishes only once that has
 * been handled. The last test makes two imports directly, then lets the contacts page's sync make
 * the third one. That import brings up a rating dialog, a rating of 2 leads to FeedbackActivity,
 * and after feedback is sent a further import reports no rating request.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.await;
import static com.quametro.ReplacementServers.command;
import static com.quametro.ReplacementServers.register;
import static com.quametro.ReplacementServers.signIn;
import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.RatingBar;

import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.platform.ContactsSyncTest;
import com.quametro.platform.PhoneBookFriendsTest;
import com.quametro.services.InteractorService;
import com.quametro.services.SyncContactsService;
import com.quametro.ui.fragments.HideFriendTest;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Feedback: Send delivers the text to the servers' replacement, and the screen closes once it is taken; a low rating, asked for by an import, leads there. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void sentFeedbackClosesTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a new user under that number and signs in, so the feedback is sent as that
        // user.
        signIn(app, register(4430000000L));
        // Opened with a rating of 4, as an extra the screen reads.
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class).putExtra("rating", 4))
                .setup().get();
        screen.m_textFeedback.setText("Works well");
        shadowOf(screen).clickMenuItem(2); // Send

        // Robolectric does not run started services, so the test takes the queued intent and calls
        // onHandleIntent itself. That call sends the feedback.
        Intent command = shadowOf(app).getNextStartedService();
        Robolectric.buildService(InteractorService.class, command).create().get().onHandleIntent(command);
        // Polls until the screen has finished, which happens only after the send is handled.
        waitFor(screen::isFinishing);
    }

    @Test
    public void upClosesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class).putExtra("rating", 4))
                .setup().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up finishes the screen at once, with no server call.
        assertTrue("Up did not close the screen", screen.isFinishing());
    }

    @Test
    public void anImportThatAsksLeadsThroughTheRatingToFeedback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject me = register(4440000000L);
        signIn(app, me);
        // The signed-in user is also saved, so the app sees a stored login when the contacts page
        // opens.
        UserManager.save(app, User.get());
        String anImport = "cmd=import&abook=";
        command(me, "0a1b", anImport);
        // Two imports sent directly with the same command, so the import made by the sync below is
        // the third.
        command(me, "0a1b", anImport);

        // The third import, the contacts page's sync of the book, asks for a rating; a low one opens the feedback.
        Robolectric.setupContentProvider(ContactsSyncTest.PhoneBook.class, ContactsContract.AUTHORITY);
        // One phone-book contact, so the sync has a number to import.
        PhoneBookFriendsTest.contact(1, "Carl", "+15550199999");
        // Without contacts permissions the contacts page would not sync the book.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivity main = (MainActivity) HideFriendTest.openFriends().getActivity();
        // Order matters: the sync service queues the import, which InteractorService then sends.
        PhoneBookFriendsTest.runStarted(SyncContactsService.class);
        PhoneBookFriendsTest.runStarted(InteractorService.class);
        // await polls until the dialog exists.
        AlertDialog rate = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        ((RatingBar) shadowOf(rate).getView()).setRating(2);
        // A rating of 2 counts as low, so confirming it leads to feedback rather than elsewhere.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent feedback = await(() -> { // after the profile screen that MainActivity opens for a user without a name
            // Started activities are read one by one until the feedback screen; others, such as
            // the profile screen, are skipped.
            Intent i = shadowOf(main).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(FeedbackActivity.class.getName()) ? i : null;
        });
        // Built from the intent the rating dialog produced, so it carries that rating.
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        screen.m_textFeedback.setText("Hard to find the settings");
        shadowOf(screen).clickMenuItem(2); // Send
        // Runs the queued feedback command by hand, as in the first test.
        PhoneBookFriendsTest.runStarted(InteractorService.class);
        waitFor(screen::isFinishing);
        // Once feedback has been sent, another import's irate field comes back as 0.
        assertEquals("no rating is asked once feedback is sent", 0, new JSONObject(command(me, "0a1b", anImport)).getJSONObject("data").getInt("irate"));
    }
}
