/*
 * Checks end to end that a typing notice from a phone-book friend shows up as the open chat
 * screen's status text. The user and the friend are created on the replacement servers, and the
 * user's address book, which holds the friend's number, is sent to the server's import. The friend
 * logs in as a plain Smack client that records every message it gets. The app then logs in through
 * JabberLayer, waits for the friend to appear online and sends a text from ChatActivity. The
 * friend answers that text with a composing event, which must become the chat's status.
 */
package com.quametro.jabber;

import static com.quametro.ReplacementServers.command;
import static com.quametro.platform.PhoneBookFriendsTest.user;
import static com.quametro.platform.PhoneBookFriendsTest.waitFor;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.ChatActivity;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A friend from the phone book (made by the server's import) is online in the roster, so their typing shows on the chat. */
@RunWith(RobolectricTestRunner.class)
public class FriendTypingTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void aFriendsTypingShowsOnTheChat() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Gives each run its own numbers. nanoTime mod 1000000, times 10, is a multiple of ten up
        // to 9999990, so n ends in 0 and n+1 and n+2 are free for the user and the friend; e.g. a
        // remainder of 123456 gives n = 5561234560.
        long n = 5560000000L + System.nanoTime() % 1000000L * 10;
        String udid = "0123456789abcdef";
        // The same udid is stored under the ANDROID_ID key, used to make the user, and sent with
        // the import command.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, udid);
        JSONObject me = user(String.valueOf(n + 1), udid), friend = user(String.valueOf(n + 2), "u");
        String friendId = friend.getString("id");
        // A phone-book entry is the Base64 name and a newline, then the friend's number as a zero
        // followed by 13 lowercase hex digits.
        String book = Base64.encodeToString("Friend".getBytes(), Base64.NO_WRAP) + "\n" + String.format("0%013x", n + 2);
        command(me, udid, "cmd=import&abook=" + java.net.URLEncoder.encode(book, "UTF-8"));

        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(friendId, friend.getString("pass")).setXmppDomain("chat.example")
                .setHost("localhost").setPort(5222).build());
        // Smack's listener thread adds messages while the test thread polls the list, so it must
        // be a thread-safe list.
        List<Message> got = new CopyOnWriteArrayList<>();
        // Every chat opened with the peer gets a listener, so the user's first text is caught
        // whichever chat Smack creates for it.
        ChatManager.getInstanceFor(peer).addChatListener((chat, local) -> chat.addMessageListener((c, m) -> got.add(m)));
        peer.connect().login();

        User user = User.get();
        user.setId(me.getString("id"));
        user.setPhone(me.getString("id"));
        user.setPass(me.getString("pass"));
        user.setPin(me.getString("pin"));
        UserManager.save(app, user);
        // A contact sync ran a moment ago: the login takes the friends from the roster at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last-sync", System.currentTimeMillis()).commit();
        YabbManager.getInstance().init(app);
        JabberLayer.getInstance().login(app, user.getId(), user.getPass());
        // Only after the friend's presence arrives from the roster is the chat opened and the text
        // sent.
        waitFor(() -> JabberLayer.getInstance().isUserOnline(friendId + "@chat.example"));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat-id", friendId)).setup().get();
        ((EditText) chat.findViewById(R.id.edit_message)).setText("are you there?");
        chat.findViewById(R.id.button_send).performClick();
        waitFor(() -> !got.isEmpty());
        // The composing event is addressed to the sender of the first message and carries that
        // message's stanza id, which the event refers back to.
        MessageEventManager.getInstanceFor(peer).sendComposingNotification(got.get(0).getFrom(), got.get(0).getStanzaId());
        // The expected status is the "is typing" string with a leading space.
        String typing = " " + app.getString(R.string.string_is_typing);
        waitFor(() -> typing.equals(chat.statusText)); // the status text that the subtitle blinks
        peer.disconnect();
        // JabberLayer is a shared singleton, so it is disconnected here to leave no open session
        // behind.
        JabberLayer.getInstance().disconnect(null);
    }
}
