package com.quametro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.api.YabbApi;
import com.quametro.api.domain.AddChat;
import com.quametro.api.domain.Chat;
import com.quametro.api.domain.ConversationMessage;
import com.quametro.api.domain.Post;
import com.quametro.jabber.JabberLayer;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.MainActivity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;

import com.quametro.ui.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The chats page of the main screen over the local chat store: list, search, delete, clear, unread. */
@RunWith(RobolectricTestRunner.class)
public class ChatsPageTest {

    private Application app;
    private ContentResolver cr;
    private int messageNo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A friend in the local friends table, loaded as the app loads friend names at start. */
    private void friend(String userId, String name) {
        ContentValues v = new ContentValues();
        v.put("userid", userId);
        v.put("phone", "+" + userId);
        v.put("display_name", name);
        v.put("friend", 1);
        cr.insert(ChatContract.Friends.CONTENT_URI, v);
        ChatProviderManager.preloadFriends(app);
        waitFor(() -> name.equals(ChatProviderManager.getFriendNameByPhone(cr, userId)));
    }

    /** A 1:1 chat opened by the XMPP layer (AddChat answer) and messages from the other side stored as JabberLayer stores them. */
    private void messagesArrive(String userId, long time, String... bodies) {
        Chat chat = new Chat();
        chat.setChatid(userId);
        chat.setPhone("+" + userId);
        chat.setPrivate(1);
        chat.setName("");
        AddChat add = new AddChat();
        add.errorcode = 1;
        add.data = new Chat[] {chat};
        new YabbApi(app).onObject(0, 5, add);

        Post post = new Post();
        post.errorcode = 1;
        post.data = new Post.Data();
        List<ConversationMessage> list = new ArrayList<>();
        for (String body : bodies) {
            ConversationMessage m = new ConversationMessage();
            m.chatid = userId;
            m.userid = userId;
            m.phone = "+" + userId;
            m.messageid = "msg" + (++messageNo);
            m.message = body;
            m.date = time++;
            m.mtype = -1;
            list.add(m);
        }
        post.data.newMessages = list.toArray(new ConversationMessage[0]);
        JabberLayer.getInstance().YabbApiPost(post);
    }

    private ChatsFragment openChatsPage() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("noneed_login", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (ChatsFragment) main.mViewPagerAdapter.getFragmentAtIndex(0);
    }

    private static List<String> rows(ChatsFragment page) {
        ListView list = page.chatsList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.chat_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void listsRecentChatsNewestFirstAndSearchFiltersByName() {
        ChatsFragment page = openChatsPage();
        friend("100", "Ann");
        friend("200", "Bob");
        messagesArrive("100", 1000L, "hello", "hi from ann");
        messagesArrive("200", 2000L, "hi from bob");

        waitFor(() -> page.mAdapter.getCount() == 2);
        assertEquals(Arrays.asList("Bob", "Ann"), rows(page));
        TextView annLast = page.chatsList.getChildAt(1).findViewById(R.id.chat_message);
        assertEquals("hi from ann", annLast.getText().toString());

        page.mEditSearch.setText("an");
        waitFor(() -> page.mAdapter.getCount() == 1);
        assertEquals(Arrays.asList("Ann"), rows(page));
        assertEquals(View.VISIBLE, page.mButtonClear.getVisibility());

        page.mButtonClear.performClick();
        waitFor(() -> page.mAdapter.getCount() == 2);
    }

    /** Long-presses the row of the chat and picks the action sheet's entry. */
    private void chatAction(ChatsFragment page, String chatId, int entry) {
        rows(page);
        int position = -1;
        for (int i = 0; i < page.mAdapter.getCount(); i++) {
            if (chatId.equals(page.mAdapter.getChatId(i))) position = i;
        }
        ListView list = page.chatsList;
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position));
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup entries = sheet.findViewById(R.id.otherAction);
        entries.findViewWithTag(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(android.net.Uri uri, String selection, String... args) {
        try (Cursor c = cr.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void deleteChatAfterConfirmRemovesItAndItsMessages() {
        ChatsFragment page = openChatsPage();
        friend("100", "Ann");
        friend("200", "Bob");
        messagesArrive("100", 1000L, "one", "two");
        messagesArrive("200", 2000L, "three");
        waitFor(() -> page.mAdapter.getCount() == 2);

        chatAction(page, "100", 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.string_do_you_want_remove_chat),
                ((TextView) confirm.findViewById(R.id.txtMessage)).getText().toString());
        confirm.findViewById(R.id.btnContinue).performClick();

        waitFor(() -> page.mAdapter.getCount() == 1);
        assertEquals(Arrays.asList("Bob"), rows(page));
        assertEquals(0, count(ChatContract.Chats.CONTENT_URI, "_id=?", "100"));
        assertEquals(0, count(ChatContract.Messages.CONTENT_URI, "chatid=?", "100"));
        assertEquals(1, count(ChatContract.Messages.CONTENT_URI, "chatid=?", "200"));
    }

    @Test
    public void clearHistoryKeepsTheChatWithAPlaceholderAtItsLastTime() {
        ChatsFragment page = openChatsPage();
        friend("100", "Ann");
        messagesArrive("100", 1000L, "one", "two");
        waitFor(() -> page.mAdapter.getCount() == 1);

        chatAction(page, "100", 3);

        try (Cursor c = cr.query(ChatContract.Messages.CONTENT_URI, new String[] {"type", "timestamp"}, "chatid=?", new String[] {"100"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(-1, c.getInt(0));
            assertEquals(1001L, c.getLong(1));
        }
        waitFor(() -> page.mAdapter.getCount() == 1 && rows(page).size() == 1);
        assertEquals(Arrays.asList("Ann"), rows(page));
        TextView unread = page.chatsList.getChildAt(0).findViewById(R.id.chat_unread);
        assertEquals(View.GONE, unread.getVisibility());
    }

    /** The launcher's badge, as a launcher that takes the badge broadcast sees it. */
    private Integer badge() {
        Integer count = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().endsWith("BADGE_COUNT_UPDATE")) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    @Test
    public void incomingMessagesRaiseUnreadAndBadgeAndOpeningTheChatClearsThem() {
        ComponentName launcher = new ComponentName("launcher.example", "launcher.example.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"));
        ChatsFragment page = openChatsPage();
        friend("100", "Ann");
        friend("200", "Bob");
        messagesArrive("100", 1000L, "one", "two");
        messagesArrive("200", 2000L, "three");
        waitFor(() -> page.mAdapter.getCount() == 2 && rows(page).size() == 2);

        TextView bobUnread = page.chatsList.getChildAt(0).findViewById(R.id.chat_unread);
        TextView annUnread = page.chatsList.getChildAt(1).findViewById(R.id.chat_unread);
        assertEquals("1", bobUnread.getText().toString());
        assertEquals("2", annUnread.getText().toString());
        assertEquals(3, ChatProviderManager.getAllUnreadMessages(cr));

        ListView list = page.chatsList;
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("100", open.getStringExtra("chat-id"));
        Robolectric.buildActivity(ChatActivity.class, open).create();
        waitFor(() -> Integer.valueOf(1).equals(badge()));
        assertEquals(1, ChatProviderManager.getAllUnreadMessages(cr));
    }
}
