/*
 * Shares a watch link into SharePreviewActivity, waits for the preview's thumbnail, presses send,
 * and polls the chat store for the message row the send writes. It first creates an XMPP account
 * with a shell script, then saves the same id and password as the app's user and logs the jabber
 * layer in. The recipient comes from the static ShareAvtivity.friendsForSend list, cleared first
 * so leftover entries add no recipients.
 */
package com.quametro.share;

import static com.quametro.ReplacementServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.models.FriendItemModel;
import com.quametro.providers.ChatContract;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A YouTube watch?v= link shared into the app is sent to the chosen chat as a YouTube message with its thumbnail (img.youtube.com mapped to the servers' replacement). */
@RunWith(RobolectricTestRunner.class)
public class SharedYoutubeLinkTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void aWatchLinkGoesOutAsAYoutubeMessageWithItsThumbnail() throws Exception {
        // The script must exit with 0; its arguments are the id and password the user below logs
        // in with.
        assertEquals(0, new ProcessBuilder("stubs/xmpp/adduser.sh", "70301", "secret-s").inheritIO().start().waitFor());
        Context app = RuntimeEnvironment.getApplication();
        User me = User.get();
        me.setId("70301");
        me.setPhone("+70301");
        me.setPass("secret-s");
        UserManager.save(app, me);
        YabbManager.getInstance().init(app);
        JabberLayer.getInstance().login(app, me.getId(), me.getPass());

        // The chat chosen on the share screen, and the intent it hands on.
        FriendItemModel peer = new FriendItemModel();
        peer.phone = "70302";
        // The list is static, so entries from earlier runs would otherwise stay.
        ShareAvtivity.friendsForSend.clear();
        ShareAvtivity.friendsForSend.add(peer);
        Intent shared = new Intent(app, SharePreviewActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=Kx7bQ2mPz4A").putExtra("shareToSocial", false);
        SharePreviewActivity preview = Robolectric.buildActivity(SharePreviewActivity.class, shared).setup().get();
        // await polls until the preview's first media item has a thumbnail, then the width is
        // checked.
        Bitmap thumb = await(() -> preview.mediaForSend.get(0).thumb);
        assertEquals(480, thumb.getWidth());
        preview.findViewById(R.id.btnSend).performClick();

        String media = await(() -> {
            // Type 5 rows in the peer's chat, keyed by the peer's phone as chat id.
            try (Cursor c = app.getContentResolver().query(ChatContract.Messages.CONTENT_URI, new String[] {"mediaurl"},
                    "type=5 AND chatid='70302'", null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        });
        // mediaurl holds the video id and the thumbnail URL, separated by a comma.
        assertEquals("Kx7bQ2mPz4A,https://img.youtube.com/vi/Kx7bQ2mPz4A/0.jpg", media);
        // The thumbnail is also cached under the video id plus "-thumb".
        assertNotNull(MediaStorage.getInstance().getBitmap("Kx7bQ2mPz4A-thumb"));
        JabberLayer.getInstance().disconnect(null);
    }
}
