/*
 * Exercises Connect's social calls end to end against the replacement servers held up by the class
 * rule. Each test registers fresh accounts and switches between them with signIn, which sets the
 * current user and the encrypted api key on the Connect from getInstance before the calls that
 * follow. Posts, likes and comments made as one user are then read back as the post's owner
 * through the timeline, the comments list and the notifications. Other tests check that another
 * user's key is refused, that a video post's URL serves the uploaded bytes, and that photos sent
 * with a parent id come back grouped under the first.
 */
package com.quametro.connect;

import static com.quametro.ReplacementServers.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quametro.ReplacementServers;
import com.quametro.api.YabbEncryptor;
import com.quametro.api.domain.Notification;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A photo post, a like and a comment through Connect against the servers' replacement (stubs/servers.sh). */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    /**
     * Keeps the replacement servers up for the whole class; register and get reach them through
     * the rule's static helpers.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void likeAndCommentOnAPhotoReachItsOwner() throws Exception {
        // Connect holds the current user and key between calls, so every phase below starts with
        // signIn.
        Connect connect = Connect.getInstance(RuntimeEnvironment.getApplication());
        // Two fresh accounts, each as {id, pass}: signIn uses the id as the user id and the
        // encrypted pass as the api key.
        String[] alice = register(), bob = register();

        signIn(connect, alice);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Posted as the first user; the returned post reports the bitmap's width of 40.
        Post posted = connect.postPhoto("Sunset #beach", photo);
        assertNotNull(posted);
        assertEquals(40, posted.postWidth);

        signIn(connect, bob);
        // As the second user, like the post and comment on it. The 0 passed to sendComment is
        // passed to getComments below as well.
        assertTrue(connect.likePost(posted.postID));
        Comment comment = connect.sendComment(posted.postID, 0, "Lovely colours");
        assertNotNull(comment);

        signIn(connect, alice);
        // Back as the owner, page 1 with up to 10 posts: the single post must show one like and
        // one comment.
        ArrayList<Post> timeline = connect.getTimeline(alice[0], 1, 10);
        assertEquals(1, timeline.size());
        assertEquals("Sunset #beach", timeline.get(0).postTitle);
        assertEquals(1, timeline.get(0).postLikesCount);
        assertEquals(1, timeline.get(0).postCommentsCount);

        ArrayList<Comment> comments = connect.getComments(posted.postID, 0, 1, 10);
        assertEquals(1, comments.size());
        assertEquals("Lovely colours", comments.get(0).commentText);
        // The comment's author must be the second user, not the owner who reads it.
        assertEquals(bob[0], comments.get(0).user.userID);

        // Every notification must come from the second user and point at the post; each is
        // recorded as objectType:objsid, in the order returned.
        List<String> seen = new ArrayList<>();
        for (Notification n : connect.getNotifications()) {
            assertEquals(bob[0], n.userId);
            assertEquals(String.valueOf(posted.postID), n.objectId);
            seen.add(n.objectType + ":" + n.objsid);
        }
        assertEquals(Arrays.asList("2:" + comment.commentID, "1:0"), seen); // newest first: the comment, then the like
    }

    @Test
    public void refusesAKeyThatIsNotTheUsers() throws Exception {
        Connect connect = Connect.getInstance(RuntimeEnvironment.getApplication());
        String[] alice = register(), bob = register();
        signIn(connect, alice);
        // Still signed in as the first user, but the key is swapped for the second user's
        // encrypted pass. postPhoto must return null, and after the right key is restored the
        // owner's timeline must still be empty, so nothing was stored.
        connect.SetApiKey(YabbEncryptor.encrypt(bob[1]));
        assertNull(connect.postPhoto("Not mine to post", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        signIn(connect, alice);
        assertTrue(connect.getTimeline(alice[0], 1, 10).isEmpty());
    }

    @Test
    public void aVideoPostCarriesTheUrlItPlaysFrom() throws Exception {
        Connect connect = Connect.getInstance(RuntimeEnvironment.getApplication());
        signIn(connect, register());
        // The temp file only needs bytes: get fetches the post's videoUrl and must return this
        // same text.
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), "not really a movie".getBytes(StandardCharsets.UTF_8));
        Post posted = connect.postVideo("Waves", video.getPath(), null);
        // A video post must carry reference type 2.
        assertEquals(2, posted.postRefType);
        assertEquals("not really a movie", get(posted.videoUrl));
    }

    @Test
    public void aTwoPhotoPostListsBothPhotos() throws Exception {
        Connect connect = Connect.getInstance(RuntimeEnvironment.getApplication());
        String[] alice = register();
        signIn(connect, alice);
        // As the share screen posts several photos: the first alone, the next ones grouped under it.
        Post first = connect.sendMultiPost("Two", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), -1);
        // Per the comment above, the first photo is sent with -1 and each later one with the first
        // post's id. The timeline then holds one post whose postGroupData lists both ids, first
        // then second.
        Post second = connect.sendMultiPost("Two", Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888), first.postID);
        ArrayList<Post> timeline = connect.getTimeline(alice[0], 1, 10);
        assertEquals(1, timeline.size());
        List<Integer> group = new ArrayList<>();
        for (Post p : timeline.get(0).postGroupData) group.add(p.postID);
        assertEquals(Arrays.asList(first.postID, second.postID), group);
    }

    /** As MainActivity and the sign-up screens set it: the user's social profile and the api_key from the pass. */
    public static void signIn(Connect connect, String[] user) {
        WeLikeUser me = new WeLikeUser();
        me.userID = user[0];
        connect.setUser(me);
        // The api key is the pass run through YabbEncryptor, the same transform
        // refusesAKeyThatIsNotTheUsers uses to set another user's key.
        connect.SetApiKey(YabbEncryptor.encrypt(user[1]));
    }

    /** Registers a new number with the code the server sent; returns {id, pass}. */
    public static String[] register() throws Exception {
        // Every call passes the same number; the id and pass fields of the JSON it returns make
        // the pair.
        JSONObject data = ReplacementServers.register(4470000000L);
        return new String[] {data.getString("id"), data.getString("pass")};
    }
}
