package com.quametro.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;

import com.quametro.manager.YabbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Whisper (self-destructing) messages: the time bomb's one-second timer deletes a message once its countdown, started on delivery, runs out. */
@RunWith(RobolectricTestRunner.class)
public class TimeBombTest {

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // As every screen does on creation (CommonActionBarActivity): the managers start with the app's context.
        YabbManager.getInstance().init(app);
    }

    private boolean exists(String key) {
        try (Cursor c = cr.query(ChatContract.Messages.CONTENT_URI, null, "message_key=?", new String[] {key}, null)) {
            return c.getCount() > 0;
        }
    }

    /** A whisper message sent from the chat screen in whisper mode (ChatBaseActivity: row, then timeout). */
    private String sendWhisper(String chatId, String text, int seconds) {
        String key = ChatProviderManager.addOutgoingMessage(cr, chatId, text);
        TimeBombManager.getInstance(app).setMessageTimeout(key, seconds, app);
        return key;
    }

    @Test
    public void deliveredWhisperMessageIsDeletedWhenItsTimeRunsOut() {
        String seen = sendWhisper("100", "gone soon", 1);
        String unseen = sendWhisper("100", "not read yet", 1);
        TimeBombManager bombs = TimeBombManager.getInstance(app);
        assertTrue(bombs.isWhisper(seen));
        assertFalse(bombs.isStarted(seen));

        // The partner's "displayed" receipt.
        ChatProviderManager.finallyDeliverMessages(app, new String[] {seen});
        assertTrue(bombs.isStarted(seen));

        long start = System.currentTimeMillis();
        while (exists(seen)) {
            assertTrue("not deleted in time", System.currentTimeMillis() - start < 8000);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        assertTrue("deleted before its second ran out", System.currentTimeMillis() - start >= 1000);
        assertTrue(bombs.isDeleted(seen));
        // A countdown never started keeps its message and its time.
        assertTrue(exists(unseen));
        assertEquals(1, bombs.getWhisperTimeout(unseen));
        // A spent bomb is not armed again.
        bombs.setMessageTimeout(seen, 5, app);
        assertEquals(0, bombs.getWhisperTimeout(seen));
    }

    @Test
    public void armedBombsSurviveARestart() {
        String key = sendWhisper("100", "later", 7);
        // The next process start: a new manager loads the saved bombs (YabbManager.init).
        TimeBombManager restarted = new TimeBombManager(app);
        restarted.enterBackground();
        restarted.load(app);
        assertEquals(7, restarted.getWhisperTimeout(key));
        assertFalse(restarted.isStarted(key));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
