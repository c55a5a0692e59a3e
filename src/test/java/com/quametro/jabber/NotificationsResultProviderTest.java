/*
 * Checks that a notifications push parsed through NotificationsResultProvider becomes a
 * NotificationsIQ, that its count is stored in NotificationManager and that exactly one local
 * broadcast goes out. The receiver is registered before parsing, so the broadcast cannot be
 * missed. Parsing is all it takes: the provider itself does the storing and the announcing.
 */
package com.quametro.jabber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.quametro.manager.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The server pushes the unread notification count; the provider stores it and tells the UI.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsResultProviderTest {

    @Test
    public void countPushIsStoredAndAnnounced() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.quametro.UpdateUnreadNotifCount"));
        // The provider is given the context because it writes the count and sends the broadcast
        // while parsing.
        ProviderManager.addIQProvider("query", "jabber:iq:notifications", new NotificationsResultProvider(context));

        Stanza push = PacketParserUtils.parseStanza("<iq xmlns='jabber:client' type='set' id='n1' from='chat.example'>"
                + "<query xmlns='jabber:iq:notifications' count='3'/></iq>");
        // LocalBroadcastManager delivers through the main looper, so without idling it the
        // receiver would still have nothing.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(NotificationsIQ.class, push.getClass());
        assertEquals(3, NotificationManager.getInstance(context).getUnreadNotificationCount());
        // One push gives exactly one broadcast.
        assertEquals(1, received.size());
    }
}
