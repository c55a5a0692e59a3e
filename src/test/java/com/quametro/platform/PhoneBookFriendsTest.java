/*
 * Runs the app under Robolectric against replacement servers to check two things: phone-book
 * contacts who hold accounts become friends under their book names, and an incoming friend request
 * reaches the contacts page. Helpers register accounts with the servers' register command and
 * write rows into ContactsSyncTest.PhoneBook's tables. runStarted takes the intent of a service
 * the app started from the shadow application and calls its onHandleIntent directly. The tests
 * alternate runStarted with waitFor, which drains the main looper between polls so posted results
 * land. tearDown clears the static jabber connection, the contact-book cache and the saved
 * registration so later tests start empty.
 */
package com.quametro.platform;

import static com.quametro.ReplacementServers.command;
import static com.quametro.ReplacementServers.get;
import static com.quametro.ReplacementServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;


import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.authenticator.AuthenticatorActivity;
import com.quametro.providers.ChatContract;
import com.quametro.services.InteractorService;
import com.quametro.services.PostService;
import com.quametro.services.SyncContactsService;
import com.quametro.ui.FriendsManageActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.SignupActivity;
import com.quametro.ui.fragments.ChatsFragment;
import com.quametro.ui.fragments.ContactsFragment;
import com.quametro.ui.fragments.HideFriendTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Friends come from the phone book: after sign-up and login, and when it changes while the app runs, the book goes to the server's import, whose users become friends. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookFriendsTest {
    /**
     * As a class rule it brackets all tests of the class rather than each one, so each test draws
     * fresh phone numbers from System.nanoTime to keep registrations from colliding.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    /**
     * Robolectric's application; its content resolver reaches both the phone-book provider and the
     * chat provider.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A user of the servers' replacement, signed up by phone on device udid: the activation reply's data. */
    public static JSONObject user(String phone, String udid) throws Exception {
        // The first register call, without a code, has the server issue an activation code for the
        // phone.
        post("cmd=register&phone=" + phone + "&udid=" + udid);
        // The debug endpoint returns the issued code, so activation can finish inside the test.
        String code = get("https://localhost/debug/code?for=phone:" + phone);
        // Repeating the register call with the code activates the account; callers read id, pass
        // and pin from the reply's data object.
        return new JSONObject(post("cmd=register&phone=" + phone + "&udid=" + udid + "&code=" + code)).getJSONObject("data");
    }

    /**
     * Writes one book entry as two rows sharing the id, a contact and its phone, with fixed values
     * in the other columns. Ids must not repeat within a test, and both tests call it only after
     * setting up the PhoneBook provider.
     */
    public static void contact(int id, String name, String phone) {
        ContactsSyncTest.PhoneBook.db.execSQL("INSERT INTO contacts VALUES (?,?,1,'1')", new Object[] {id, name});
        ContactsSyncTest.PhoneBook.db.execSQL("INSERT INTO phones VALUES (?,?,2)", new Object[] {id, phone});
    }

    /** Runs the next service the app started of that class, as the system would, skipping others. */
    public static <T extends Service> T runStarted(Class<T> type) throws Exception {
        // 300 tries of 100 ms each allow about 30 seconds at most.
        return runStarted(type, 300);
    }

    /** As runStarted, waiting at most tries tenths of a second (and the main looper's work) for the start. */
    static <T extends Service> T runStarted(Class<T> type, int tries) throws Exception {
        // A one-element array, so the lambda, which may capture only effectively final locals, can
        // hand the matching intent out.
        Intent[] started = new Intent[1];
        waitFor(tries, () -> {
            // Each poll pops one started-service intent; intents for other classes are dropped,
            // not requeued.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(type.getName())) started[0] = i;
            // started[0] is set but never cleared, so the condition stays true when waitFor checks
            // it again for its assertion.
            return started[0] != null;
        });
        // The service is created without going through the system, and onHandleIntent runs
        // synchronously on the test thread. getMethod finds only public methods, so each service
        // used here must expose onHandleIntent(Intent) publicly.
        T service = Robolectric.buildService(type, started[0]).create().get();
        type.getMethod("onHandleIntent", Intent.class).invoke(service, started[0]);
        return service;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses the default of 300 tries, about 30 seconds of sleeping.
        waitFor(300, condition);
    }

    /**
     * Checks the condition before each try, then drains the main looper and sleeps 100 ms so work
     * that background services post to the main thread gets to run. The condition is evaluated
     * once more for the assertion, so one with side effects runs an extra time; with tries 0 it
     * only asserts.
     */
    static void waitFor(int tries, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Lists the rows flagged friend=1 as "name/userid" in display-name order, so expected lists
     * must be built in that order.
     */
    private List<String> friends() {
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ChatContract.Friends.CONTENT_URI,
                new String[] {"display_name", "userid"}, "friend=1", null, "display_name")) {
            while (c.moveToNext()) names.add(c.getString(0) + "/" + c.getString(1));
        }
        return names;
    }

    @Test
    public void afterSignUpAndLoginTheBooksUsersAreFriendsNamedFromTheBook() throws Exception {
        // Adds up to 999999 times 10 from the clock to a base, giving each run a fresh block of
        // ten numbers. For example, nanoTime ending in 123456 gives n = 5551234560, and the
        // entries below take n + 1 to n + 5.
        long n = 5550000000L + System.nanoTime() % 1000000L * 10;
        // Accounts get a leading 1; the book entries below hold the same digits behind a '+'.
        String ann = "1" + (n + 1), bob = "1" + (n + 2);
        // Registered with a device id other than the app's, so these are other users.
        user(ann, "u");
        user(bob, "u");
        // The contacts authority now serves the fake phone book, so the app's sync reads these
        // rows.
        Robolectric.setupContentProvider(ContactsSyncTest.PhoneBook.class, ContactsContract.AUTHORITY);
        contact(1, "Ann from the book", "+" + ann);
        contact(2, "Bob from the book", "+" + bob);
        contact(3, "Carl", "+" + (n + 3)); // no user

        // The app's device id must be in place before sign-up.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sign-up by phone opens the authenticator for result; that intent is replayed to build
        // the activity.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.signupByPhone).performClick();
        AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(signup).getNextStartedActivityForResult().intent).setup().get();
        // The app's own number, n + 4, differs from every book entry.
        auth.register.editPhone.setText(String.valueOf(n + 4));
        auth.register.buttonRegister.performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStarted(InteractorService.class);
        // waitFor drains the main looper until the screen marks the number confirmed.
        waitFor(() -> auth.phNumberConfirmed);
        // The code issued for the screen's number goes in as the activation code; the next service
        // run sends it, and the screen finishes on success.
        auth.activate.setActivationCode(get("https://localhost/debug/code?for=phone:" + auth.register.getPhone()));
        runStarted(InteractorService.class);
        waitFor(auth::isFinishing);

        // The login's sync (at once, not after the code's resend countdown) sends the book to the server's import;
        // the roster it fills becomes the friends table.
        runStarted(SyncContactsService.class, 120);
        runStarted(InteractorService.class);
        List<String> expected = new ArrayList<>();
        expected.add("Ann from the book/" + ann);
        expected.add("Bob from the book/" + bob);
        // Only the two entries with accounts appear, under their book names; the third has none.
        waitFor(() -> expected.equals(friends()));
        List<String> invite = new ArrayList<>();
        // The book entries that are not friends are the ones left to invite.
        for (com.quametro.api.SyncableContact c : ContactManager.getContactBookInfoWithoutFriends(app)) invite.add(c.name);
        assertEquals("[Carl]", invite.toString());

        // A user added to the book while the app runs becomes a friend too: the contacts page finds the book
        // unchanged, then the book's observer syncs the new contact.
        String dan = "1" + (n + 5);
        user(dan, "u");
        // The friends page checks the book first; waiting until PostService stops syncing keeps
        // that pass from seeing the contact added next.
        HideFriendTest.openFriends();
        waitFor(() -> !PostService.isSyncing());
        contact(4, "Dan from the book", "+" + dan);
        // The book's observer reacts to this change notification, which starts the sync run below.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        runStarted(SyncContactsService.class);
        runStarted(InteractorService.class);
        expected.add("Dan from the book/" + dan);
        // The fourth name sorts after the other two, so appending keeps the expected list in
        // display-name order.
        waitFor(() -> expected.equals(friends()));
    }

    @Test
    public void aFriendRequestShowsOnTheContactsPageAndInFriendRequests() throws Exception {
        // The base differs from the first test's, so ranges never meet: the first spans 5550000000
        // to 5559999995, this one 5580000000 to 5589999993.
        long n = 5580000000L + System.nanoTime() % 1000000L * 10;
        String udid = "0123456789abcdef";
        // Same udid as the app's account is registered with below.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, udid);
        JSONObject me = user(String.valueOf(n), udid), bob = user(String.valueOf(n + 1), "u");
        // Sets the nickname the request list shows.
        command(bob, "u", "cmd=profile&nickname=Bob");
        // Bob adds the app's user as a friend (his add-friend import holds the user's number).
        String book = Base64.encodeToString("Me".getBytes(), Base64.NO_WRAP) + "\n" + String.format("0%013x", n);
        command(bob, "u", "cmd=import&abook=" + URLEncoder.encode(book, "UTF-8"));

        // Stores the activated account as the app's login, so MainActivity, opened with
        // noneed_login, skips sign-up.
        User user = User.get();
        user.setId(me.getString("id"));
        user.setPhone(me.getString("id"));
        user.setPass(me.getString("pass"));
        user.setPin(me.getString("pin"));
        user.setUdid(udid);
        UserManager.save(app, user);
        Robolectric.setupContentProvider(ContactsSyncTest.PhoneBook.class, ContactsContract.AUTHORITY);
        // The book holds only a number without an account, so the sync still has a book to send.
        contact(1, "Carl", "+" + (n + 3));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        // The contacts page syncs the phone book; the import's reply carries the request.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("noneed_login", true)).setup().get();
        ((ChatsFragment) main.mViewPagerAdapter.getFragmentAtIndex(0)).btnNewChat.performClick();
        ContactsFragment contacts = (ContactsFragment) main.mViewPagerAdapter.getFragmentAtIndex(5);
        runStarted(SyncContactsService.class);
        runStarted(InteractorService.class);
        // Clicks the friends tab on every poll, so the request row is checked again after each
        // reply.
        waitFor(() -> {
            contacts.filterYabbButton.performClick(); // the friends tab
            return contacts.layoutRequestsFriends.getVisibility() == View.VISIBLE;
        });
        // The badge counts the single pending request.
        assertEquals("1", contacts.mBadgeView.getText().toString());

        contacts.btnRequestsFriends.performClick();
        // The requests button started FriendsManageActivity; that intent is replayed to build it.
        FriendsManageActivity requests = Robolectric.buildActivity(FriendsManageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, requests.mFriendsAdapter.getCount());
        assertEquals("Bob", requests.mFriendsAdapter.getItem(0).username);
        assertNull("no new version is offered without a promo", ShadowDialog.getLatestDialog());
    }

    @After
    public void tearDown() {
        // Resets static state shared across tests: the jabber connection, the cached book and its
        // without-friends list, and the saved registration.
        JabberLayer.getInstance().disconnect(null);
        ContactManager.deleteContactBookCacheInfo(app, false);
        ContactManager.contactBookInfoWithoutFriends = null;
        User.get().clearRegistrationInfo();
    }
}
