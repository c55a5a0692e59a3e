/*
 * Runs a group chat end to end against the XMPP server that ReplacementServers provides. Two
 * accounts are added once for the class; the app logs in as the first, and the second connects as
 * a plain Smack client that joins any room it is invited to and records the message bodies. The
 * group is created through MultiChatActivity, a message from the peer must land in the Messages
 * table under the room's id, and a reply sent from ChatActivity must reach the peer. Then
 * ChatSettingsActivity toggles the room's public setting and hands ownership to the peer, and both
 * changes are checked on the server.
 */
package com.quametro.jabber;

import static com.quametro.ReplacementServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.ChatSettingsActivity;
import com.quametro.ui.MultiChatActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// A group made in MultiChatActivity on the XMPP server: the invited friend (a plain Smack user)
// joins, texts go both ways, and the creator runs the group from ChatSettingsActivity.
@RunWith(RobolectricTestRunner.class)
public class GroupChatServerTest {

    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @BeforeClass
    public static void users() throws Exception {
        // Each account is made by the stub server's adduser script with an id and a password. A
        // nonzero exit code fails the whole class before any test runs.
        for (String[] user : new String[][] {{"70011", "secret-a"}, {"70012", "secret-b"}}) {
            assertEquals(0, new ProcessBuilder("stubs/xmpp/adduser.sh", user[0], user[1]).inheritIO().start().waitFor());
        }
    }


    @Test
    public void groupIsJoinedTextsGoBothWaysAndTheCreatorRunsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        User me = User.get();
        me.setId("70011");
        me.setPhone("+70011");
        me.setPass("secret-a");
        me.setPin("1234");
        UserManager.save(app, me);
        YabbManager.getInstance().init(app);
        // The friend is written straight into the friends table, so MultiChatActivity can list
        // them without a contact sync.
        ContentValues friend = new ContentValues();
        friend.put("userid", "70012");
        friend.put("display_name", "Bea");
        friend.put("phone", "+70012");
        friend.put("friend", 1);
        app.getContentResolver().insert(ChatContract.Friends.CONTENT_URI, friend);

        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("70012", "secret-b").setXmppDomain("chat.example")
                .setHost("localhost").setPort(5222).build());
        List<MultiUserChat> rooms = new CopyOnWriteArrayList<>();
        List<String> got = new CopyOnWriteArrayList<>();
        // The listener runs on a Smack thread, where checked exceptions cannot be thrown, so they
        // are wrapped. The message listener is added before joining so that nothing sent at join
        // time is missed. The room is published to the test only after the join has succeeded.
        MultiUserChatManager.getInstanceFor(peer).addInvitationListener((conn, room, inviter, reason, password, message, invite) -> {
            try {
                room.addMessageListener(m -> got.add(m.getBody()));
                room.join(Resourcepart.from("70012"));
                rooms.add(room);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        peer.connect().login();
        JabberLayer jabber = JabberLayer.getInstance();
        jabber.login(app, me.getId(), me.getPass());
        // The login's token arriving is taken as the sign that the app's session is ready.
        assertNotNull(await(jabber::getToken));

        // New group: tick the friend, then "Create".
        MultiChatActivity create = Robolectric.buildActivity(MultiChatActivity.class).setup().get();
        ListView friends = create.listFragment.list;
        // A false condition is mapped to null because await's result is checked with
        // assertNotNull.
        assertNotNull(await(() -> friends.getAdapter().getCount() > 0 ? true : null));
        // Position 0 is the one friend inserted above; the click ticks them for the group.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, friends.getAdapter().getItemId(0));
        shadowOf(create).clickMenuItem(1);
        MultiUserChat room = await(() -> rooms.isEmpty() ? null : rooms.get(0));
        assertNotNull("the friend joined", room);
        String roomId = room.getRoom().toString();

        room.sendMessage("hello all");
        // The peer's text must be stored as an incoming row whose chatid is the room's full
        // address.
        String chat = await(() -> column(app, "chatid", "body=? AND incoming=1", "hello all"));
        assertEquals(roomId, chat);
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat-id", roomId)).setup().get();
        ((EditText) chatScreen.findViewById(R.id.edit_message)).setText("hi Bea");
        chatScreen.findViewById(R.id.button_send).performClick();
        assertNotNull(await(() -> got.contains("hi Bea") ? true : null));

        ChatSettingsActivity settings = Robolectric.buildActivity(ChatSettingsActivity.class,
                new Intent(app, ChatSettingsActivity.class).putExtra("chatid", roomId)).setup().get();
        // isGroupPublic stays -1 until the room's settings have loaded, so the test waits for both
        // admin status and a real public value.
        assertNotNull("admin", await(() -> settings.isMeAdmin && settings.isGroupPublic != -1 ? true : null));
        // The two members are the creator and the invited friend.
        assertEquals(2, settings.adapter.getCount());
        boolean wasPublic = settings.isGroupPublic == 1;
        settings.buttonChangePublic.performClick();
        // One click flips the setting, so afterwards the room's members-only flag equals the old
        // public flag: e.g. a public room (wasPublic true) becomes members-only (true).
        assertEquals(wasPublic, MultiUserChatManager.getInstanceFor(peer).getRoomInfo(room.getRoom()).isMembersOnly());

        settings.buttonChangeAdmin.performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The dialog's choices follow the adapter's phone order, so the friend's index among the
        // phones is also their row in the dialog.
        int bea = settings.adapter.getPhones().indexOf("+70012");
        choices.performItemClick(choices.getAdapter().getView(bea, null, choices), bea, bea);
        assertNotNull("admin handed over", await(() -> "70012".equals(settings.adminId) ? true : null));
        // The server's owner list confirms the handover, not only the screen's adminId.
        assertTrue(room.getOwners().stream().anyMatch(o -> o.getJid().toString().equals("70012@chat.example")));
        peer.disconnect();
    }

    /**
     * Returns the requested column of the first matching message row, or null when there is none,
     * so await keeps polling until the row exists.
     */
    private static String column(Context app, String column, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(ChatContract.Messages.CONTENT_URI, new String[] {column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
