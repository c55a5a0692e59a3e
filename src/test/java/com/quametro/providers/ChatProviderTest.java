/*
 * Exercises the chat content provider through the application's ContentResolver: insert, query,
 * update and delete on the friends, chats and messages tables, and the provider's extra paths.
 * values builds rows from name and value pairs, turning every value into a string, and first reads
 * a single cell back. Friends are matched by userid, chats by _id and messages by messageid. Item
 * URIs, either returned from insert or built by appending an _id, limit an update or delete to
 * their own row.
 */
package com.quametro.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat store, reached through a ContentResolver under the authority the manifest registers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatProviderTest {

    /**
     * Set afresh before each test from the Robolectric application.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Takes alternating column names and values; for example values("status", 2) puts status =
     * "2". An odd number of arguments fails at pairs[i + 1], and a name that is not a String fails
     * the cast.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    /**
     * Returns the requested column of the first row as a string, or null when nothing matches;
     * args become the selection arguments, and with no sort order the provider decides which row
     * is first.
     */
    private String first(Uri uri, String column, String selection, String... args) {
        try (Cursor c = resolver.query(uri, new String[] {column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void friendChatAndMessageRowsGoThroughInsertQueryUpdateDelete() {
        Uri friend = resolver.insert(ChatContract.Friends.CONTENT_URI,
                values("userid", "u1", "display_name", "Ann", "phone", "+100"));
        assertNotNull(friend);
        // The URI from insert reads back the single friend it created.
        assertEquals("Ann", first(friend, "display_name", null));

        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "u1", "name", "Ann", "private", 1));
        resolver.insert(ChatContract.Messages.CONTENT_URI,
                values("messageid", "m1", "chatid", "u1", "body", "hello", "timestamp", 1, "status", 0));
        assertEquals("hello", first(ChatContract.Messages.CONTENT_URI, "body", "chatid=?", "u1"));

        // update returns the row count, and exactly one row has messageid m1.
        assertEquals(1, resolver.update(ChatContract.Messages.CONTENT_URI, values("status", 2), "messageid=?", new String[] {"m1"}));
        // The status written as 2 reads back through getString as "2".
        assertEquals("2", first(ChatContract.Messages.CONTENT_URI, "status", "messageid=?", "m1"));
        assertEquals(1, resolver.update(ChatContract.Friends.CONTENT_URI, values("display_name", "Anna"), "userid=?", new String[] {"u1"}));
        assertEquals("Anna", first(ChatContract.Friends.CONTENT_URI, "display_name", "userid=?", "u1"));

        // Each delete returns 1: the chat's one message, then the chat, then the friend.
        assertEquals(1, resolver.delete(ChatContract.Messages.CONTENT_URI, "chatid=?", new String[] {"u1"}));
        assertEquals(1, resolver.delete(ChatContract.Chats.CONTENT_URI, "_id=?", new String[] {"u1"}));
        assertEquals(1, resolver.delete(ChatContract.Friends.CONTENT_URI, "userid=?", new String[] {"u1"}));
        // With the only chat gone, first on the whole table returns null.
        assertEquals(null, first(ChatContract.Chats.CONTENT_URI, "_id", null));
    }

    @Test
    public void recentMessagesGiveEachChatItsNewestMessage() {
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c1", "name", "one"));
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c2", "name", "two"));
        resolver.insert(ChatContract.Messages.CONTENT_URI, values("messageid", "a", "chatid", "c1", "body", "old"));
        resolver.insert(ChatContract.Messages.CONTENT_URI, values("messageid", "b", "chatid", "c1", "body", "new"));

        // recent_messages pairs each chat with its newest message. Sorted by _id, c1 comes first
        // with "new", the later of its two bodies; c2, which has no messages, still appears with a
        // null body.
        Uri recent = Uri.withAppendedPath(ChatContract.Chats.CONTENT_URI, "recent_messages");
        try (Cursor c = resolver.query(recent, new String[] {"_id", "body"}, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("c1", c.getString(0));
            assertEquals("new", c.getString(1));
            c.moveToNext();
            assertEquals("c2", c.getString(0));
            assertEquals(null, c.getString(1));
        }
    }

    @Test
    public void unreadCountAddsToTheStoredCountAndLatestMessagesAreLimited() {
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c1", "unread", 2));
        // The c1/unread path adds the given count to the stored one instead of replacing it: 2 + 3
        // = 5.
        resolver.update(Uri.withAppendedPath(ChatContract.Chats.CONTENT_URI, "c1/unread"), values("unread", 3), null, null);
        assertEquals("5", first(Uri.withAppendedPath(ChatContract.Chats.CONTENT_URI, "c1"), "unread", null));

        for (int i = 1; i <= 4; i++) {
            resolver.insert(ChatContract.Messages.CONTENT_URI, values("messageid", "m" + i, "chatid", "c1", "body", "b" + i));
        }
        // get_messages_some/2 caps the result at two rows. With bodies b1 to b4 and an ascending
        // _id order, the first row is b3, so the two newest are returned oldest first.
        Uri latest = Uri.withAppendedPath(ChatContract.Messages.CONTENT_URI, "get_messages_some/2");
        try (Cursor c = resolver.query(latest, new String[] {"_id", "body"}, "chatid=?", new String[] {"c1"}, "_id ASC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("b3", c.getString(1));
        }
    }

    @Test
    public void itemUriDeletesOnlyThatFriendOrChat() {
        Uri friend = resolver.insert(ChatContract.Friends.CONTENT_URI, values("userid", "u1", "display_name", "Ann"));
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c1", "name", "one"));
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c2", "name", "two"));

        // Deleting the friend's item URI removes only that row; the chats stay.
        assertEquals(1, resolver.delete(friend, null, null));
        assertEquals(null, first(ChatContract.Friends.CONTENT_URI, "_id", null));
        assertEquals("c1", first(ChatContract.Chats.CONTENT_URI, "_id", "_id=?", "c1"));

        // A chat's item path is its _id string.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(ChatContract.Chats.CONTENT_URI, "c1"), null, null));
        assertEquals(null, first(ChatContract.Chats.CONTENT_URI, "_id", "_id=?", "c1"));
        assertEquals("c2", first(ChatContract.Chats.CONTENT_URI, "_id", "_id=?", "c2"));
    }

    @Test
    public void itemUriUpdatesOnlyThatRow() {
        Uri friend = resolver.insert(ChatContract.Friends.CONTENT_URI, values("userid", "u1", "display_name", "Ann"));
        resolver.insert(ChatContract.Friends.CONTENT_URI, values("userid", "u2", "display_name", "Bob"));
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c1", "name", "one"));
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c2", "name", "two"));
        Uri message = resolver.insert(ChatContract.Messages.CONTENT_URI, values("messageid", "m1", "chatid", "c1", "body", "a"));
        resolver.insert(ChatContract.Messages.CONTENT_URI, values("messageid", "m2", "chatid", "c1", "body", "b"));

        // Each item update changes one row, and its sibling keeps the old value.
        assertEquals(1, resolver.update(friend, values("display_name", "Anna"), null, null));
        assertEquals("Bob", first(ChatContract.Friends.CONTENT_URI, "display_name", "userid=?", "u2"));
        assertEquals(1, resolver.update(Uri.withAppendedPath(ChatContract.Chats.CONTENT_URI, "c1"), values("name", "uno"), null, null));
        assertEquals("two", first(ChatContract.Chats.CONTENT_URI, "name", "_id=?", "c2"));
        assertEquals(1, resolver.update(message, values("body", "x"), null, null));
        assertEquals("b", first(ChatContract.Messages.CONTENT_URI, "body", "messageid=?", "m2"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertOnAnItemUriIsRefused() {
        // Item URIs serve query, update and delete, but insert on one throws
        // IllegalArgumentException.
        resolver.insert(Uri.withAppendedPath(ChatContract.Chats.CONTENT_URI, "c1"), values("name", "x"));
    }

    @Test
    public void messageIdRepeatReplacesTheOlderRow() {
        resolver.insert(ChatContract.Chats.CONTENT_URI, values("_id", "c1"));
        resolver.insert(ChatContract.Messages.CONTENT_URI, values("messageid", "m1", "chatid", "c1", "body", "first"));
        // A second insert with the same messageid leaves one row, holding the later body.
        resolver.insert(ChatContract.Messages.CONTENT_URI, values("messageid", "m1", "chatid", "c1", "body", "second"));
        try (Cursor c = resolver.query(ChatContract.Messages.CONTENT_URI, null, "messageid=?", new String[] {"m1"}, null)) {
            assertEquals(1, c.getCount());
        }
        assertTrue("second".equals(first(ChatContract.Messages.CONTENT_URI, "body", "messageid=?", "m1")));
    }
}
