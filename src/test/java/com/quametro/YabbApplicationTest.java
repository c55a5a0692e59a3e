/*
 * Runs the app under Robolectric and checks two reactions of the running application. A local
 * JABBER_LOGIN broadcast must lead to SyncContactsService being started. A message row inserted
 * through the content provider must raise YabbManager's incoming count to exactly one. Each test
 * idles the main looper before asserting, so posted work has run.
 */
package com.quametro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.services.SyncContactsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What YabbApplication.onCreate sets going: its login receiver and its new-message observer. */
@RunWith(RobolectricTestRunner.class)
public class YabbApplicationTest {

    @Test
    public void successfulJabberLoginStartsContactSync() {
        // AsyncTask work then runs at once on the calling thread, so anything the receiver starts
        // that way is done before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("com.quametro.JABBER_LOGIN"));
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedService gives null when nothing was started, and getComponent then throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncContactsService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void incomingMessageInsertedThroughProviderIsCountedByObserver() {
        // YabbManager is a shared singleton, so the count is reset to make the expected 1 count
        // only this insert.
        YabbManager.getInstance().setIncomingMsgCount(0);
        ContentValues v = new ContentValues();
        v.put("messageid", "m1");
        v.put("chatid", "u1");
        v.put("body", "hello");
        // Marks the row as incoming, the kind the observer counts.
        v.put("incoming", 1);
        v.put("type", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChatContract.Messages.CONTENT_URI, v);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, YabbManager.getInstance().incomingMsgCount());
    }
}
