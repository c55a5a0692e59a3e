/*
 * Drives the chat screen's attach buttons end to end and checks what lands in the messages content
 * provider: a place picked from the places search, a video picked from the video search, and a
 * sticker from the bundled pack. It also checks where taps on a received message lead. @Before
 * saves a signed-in user and opens a chat with peer 70102. Each picker is started for a result and
 * run from the captured intent, and its result is fed back to the chat. Stored rows are read with
 * column and polled through await until the asynchronous send has written them.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.StickerManager;
import com.quametro.providers.ChatContract;
import com.quametro.ui.list.MessageListItem;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * What the chat screen's buttons send: a place from the places search, a YouTube video from its search (hosts mapped to the
 * servers' replacement), a sticker of the bundled pack; and where a received message's avatar leads.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    private Application app;
    /**
     * The chat opened before each test; tests that need a received message build a second one with
     * received.
     */
    private ChatActivity chat;

    @Before
    public void openChat() {
        app = RuntimeEnvironment.getApplication();
        StickerManager.sInstance = null; // a fresh process: no manager holding an earlier test's files
        User me = User.get();
        me.setId("70101");
        me.setPhone("+70101");
        me.setPass("secret");
        UserManager.save(app, me);
        // The location permissions are granted before the chat is built, so the places flow runs
        // as it would for a user who allowed location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chat-id", "70102")).setup().get();
    }

    /** The screen the button started for a result, run to its result, which goes back to the chat. */
    private <T extends Activity> T started(Class<T> type) {
        // Takes the chat's next start-for-result; the component check fails early if the button
        // opened a different screen.
        ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    private void returnToChat(Activity screen, int requestCode) throws InterruptedException {
        // await is used throughout as a poll that ends on the first non-null value, so mapping
        // false to null makes it wait until the screen finishes.
        await(() -> screen.isFinishing() ? true : null);
        Intent result = shadowOf(screen).getResultIntent();
        // receiveResult hands the chat the screen's own result code and result intent, as
        // onActivityResult would receive them.
        shadowOf(chat).receiveResult(new Intent(chat, screen.getClass()), shadowOf(screen).getResultCode(), result);
    }

    private String column(String column, String selection) {
        // Returns one column of the first matching row, or null when there is none, so an await
        // around it keeps polling until the message is stored; try-with-resources closes the
        // cursor on every poll.
        try (Cursor c = app.getContentResolver().query(ChatContract.Messages.CONTENT_URI, new String[] {column}, selection, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A message of that type from the peer (+70102) stored in the chat, and the chat opened anew. */
    private ChatActivity received(int type, String key, String body, String mediaurl) {
        // incoming=1 together with the peer's chat id and phone make this a received message in
        // the same chat; messageid and message_key both hold the key, so the row can be found by
        // it later.
        ContentValues in = new ContentValues();
        in.put("type", type);
        in.put("incoming", 1);
        in.put("status", 1);
        in.put("chatid", "70102");
        in.put("phone", "+70102");
        in.put("messageid", key);
        in.put("message_key", key);
        in.put("timestamp", System.currentTimeMillis());
        in.put("body", body);
        in.put("mediaurl", mediaurl);
        app.getContentResolver().insert(ChatContract.Messages.CONTENT_URI, in);
        // A new ChatActivity is built so that the stored message is loaded from the provider.
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chat-id", "70102")).setup().get();
    }

    @Test
    public void aPlaceFoundIsSentAndAReceivedLocationOpensMapsAtItsLatLng() throws Exception {
        chat.findViewById(R.id.gallery_location).performClick();
        ViewLocationActivity places = started(ViewLocationActivity.class);
        // Searching the places screen, waiting until the search is done and more than two results
        // are listed, and clicking position 2 picks a found place; the screen then finishes with
        // it as its result.
        places.mEditSearch.setText("zoo cafe");
        places.mEditSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> !places.isSearching && places.listAdapter.getCount() > 2 ? true : null);
        places.listviewSearchItems.performItemClick(null, 2, 2);
        returnToChat(places, 8);

        String sent = await(() -> column("mediaurl", "type=3 AND incoming=0 AND chatid='70102'"));
        // A sent location is stored as type 3, with a mediaurl that starts with the place's
        // latitude and longitude to six decimals and continues with more comma-separated fields.
        assertTrue(sent, sent.startsWith("52.507000,13.332400,"));

        // The same location comes back from the peer.
        ChatActivity again = received(3, "in-1", "Zoo Cafe", sent);
        // Polls the new chat's adapter until a row whose column 1 holds the key "in-1" appears,
        // and returns that row's position.
        int row = await(() -> {
            for (int i = 0; again.mf.adapter != null && i < again.mf.adapter.getCount(); i++) {
                Cursor c = (Cursor) again.mf.adapter.getItem(i);
                if ("in-1".equals(c.getString(1))) return i;
            }
            return null;
        });
        // getView builds the row as a MessageListItem; tapping its image must open a maps link
        // whose destination is the latitude,longitude part of the stored mediaurl.
        MessageListItem item = (MessageListItem) again.mf.adapter.getView(row, null, again.mf.getListView());
        item.image.performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("https://maps.google.com/maps?daddr=52.507000,13.332400", maps.getDataString());
    }

    @Test
    public void aVideoFoundBySearchIsSent() throws Exception {
        chat.findViewById(R.id.gallery_youtube).performClick();
        SendYoutubeActivity search = started(SendYoutubeActivity.class);
        // The search screen's views are reached by position: the first child of the content root
        // is the search field and the second is the result list.
        ViewGroup root = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        EditText words = (EditText) root.getChildAt(0);
        words.setText("cat");
        words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> search.mAdapter.getCount() > 0 ? true : null);
        // The search must return exactly these two titles, in this order.
        assertEquals(Arrays.asList("Cat naps in the sun", "Cat and dog play in the park"),
                Arrays.asList(search.mAdapter.getItem(0), search.mAdapter.getItem(1)));
        assertEquals(2, search.mAdapter.getCount());

        ((ListView) root.getChildAt(1)).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult next = shadowOf(search).getNextStartedActivityForResult();
        CheckYoutubeActivity check = Robolectric.buildActivity(CheckYoutubeActivity.class, next.intent).setup().get();
        check.findViewById(R.id.youtube_send_button).performClick();
        shadowOf(search).receiveResult(next.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        returnToChat(search, 9);

        // The sent video is stored as type 5, with the title as body and a mediaurl of the form
        // "videoId,thumbnailUrl".
        assertEquals("Mv2dL8sJq6U,https://img.youtube.com/vi/Mv2dL8sJq6U/default.jpg",
                await(() -> column("mediaurl", "type=5 AND body='Cat and dog play in the park' AND chatid='70102'")));
    }

    @Test
    public void theBundledPacksStickerIsSentFromItsPaneButton() throws Exception {
        // The chat opened first fetched the pack list and unpacked the bundled pack; the pane of a chat opened next shows it.
        File pack = new File(app.getFilesDir(), "STICKERPACK_LIVE/ChillyBear");
        // The pack counts as ready once its folder holds nine files and the sticker manager lists
        // at least one saved pack.
        await(() -> pack.list() != null && pack.list().length == 9 && StickerManager.getInstance(app).getSavedStickPacks().size() > 0 ? true : null);
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chat-id", "70102")).setup().get();
        // The sticker pane opens from the attach pane's sticker button, and shows a moment later (once the keyboard is gone).
        again.findViewById(R.id.button_paste_image).performClick();
        again.findViewById(R.id.gallery_sticker).performClick();
        // 200 ms of looper time lets the delayed showing of the sticker pane run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The pack's tab is found by its tag, the pack name; idling then fills the pager with that
        // pack, and the second sticker is picked before send.
        again.editMessageFragment.linearlayout_sticker.findViewWithTag("ChillyBear").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.editMessageFragment.stickerViewPager.findViewById(R.id.stickerview_2).performClick();
        again.findViewById(R.id.button_send).performClick();

        // A sticker is sent as a text body of the form <pack-number>, here "<ChillyBear-2>" for
        // stickerview_2.
        assertEquals("<ChillyBear-2>", await(() -> column("body", "body LIKE '<ChillyBear%' AND chatid='70102'")));
    }

    @Test
    public void aTapOnTheSendersAvatarOpensTheirProfileOnceAndATouchThatScrollsOpensNothing() throws Exception {
        ChatActivity again = received(0, "in-2", "Hello", null);
        ListView list = again.mf.getListView();
        // Unlike the adapter poll above, this waits until the list has laid out a real
        // MessageListItem child for "in-2", because touch events need a measured view with a
        // width.
        MessageListItem item = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof MessageListItem && "in-2".equals(((MessageListItem) row).getMessageKey())) return (MessageListItem) row;
            }
            return null;
        });
        // Clears the starts queued while the chat opened, so the checks below see only what the
        // touches start.
        shadowOf(app).clearNextStartedActivities();

        // A finger put down on the avatar (a circle: its middle) that moves on is taken by the list as a scroll.
        float c = item.avatar.getWidth() / 2f;
        item.avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c, c, 0));
        // ACTION_CANCEL is what a view receives when its parent takes the gesture over as a
        // scroll, so nothing may start.
        item.avatar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, c, c + 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        item.avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c, c, 0));
        // A down and an up at the same point make a tap; it must start the profile of peer 70102,
        // and the last null check shows that exactly one start was queued.
        item.avatar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, c, c, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("70102", profile.getStringExtra("userID"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
