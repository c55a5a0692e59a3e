/*
 * Stores and reads chat data through a content provider: messages, chats, friends, avatars,
 * mention records and received-message ids. Two styles work side by side. Static helpers each run
 * one ContentResolver query, insert, update or delete, and print and swallow failures. The
 * instance form queues ContentProviderOperations in a ContentBatch through chained batch methods,
 * then applies them all in execute, which also releases the provider client. Outgoing messages are
 * written with status 0, and getPendingOutgoing reads them back, rebuilding the matching Outgoing
 * object from the type column, while a shared in-memory map of user ids to display names serves
 * every name lookup.
 */
package com.quametro.providers;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.data.Outgoing;
import com.quametro.api.data.OutgoingContact;
import com.quametro.api.data.OutgoingFile;
import com.quametro.api.data.OutgoingLikeMessage;
import com.quametro.api.data.OutgoingLocation;
import com.quametro.api.data.OutgoingMedia;
import com.quametro.api.data.OutgoingMessage;
import com.quametro.api.data.OutgoingVoice;
import com.quametro.api.data.OutgoingYoutube;
import com.quametro.api.domain.Chat;
import com.quametro.api.domain.ConversationMessage;
import com.quametro.api.domain.Posted;
import com.quametro.api.domain.Typing;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.models.Mention;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.util.Base64Utils;
import com.quametro.util.BitmapUtils;
import com.quametro.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import n.b.a.db.ContentBatch;
import n.b.a.db.ContentQuery;

/**
 * An instance owns one provider client and one batch. Operations pile up in the batch until
 * execute runs them and releases the client, so each static wrapper below builds a fresh manager
 * for a single chain of batch calls followed by one execute.
 */
public class ChatProviderManager {
    /**
     * Used both by the instance queries that check for existing rows while operations are being
     * queued and by the batch itself; execute releases it in its finally block.
     */
    public ContentProviderClient provider;
    /**
     * Bound to the same client in the constructor. Every batch method only adds operations here;
     * nothing reaches the provider until execute.
     */
    public ContentBatch batch;
    /**
     * Maps user ids, stored without a leading "+", to display names. It is synchronized because
     * preloadFriends writes to it from a background thread while getFriendNameByPhone and
     * addOrUpdateFriend use it from callers' threads.
     */
    public static Map<String, String> mapUserNameInfo = Collections.synchronizedMap(new HashMap<>());

    /**
     * The client is handed straight to the new ContentBatch, so the batch and the instance queries
     * share one connection to the provider.
     */
    public ChatProviderManager(ContentProviderClient provider) {
        this.provider = provider;
        this.batch = new ContentBatch(provider);
    }

    /**
     * A new client is acquired on every call, and only execute releases it, so each manager made
     * here should end with an execute call.
     */
    public static ChatProviderManager manager(ContentResolver resolver) {
        return new ChatProviderManager(resolver.acquireContentProviderClient("com.quametro.provider"));
    }

