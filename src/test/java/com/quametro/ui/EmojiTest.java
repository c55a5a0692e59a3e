package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.ui.list.Emoji;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Emojis in a message are drawn as the app's images: in the quick-reply popup's message and in the reply box. */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    private static final String BEAR = new String(Character.toChars(0x1F43B));
    private static final String ROSE = new String(Character.toChars(0x1F339));
    private static final String AU_FLAG = new String(Character.toChars(0x1F1E6)) + new String(Character.toChars(0x1F1FA));
    private static final String GRIN = new String(Character.toChars(0x1F601)); // no image in the app

    private static ImageSpan[] spans(CharSequence text) {
        return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
    }

    @Test
    public void messageAndReplyShowEmojiImages() {
        Application app = RuntimeEnvironment.getApplication();
        // As FcmNotificationService.showFastReply opens it for an incoming message.
        Intent intent = new Intent(app, QuickReplyActivity.class).putExtra("userid", "15550101")
                .putExtra("chatid", "15550101").putExtra("message", "bob: hi " + BEAR);
        QuickReplyActivity popup = Robolectric.buildActivity(QuickReplyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        CharSequence shown = ((TextView) popup.findViewById(R.id.message)).getText();
        ImageSpan[] inMessage = spans(shown);
        assertEquals(1, inMessage.length);
        assertEquals("bob: hi ".length(), ((Spanned) shown).getSpanStart(inMessage[0]));
        assertEquals(shown.length(), ((Spanned) shown).getSpanEnd(inMessage[0]));

        EditText reply = popup.editMessage.getMessageEditText();
        reply.append("ok " + ROSE);
        assertEquals(1, spans(reply.getText()).length);
        assertEquals("ok ", reply.getText().toString().substring(0, reply.getText().getSpanStart(spans(reply.getText())[0])));
    }

    @Test
    public void emojiRules() {
        Application app = RuntimeEnvironment.getApplication();
        // A flag is one image over both of its letters; an emoji the app has no image for stays text.
        CharSequence flag = Emoji.emojify(app, AU_FLAG + GRIN);
        assertEquals(1, spans(flag).length);
        assertEquals(AU_FLAG.length(), ((Spanned) flag).getSpanEnd(spans(flag)[0]));
        assertTrue(Emoji.isEmojiCharacter(app, " " + AU_FLAG + " "));
        assertFalse(Emoji.isEmojiCharacter(app, BEAR + BEAR));

        // The recent list keeps each emoji once, newest first.
        Emoji.setRecentEmoji(app, BEAR + ":1");
        Emoji.setRecentEmoji(app, ROSE + ":2");
        Emoji.setRecentEmoji(app, BEAR + ":1");
        assertEquals(java.util.Arrays.asList(BEAR + ":1", ROSE + ":2"), Emoji.getRecentEmojis(app));
    }
}
