/*
 * Builds chat state the way the app's own layers do: friends rows through the content provider,
 * chats through YabbApi's callback and messages through JabberLayer. It then opens the main
 * screen's chats page and checks its rows, search, long-press actions, edit-mode multi-delete,
 * unread counts, launcher badge and mute expiry. Most checks poll with waitFor because loading
 * finishes on other threads. rows lays the list out at a fixed size so that its child views exist
 * to be read. The static waitFor is also used by the other fragment tests.
 */
package com.quametro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import com.quametro.providers.TimeBombManager;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The chats page of the main screen over the local chat store: list, search, delete, clear, unread, mute upkeep. */
@RunWith(RobolectricTestRunner.class)
public class ChatsPageTest {

    private Application app;
    private ContentResolver cr;
    /**
     * Counter behind unique message ids. JUnit makes a new instance for each test, so ids restart
     * at msg1 in each test.
     */
    private int messageNo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    /**
     * Idles the main looper before each check so posted work runs, and sleeps 20 ms between
     * checks. It fails with "timed out" once 10 seconds pass. Interruption is turned into an
     * AssertionError, so callers need not declare it.
     */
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
        // The phone is the id with a leading plus, the same form that the chats and messages below
        // use.
        v.put("phone", "+" + userId);
        v.put("display_name", name);
        v.put("friend", 1);
        cr.insert(ChatContract.Friends.CONTENT_URI, v);
        // Reloaded until seen: a load started earlier (at app start) may finish after this one.
        waitFor(() -> {
            boolean known = name.equals(ChatProviderManager.getFriendNameByPhone(cr, userId));
            if (!known) ChatProviderManager.preloadFriends(app);
            return known;
        });
    }

    /** A chat opened by the XMPP layer, as its AddChat answer reaches YabbApi. */
    private void chatOpened(String chatId, boolean isPrivate, String groupName, String... phones) {
        Chat chat = new Chat();
        chat.setChatid(chatId);
        chat.setPhones(phones);
        // A private chat is stored as 1 and a group as 0. groupName stays null for 1:1 chats.
        chat.setPrivate(isPrivate ? 1 : 0);
        chat.data.name = groupName;
        AddChat add = new AddChat();
        add.errorcode = 1;
        add.data = new Chat[] {chat};
        // The answer is handed straight to YabbApi's object callback as if it had been received,
        // so the chat is stored by the app's own code.
        new YabbApi(app).onObject(0, 5, add);
    }

    private ConversationMessage message(String chatId, String phone, long time, String body) {
        ConversationMessage m = new ConversationMessage();
        m.chatid = chatId;
        // userid is the phone without its plus, which matches the ids that friend() stores.
        m.userid = phone.replace("+", "");
        m.phone = phone;
        // Pre-increment gives msg1, msg2 and so on, so ids never repeat within a test.
        m.messageid = "msg" + (++messageNo);
        m.message = body;
        m.date = time;
        m.mtype = -1;
        return m;
    }

    /** Received messages stored as JabberLayer stores them. */
    private void arrive(ConversationMessage... messages) {
        Post post = new Post();
        post.errorcode = 1;
        post.data = new Post.Data();
        post.data.newMessages = messages;
        // The post goes to JabberLayer's single instance, which stores its new messages as it does
        // for a received post.
        JabberLayer.getInstance().YabbApiPost(post);
    }

    /** A 1:1 chat opened by the other side and its messages. */
    private void messagesArrive(String userId, long time, String... bodies) {
        // The private chat is opened first so that the messages have a chat to land in.
        chatOpened(userId, true, null, "+" + userId);
        List<ConversationMessage> list = new ArrayList<>();
        for (String body : bodies) {
            // time++ gives each body its own timestamp. messagesArrive("100", 1000L, "one", "two")
            // stores them at 1000 and 1001, so the last body is the newest.
            list.add(message(userId, "+" + userId, time++, body));
        }
        arrive(list.toArray(new ConversationMessage[0]));
    }

    private ChatsFragment openChatsPage() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("noneed_login", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Page 0 of the main pager is taken as the chats page.
        return (ChatsFragment) main.mViewPagerAdapter.getFragmentAtIndex(0);
    }

    private static List<String> rows(ChatsFragment page) {
        ListView list = page.chatsList;
        // Measuring and laying out at an exact 1080x1920 makes the ListView create child views for
        // the rows that fit. Only those rows are read, which covers the few chats these tests
        // make.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Names are read from each row's chat_name view in on-screen order, which is the
            // adapter's order from the top.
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
        // Chat 100 gets messages at 1000 and 1001, and chat 200 gets one at 2000.
        messagesArrive("100", 1000L, "hello", "hi from ann");
        messagesArrive("200", 2000L, "hi from bob");

        waitFor(() -> page.mAdapter.getCount() == 2);
        // Chat 200's message at 2000 is newer than chat 100's last one at 1001, so chat 200 is on
        // top.
        assertEquals(Arrays.asList("Bob", "Ann"), rows(page));
        TextView annLast = page.chatsList.getChildAt(1).findViewById(R.id.chat_message);
        // A row shows its chat's latest message, here the second body, at 1001.
        assertEquals("hi from ann", annLast.getText().toString());

        // "an" matches "Ann" only when case is ignored, and it does not match "Bob", so one row
        // should remain.
        page.mEditSearch.setText("an");
        waitFor(() -> page.mAdapter.getCount() == 1);
        assertEquals(Arrays.asList("Ann"), rows(page));
        assertEquals(View.VISIBLE, page.mButtonClear.getVisibility());

        // Clearing the search brings both chats back.
        page.mButtonClear.performClick();
        waitFor(() -> page.mAdapter.getCount() == 2);
    }

    /** Long-presses the row of the chat and picks the action sheet's entry. */
    private void chatAction(ChatsFragment page, String chatId, int entry) {
        // Lays the list out first so that the row's child view exists for the listener.
        rows(page);
        int position = -1;
        for (int i = 0; i < page.mAdapter.getCount(); i++) {
            // Finds the adapter position of the chat id. The child at that same index is used as
            // the row view, which holds while the list is scrolled to the top.
            if (chatId.equals(page.mAdapter.getChatId(i))) position = i;
        }
        ListView list = page.chatsList;
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position));
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup entries = sheet.findViewById(R.id.otherAction);
        // Entries are found by tag, an Integer equal to entry. In the tests below, entry 0 leads
        // to the delete confirmation and entry 3 clears the history.
        entries.findViewWithTag(entry).performClick();
        // Idling runs whatever the entry's click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri uri, String selection, String... args) {
        // try-with-resources closes the cursor once its row count has been read.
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

        // Entry 0 opens a confirmation, whose message text is checked before confirming.
        chatAction(page, "100", 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.string_do_you_want_remove_chat),
                ((TextView) confirm.findViewById(R.id.txtMessage)).getText().toString());
        confirm.findViewById(R.id.btnContinue).performClick();

        waitFor(() -> page.mAdapter.getCount() == 1);
        assertEquals(Arrays.asList("Bob"), rows(page));
        // The chat row and all its messages are gone, while the other chat's message is untouched.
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

        // Entry 3 clears the history with no confirmation step.
        chatAction(page, "100", 3);

        try (Cursor c = cr.query(ChatContract.Messages.CONTENT_URI, new String[] {"type", "timestamp"}, "chatid=?", new String[] {"100"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // What remains is one row of type -1 whose timestamp is 1001, the time of the chat's
            // last message.
            assertEquals(-1, c.getInt(0));
            assertEquals(1001L, c.getLong(1));
        }
        // The adapter count is already 1 before the clear, so the wait also requires a laid-out
        // row before reading it.
        waitFor(() -> page.mAdapter.getCount() == 1 && rows(page).size() == 1);
        assertEquals(Arrays.asList("Ann"), rows(page));
        TextView unread = page.chatsList.getChildAt(0).findViewById(R.id.chat_unread);
        // With no real messages left, the row shows no unread counter.
        assertEquals(View.GONE, unread.getVisibility());
    }

    /** The launcher's badge, as a launcher that takes the badge broadcast sees it. */
    private Integer badge() {
        Integer count = null;
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) { // a copy: the app broadcasts from its own threads too
            // The last matching broadcast wins. null means none was sent, and -1 means one carried
            // no count.
            if (i.getAction().endsWith("BADGE_COUNT_UPDATE")) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    @Test
    public void incomingMessagesRaiseUnreadAndBadgeAndOpeningTheChatClearsThem() {
        // Registering a receiver with the badge action's filter makes the package manager report a
        // receiver for that action.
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
        // Rows are newest first: chat 200 on top with one unread, and chat 100 below with two,
        // three in all.
        assertEquals("1", bobUnread.getText().toString());
        assertEquals("2", annUnread.getText().toString());
        assertEquals(3, ChatProviderManager.getAllUnreadMessages(cr));

        ListView list = page.chatsList;
        // Tapping the second row, chat 100, must start ChatActivity for that chat.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("100", open.getStringExtra("chat-id"));
        // Only creating the activity is expected to mark chat 100 read. The badge then falls to 1,
        // the message in chat 200.
        Robolectric.buildActivity(ChatActivity.class, open).create();
        waitFor(() -> Integer.valueOf(1).equals(badge()));
        assertEquals(1, ChatProviderManager.getAllUnreadMessages(cr));
    }

    private int unread(String chatId) {
        // Reads the chat row's unread column, so the chat must already exist for moveToFirst to
        // land on a row.
        try (Cursor c = cr.query(ChatContract.Chats.CONTENT_URI, new String[] {"unread"}, "_id=?", new String[] {chatId}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void multiDeleteRemovesTheCheckedChats() {
        ChatsFragment page = openChatsPage();
        friend("100", "Ann");
        friend("200", "Bob");
        messagesArrive("100", 1000L, "one");
        messagesArrive("200", 2000L, "two");
        waitFor(() -> page.mAdapter.getCount() == 2);
        ListView list = page.chatsList;
        rows(page);

        // The edit button switches the page into edit mode, which shows the delete button.
        page.btnEditChat.performClick();
        assertEquals(View.VISIBLE, page.btnDeleteChat.getVisibility());
        // In edit mode a long press opens no sheet, and delete with nothing checked asks nothing.
        assertEquals(false, list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        int dialogs = ShadowDialog.getShownDialogs().size();
        page.btnDeleteChat.performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // In edit mode, tapping a row checks it. Row 1 is the older chat, 100.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Laid out again before the checkbox is read.
        rows(page);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.chat_checkbox)).isChecked());
        page.btnDeleteChat.performClick();
        // With a chat checked, delete asks through an AlertDialog, and its positive button
        // confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> page.mAdapter.getCount() == 1);
        assertEquals(Arrays.asList("Bob"), rows(page));
        assertEquals(0, count(ChatContract.Messages.CONTENT_URI, "chatid=?", "100"));
        // After deleting, the page leaves edit mode: checkboxes are hidden and the edit button is
        // back.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.chat_checkbox).getVisibility());
        assertEquals(View.VISIBLE, page.btnEditChat.getVisibility());
    }

    @Test
    public void emptyGroupChatIsListedButEmptyPrivateChatIsNot() {
        // Both chats are stored before the page opens, and neither has any messages.
        chatOpened("100", true, null, "+100");
        chatOpened("club@conference.chat.example", false, "hiking", "+100", "+200");
        ChatsFragment page = openChatsPage();
        waitFor(() -> page.mAdapter.getCount() == 1);
        // Only the group is listed, under its name with a capital first letter.
        assertEquals(Arrays.asList("Hiking"), rows(page));
    }

    @Test
    public void messagesToTheOpenChatAndOwnMessagesAddNoUnread() {
        ChatsFragment page = openChatsPage();
        chatOpened("100", true, null, "+100");
        chatOpened("200", true, null, "+200");
        // ChatActivity for chat 100 is created and started, so that chat is the open one when the
        // messages arrive. stop in finally ends it even if arrive throws.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat-id", "100")).create().start();
        try {
            ConversationMessage own = message("200", "+999", 3000L, "sent from my other phone");
            // userid "0" and sdelivered 0 mark this message as the user's own, sent from another
            // phone, so it must add no unread.
            own.userid = "0";
            own.sdelivered = 0;
            arrive(message("100", "+100", 1000L, "seen at once"), message("200", "+200", 2000L, "waits"), own);
        } finally {
            chat.stop();
        }
        // Only the message in chat 200 counts, because the open chat and the own message add none,
        // which leaves one unread in all.
        assertEquals(0, unread("100"));
        assertEquals(1, unread("200"));
        assertEquals(1, ChatProviderManager.getAllUnreadMessages(cr));
    }

    @Test
    public void rowsDescribeMessagesByKind() {
        ChatsFragment page = openChatsPage();
        friend("100", "Ann");
        chatOpened("club@conference.chat.example", false, "hiking", "+100", "+200");
        chatOpened("200", true, null, "+200");
        chatOpened("300", true, null, "+300");
        ConversationMessage photo = message("200", "+200", 2000L, "");
        photo.mtype = 1;
        photo.media_name = "p1.jpg";
        ConversationMessage whisper = message("300", "+300", 3000L, "secret");
        // A timeout set for the message id before it arrives makes it a whisper message.
        TimeBombManager.getInstance(app).setMessageTimeout(whisper.messageid, 10, app);
        arrive(message("club@conference.chat.example", "+100", 1000L, "hello all"), photo, whisper);
        waitFor(() -> page.mAdapter.getCount() == 3 && rows(page).size() == 3);

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            texts.add(((TextView) page.chatsList.getChildAt(i).findViewById(R.id.chat_message)).getText().toString());
        }
        // Newest first: the whisper row shows the whisper-mode text, the photo row shows the photo
        // text, and the group row shows the sender's friend name and a colon before the body.
        assertEquals(Arrays.asList(app.getString(R.string.string_whisper_mode), app.getString(R.string.string_photo), "Ann: hello all"), texts);
    }

    @Test
    public void chatWhoseMuteRanOutIsUnmutedWhenTheListLoads() {
        ChatsFragment page = openChatsPage();
        messagesArrive("100", 1000L, "one");
        messagesArrive("200", 2000L, "two");
        waitFor(() -> page.mAdapter.getCount() == 2);
        // As the chat notification settings store a mute with its end time.
        long now = System.currentTimeMillis();
        // Chat 100's mute ended a second ago, while chat 200's mute runs for another hour
        // (3,600,000 ms).
        ChatProviderManager.setChatMuteSetting(cr, "100", 1, now - 1000);
        ChatProviderManager.setChatMuteSetting(cr, "200", 2, now + 3600000);

        // A new message reloads the list, and that load is when an expired mute is cleared.
        arrive(message("200", "+200", 3000L, "three"));
        waitFor(() -> ChatProviderManager.getChatMuteSetting(cr, "100") == 0);
        // The expired mute is reset to 0 along with its end time, while the running one keeps its
        // value of 2.
        assertEquals(0L, ChatProviderManager.getChatMuteTimeSetting(cr, "100"));
        assertEquals(2, ChatProviderManager.getChatMuteSetting(cr, "200"));
    }
}