    // Builds a LIKE match of the column against the quoted value.
    public static String equal(String key, String value) {
        // Each single quote is doubled so the value stays one SQL string literal: the value a'b
        // yields key LIKE 'a''b'. A null value becomes the text null through String.valueOf, and
        // any % or _ in the value still act as LIKE wildcards.
        return key + " LIKE " + "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Returns at once and runs the query on a new thread, so names may not be in mapUserNameInfo
     * yet when this method returns.
     */
    public static void preloadFriends(Context context) {
        ContentResolver cr = context.getContentResolver();

        new Thread(() -> {
            ContentQuery queryUser = ContentQuery.fromResolver(cr);
            queryUser.setUri(ChatContract.Friends.CONTENT_URI);
            queryUser.setProjection("userid", "display_name");
            // Only rows flagged friend=1 are loaded; addUnknownUser writes friend 1, so users
            // added there are picked up by later preloads as well.
            queryUser.where("friend=1");
            // The loaded names are merged into the shared map, so entries added through
            // addOrUpdateFriend before this point are kept unless the query returns the same id.
            Map<String, String> loaded = queryUser.queryMap();
            if (loaded != null) {
                mapUserNameInfo.putAll(loaded);
            }
        }).start();
    }

    /**
     * One manager and one batch per call: each id gets mark_seen 1 through batchPartiallyDeliver,
     * and execute applies the updates and releases the client.
     */
    public static void partiallyDeliverMessages(ContentResolver resolver, String[] messageids) {
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.batchPartiallyDeliver(messageids).execute();
    }

    /**
     * A Context is needed here rather than just a resolver because batchFinallyDeliver starts a
     * TimeBombManager timer for each id.
     */
    public static void finallyDeliverMessages(Context context, String[] messageids) {
        ContentResolver resolver = context.getContentResolver();
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.batchFinallyDeliver(context, messageids).execute();
    }


    /**
     * Only messages whose stored incoming value reads 0 get status 2; batchConfirm decides that
     * per id while the batch is built.
     */
    public static void confirmMessages(ContentResolver resolver, String[] messageids) {
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.batchConfirm(messageids).execute();
    }

    /**
     * Status 9 gets its own branch: it also resets type to 0 and applies to the row whatever its
     * current status. Any other status only touches rows not already at 9. Example: a row at 9
     * given status 5 is left unchanged, while a row at 5 given status 9 becomes status 9 with type
     * 0.
     */
    public static void updateMediaMessageStatus(ContentResolver resolver, String key, int status) {
        if (status == 9) {
            ContentValues values = new ContentValues(2);
            try {
                values.put("type", 0);
                values.put("status", status);

                resolver.update(ChatContract.Messages.CONTENT_URI, values, "message_key=?", new String[] {key});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ContentValues values = new ContentValues(1);
            try {
                values.put("status", status);

                resolver.update(ChatContract.Messages.CONTENT_URI, values, "message_key=?AND status!=9",
                        new String[] {key});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the number of rows matched by message_key, or -1 when the update throws. A non-null
     * id stores it as the row's messageid; a null id instead sets status 5 and leaves messageid
     * unchanged.
     */
    public static int updateMedia(ContentResolver resolver, String key, String id) {
        if (id != null) {
            ContentValues values = new ContentValues(1);
            try {
                values.put("messageid", id);

                return resolver.update(ChatContract.Messages.CONTENT_URI, values, "message_key=?",
                        new String[] {key});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ContentValues values = new ContentValues(1);
            try {
                values.put("status", 5);

                return resolver.update(ChatContract.Messages.CONTENT_URI, values, "message_key=?",
                        new String[] {key});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Queues one insert per incoming ConversationMessage, plus one unread update per chat that
     * received counted messages. Nothing is written until execute runs.
     */
    public final ChatProviderManager batch(ConversationMessage[] messages, String waitingChat) {
        batch.setUri(ChatContract.Messages.CONTENT_URI);
        // A null open chat becomes "", so messages from every chat with a non-empty id are counted
        // toward unread.
        if (waitingChat == null) waitingChat = "";

        Map<String, Integer> chatUnreadMap = com.google.common.collect.Maps.newHashMap();

        for (ConversationMessage m : messages) {
            // Defaulting a null body to "" keeps the startsWith, isAnimatedMessage and toUpperCase
            // calls below from failing, and stores an empty body instead of null.
            if (m.message == null) m.message = "";

            int mtype = m.mtype;
            // The listed types are stored as received. Any other value is reclassified from the
            // body: a POST_ITEM prefix gives 11, anything else 0, and an animated body then
            // overrides either to 10. So an animated body that also starts with POST_ITEM ends up
            // as 10 here.
            switch (mtype) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 12: break;
            default: {
                if (m.message.startsWith("<POST_ITEM>")) {
                    mtype = 11;
                } else {
                    mtype = 0;
                }

                if (AnimatedMessage.isAnimatedMessage(m.message)) {
                    mtype = 10;
                }
            }
                // This check sits inside the default case after its block, so only reclassified
                // messages get an empty mediaurl; the listed types keep a null mediaurl as
                // received.
                if (m.mediaurl == null) {
                    m.mediaurl = "";
                }
            }

            // The server messageid is also stored as message_key, so later updates keyed by either
            // column find this row. The incoming and restored columns are set in opposite ways
            // from isOutgoing, checked starts at 0 so the row counts as new, and body_lookup holds
            // the body uppercased in the default locale for case-insensitive lookups.
            batch.add(batch.insert()
                    .withValue("messageid", m.messageid)
                    .withValue("chatid", m.chatid)
                    .withValue("userid", m.userid)
                    .withValue("type", mtype)
                    .withValue("incoming", m.isOutgoing() ? 0 : 1)
                    .withValue("thumbnail", m.mthumb)
                    .withValue("mediaurl", m.mediaurl)
                    .withValue("status", m.getStatus())
                    .withValue("phone", m.phone)
                    .withValue("timestamp", m.date)
                    .withValue("body", m.message)
                    .withValue("message_key", m.messageid)
                    .withValue("body_lookup", m.message.toUpperCase(Locale.getDefault()))
                    .withValue("checked", 0)
                    .withValue("timeout", m.timeout)
                    .withValue("media_size", m.media_size)
                    .withValue("media_name", m.media_name)
                    .withValue("media_width", m.media_width)
                    .withValue("media_height", m.media_height)
                    .withValue("restored", m.isOutgoing() ? 1 : 0));


            // Count new messages per chat, except for the chat currently open
            if (!m.isRestored() && !m.chatid.equals(waitingChat)) {
                // Example: three unrestored messages for chat A and one for chat B while A is open
                // leave the map as {B: 1}, so only B gets an unread update below.
                Integer unread = chatUnreadMap.get(m.chatid);
                unread = (unread == null ? 1 : unread + 1);
                chatUnreadMap.put(m.chatid, unread);
            }
        }

        // One update per chat goes to chats/<chatid>/unread. The value written is the count from
        // this batch alone, not a total read back from the table.
        if (chatUnreadMap.size() > 0) {
            for (String chatid : chatUnreadMap.keySet()) {
                Integer unread = chatUnreadMap.get(chatid);

                Uri uri = ChatContract.Chats.CONTENT_URI
                        .buildUpon()
                        .appendPath(chatid)
                        .appendPath("unread")
                        .build();

                batch.add(batch.newUpdate(uri).withValue("unread", unread));
            }
        }

        return this;
    }

    /**
     * Each typing update is queued against the URI of its own chat row, so the URI is reset before
     * each builder is made, and the row is also matched by _id. The contacts value is stored in
     * the typing column as given.
     */
    public final ChatProviderManager batch(Typing[] updates) {
        for (Typing m : updates) {
            // On the chat's own row, so that its chat screen (which observes that row) shows it.
            batch.setUri(ChatContract.Chats.CONTENT_URI.buildUpon().appendPath(m.chatid).build());
            batch.add(batch.updateWhere("_id=?", m.chatid)
                    .withValue("typing", m.contacts));
        }
        return this;
    }

    /**
     * Rows are matched by the local message_key created when the message was queued. Each row
     * receives its server messageid and status 1, so later updates that look rows up by messageid
     * can find it.
     */
    public final ChatProviderManager batch(Posted[] posters) {
        batch.setUri(ChatContract.Messages.CONTENT_URI);
        for (Posted m : posters) {
            batch.add(batch.updateWhere("message_key=?", m.key)
                    .withValue("messageid", m.messageid)
                    .withValue("status", 1));
        }

        return this;
    }

    /**
     * For each id, a query on the provider client runs immediately, before any queued operation is
     * applied. An update to status 2 is queued only when the stored incoming value reads 0. Rows
     * with status 9 are excluded from both the query and the update.
     */
    public final ChatProviderManager batchConfirm(String[] ids) {
        batch.setUri(ChatContract.Messages.CONTENT_URI);
        for (String m : ids) {
            ContentQuery q = ContentQuery.fromProvider(provider);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("incoming");
            q.where("messageid=? AND status!=9", m);

            if (q.firstInt() == 0) {
                ContentProviderOperation.Builder builder = batch.updateWhere("messageid=? AND status!=9", m)
                        .withValue("status", 2);

                batch.add(builder);
            }
        }

        return this;
    }

    /**
     * Queues mark_seen 2 and status 4 for each id whose row is not at status 9. The
     * TimeBombManager timer for each id starts while the batch is being built, so it is already
     * running before execute applies the updates and whether or not they succeed.
     */
    public final ChatProviderManager batchFinallyDeliver(Context context, String[] ids) {
        batch.setUri(ChatContract.Messages.CONTENT_URI);
        for (String m : ids) {
            batch.add(batch.updateWhere("messageid=? AND status!=9", m)
                    .withValue("mark_seen", 2)
                    .withValue("status", 4));

            TimeBombManager.getInstance(context).start(m);
        }

        return this;
    }

    /**
     * Only mark_seen changes, to 1, and status is left alone. needSendSeen treats 0 as the only
     * value still needing a seen message, so rows at 1 or 2 no longer qualify.
     */
    public final ChatProviderManager batchPartiallyDeliver(String[] ids) {
        batch.setUri(ChatContract.Messages.CONTENT_URI);
        for (String m : ids) {
            batch.add(batch.updateWhere("messageid=? AND status!=9", m)
                    .withValue("mark_seen", 1));
        }
        return this;
    }

    /**
     * An upsert for one avatar row, decided by an immediate exact-match query on userid. The
     * update path matches with userid LIKE, while the insert path names its URI explicitly and
     * derives the phone: group chat ids are kept as they are, and any other id gets a "+" prefix,
     * so userid 123 is stored with phone +123.
     */
    public final ChatProviderManager batch(String userid, String data, String hash, String nickname) {
        ContentQuery query = ContentQuery.fromProvider(provider);
        query.setUri(ChatContract.Avatars.CONTENT_URI);
        query.where("userid=?", userid);

        if (query.exists()) {
            batch.setUri(ChatContract.Avatars.CONTENT_URI);
            batch.add(batch.updateWhere("userid LIKE ?", userid)
                    .withValue("avatar", data)
                    .withValue("avatar_hash", hash)
                    .withValue("nickname", nickname));
        } else {
            String number = JabberLayer.getInstance().isGroupChat(userid) ? userid : "+" + userid;
            batch.add(batch.newInsert(ChatContract.Avatars.CONTENT_URI)
                    .withValue("userid", userid)
                    .withValue("phone", number)
                    .withValue("avatar", data)
                    .withValue("avatar_hash", hash)
                    .withValue("nickname", nickname));
        }
        return this;
    }

    /**
     * Failures are printed and not rethrown, so callers cannot tell whether the batch applied. The
     * client is released in every case, which ends this instance's use: any further queries or
     * batch calls would go through a released client.
     */
    public final void execute() {
        try {
            batch.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            provider.release();
        }
    }

    /**
     * Each Posted entry gets its server messageid and status 1 in a single batch run.
     */
    public static void postMessages(ContentResolver resolver, Posted[] posters) {
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.batch(posters).execute();
    }

    /**
     * The batch is applied first. Then every message in a group chat is recorded in the MessageIds
     * table, so isMessageReceived reports it. Those records are written even when the batch
     * failed, because execute swallows its errors.
     */
    public static void addConversationMessages(ContentResolver resolver, ConversationMessage[] messages, String waitingChat) {
        try {
            ChatProviderManager manager = ChatProviderManager.manager(resolver);
            manager.batch(messages, waitingChat).execute();

            for (ConversationMessage m : messages) {
                if (JabberLayer.getInstance().isGroupChat(m.chatid)) {
                    ChatProviderManager.setMessageReceived(resolver, m.messageid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a placeholder row with type -1, status -1 and userid 0, carrying only a chat id, a
     * timestamp and a key obtained from JabberLayer for an empty body. Counts and searches
     * throughout this class exclude type -1 rows, so the placeholder does not count as a message.
     */
    public static void addEmptyMessage(ContentResolver resolver, String chatId, long date) {
        ContentValues values = new ContentValues(7);
        String key = JabberLayer.getInstance().requestNewMessage(chatId, "", null, false);

        try {
            values.put("status", -1);
            values.put("type", -1);
            values.put("chatid", chatId);
            values.put("userid", 0);
            values.put("message_key", key);
            values.put("messageid", key);
            values.put("timestamp", date);

            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a message id in the MessageIds table; isMessageReceived later counts matches for it.
     * A duplicate insert is passed to the provider like any other.
     */
    public static void setMessageReceived(ContentResolver resolver, String msgId) {
        try {
            ContentValues values = new ContentValues(1);
            values.put("msgid", msgId);

            resolver.insert(ChatContract.MessageIds.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one MessageIds row matches. False both when none matches and when the
     * query throws.
     */
    public static boolean isMessageReceived(ContentResolver resolver, String msgId) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.MessageIds.CONTENT_URI);
            query.where("msgid=?", msgId);

            return query.count() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With keepData true, nothing is deleted. Otherwise the messages, chats, friends, received-id
     * and mention tables are emptied in that order inside one try, so a failure stops the
     * remaining deletes. The avatars table is not among them.
     */
    public static void clearDatabase(ContentResolver resolver, boolean keepData) {
        if (!keepData) {
            try {
                resolver.delete(ChatContract.Messages.CONTENT_URI, null, null);
                resolver.delete(ChatContract.Chats.CONTENT_URI, null, null);
                resolver.delete(ChatContract.Friends.CONTENT_URI, null, null);
                resolver.delete(ChatContract.MessageIds.CONTENT_URI, null, null);
                resolver.delete(ChatContract.Mentions.CONTENT_URI, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First clears blocked on every friend row, then, in the finally block, marks the listed users
     * as blocked. The list is applied even if the reset failed, so the final state is that exactly
     * the listed users are blocked only when both steps succeed.
     */
    public static void setBlockInfo(ContentResolver resolver, ArrayList<String> userBlockUserIdList) {
        ContentValues values = new ContentValues(1);
        try {
            values.put("blocked", 0);

            resolver.update(ChatContract.Friends.CONTENT_URI, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ChatProviderManager manager = ChatProviderManager.manager(resolver);
            manager.batch(userBlockUserIdList).execute();
        }
    }

    /**
     * Each entry is reduced to a user id with ApiUtils.getUserId. Entries for which makePhoneNo
     * returns null are skipped. Each matching friend row is marked blocked, set offline and has
     * last_seen cleared.
     */
    public final ChatProviderManager batch(ArrayList<String> userIdList) {
        batch.setUri(ChatContract.Friends.CONTENT_URI);

        for (String m : userIdList) {
            String value = ApiUtils.getUserId(m);

            String number = ApiUtils.makePhoneNo(value);
            if (number == null) {
                continue;
            }

            batch.add(batch.updateWhere("userid LIKE ?", value)
                    .withValue("online", "0")
                    .withValue("last_seen", null)
                    .withValue("blocked", 1));
        }

        return this;
    }

    /**
     * Runs the avatar upsert from batch(userid, data, hash, nickname) at once in its own manager.
     */
    public static void setAvatar(ContentResolver resolver, String userid, String data, String hash, String nickname) {
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.batch(userid, data, hash, nickname).execute();
    }

    /**
     * Returns the rows as lists in projection order (avatar, avatar_hash, nickname), or null when
     * the query throws. The userid is matched with LIKE, so % or _ in it act as wildcards.
     */
    public static List<List<String>> getAvatarInfo(ContentResolver resolver, String userId) {
        List<List<String>> avatarRecord = null;
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Avatars.CONTENT_URI);
            query.setProjection("avatar",
                    "avatar_hash",
                    "nickname");
            query.where("userid LIKE ?", userId);
            avatarRecord = query.queryRows();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return avatarRecord;
    }

    /**
     * Applies the typing values of all updates in one batch and releases the client.
     */
    public static void updateChatsTyping(ContentResolver resolver, Typing[] updates) {
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.batch(updates).execute();
    }

    /**
     * Each chat is upserted through updateOrInsertChatToBatch, then all queued operations are
     * applied together.
     */
    public static void updateChats(ContentResolver resolver, Chat... chats) {
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.batch(resolver, chats).execute();
    }

    /**
     * The existence checks inside updateOrInsertChatToBatch query stored rows and not operations
     * already queued here, so two entries with the same chat id in one array are both treated as
     * missing if the row did not exist before.
     */
    public final ChatProviderManager batch(ContentResolver resolver, Chat[] chats) {
        batch.setUri(ChatContract.Chats.CONTENT_URI);

        for (Chat c : chats) {
            updateOrInsertChatToBatch(resolver, c);
        }

        return this;
    }

    /**
     * Chats whose errorcode is not 1 are skipped without queuing anything. For the rest, a _id
     * LIKE query on the provider chooses between an update and an insert, and the private flag is
     * written as the text "1" or "0" either way.
     */
    public final void updateOrInsertChatToBatch(ContentResolver resolver, Chat m) {
        Chat.Data data = m.data;
        if (m.errorcode != 1) {
            return;
        }

        ContentQuery q = ContentQuery.fromProvider(provider);
        q.setUri(ChatContract.Chats.CONTENT_URI);
        q.where("_id LIKE ?", data.chatid);

        ContentProviderOperation.Builder builder;
        if (q.exists()) {
            builder = batch.updateWhere("_id LIKE ?", data.chatid)
                    .withValue("private", data.isPrivate ? "1" : "0");
        } else {
            builder = batch.newInsert(ChatContract.Chats.CONTENT_URI)
                    .withValue("_id", data.chatid)
                    .withValue("private", data.isPrivate ? "1" : "0");
        }

        // Private chats take their name from the friend cache, using the first participant phone,
        // so phones must be non-empty for them. A missing cached name becomes "", so a private
        // chat always writes a name, even an empty one. Other chats use data.name and skip the
        // name columns when it is null.
        String name = data.name;
        if (data.isPrivate) {
            name = ChatProviderManager.getFriendNameByPhone(resolver, data.phones[0]);
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
        }

        if (name != null) {
            builder.withValue("name", name);
            builder.withValue("name_lookup", name.toUpperCase(Locale.getDefault()));
        }

        if (data.phones != null && data.phones.length > 0) {
            // Participants are joined with ":", the separator that getChatParticipantsIds and
            // deleteParticipant split on. An empty or null phones array leaves the stored value
            // unchanged on update.
            builder.withValue("phones", StringUtils.join(":", new ArrayList<>(Arrays.asList(data.phones))));
        }

        batch.add(builder);
    }

    /**
     * Returns the stored typing value of the chat, or null when the query throws.
     */
    public static String getChatTyping(ContentResolver resolver, String chatId) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Chats.CONTENT_URI);
            query.setProjection("typing");
            query.where("_id=?", chatId);
            return query.firstString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null chat id clears the typing column on every chat row; otherwise only the matching chat
     * is cleared.
     */
    public static void clearChatsTyping(ContentResolver resolver, String chatId) {
        ContentValues values = new ContentValues(1);
        try {
            values.putNull("typing");

            if (chatId == null) {
                resolver.update(ChatContract.Chats.CONTENT_URI, values, null, null);
            } else {
                resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a server messageid to its chat, or returns null when the query throws.
     */
    public static String getChatId(ContentResolver resolver, String messageId) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("chatid");
            q.where("messageid=?", messageId);
            return q.firstString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The friend cache is tried first, with the chat id treated as a phone or user id. Only when
     * that gives an empty name is the stored chat name read. Private chats therefore resolve to
     * the friend's current name, and group chats fall back to the stored name.
     */
    public static String getChatName(ContentResolver resolver, String chatId) {
        String name = getFriendNameByPhone(resolver, chatId);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Chats.CONTENT_URI);
            q.setProjection("name");
            q.where("_id=?", chatId);
            return q.firstString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The ids are joined with commas into an IN list inside the where text. A RuntimeException
     * yields null instead of a list.
     */
    public static List<String> getFriendsPhones(ContentResolver resolver, long[] ids) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Friends.CONTENT_URI);
            q.setProjection("phone");
            q.where("_id IN " + "(" + StringUtils.join(",", ids) + ")");
            return q.queryStrings();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the contact_id and userid of the friend row with that primary key, or null on a
     * RuntimeException.
     */
    public static List<List<String>> getFriendByFriendId(ContentResolver resolver, long id) {
        try  {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Friends.CONTENT_URI);
            query.setProjection("contact_id", "userid");
            query.where("_id = " + id);
            return query.queryRows();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Empty or null names are ignored. Otherwise name and its uppercase lookup copy are written
     * together, so searches on name_lookup stay in step with the displayed name.
     */
    public static void setChatName(ContentResolver resolver, String chatId, String name) {
        if (TextUtils.isEmpty(name)) return;
        ContentValues values = new ContentValues(2);
        try {
            values.put("name", name);
            values.put("name_lookup", name.toUpperCase(Locale.getDefault()));

            resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two queries. The first takes MAX(_id) over rows newer than lastId, optionally skipping rows
     * whose chatid matches fromUserId. The second fetches that row's columns in projection order:
     * messageid, phone, body, type, chatid, timeout, timestamp, media_name. Example: with lastId
     * 40 and rows 41 to 45, the first query yields 45 and the result is row 45's values.
     */
    public static List<String> getLatestMessage(ContentResolver resolver, int lastId, String fromUserId) {
        try {
            String whereClause;
            String[] whereArgs;
            if (fromUserId != null) {
                whereClause = String.format(Locale.getDefault(),
                        "(%s>%d) AND (%s NOT LIKE ?)", "_id", lastId, "chatid");
                whereArgs = new String[] {fromUserId};
            } else {
                whereClause = String.format(Locale.getDefault(), "%s>%d", "_id", lastId);
                whereArgs = new String[0];
            }

            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.setProjection("MAX(_id)");
            query.where(whereClause, whereArgs);

            List<String> idList = query.queryStrings();
            if (idList == null || idList.isEmpty()) return null;

            String latestId = idList.get(0);
            // An aggregate over no matching rows still returns one row whose value is NULL, so
            // this check is what reports the no-newer-message case.
            if (latestId == null) return null;

            ContentQuery idQuery = ContentQuery.fromResolver(resolver);
            idQuery.setUri(ChatContract.Messages.CONTENT_URI);
            idQuery.setProjection("messageid", "phone", "body", "type", "chatid",
                    "timeout", "timestamp", "media_name");
            idQuery.where(String.format("%s=?", "_id"), latestId);

            List<List<String>> rows = idQuery.queryRows();
            return rows.size() == 0 ? null : rows.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the highest message primary key, or -1 when the query throws. Comparing a later
     * call's result against this value lets getLatestMessage fetch only rows added since then.
     */
    public static int getLatestMessagePrimaryId(ContentResolver resolver) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.setProjection("MAX(_id)");
            return query.firstInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Takes the last id in whatever order the query returns incoming, non-placeholder rows of the
     * chat, since no sort order is given. Returns null when there are none or on failure.
     */
    public static String getLastReceivedMessage(ContentResolver resolver, String chatId) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.setProjection("messageid");
            query.where("chatid=? AND incoming=1 AND type!=-1", chatId);

            List<String> idList = query.queryStrings();
            if (idList != null && idList.size() != 0) {
                return idList.get(idList.size() - 1);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes by server messageid. Rows matched only by message_key are not affected.
     */
    public static void removeMessage(ContentResolver resolver, String msg) {
        try {
            resolver.delete(ChatContract.Messages.CONTENT_URI, "messageid=?", new String[]{msg});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mute values 0 and 1 delete the chat row. Every value clears the chat's messages. Mute 2
     * keeps the chat row and adds a placeholder at the given timestamp, so the chat stays listed
     * with no messages. Any other value only clears the messages.
     */
    public static void removeChat(ContentResolver resolver, String chatId, long timestamp, int mute) {
        try {
            if (mute == 0 || mute == 1) {
                resolver.delete(ChatContract.Chats.CONTENT_URI, "_id=?", new String[] {chatId});
            }

            clearChatLog(resolver, chatId);

            if (mute == 2) {
                addEmptyMessage(resolver, chatId, timestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 10 deletes the row outright and sends nothing. Any other status is stored through
     * updateMediaMessageStatus. With sendDelete set, a delete notice then goes out for the chat
     * given, or, when that is empty, for the chat found by looking up the key as a messageid.
     */
    public static void removeMessageByKey(ContentResolver resolver, String chatId, String key, int status, boolean sendDelete) {
        if (status == 10) {
            try {
                resolver.delete(ChatContract.Messages.CONTENT_URI, "message_key=?", new String[] {key});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            updateMediaMessageStatus(resolver, key, status);

            if (sendDelete) {
                String chatIdToDelete = TextUtils.isEmpty(chatId) ? getChatId(resolver, key) : chatId;
                JabberLayer.getInstance().sendDeleteMessage(chatIdToDelete, key);
            }
        }
    }

    /**
     * The last timestamp, in query order, among the chat's real messages is read before the
     * delete; it is 0 when there are none. The chat's rows, including any old placeholder, are
     * then removed, and a fresh placeholder is inserted at that time.
     */
    public static void removeMessageByChatId(ContentResolver resolver, String chatId) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.setProjection("timestamp");
            query.where("chatid=? AND type!=-1", chatId);

            List<String> storedTime = query.queryStrings();
            long timeStamp = storedTime != null && storedTime.size() > 0
                    ? Long.parseLong(storedTime.get(storedTime.size() - 1)) : 0L;

            resolver.delete(ChatContract.Messages.CONTENT_URI, "chatid=?", new String[] {chatId});

            addEmptyMessage(resolver, chatId, timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the stored private value reads 1. Chats whose private column holds "0", or
     * whose query fails, count as not private.
     */
    public static boolean isChatPvivate(ContentResolver resolver, String chatId) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Chats.CONTENT_URI);
            q.setProjection("private");
            q.where("_id=?", chatId);
            return q.firstInt() == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the current unread value and writes it back plus one in a separate update.
     */
    public static void increaseUnreadMessage(ContentResolver resolver, String chatId) {
        ContentValues values = new ContentValues(1);
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Chats.CONTENT_URI);
            q.setProjection("unread");
            q.where("_id=?", chatId);

            values.put("unread", q.firstInt() + 1);

            resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the body of the row with that messageid. addEventMessage also uses a non-null result
     * from this method to detect an existing row.
     */
    public static String getMessageBody(ContentResolver resolver, String messageId) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("body");
            q.where("messageid=?", messageId);
            return q.firstString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the stored thumbnail text, or null when there is none or the query throws.
     */
    public static String getThumbString(ContentResolver resolver, String messageId) {
        String thumb;
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("thumbnail");
            q.where("messageid=?", messageId);
            thumb = q.firstString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (thumb == null) {
            return null;
        }
        return thumb;
    }

    /**
     * The mediaurl of a contact message holds Base64 data, which is decoded here.
     */
    public static String getContactInfo(ContentResolver resolver, String messageId) {
        return Base64Utils.decode(getMediaUrl(resolver, messageId));
    }

    /**
     * The instance method called here applies its own batch and releases the client, so no further
     * execute is needed.
     */
    public static void addUnknownUser(ContentResolver resolver, String phone, String name) {
        ChatProviderManager manager = ChatProviderManager.manager(resolver);
        manager.addUnknownUser(phone, name);
    }

    /**
     * Normalizes the phone to a "+" form and a bare user id. Example: "123" or "+123" both give
     * phone +123 and userid 123. The row is then updated or inserted as an unblocked friend, the
     * batch is applied at once, and afterwards the name goes into the shared cache and a vCard
     * request is sent.
     */
    public final void addUnknownUser(String phone, String name) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }

        try {
            batch.setUri(ChatContract.Friends.CONTENT_URI);

            String newPhoneNo = phone.startsWith("+") ? phone : ("+" + phone);
            String userId = newPhoneNo.replace("+", "");

            ContentQuery q = ContentQuery.fromProvider(provider);
            q.setUri(ChatContract.Friends.CONTENT_URI);
            q.where("userid LIKE ?", userId);

            if (q.exists()) {
                batch.add(batch.updateWhere("userid LIKE ?", userId)
                        .withValue("userid", userId)
                        .withValue("raw_phone", newPhoneNo)
                        .withValue("phone", newPhoneNo)
                        .withValue("lookup_key", name.toUpperCase())
                        .withValue("display_name", name)
                        .withValue("blocked", 0)
                        .withValue("friend", 1));

            } else {
                batch.add(batch.insert()
                        .withValue("userid", userId)
                        .withValue("raw_phone", newPhoneNo)
                        .withValue("phone", newPhoneNo)
                        .withValue("lookup_key", name.toUpperCase())
                        .withValue("display_name", name)
                        .withValue("blocked", 0)
                        .withValue("friend", 1));
            }

            // This applies the batch and releases the client, so nothing after this line may use
            // the provider through this instance.
            execute();

            addOrUpdateFriend(userId, name);
            JabberLayer.getInstance().requestGetVCardInfo(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every row with status 0 and rebuilds the Outgoing object its type needs, reading the
     * columns that the matching add method wrote. If any row throws, reading stops and only the
     * objects collected so far are returned.
     */
    public static Collection<? extends Outgoing> getPendingOutgoing(ContentResolver resolver) {
        Collection<Outgoing> outgoings = new LinkedList<>();
        try (Cursor cursor = resolver.query(ChatContract.Messages.CONTENT_URI,
                new String[] {
                        "chatid", "message_key", "type", "body", "thumbnail",
                        "timeout", "mediaurl", "media_size", "media_name",
                        "media_width", "media_height"
                }, "status=0", null, null)) {

            while (cursor != null && cursor.moveToNext()) {
                String chatId = cursor.getString(cursor.getColumnIndex("chatid"));
                String key = cursor.getString(cursor.getColumnIndex("message_key"));
                int mtype = cursor.getInt(cursor.getColumnIndex("type"));

                Outgoing out;
                // Type 3 rows come from addOutgoingLocation: the body, the location string in
                // mediaurl, the thumbnail file name and the thumbnail size.
                if (mtype == 3) {
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    String mediaURL = cursor.getString(cursor.getColumnIndex("mediaurl"));
                    String thumb = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    int width = cursor.getInt(cursor.getColumnIndex("media_width"));
                    int height = cursor.getInt(cursor.getColumnIndex("media_height"));

                    out = new OutgoingLocation(chatId, key, body, mediaURL, thumb, width, height);
                } else if (mtype == 4) {
                    String mediaURL = cursor.getString(cursor.getColumnIndex("mediaurl"));
                    int seconds = Integer.parseInt(cursor.getString(cursor.getColumnIndex("media_size")));

                    out = new OutgoingVoice(chatId, key, mediaURL, seconds);
                } else if (mtype == 5) {
                    String media = cursor.getString(cursor.getColumnIndex("mediaurl"));

                    // addOutgoingYoutube stored "videoId,thumbUrl" in mediaurl. Splitting on the
                    // comma restores both parts, and a value without a comma would throw here and
                    // end the loop.
                    String[] items = media.split(",");
                    String videoId = items[0];
                    String thumbUrl = items[1];

                    String thumb = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    String comment = cursor.getString(cursor.getColumnIndex("body"));
                    int width = cursor.getInt(cursor.getColumnIndex("media_width"));
                    int height = cursor.getInt(cursor.getColumnIndex("media_height"));

                    out = new OutgoingYoutube(chatId, key, thumb, comment, videoId, thumbUrl, width, height);
                } else if(mtype == 7) {
                    String media = cursor.getString(cursor.getColumnIndex("mediaurl"));
                    String data = cursor.getString(cursor.getColumnIndex("body"));

                    out = new OutgoingContact(chatId, key, data, media);
                } else if ( mtype == 12) {
                    String mediaId = cursor.getString(cursor.getColumnIndex("media_name"));
                    String media = cursor.getString(cursor.getColumnIndex("mediaurl"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    long mediaSize = cursor.getLong(cursor.getColumnIndex("media_size"));

                    out = new OutgoingFile(chatId, key, mediaId, media, body, mediaSize);
                } else if (mtype == 9
                        || mtype == 8) {

                    String replyId = cursor.getString(cursor.getColumnIndex("mediaurl"));
                    out = new OutgoingLikeMessage(chatId, key, replyId);
                } else if (mtype == 1 || mtype == 2) {
                    String mediaId = cursor.getString(cursor.getColumnIndex("media_name"));

                    // Mirrors addOutgoingMedia: a media_name containing "gif_" means mediaurl and
                    // media_name were both stored, so the full constructor is used. Any other
                    // media row is rebuilt from the thumbnail, comment, timeout and size only.
                    if ((mediaId != null) && (mediaId.contains("gif_"))) {
                       String media = cursor.getString(cursor.getColumnIndex("mediaurl"));
                       String thumb = cursor.getString(cursor.getColumnIndex("thumbnail"));
                       String mediaName = cursor.getString(cursor.getColumnIndex("media_name"));
                       int mediaSize = cursor.getInt(cursor.getColumnIndex("media_size"));
                       String comment = cursor.getString(cursor.getColumnIndex("body"));
                       int width = cursor.getInt(cursor.getColumnIndex("media_width"));
                       int height = cursor.getInt(cursor.getColumnIndex("media_height"));

                       out = new OutgoingMedia(chatId, mtype, key, thumb, media, mediaName, mediaSize, comment,
                                width, height);
                    } else {
                        String thumb = cursor.getString(cursor.getColumnIndex("thumbnail"));
                        String comment = cursor.getString(cursor.getColumnIndex("body"));
                        int timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
                        int width = cursor.getInt(cursor.getColumnIndex("media_width"));
                        int height = cursor.getInt(cursor.getColumnIndex("media_height"));

                        out = new OutgoingMedia(chatId, mtype, key, thumb, comment, timeout, width, height);
                    }
                } else {
                    // Every other type, including 0, 10, 11 and any unlisted value, is sent as a
                    // text message, with mediaurl read as the reply id that addOutgoingMessage
                    // stores there.
                    String mediaId = cursor.getString(cursor.getColumnIndex("mediaurl"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));

                    out = new OutgoingMessage(chatId, key, body, mediaId);
                }

                outgoings.add(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outgoings;
    }

    /**
     * Matches by server messageid. Rows still keyed only by message_key are not updated.
     */
    public static void setMediaUrl(ContentResolver resolver, String id, String url) {
        ContentValues values = new ContentValues(1);
        try {
            values.put("mediaurl", url);

            resolver.update(ChatContract.Messages.CONTENT_URI, values, "messageid=?", new String[] {id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all of the chat's rows, including any placeholder. The chat row itself stays.
     */
    public static void clearChatLog(ContentResolver resolver, String chatId) {
        try {
            resolver.delete(ChatContract.Messages.CONTENT_URI, "chatid=?", new String[] {chatId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every unchecked, non-placeholder incoming message as checked. The new-message counts
     * used for sound and vibration filter on checked = 0, so they drop to zero after this. Only
     * IllegalArgumentException is caught here.
     */
    public static void setIncomingMessagesChecked(ContentResolver resolver) {
        ContentValues noNewMessagesValues = new ContentValues(1);
        try {
            noNewMessagesValues.put("checked", "1");
            resolver.update(ChatContract.Messages.CONTENT_URI, noNewMessagesValues,
                    "incoming=1 AND checked=? AND type!=-1", new String[] {"0"});

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Field 0 is sound, 1 vibrate and 2 push, each stored as the text "1" or "0". Only these three
     * fields set a column.
     */
    public static void setChatSoundSetting(ContentResolver resolver, String chatId, int field, boolean setting) {
        ContentValues values = new ContentValues(1);
        try {
            switch (field) {
            case 0:
                values.put("group_sound", setting ? "1" : "0");
                break;
            case 1:
                values.put("group_vibrate", setting ? "1" : "0");
                break;
            case 2:
                values.put("group_push", setting ? "1" : "0");
            }

            resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field 0 reads sound, 1 vibrate, and any other value reads push. Any stored value other than
     * 0 counts as on. There is no try here, so query failures reach the caller.
     */
    public static boolean getChatSoundSetting(ContentResolver resolver, String chatId, int field) {
        if (field == 0) {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Chats.CONTENT_URI);
            query.setProjection("group_sound");
            query.where("_id=?", chatId);
            return query.firstInt() != 0;
        } else if (field == 1) {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Chats.CONTENT_URI);
            query.setProjection("group_vibrate");
            query.where("_id=?", chatId);
            return query.firstInt() != 0;
        } else {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Chats.CONTENT_URI);
            query.setProjection("group_push");
            query.where("_id=?", chatId);
            return query.firstInt() != 0;
        }
    }

    /**
     * Mute mode and expiry time are written together. updateChatMuteSetting clears both once the
     * time has passed.
     */
    public static void setChatMuteSetting(ContentResolver resolver, String chatId, int muteSetting, long muteTime) {
        ContentValues values = new ContentValues(2);
        try {
            values.put("mute", muteSetting);
            values.put("mutetime", muteTime);

            resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No try here, so a query failure reaches the caller instead of returning a default.
     */
    public static int getChatMuteSetting(ContentResolver resolver, String chatId) {
        ContentQuery query = ContentQuery.fromResolver(resolver);
        query.setUri(ChatContract.Chats.CONTENT_URI);
        query.setProjection("mute");
        query.where("_id=?", chatId);
        return query.firstInt();
    }

    /**
     * Returns the stored expiry time in milliseconds, as compared against the current Date in
     * updateChatMuteSetting. Failures propagate.
     */
    public static long getChatMuteTimeSetting(ContentResolver resolver, String chatId) {
        ContentQuery query = ContentQuery.fromResolver(resolver);
        query.setUri(ChatContract.Chats.CONTENT_URI);
        query.setProjection("mutetime");
        query.where("_id=?", chatId);
        return query.firstLong();
    }

    /**
     * Only a positive mute time is treated as an expiry. When it is not later than now, mute and
     * mutetime are both reset to 0. Example: a mute time one minute in the past clears the mute,
     * while 0 keeps the current mute mode untouched.
     */
    public static void updateChatMuteSetting(ContentResolver resolver, String chatId) {
        Date currentDate = new Date();
        Date muteDate = new Date();
        long muteTime = getChatMuteTimeSetting(resolver, chatId);
        if (muteTime > 0) {
            muteDate.setTime(muteTime);
            if (muteDate.compareTo(currentDate) <= 0) {
                setChatMuteSetting(resolver, chatId, 0, 0);
            }
        }
    }

    /**
     * Returns the row's type code, or -1 when the query throws.
     */
    public static int getMessageType(ContentResolver resolver, String key) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("type");
            q.where("messageid=?", key);
            return q.firstInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Looks the row up by server messageid. getContactInfo and isMediaDownloaded build on this
     * value.
     */
    public static String getMediaUrl(ContentResolver resolver, String id) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("mediaurl");
            q.where("messageid=?", id);
            return q.firstString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Placeholder rows of type -1 are not counted. Returns -1 when the query throws.
     */
    public static int getMessageCount(ContentResolver resolver, String chatId) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.where("chatid=? AND type!=-1", chatId);

            return query.count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns width then height of the row's media. addLikeMessage reads index 0 as width and
     * index 1 as height.
     */
    public static List<Integer> getMediaSizeWH(ContentResolver resolver, String key) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("media_width", "media_height");
            q.where("messageid=?", key);
            return q.queryIntPairs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites both media dimensions of the row matched by server messageid.
     */
    public static void setMediaSize(ContentResolver resolver, String id, int w, int h) {
        ContentValues values = new ContentValues(2);
        try {
            values.put("media_width", w);
            values.put("media_height", h);

            resolver.update(ChatContract.Messages.CONTENT_URI, values, "messageid=?", new String[] {id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The long overload writes only media_size, which file rows use for byte size and voice rows
     * for seconds.
     */
    public static void setMediaSize(ContentResolver resolver, String id, long size) {
        ContentValues values = new ContentValues(1);
        try {
            values.put("media_size", size);

            resolver.update(ChatContract.Messages.CONTENT_URI, values, "messageid=?", new String[] {id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the query throws.
     */
    public static long getMediaSize(ContentResolver resolver, String id) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("media_size");
            q.where("messageid=?", id);
            return q.firstLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1L;
    }

    /**
     * Returns -1 when the query throws.
     */
    public static int getTimeout(ContentResolver resolver, String id) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("timeout");
            q.where("messageid=?", id);
            return q.firstInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Clears mediaurl and sets timeout to 0 while keeping a thumbnail. Either of those two values
     * alone makes isDeadPhotoWink return true for the row.
     */
    public static void setMarkPhotoWink(ContentResolver resolver, String id, String thumb) {
        ContentValues values = new ContentValues(3);
        try {
            values.put("mediaurl", (String) null);
            values.put("thumbnail", thumb);
            values.put("timeout", 0);

            resolver.update(ChatContract.Messages.CONTENT_URI, values, "messageid=?", new String[] {id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the status by server messageid. Returns -1 on failure.
     */
    public static int mediaMessageStatus(ContentResolver resolver, String id) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("status");
            q.where("messageid=?", id);
            return q.firstInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sets the chat's unread count to 0, which getAllUnreadMessages then leaves out of its sum.
     */
    public static void markAllMessagesRead(ContentResolver resolver, String chatId) {
        ContentValues values = new ContentValues(1);
        try {
            values.put("unread", 0);

            resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The timestamp is written into the where text as a number. Only incoming, non-placeholder
     * messages strictly newer than it are counted. Returns 0 on failure.
     */
    public static int getIncomingMessageCountFromTimeStamp(ContentResolver resolver, String chatId, long timestamp) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.where("chatid=? AND incoming=1 AND timestamp > " + timestamp + " AND type!=-1", chatId);

            return query.count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts every incoming message except placeholders. Returns 0 on failure.
     */
    public static int getAllIncomingMessageCount(ContentResolver resolver) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.where("incoming = 1 AND type != -1");
            return q.count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The filter combines message columns with the chat's group_sound and mute columns, read
     * through the incoming_new_messages path. It counts unchecked incoming messages in chats with
     * sound on and mute 0.
     */
    public static int getAllNewIncomingMessageCount4Sound(ContentResolver resolver) {
        Uri uri = ChatContract.Messages.CONTENT_URI
                .buildUpon()
                .appendPath("incoming_new_messages")
                .build();

        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(uri);
            q.where("incoming = 1 AND checked = 0 AND group_sound = 1 AND mute = 0 AND type!=-1");
            return q.count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same filter as the sound count, except that it requires group_vibrate instead of
     * group_sound.
     */
    public static int getAllNewIncomingMessageCount4Vibrate(ContentResolver resolver) {
        Uri uri = ChatContract.Messages.CONTENT_URI
                .buildUpon()
                .appendPath("incoming_new_messages")
                .build();

        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(uri);
            q.where("incoming = 1 AND checked = 0 AND group_vibrate = 1 AND mute = 0 AND type != -1");
            return q.count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sums unread over chats with a positive count. Returns 0 on failure.
     */
    public static int getAllUnreadMessages(ContentResolver resolver) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Chats.CONTENT_URI);
            q.setProjection("SUM(unread)");
            q.where("unread > 0");
            return q.firstInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A null image stores SQL NULL, which removes the chat's background. Any other value replaces
     * it.
     */
    public static void setChatWallpaper(ContentResolver resolver, String chatId, String userImage) {
        ContentValues values = new ContentValues(1);
        try {
            if (null != userImage) {
                values.put("background", userImage);
            } else {
                values.putNull("background");
            }

            resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by server messageid.
     */
    public static void setThumbImage(ContentResolver resolver, String key, String file) {
        ContentValues values = new ContentValues(1);
        values.put("thumbnail", file);
        try {
            resolver.update(ChatContract.Messages.CONTENT_URI, values, "messageid=?", new String[] {key});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a plain text with no reply id.
     */
    public static String addOutgoingMessage(ContentResolver resolver, String chatId, String message) {
        return addOutgoingMessage(resolver, chatId, message, null);
    }

    /**
     * The key comes from JabberLayer first and serves as both message_key and messageid of the
     * stored row, so the row and the outgoing request share one id. The key is returned even if
     * the insert failed.
     */
    public static String addOutgoingMessage(ContentResolver resolver, String chatId, String message, String replyId) {
        String key = JabberLayer.getInstance().requestNewMessage(chatId, message, null, false);
        OutgoingMessage out = new OutgoingMessage(chatId, key, message, replyId);
        addOutgoingMessage(resolver, out);
        return key;
    }

    /**
     * Stored as type 7 with status 0, so getPendingOutgoing picks it up. The data goes into body,
     * and is uppercased for lookup, while the media goes into mediaurl.
     */
    public static String addOutgoingContact(ContentResolver resolver, String chatId, String data, String media) {
        String key = JabberLayer.getInstance().requestNewMessage(chatId, data, null, false);
        try {
            ContentValues values = new ContentValues(10);
            values.put("status", 0);
            values.put("type", 7);
            values.put("chatid", chatId);
            values.put("userid", 0);
            values.put("message_key", key);
            values.put("messageid", key);
            values.put("timestamp", System.currentTimeMillis());
            values.put("body", data);
            values.put("body_lookup", data.toUpperCase(Locale.getDefault()));
            values.put("mediaurl", media);

            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Stored as type 12 with status 0, keeping mediaName in media_name and the size in media_size
     * for getPendingOutgoing to read back.
     */
    public static void addOutgoingFile(ContentResolver resolver, OutgoingFile out) {
        ContentValues values = new ContentValues(12);
        try {
            values.put("status", 0);
            values.put("type", 12);
            values.put("chatid", out.chatid);
            values.put("userid", 0);
            values.put("message_key", out.key);
            values.put("messageid", out.key);
            values.put("timestamp", System.currentTimeMillis());
            values.put("media_name", out.mediaName);
            values.put("mediaurl", out.media);
            values.put("media_size", out.size);
            values.put("body", out.body);
            values.put("body_lookup", out.body.toUpperCase(Locale.getDefault()));

            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by server messageid.
     */
    public static void setMediaName(ContentResolver resolver, String id, String mediaName) {
        ContentValues values = new ContentValues(1);
        values.put("media_name", mediaName);
        try {
            resolver.update(ChatContract.Messages.CONTENT_URI, values, "messageid=?", new String[] {id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the query throws.
     */
    public static String getMediaName(ContentResolver resolver, String id) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("media_name");
            q.where("messageid=?", id);
            return q.firstString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Media is stored locally once its url no longer contains a path separator.
    public static boolean isMediaDownloaded(ContentResolver resolver, String id) {
        String url = getMediaUrl(resolver, id);
        if (url == null) {
            return false;
        }
        // Only types 1, 2 and 9 count as downloadable media. For those, a url without any "/" is
        // taken as a local name. Example: a bare file name gives true, while a url with a path
        // gives false.
        int type = getMessageType(resolver, id);
        if (type != 1 && type != 9 && type != 2) {
            return false;
        }
        return !url.contains("/");
    }

    /**
     * Selects media rows of types 1, 2 and 9 that are outgoing or have a negative timeout. Returns
     * their ids as an array, or null when the query throws.
     */
    public static String[] getMediaMessageIds(ContentResolver resolver, String chatId) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("messageid");
            q.where("chatid=? AND (type=1 OR type=2 OR type=9) AND (timeout<0 OR incoming =0)", chatId);

            List<String> mediaList = q.queryStrings();
            String[] keyArr = new String[mediaList.size()];
            mediaList.toArray(keyArr);
            return keyArr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For gif media, the media goes into mediaurl and the name into media_name. Otherwise the
     * media name itself is stored in mediaurl. getPendingOutgoing uses the same "gif_" test to
     * decide which fields to read back. body_lookup is written only when a comment exists.
     */
    public static void addOutgoingMedia(ContentResolver resolver, OutgoingMedia m) {
        ContentValues values = new ContentValues(16);
        try {
            values.put("status", 0);
            values.put("type", m.mtype);
            values.put("chatid", m.chatid);
            values.put("userid", 0);
            values.put("message_key", m.key);
            values.put("messageid", m.key);
            values.put("timestamp", System.currentTimeMillis());
            values.put("thumbnail", m.thumb);
            values.put("body", m.comment);
            values.put("timeout", m.timeout);
            values.put("media_size", (long) m.mediaSize);
            values.put("media_width", m.thumbWidth);
            values.put("media_height", m.thumbHeight);
            if ((m.mediaName != null) && (m.mediaName.contains("gif_"))) {
               values.put("mediaurl", m.media);
               values.put("media_name", m.mediaName);
            } else {
               values.put("mediaurl", m.mediaName);
            }
            if (m.comment != null) {
                values.put("body_lookup", m.comment.toUpperCase(Locale.getDefault()));
            }
            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty body stays type 0. Otherwise an animated body gives 10, and a POST_ITEM prefix then
     * gives 11 even for an animated body, which is the opposite precedence from the incoming
     * batch. A reply id is kept in mediaurl.
     */
    public static void addOutgoingMessage(ContentResolver resolver, OutgoingMessage m) {
        ContentValues values = new ContentValues(10);
        try {
            int type;
            if (m.body.isEmpty()) {
                type = 0;
            } else {
                type = 0;

                if (AnimatedMessage.isAnimatedMessage(m.body)) {
                    type = 10;
                }

                if (m.body.startsWith("<POST_ITEM>")) {
                    type = 11;
                }
            }

            values.put("status", 0);
            values.put("type", type);
            values.put("chatid", m.chatid);
            values.put("userid", 0);
            values.put("message_key", m.key);
            values.put("messageid", m.key);
            values.put("timestamp", System.currentTimeMillis());
            values.put("body", m.body);
            values.put("body_lookup", m.body.toUpperCase(Locale.getDefault()));
            if (m.replyId != null) {
                values.put("mediaurl", m.replyId);
            }

            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The media name goes into mediaurl and the length in seconds into media_size, where
     * getPendingOutgoing reads them back for type 4.
     */
    public static void addOutgoingVoice(ContentResolver resolver, OutgoingVoice o) {
        ContentValues values = new ContentValues(9);
        try {
            values.put("status", 0);
            values.put("type", 4);
            values.put("chatid", o.chatid);
            values.put("userid", 0);
            values.put("message_key", o.key);
            values.put("messageid", o.key);
            values.put("timestamp", System.currentTimeMillis());
            values.put("mediaurl", o.mediaName);
            values.put("media_size", (long) o.seconds);

            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A random name plus "-thumb" is stored as the thumbnail column. After the insert, the Base64
     * thumbnail is decoded and saved in MediaStorage under that same name. When decoding gives
     * null, the row still points to a file name that was never saved.
     */
    public static void addOutgoingLocation(ContentResolver resolver, OutgoingLocation m) {
        ContentValues values = new ContentValues(13);
        try {
            String filename = UUID.randomUUID().toString();

            values.put("status", 0);
            values.put("type", 3);
            values.put("chatid", m.chatid);
            values.put("userid", 0);
            values.put("thumbnail", filename + "-thumb");
            values.put("message_key", m.key);
            values.put("messageid", m.key);
            values.put("timestamp", System.currentTimeMillis());
            values.put("body", m.body);
            values.put("body_lookup", m.body.toUpperCase(Locale.getDefault()));
            values.put("mediaurl", m.location);
            values.put("media_width", m.thumbWidth);
            values.put("media_height", m.thumbHeight);

            resolver.insert(ChatContract.Messages.CONTENT_URI, values);

            Bitmap b = BitmapUtils.fromBase64(m.thumb);
            if (b != null) {
                MediaStorage mediaStorage = MediaStorage.getInstance();
                mediaStorage.putBitmap(filename + "-thumb", b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The video id and thumbnail url are joined with a comma into mediaurl, which
     * getPendingOutgoing splits again.
     */
    public static void addOutgoingYoutube(ContentResolver resolver, OutgoingYoutube o) {
        ContentValues values = new ContentValues(13);
        try {
            values.put("status", 0);
            values.put("type", 5);
            values.put("chatid", o.chatid);
            values.put("userid", 0);
            values.put("message_key", o.key);
            values.put("messageid", o.key);
            values.put("timestamp", System.currentTimeMillis());
            values.put("thumbnail", o.thumb);
            values.put("body", o.comment);
            values.put("media_width", o.thumbWidth);
            values.put("media_height", o.thumbHeight);
            values.put("mediaurl", o.videoId + "," + o.thumbUrl);
            if (o.comment != null) {
                values.put("body_lookup", o.comment.toUpperCase(Locale.getDefault()));
            }
            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message key is requested before the type of the liked message is known. A liked text (type
     * 0) becomes a type 8 row with a copy of its body. A liked photo (type 1) becomes type 9 with
     * its thumbnail, body and, when available, size. For any other type, nothing is stored.
     */
    public static void addLikeMessage(ContentResolver resolver, String chatId, String replyId) {
        JabberLayer jabberLayer = JabberLayer.getInstance();
        String key = jabberLayer.requestNewMessage(chatId, "", null, false);

        int type = getMessageType(resolver, replyId);
        ContentValues values = new ContentValues(12);

        if (type == 0) {
            try {
                values.put("status", 0);
                values.put("type", 8);
                values.put("chatid", chatId);
                values.put("userid", 0);
                values.put("message_key", key);
                values.put("messageid", key);
                values.put("timestamp", System.currentTimeMillis());
                values.put("body", getMessageBody(resolver, replyId));
                values.put("mediaurl", replyId);

                resolver.insert(ChatContract.Messages.CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            try {
                String img64 = getThumbString(resolver, replyId);

                values.put("status", 0);
                values.put("type", 9);
                values.put("chatid", chatId);
                values.put("userid", 0);
                values.put("message_key", key);
                values.put("messageid", key);
                values.put("timestamp", System.currentTimeMillis());
                values.put("thumbnail", img64);
                values.put("body", getMessageBody(resolver, replyId));
                values.put("mediaurl", replyId);

                List<Integer> sizeList = getMediaSizeWH(resolver, replyId);
                // The size is copied only when the query returned at least two values, width then
                // height.
                if (null != sizeList && sizeList.size() > 1) {
                    values.put("media_width", sizeList.get(0));
                    values.put("media_height", sizeList.get(1));
                }

                resolver.insert(ChatContract.Messages.CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A given key whose row already has a body, even an empty one, is skipped, so replaying an
     * event is not stored twice. The event code goes into the timeout column of a type 6 row with
     * status 1, and a timestamp of 0 is replaced by the current time.
     */
    public static void addEventMessage(ContentResolver resolver, String chatid, String phone, int event, String key, long timestamp) {
        if (key != null) {
            String dublicate = getMessageBody(resolver, key);
            if (dublicate != null) {
                return;
            }
        }

        ContentValues values = new ContentValues(10);
        try {
            values.put("status", 1);
            values.put("type", 6);
            values.put("chatid", chatid);

            // With a phone, the userid holds it bare and the phone column holds it with "+".
            // Without one, userid is 0 and phone stays unset.
            if (phone != null) {
                values.put("userid", phone);
                values.put("phone", "+" + phone);
            } else {
                values.put("userid", 0);
            }

            values.put("timeout", event);
            values.put("timestamp", (timestamp == 0) ? System.currentTimeMillis() : timestamp);

            if (key == null) {
                key = JabberLayer.getInstance().requestNewMessage(chatid, "", null, false);
            }
            values.put("messageid", key);
            values.put("message_key", key);
            values.put("body", "");

            resolver.insert(ChatContract.Messages.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Event codes 0, 1, 2, 10 and 11 map to localized strings, and any other code gives null. For
     * code 1, an empty phone is replaced by the localized word for you before formatting.
     */
    public static String getEventMessageText(Context context, String phone, int event) {
        String eventMessageText = null;
        if (event == 0) {
            eventMessageText = phone +
                    " " + context.getResources().getString(R.string.string_left);

        } else if (event == 1) {
            phone = TextUtils.isEmpty(phone) ? context.getString(R.string.string_you) : phone;
            eventMessageText = String.format(context.getResources().getString(R.string.string_created_group), phone);
        } else if (event == 2) {
            eventMessageText = String.format(context.getResources().getString(R.string.string_added_you), phone);
        } else if (event == 10) {
            eventMessageText = context.getResources().getString(R.string.string_missed_audio_call);
        } else if (event == 11) {
            eventMessageText = context.getResources().getString(R.string.string_missed_video_call);
        }
        return eventMessageText;
    }

    /**
     * Skips the insert when a mention with the same begin and end already exists for that message.
     * getMentions returns null outside group chats, so there the check finds nothing and the
     * insert always happens.
     */
    public static void addMentionUser(ContentResolver resolver, String chatId, String key, String begin, String end, String userId) {
        List<Mention> mentionList = getMentions(resolver, chatId, key);
        if (null != mentionList) {
            for (Mention mention : mentionList) {
                if (mention.begin.equals(begin) && mention.end.equals(end)) {
                    return;
                }
            }
        }

        ContentValues values = new ContentValues(5);
        try {
            values.put("chatid", chatId);
            values.put("messageid", key);
            values.put("begin", begin);
            values.put("end", end);
            values.put("userid", userId);

            resolver.insert(ChatContract.Mentions.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-group chats return null without a query, as does a RuntimeException.
     */
    public static List<Mention> getMentions(ContentResolver resolver, String chatId, String key) {
        if (!JabberLayer.getInstance().isGroupChat(chatId)) {
            return null;
        }

        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Mentions.CONTENT_URI);
            query.setProjection("chatid", "messageid",
                    "begin", "end", "userid");
            query.where("chatid=? AND messageid=?", chatId, key);
            return query.queryMentions();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Splits the stored phones on ":", the separator written by updateOrInsertChatToBatch. Returns
     * an empty list when the chat has none or the query fails, never null.
     */
    public static List<String> getChatParticipantsIds(ContentResolver resolver, String chatId) {
        List<String> resultList = new ArrayList<>();
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Chats.CONTENT_URI);
            query.setProjection("phones");
            query.where("_id=?", chatId);

            String participants = query.firstString();
            if (!TextUtils.isEmpty(participants)) {
                List<String> idsList = Arrays.asList(participants.split(":"));
                resultList.addAll(idsList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Stored entries are compared with "+" removed, so the participant argument must be given
     * without "+". Example: a stored +123 matches the argument 123.
     */
    public static boolean existParticipantsOnChat(ContentResolver resolver, String chatId, final String participant) {
        List<String> chatParticipantsList = getChatParticipantsIds(resolver, chatId);

        boolean foundParticipant = false;
        for (String jid : chatParticipantsList) {
            String value = jid.replace("+", "");
            if (value.equals(participant)) {
                foundParticipant = true;
                break;
            }
        }

        return foundParticipant;
    }

    /**
     * Entries are compared exactly, without stripping "+", and every equal entry is removed. The
     * rest are joined back with ":". A chat with no stored phones is not updated.
     */
    public static void deleteParticipant(ContentResolver resolver, String chatId, String participant) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Chats.CONTENT_URI);
            query.setProjection("phones");
            query.where("_id=?", chatId);

            String participants = query.firstString();
            if (!TextUtils.isEmpty(participants)) {
                List<String> idList = Arrays.asList(participants.split(":"));
                List<String> resultList = new ArrayList<>();
                for (String chatParticipantId : idList) {
                    if (!chatParticipantId.equals(participant)) {
                        resultList.add(chatParticipantId);
                    }
                }

                ContentValues values = new ContentValues(1);
                values.put("phones", StringUtils.join(":", resultList));
                resolver.update(ChatContract.Chats.CONTENT_URI, values, "_id=?", new String[] {chatId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when mark_seen reads 0. Partial delivery sets 1 and final delivery sets 2, so
     * either stops further seen messages. The id is matched with LIKE.
     */
    public static boolean needSendSeen(ContentResolver resolver, String id) {
        try {
            ContentQuery q = ContentQuery.fromResolver(resolver);
            q.setUri(ChatContract.Messages.CONTENT_URI);
            q.setProjection("mark_seen");
            q.where("messageid LIKE ?", id);
            return q.firstInt() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A row counts as dead once its timeout is 0 or its mediaurl is NULL, the two values
     * setMarkPhotoWink writes.
     */
    public static boolean isDeadPhotoWink(ContentResolver resolver, String msgid) {
        try {
            ContentQuery idQuery = ContentQuery.fromResolver(resolver);
            idQuery.setUri(ChatContract.Messages.CONTENT_URI);
            idQuery.setProjection("messageid");
            idQuery.where("messageid=? AND (timeout =0 OR mediaurl IS NULL)", msgid);
            List<String> media = idQuery.queryStrings();
            return !media.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Moves every non-placeholder row at status 7 and at status 8 to status 5, in two separate
     * updates, each with its own try so that one failing does not skip the other.
     */
    public static void initImageMessageState(ContentResolver resolver) {
        ContentValues values = new ContentValues(1);
        try {
            values.put("status", 5);
            resolver.update(ChatContract.Messages.CONTENT_URI, values, "status=7 AND type!=-1", new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentValues values1 = new ContentValues(1);
        try {
            values1.put("status", 5);
            resolver.update(ChatContract.Messages.CONTENT_URI, values1, "status=8 AND type!=-1", new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the stored incoming value reads 1. Missing rows and failures give false.
     */
    public static boolean isIncomingMessage(ContentResolver resolver, String id) {
        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.setProjection("incoming");
            query.where("messageid=?", id);
            return query.firstInt() == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empty or null names are ignored, so the cache never holds an empty name. A repeated id
     * overwrites the older name.
     */
    public static void addOrUpdateFriend(String id, String name) {
        if (!TextUtils.isEmpty(name)) {
            mapUserNameInfo.put(id, name);
        }
    }

    /**
     * The name comes only from the in-memory cache, never from a query, so it is empty until
     * preloadFriends or addOrUpdateFriend has supplied it. A leading "+" is stripped to match the
     * cache keys, and one fixed id always maps to a fixed name.
     */
    public static String getFriendNameByPhone(ContentResolver resolver, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        String phone = phoneNumber.replace("+", "");
        if (phone.equals("112")) {
            return "Yabb";
        }

        try {
            String name = mapUserNameInfo.get(phone);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The JabberLayer block list is checked first, after reducing each entry with
     * ApiUtils.getUserId. Only when there is no match does the friend row's blocked flag decide,
     * with 1 meaning blocked.
     */
    public static boolean isUserBlocked(ContentResolver resolver, String targetId) {
        ArrayList<String> blockList = JabberLayer.getInstance().getBlockList();
        if (blockList != null && blockList.size() > 0) {
            for (String userId : blockList) {
                String openFireUserId = ApiUtils.getUserId(userId);
                if (openFireUserId.equals(targetId)) {
                    return true;
                }
            }
        }

        try {
            ContentQuery query = ContentQuery.fromResolver(resolver);
            query.setUri(ChatContract.Friends.CONTENT_URI);
            query.setProjection("blocked");
            query.where("userid=?", targetId);
            return query.firstInt() == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The body is returned unchanged unless the quoted message is a single row of type 0.
     * Otherwise the result has two lines, the quoted sender with the quoted text, then the replier
     * with the body. Example: a sender named Friend quoting hi, with the reply ok from the local
     * user, gives "Friend: hi" then "Me: ok", using the localized word for me.
     */
    public static String makeReplyString(Context context, String key, String reply, String body) {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ChatContract.Messages.CONTENT_URI,
                    new String[] { "body", "type", "phone" }, "messageid=?", new String[] {key}, null);
            if (cursor == null) {
                return body;

            }
            if (cursor.getCount() != 1) {
                return body;
            }
            cursor.moveToNext();
            String quotedBody = cursor.getString(cursor.getColumnIndex("body"));
            String senderPhone = cursor.getString(cursor.getColumnIndex("phone"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            if (type != 0) {
                return body;

            }
            String replierName = context.getResources().getText(R.string.string_me).toString();
            // A quoted message without a phone was sent by the local user, so it is labelled with
            // the same localized word for me as the default replier.
            String senderName = senderPhone != null
                    ? ChatProviderManager.getFriendNameByPhone(context.getContentResolver(), senderPhone) : replierName;
            // When a reply id is given and its row has a phone, the replier label switches from me
            // to that user's cached name.
            if (reply != null) {
                ContentQuery query = ContentQuery.fromResolver(context.getContentResolver());
                query.setUri(ChatContract.Messages.CONTENT_URI);
                query.setProjection("phone");
                query.where("messageid=?", reply);
                String replierPhone = query.firstString();
                if (!TextUtils.isEmpty(replierPhone)) {
                    replierName = ChatProviderManager.getFriendNameByPhone(context.getContentResolver(), replierPhone);
                }
            }
            if (body == null) {
                body = "";
            }
            return String.format("%s: %s\n%s: %s", senderName, quotedBody, replierName, body);

        } catch (Exception e) {
            return body;
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Group chats are never unknown. Otherwise an entry on the ContactsCacheManager unknown list,
     * or the lack of a cached name, marks the id as unknown.
     */
    public static boolean isUnknownPerson(ContentResolver resolver, String targetId) {
        boolean retVal = false;

        if (JabberLayer.getInstance().isGroupChat(targetId)) {
            return false;
        } else if (ContactsCacheManager.existOnUnknowList(targetId)) {
            retVal = true;
        } else {
            retVal = TextUtils.isEmpty(getFriendNameByPhone(resolver, targetId));
        }

        return retVal;
    }

    /**
     * Builds the like text for the message with that id. An empty meid means the local user liked
     * it. A message without a phone gives the variant without a second name. Texts (type 0) get an
     * emoji escape and the quoted body, photos (type 1) get the thumbs-up string resource, and
     * every other case returns null, with the cursor closed on each path.
     */
    public static String getLikeMessage(Context ctx, String mid, String meid) {
        Cursor cursor = ctx.getContentResolver().query(ChatContract.Messages.CONTENT_URI,
                new String[] { "body", "type", "phone" }, "messageid=?", new String[] {mid}, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() != 1) {
            cursor.close();
            return null;
        }
        cursor.moveToNext();
        String body = cursor.getString(cursor.getColumnIndex("body"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String phoneName = !TextUtils.isEmpty(phone) ? ChatProviderManager.getFriendNameByPhone(ctx.getContentResolver(), phone) : null;
        String meName = TextUtils.isEmpty(meid) ? ctx.getString(R.string.string_you) : ChatProviderManager.getFriendNameByPhone(ctx.getContentResolver(), meid);

        if (type == 0) {
            String text = TextUtils.isEmpty(meid) ? ctx.getString(R.string.string_you_like_this_comment) : (phoneName == null) ?
                    String.format(ctx.getString(R.string.string_x_likes_this_comment), meName) : String.format(ctx.getString(R.string.string_x_likes_y_comment), meName, phoneName);
            cursor.close();
            return text + ":\uD83D\uDC4D\n" + '"' + body + '"';
        } else if (type == 1) {
            String text = TextUtils.isEmpty(meid) ? ctx.getString(R.string.string_you_like_this_photo) : (phoneName == null) ?
                    String.format(ctx.getString(R.string.string_x_likes_this_photo), meName) : String.format(ctx.getString(R.string.string_x_likes_y_photo), meName, phoneName);
            cursor.close();
            return text + ": " + ctx.getResources().getString(R.string.fa_thumbs_up);
        }
        cursor.close();
        return null;
    }
}
