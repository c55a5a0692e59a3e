/*
 * Feeds a chat push through the app's two services in order while the quick-reply popup for that
 * chat is open. FcmMessagingService.onMessageReceived takes the RemoteMessage and starts a
 * service; that intent is read back from the shadow application and handed to
 * FcmNotificationService.onHandleIntent. The chat row is inserted and the popup created first, so
 * the push finds an open screen for that chat. Idling the main looper then runs the posted UI work
 * before the popup's message view is checked.
 */
package com.quametro.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.quametro.R;
import com.quametro.providers.ChatContract;
import com.quametro.ui.QuickReplyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A chat push while the app is in front goes to the screen, not to a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushInFrontTest {

    @Test
    public void aChatPushWhileTheQuickReplyPopupIsInFrontShowsInIt() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues chat = new ContentValues(); // the chat with bob, as the chat layer keeps it
        chat.put("_id", "15550101");
        chat.put("phones", "+15550101");
        // The chat row must exist before the push arrives; its _id is the local part of the push's
        // chatid.
        app.getContentResolver().insert(ChatContract.Chats.CONTENT_URI, chat);
        // The quick-reply popup is in front, as FcmNotificationService.showFastReply opened it for a first message.
        Intent intent = new Intent(app, QuickReplyActivity.class).putExtra("userid", "15550101")
                .putExtra("chatid", "15550101").putExtra("message", "bob: hi");
        QuickReplyActivity popup = Robolectric.buildActivity(QuickReplyActivity.class, intent).setup().get();

        Map<String, String> data = new HashMap<>();
        data.put("chatid", "15550101@chat.example");
        // The text travels Base64-encoded without line breaks, and the popup is expected to show
        // it decoded.
        data.put("message", Base64.encodeToString("bob: still there?".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        RemoteMessage push = new RemoteMessage.Builder("15550101@fcm.googleapis.com").setCollapseKey("ping").setData(data).build();
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(push);
        // The intent the messaging service started; if it started none this is null and the next
        // line fails.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FcmNotificationService.class, started).create().get().onHandleIntent(started);
        // Runs UI updates posted to the main thread, so the popup's text is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("bob: still there?", ((TextView) popup.findViewById(R.id.message)).getText().toString());
    }
}
