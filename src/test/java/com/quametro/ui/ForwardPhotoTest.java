/*
 * Tests forwarding a photo end to end against the replacement servers and a real XMPP server. The
 * app user is created by script and logged in through JabberLayer. Two peers connect with plain
 * Smack, write to that user and fetch their file-server tokens. A sent photo message is inserted
 * into the chat provider and forwarded from ViewMediaActivity through ForwardActivity to both
 * chats. The queued MediaUploadService is then run by hand. Finally the test finds the single file
 * stored since the test began, and each peer fetches the file and its thumbnail with Basic auth
 * until the server returns 200.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.jabber.TokenIQ;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.services.MediaUploadService;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** A photo forwarded from the media viewer to two chats is uploaded once, and both peers may fetch it and its thumbnail from the file server. */
@RunWith(RobolectricTestRunner.class)
public class ForwardPhotoTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    private static void run(String... command) throws Exception {
        // Runs an external command with the test's standard streams and fails unless it exits with
        // 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A peer on a plain Smack connection that has written to the app's user and holds its file server token. */
    private static String peerToken(String id) throws Exception {
        // The peer's XMPP account, with password "pw-" plus the id, as the login below uses.
        run("stubs/xmpp/adduser.sh", id, "pw-" + id);
        // Connects to the local server on port 5222 under the chat.example domain that the app
        // user's JID also uses.
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(id, "pw-" + id).setXmppDomain("chat.example").setHost("localhost").setPort(5222).build());
        peer.connect().login();
        // with a stanza id, as the app's own messages carry one
        ChatManager.getInstanceFor(peer).createChat(JidCreate.entityBareFrom("70401@chat.example"))
                .sendMessage(peer.getStanzaFactory().buildMessageStanza().setBody("hi from " + id).build());
        // Asks the server for a file-server token; the server writes it to a file named after the
        // peer.
        peer.sendStanza(new TokenIQ());
        File token = new File("target/servers/xmpp/data/tokens/" + id);
        // await polls until the token file exists.
        await(() -> token.isFile() ? true : null);
        // The token is the first line of that file, trimmed.
        return Files.readAllLines(token.toPath()).get(0).trim();
    }

    /**
     * Builds Basic auth from "user:token", UTF-8 encoded and Base64 encoded, and returns only the
     * HTTP status. No body is read.
     */
    private static int fetch(String url, String user, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8)));
        return c.getResponseCode();
    }

    @Test
    public void bothPeersMayFetchThePhotoAndItsThumbnail() throws Exception {
        // Start time minus one second; only files modified at or after it count as this upload.
        long started = System.currentTimeMillis() - 1000;
        // The app user's XMPP account, with the same id and password set on the User below.
        run("stubs/xmpp/adduser.sh", "70401", "secret-f");
        Application app = RuntimeEnvironment.getApplication();
        User me = User.get();
        me.setId("70401");
        me.setPhone("+70401");
        me.setPass("secret-f");
        UserManager.save(app, me);
        YabbManager.getInstance().init(app);
        JabberLayer jabber = JabberLayer.getInstance();
        jabber.login(app, me.getId(), me.getPass());
        // Waits until the connection is active and holds a token, before any peer writes.
        await(() -> jabber.isActive() && jabber.getToken() != null ? true : null);
        // Indexes match the peers: tokens[0] is 70402 and tokens[1] is 70403, as the fetch loop
        // builds them.
        String[] tokens = {peerToken("70402"), peerToken("70403")};

        // A photo kept in the chat with the first peer.
        File photo = new File(MediaStorage.getInstance().getMediaPath("photo-70401.jpg"));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 64x48 bitmap as a JPEG, so the upload has a real image file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put("type", 1);
        v.put("incoming", 0);
        v.put("status", 2);
        // The chat id and message id here are what ViewMediaActivity is opened with below, and
        // mediaurl names the file just written.
        v.put("chatid", "70402");
        v.put("messageid", "photo-1");
        v.put("message_key", "photo-1");
        v.put("timestamp", System.currentTimeMillis());
        v.put("body", "");
        v.put("mediaurl", "photo-70401.jpg");
        app.getContentResolver().insert(ChatContract.Messages.CONTENT_URI, v);

        // Both peers' messages are in before the forward screen lists their chats.
        await(() -> {
            try (Cursor c = app.getContentResolver().query(ChatContract.Messages.CONTENT_URI, null, "body LIKE 'hi from %'", null, null)) {
                // Exactly two peer messages must be stored, so the forward list contains both
                // peers' chats.
                return c.getCount() == 2 ? true : null;
            }
        });
        ViewMediaActivity viewer = Robolectric.buildActivity(ViewMediaActivity.class,
                new Intent(app, ViewMediaActivity.class).putExtra("message-id", "photo-1").putExtra("chat-id", "70402")).setup().get();
        // Menu item 1 opens the actions dialog read on the next line.
        shadowOf(viewer).clickMenuItem(1);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the fifth entry of the actions list, which starts the forward screen read next.
        actions.getListView().performItemClick(null, 4, 4);
        Intent next = shadowOf(viewer).getNextStartedActivity();
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, next).setup().get();
        ListView chats = forward.findViewById(R.id.chatList);
        // Chats load asynchronously; both rows must exist before they are selected.
        await(() -> chats.getAdapter().getCount() >= 2 ? true : null);
        chats.performItemClick(null, 0, 0);
        // Selects the first two rows, so one send goes to two chats.
        chats.performItemClick(null, 1, 1);
        forward.findViewById(R.id.btnSend).performClick();

        Intent upload = await(() -> {
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
                if (MediaUploadService.class.getName().equals(service.getComponent().getClassName())) return service;
            return null;
        });
        // Runs the upload by hand, since Robolectric does not run started services.
        Robolectric.buildService(MediaUploadService.class, upload).create().startCommand(0, 1);

        // The photo the server stored for this forward, fetched by each peer with its own token.
        File stored = new File("target/servers/state/files/files/70401");
        // Exactly one new file must appear, which shows the photo was uploaded once for both
        // chats.
        String name = await(() -> {
            File[] files = stored.listFiles((dir, n) -> new File(dir, n).lastModified() >= started);
            return files != null && files.length == 1 ? files[0].getName() : null;
        });
        // The full photo and its thumbnail share the stored name under different paths.
        for (String path : new String[] {"files/70401/", "thumbs/70401/"}) {
            String url = "https://localhost/fileserver/" + path + name;
            for (int p = 0; p < 2; p++) {
                // With p = 0 and 1 this gives 70402 and 70403, paired with their own tokens.
                String peer = "7040" + (p + 2), token = tokens[p];
                // Retries until the status is 200, because await keeps polling on null. The
                // message names the URL and peer that failed.
                assertEquals(url + " by " + peer, 200, (int) await(() -> {
                    try {
                        int code = fetch(url, peer, token);
                        return code == 200 ? code : null;
                    } catch (Exception e) {
                        // The lambda cannot throw checked exceptions, so they are wrapped.
                        throw new RuntimeException(e);
                    }
                }));
            }
        }
        jabber.disconnect(null);
    }
}
