/*
 * Blocks and unblocks one friend against the live XMPP server from each screen that offers it.
 * Setup saves a local user, inserts the friend row, stores a private chat through
 * YabbApi.onObject, logs JabberLayer in and records any error close of its connection. After each
 * screen action, awaitBlocked polls the friends table until the friend's blocked column reads the
 * expected value, since the change arrives with the server's push. The steps alternate between 1
 * and 0, so each one starts from the state the previous one left, and no connection drop may be
 * recorded by the end.
 */
package com.quametro.jabber;

import static com.quametro.ReplacementServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbApi;
import com.quametro.api.domain.AddChat;
import com.quametro.api.domain.Chat;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.ChatSettingsActivity;
import com.quametro.ui.FriendsBlockedActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.fragments.ChatsFragment;
import com.quametro.ui.fragments.ContactsFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionListener;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Blocking a friend over the XMPP server from each screen that offers it: the server's block
// push brings the new block list, which sets friends.blocked and the blocked friends' list, and
// the connection stays up.
@RunWith(RobolectricTestRunner.class)
public class BlockServerTest {

    /**
     * Keeps the replacement servers, the XMPP server among them, up for the class.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    /**
     * The application context the test reads from and writes to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void users() throws Exception {
        // Creates only the local user's account, with the password login uses below; the friend's
        // id gets no account here.
        assertEquals(0, new ProcessBuilder("stubs/xmpp/adduser.sh", "70021", "secret-a").inheritIO().start().waitFor());
    }

    // friends.blocked of the friend, once it reads expected.
    private void awaitBlocked(String expected) throws InterruptedException {
        // If the value never appears, the assertion fails and shows what await returned in its
        // place.
        assertEquals(expected, await(() -> {
            try (Cursor c = app.getContentResolver().query(ChatContract.Friends.CONTENT_URI, new String[] {"blocked"},
                    "userid=?", new String[] {"70022"}, null)) {
                // With no row or a different value this returns null, so await keeps polling.
                return c.moveToFirst() && expected.equals(c.getString(0)) ? expected : null;
            }
        }));
    }

    /**
     * A ListView creates row views only after measure and layout; a fixed 1080x1920 size gives it
     * rows to click.
     */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void blockAndUnblockFromEachScreen() throws Exception {
        // The user is saved before YabbManager.init so the manager starts from these credentials.
        User me = User.get();
        me.setId("70021");
        me.setPhone("+70021");
        me.setPass("secret-a");
        me.setPin("1234");
        UserManager.save(app, me);
        YabbManager.getInstance().init(app);
        ContentValues friend = new ContentValues();
        friend.put("userid", "70022");
        friend.put("display_name", "Dan");
        friend.put("phone", "+70022");
        friend.put("friend", 1);
        app.getContentResolver().insert(ChatContract.Friends.CONTENT_URI, friend);
        Chat chat = new Chat();
        chat.setChatid("70022");
        chat.setPhones(new String[] {"+70022"});
        chat.setPrivate(1);
        AddChat add = new AddChat();
        // A reply holding the one private chat is handed to YabbApi.onObject as if it came from
        // the server, which stores the chat locally.
        add.errorcode = 1;
        add.data = new Chat[] {chat};
        new YabbApi(app).onObject(0, 5, add);
        JabberLayer jabber = JabberLayer.getInstance();
        jabber.login(app, me.getId(), me.getPass());
        // A non-null token means login finished.
        assertNotNull(await(jabber::getToken));
        List<Exception> drops = new CopyOnWriteArrayList<>();
        // Each error close is kept and checked at the end; an orderly close is not counted.
        jabber.mConnection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                drops.add(e);
            }
        });
        // The friend must start out unblocked.
        awaitBlocked("0");

        // Contacts: the row's swipe menu, item 1 (block, then unblock).
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("noneed_login", true)).setup().get();
        ((ChatsFragment) main.mViewPagerAdapter.getFragmentAtIndex(0)).btnNewChat.performClick();
        // Clicking the new-chat button brings up the contacts page, taken from the pager adapter
        // at index 5.
        ContactsFragment contacts = (ContactsFragment) main.mViewPagerAdapter.getFragmentAtIndex(5);
        // Wait until the friend list holds its one friend before touching rows.
        assertNotNull(await(() -> contacts.mFriendsAdapter.getCount() == 1 ? true : null));
        ListView friends = contacts.mFriendListView;
        for (String expected : new String[] {"1", "0"}) {
            // Laid out again each round, since the rows may be rebuilt after the block state
            // changes. Skipping the header views gives the friend's row; child 1 of its first
            // child is the swipe menu's item that toggles blocking.
            layout(friends);
            ViewGroup row = (ViewGroup) friends.getChildAt(friends.getHeaderViewsCount());
            ((ViewGroup) row.getChildAt(0)).getChildAt(1).performClick();
            awaitBlocked(expected);
        }

        // The chat's settings: block after the confirmation.
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat-id", "70022")).setup().get();
        // The chat screen is created first and stays alive for the last step.
        ChatSettingsActivity settings = Robolectric.buildActivity(ChatSettingsActivity.class,
                new Intent(app, ChatSettingsActivity.class).putExtra("chatid", "70022")).setup().get();
        settings.buttonBlock.performClick();
        // Blocking from settings waits for the dialog's continue button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
        awaitBlocked("1");

        // Settings > blocked friends lists Dan; "Unblock" takes him off.
        FriendsBlockedActivity blockedList = Robolectric.buildActivity(FriendsBlockedActivity.class).setup().get();
        assertNotNull(await(() -> blockedList.mAdapter.getCount() == 1 ? true : null));
        layout(blockedList.mListView);
        // The only row's button unblocks the friend.
        blockedList.mListView.getChildAt(0).findViewById(R.id.button_item_friends).performClick();
        awaitBlocked("0");
        // Once unblocked, the friend drops off the blocked list.
        assertNotNull(await(() -> blockedList.mAdapter.getCount() == 0 ? true : null));

        // The chat's bar for an unknown sender: block, then unblock.
        for (String expected : new String[] {"1", "0"}) {
            // The same button in the chat's bar toggles: the first click blocks, the second
            // unblocks.
            chatScreen.mf.mButtonBlock.performClick();
            awaitBlocked(expected);
        }
        // Comparing the list's text checks that it is empty and prints any recorded exceptions if
        // not.
        assertEquals("[]", drops.toString());
    }
}
