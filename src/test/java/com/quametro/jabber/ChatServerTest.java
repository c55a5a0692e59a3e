/*
 * Runs a chat through a local prosody server. Class setup notes whether the server was already
 * running, starts it and adds two accounts, and before each test the shared JabberLayer's previous
 * connection must be closed. The first test logs the app user in through JabberLayer and sends
 * from ChatActivity; a plain Smack peer receives the text, sends a delivered notification and
 * replies. await, which idles the main looper between tries, then waits for the message's stored
 * status and for the stored reply. The second test logs in with a wrong password and expects the
 * error in a local broadcast.
 */
package com.quametro.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.ui.ChatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A chat through the XMPP server (prosody, started by stubs/xmpp/start.sh): the app's user logs in
// through JabberLayer and sends a text with ChatActivity's send button; a second user on a
// plain Smack connection gets it, confirms delivery as the app's peers do, and answers.
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {

    // Left running when it ran already (started for the whole run by stubs/servers.sh).
    private static boolean started;

    @BeforeClass
    public static void startServer() throws Exception {
        // kill -0 on the saved pid exits 0 only if that process is alive; otherwise this class
        // counts as the one that started the server.
        started = new ProcessBuilder("sh", "-c", "kill -0 $(cat target/servers/xmpp/prosody.run.pid) 2>/dev/null")
                .start().waitFor() != 0;
        // Runs whether or not the server was up; the account scripts follow either way.
        run("stubs/xmpp/start.sh");
        run("stubs/xmpp/adduser.sh", "70001", "secret-a");
        run("stubs/xmpp/adduser.sh", "70002", "secret-b");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (started) run("stubs/xmpp/stop.sh");
    }

    // JabberLayer is one per process: wait until the previous test's connection is gone.
    @Before
    public void previousConnectionClosed() throws Exception {
        // Gives null while JabberLayer is still connected, so await retries.
        await(() -> JabberLayer.getInstance().isConnected() ? null : true);
    }

    private static void run(String... command) throws Exception {
        // A non-zero exit fails with the command line as the message.
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Up to 200 tries 100 ms apart, about 20 seconds. The main looper is idled before each try so
     * posted work can produce the value, and null comes back on timeout.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(100);
        }
        return null;
    }

    private static String column(ContentResolver resolver, String column, String selection, String... args) {
        try (Cursor c = resolver.query(ChatContract.Messages.CONTENT_URI, new String[] {column}, selection, args, null)) {
            // Only the first matching message row is read; no row gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void textGoesOutIsDeliveredAndTheAnswerIsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        User me = User.get();
        me.setId("70001");
        me.setPhone("+70001");
        me.setPass("secret-a");
        me.setPin("1234");
        UserManager.save(app, me);
        YabbManager.getInstance().init(app);

        // The peer logs in as the second account on the local server's client port, outside
        // JabberLayer.
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("70002", "secret-b").setXmppDomain("chat.example")
                .setHost("localhost").setPort(5222).build());
        List<Message> got = new CopyOnWriteArrayList<>();
        ChatManager.getInstanceFor(peer).addChatListener((chat, local) -> chat.addMessageListener((c, message) -> {
            // Messages with no body are ignored, so the peer answers only texts.
            if (message.getBody() == null) return;
            got.add(message);
            try {
                // The delivered notification names the received stanza id, which lets the app mark
                // its own message delivered.
                MessageEventManager.getInstanceFor(peer).sendDeliveredNotification(message.getFrom(), message.getStanzaId());
                // with a stanza id, as the app's own messages carry one (its receipts refer to it)
                c.sendMessage(peer.getStanzaFactory().buildMessageStanza().setBody("fine, and you?").build());
            } catch (Exception e) {
                // The listener cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        }));
        peer.connect().login();

        JabberLayer jabber = JabberLayer.getInstance();
        jabber.login(app, me.getId(), me.getPass());
        String token = await(jabber::getToken);
        // The token JabberLayer got must match the one the server wrote for this user, trimmed of
        // the trailing newline.
        assertEquals(token, new String(Files.readAllBytes(new File("target/servers/xmpp/data/tokens/70001").toPath()),
                StandardCharsets.UTF_8).trim());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat-id", "70002")).setup().get();
        ((EditText) chat.findViewById(R.id.edit_message)).setText("how are you?");
        chat.findViewById(R.id.button_send).performClick();
        // The send stores the message right away; its messageid is the key for watching its
        // status.
        String key = column(resolver, "messageid", "body=?", "how are you?");

        // Waits for the stored status to become 2, the value expected once the peer's delivered
        // notification is handled.
        assertEquals("2", await(() -> "2".equals(column(resolver, "status", "messageid=?", key)) ? "2" : null));
        // The peer's listener filled this list.
        assertEquals("how are you?", got.get(0).getBody());
        assertEquals("70001@chat.example", got.get(0).getFrom().asBareJid().toString());
        // The reply is stored as incoming under the peer's id as chatid.
        String answer = await(() -> column(resolver, "chatid", "body=? AND incoming=1", "fine, and you?"));
        assertEquals("70002", answer);
        peer.disconnect();
    }

    @Test
    public void aRefusedPasswordIsReportedAsALoginError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JabberLayer jabber = JabberLayer.getInstance();
        List<String> errors = new CopyOnWriteArrayList<>();
        // Registered before login so the error broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("error"));
            }
        }, new IntentFilter("com.quametro.JABBER_LOGIN"));

        jabber.login(app, "70001", "not-the-password");

        String error = await(() -> errors.isEmpty() ? null : errors.get(0));
        // The refusal must mention the not-authorized condition; the full text is the failure
        // message.
        assertTrue(error, error.contains("not-authorized"));
        assertFalse(jabber.isActive());
        // Disconnecting lets the next test's wait for a closed connection end.
        jabber.disconnect(null);
    }
}
