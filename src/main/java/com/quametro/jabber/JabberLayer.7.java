package com.quametro.jabber;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import b.q.a.a_2;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.StickerManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.util.BitmapUtils;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import r.e.a.i.d_2;
import r.e.b.c_2;
import r.e.c.b_2;

public class JabberLayer implements RosterListener, ChatManagerListener, InvitationListener,
        ChatMessageListener, SubjectUpdatedListener, ParticipantStatusListener, InvitationRejectionListener,
        OmemoMessageListener, OmemoMucMessageListener {

    public static Context mContext;
    public ChatManager chatmanager = null;

    /**
     * Each map is accessed only inside a block synchronized on that same map.
     */
    public final HashMap<String, Chat> chatHash = new HashMap<>();
    public final HashMap<String, MultiUserChat> groupChatHash = new HashMap<>();

    public final HashMap<String, Message> sendMessageHash = new HashMap<>();
    public String tokenId;

    public XMPPTCPConnection mConnection;

    public long downloadSize = 0;

    /**
     * Fixed pool of 8 threads with an unbounded queue, so execute() never rejects; extra sends
     * wait in the queue.
     */
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8, 8, 1L,
            JabberLayer.KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<>());

    public void sayOnline() {
        if (!isActive())
            return;

        Presence p = new Presence(Presence.Type.available);
        try {
            mConnection.sendStanza(p);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
        // Waiting threads are woken even if the presence could not be sent.
        wakeupWaitThread();
    }

    public void sendDeleteMessage(String jid, String mid) {
        if (!isActive())
            return;

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        // A null jid falls back to the user's own chat id. An empty result aborts without sending.
        String chatId = jid == null ? user.getChatid() : jid;
        if (chatId == null || chatId.length() == 0)
            return;

        Chat chat;
        synchronized (chatHash) {
            chat = chatHash.get(chatId);
        }

        MultiUserChat multiChat;
        synchronized (groupChatHash) {
            multiChat = groupChatHash.get(chatId);
        }

        // Neither kind of chat is cached yet. Group ids are restored, and other ids get a new
        // direct chat. If creation fails, chat stays null and nothing is sent.
        if (chat == null && multiChat == null) {
            if (isGroupChat(chatId)) {
                restoreGroupChatInfo(chatId);
                synchronized (groupChatHash) {
                    multiChat = groupChatHash.get(chatId);
                }
            } else {
                try {
                    chat = chatmanager.createChat(d_2.g(makeJabberId(chatId)), JabberLayer.this);
                    synchronized (chatHash) {
                        chatHash.put(chatId, chat);
                    }
                } catch (c_2 | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        // A blank message is requested only to get a fresh id and a Message to carry the remove
        // extension. The stored body is fetched only if that first request left nothing in the
        // hash.
        String messageId = requestNewMessage(chatId, "", null, false);
        Message newMessage;
        synchronized (sendMessageHash) {
            newMessage = sendMessageHash.get(messageId);
        }

        if (newMessage == null) {
            requestNewMessage(chatId, ChatProviderManager.getMessageBody(mContext.getContentResolver(), messageId), messageId, false);
            synchronized (sendMessageHash) {
                newMessage = sendMessageHash.get(messageId);
            }
            if (newMessage == null)
                return;
        }
        RemoveExtension removeExtension = new RemoveExtension();
        removeExtension.id = mid;
        newMessage.addExtension(removeExtension);

        Runnable messageRunnable = null;
        if (chat != null) {
            Chat tmpChat = chat;
            Message tmpMessage = newMessage;
            messageRunnable = () -> {
                try {
                    tmpChat.sendMessage(tmpMessage);
                    synchronized (sendMessageHash) {
                        sendMessageHash.remove(messageId);
                    }
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    e.printStackTrace();
                }
            };
        }

        // Overrides the direct-chat runnable, so a group chat takes priority when both are known.
        if (multiChat != null) {
            MultiUserChat tmpChat = multiChat;
            Message tmpMessage = newMessage;
            messageRunnable = () -> {
                try {
                    tmpChat.sendMessage(tmpMessage);
                    synchronized (sendMessageHash) {
                        sendMessageHash.remove(messageId);
                    }
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    e.printStackTrace();
                }
            };
        }

        if (messageRunnable != null)
            mJabberThreadPool.execute(messageRunnable);
    }

    /**
     * Reports a login error to local listeners as an intent with action com.quametro.JABBER_LOGIN and
     * an "error" extra.
     */
    public final void sendErrorStatus(String error) {
        Intent statusIntent = new Intent("com.quametro.JABBER_LOGIN");
        Bundle mBundle = new Bundle();
        mBundle.putString("error", error);
        statusIntent.putExtras(mBundle);
        a_2.b(mContext).d(statusIntent);
    }

    public final void sendGroupChatCreatedMessage(MultiUserChat multiUserChat) {
        Message message = multiUserChat.createMessage();
        // The timestamp is in whole seconds, e.g. 12345 ms becomes 12.
        JivePropertiesManager.addProperty(message, "group_chat_created", (System.currentTimeMillis() / 1000L));
        JivePropertiesManager.addProperty(message, "type", String.valueOf(8));
        message.setBody("");

        try {
            multiUserChat.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendGroupChatIconMessage(MultiUserChat multiUserChat, String chatId, Bitmap bm) {
        String mediaName = b_2.h(chatId);
        byte[] bytes = BitmapUtils.compress(bm);

        String thumbMediaUrl = makeThumbUrl(mediaName);

        // Plus signs are stripped only from non-group ids, so the avatar is stored under the same
        // key other code uses for that contact.
        String avatarId = !JabberLayer.getInstance().isGroupChat(chatId) ? chatId.replace("+", "") : chatId;
        // The local avatar is set before the upload, so it changes even if the upload or the
        // permission call fails.
        AvatarsManager.getInstance(mContext).setAvatar(avatarId, bytes, null, "");

        // The avatar message and the update_avatar intent go out only when both the upload and the
        // permission call succeed. Here users is chatId, so the request body is "udids=" followed
        // by chatId.
        if (doUploadMedia(thumbMediaUrl, bytes, null, null)) {
            if (sendUserPermissions(thumbMediaUrl, chatId, chatId)) {
                Message message = multiUserChat.createMessage();
                JivePropertiesManager.addProperty(message, "group_chat_avatar", thumbMediaUrl);
                message.setBody("");
                try {
                    multiUserChat.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("update_avatar");
                intent.putExtra("user_id", chatId);
                a_2.b(mContext).d(intent);
            }
        }
    }

    public final void sendGroupChatInviteMessage(MultiUserChat multiUserChat, String id) {
        Message message = multiUserChat.createMessage();
        JivePropertiesManager.addProperty(message, "group_chat_invited", id);
        JivePropertiesManager.addProperty(message, "type", String.valueOf(9));
        message.setBody("");
        try {
            multiUserChat.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean sendUserPermissions(String mediaUrl, String uid, String users) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mediaUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            // 60000 ms is a 60 second read timeout.
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "Keep-Alive");

            List<String> ids = new ArrayList<>();
            if (isGroupChat(uid)) {
                ids = ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), uid);
                // Group chats with no known participants fail before anything is sent. This check
                // also applies when users is given, even though ids is then unused.
                if (ids.size() == 0)
                    return false;
            } else {
                ids.add(uid);
            }

            StringBuilder builder = new StringBuilder();
            builder.append("udids=");
            if (users == null) {
                for (String id : ids) {
                    builder.append(makeJabberId(id)).append(",");
                }
                // Removes the trailing comma. ids is never empty here: group ids return early when
                // there are no participants, and other ids add uid. Ids "a" and "b" give
                // "udids=<jid a>,<jid b>".
                builder.deleteCharAt(builder.length() - 1);
            } else {
                builder.append(users);
            }

            conn.setFixedLengthStreamingMode(builder.length());

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", getAuthHeader(ApiUtils.getUserId(getNotNullableMe()), tokenId));

            conn.connect();

            String query = builder.toString();

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(query.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
            // Returning here still runs the finally block, so the connection is always
            // disconnected.
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // True means the body was written; the HTTP response status is never read.
        return true;
    }

    public final void sendTextMessage(String fromId, String mid, String media, int tombmsg, String location,
                                      String locationCoord) throws JSONException {
        if (!isActive())
            return;

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        String chatId = fromId == null ? user.getChatid() : fromId;
        if (chatId == null || chatId.length() == 0)
            return;

        Chat tmpChat;
        synchronized (chatHash) {
            tmpChat = chatHash.get(chatId);
        }

        MultiUserChat multiChat;
        synchronized (groupChatHash) {
            multiChat = groupChatHash.get(chatId);
        }

        if (tmpChat == null && multiChat == null) {
            if (isGroupChat(chatId)){
                restoreGroupChatInfo(chatId);
                synchronized (groupChatHash) {
                    multiChat = groupChatHash.get(chatId);
                }
            } else {
                try {
                    tmpChat = chatmanager.createChat(d_2.g(makeJabberId(chatId)), JabberLayer.this);
                    synchronized (chatHash) {
                        chatHash.put(chatId, tmpChat);
                    }
                } catch (c_2 | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reuses a pending message if one exists; otherwise it is rebuilt from the stored body. If
        // that also fails, nothing is sent.
        Message newMessage;
        synchronized (sendMessageHash) {
            newMessage = sendMessageHash.get(mid);
        }

        if (newMessage == null) {
            requestNewMessage(chatId, ChatProviderManager.getMessageBody(mContext.getContentResolver(), mid), mid, false);
            synchronized (sendMessageHash) {
                newMessage = sendMessageHash.get(mid);
            }
            if (newMessage == null)
                return;
        }

        final MultiUserChat tmpMultiChat = multiChat;

        final Message tmpMessage = newMessage;
        try {
            // If the sender cannot be set, the message is still sent without it.
            tmpMessage.setFrom(d_2.n(getNotNullableMe()));
        } catch (c_2 e) {
            e.printStackTrace();
        }
        // The stored message type decides which properties and outgoing "type" value are attached
        int msgType = ChatProviderManager.getMessageType(mContext.getContentResolver(), mid);
        // Stored types map to different outgoing "type" values: 4 goes out as 5, 12 as 13, 5 as 6,
        // 7 as 7, 9 as 11, 8 as 10 and 11 as 12. Keep this mapping in step with whatever reads
        // these properties.
        if (msgType == 4) {
            long vtime = ChatProviderManager.getMediaSize(mContext.getContentResolver(), mid);
            JivePropertiesManager.addProperty(tmpMessage, "media", makeMediaUrl(media));
            JivePropertiesManager.addProperty(tmpMessage, "voice_duration", String.format(Locale.getDefault(), "%d", vtime));
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 5));
        } else if (msgType == 12) {
            String name = ChatProviderManager.getMediaName(mContext.getContentResolver(), mid);
            long vtime = ChatProviderManager.getMediaSize(mContext.getContentResolver(), mid);
            // A value that already holds an http or https address is sent as is; anything else is
            // treated as a media name and turned into a URL.
            if (!(media.contains("http://") || media.contains("https://")))
                JivePropertiesManager.addProperty(tmpMessage, "media", makeMediaUrl(media));
            else
                JivePropertiesManager.addProperty(tmpMessage, "media", media);
            JivePropertiesManager.addProperty(tmpMessage, "media_name", name);
            JivePropertiesManager.addProperty(tmpMessage, "media_size", String.format(Locale.getDefault(), "%d", vtime));
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 13));
        } else if (msgType == 5) {
            String mediaUrls = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mid);
            String[] mediaValues = new String[0];
            if (mediaUrls != null) {
                // The stored value holds the full media and the thumbnail separated by a comma,
                // e.g. "a.jpg,a_t.jpg"; index 0 is the media and index 1 the thumbnail.
                mediaValues = mediaUrls.split(",");
            }
            List<Integer> wh = ChatProviderManager.getMediaSizeWH(mContext.getContentResolver(), mid);
            if (wh != null && wh.size() > 1){
                JivePropertiesManager.addProperty(tmpMessage, "media_width", wh.get(0));
                JivePropertiesManager.addProperty(tmpMessage, "media_height", wh.get(1));
            }
            JivePropertiesManager.addProperty(tmpMessage, "media", mediaValues[0]);
            JivePropertiesManager.addProperty(tmpMessage, "thumb", mediaValues[1]);
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 6));
        } else if (msgType == 7) {
            JivePropertiesManager.addProperty(tmpMessage, "contact_data", ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mid));
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 7));
        } else if (msgType == 9) {
            JivePropertiesManager.addProperty(tmpMessage, "like", ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mid));
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 11));
        } else if (msgType == 8) {
            JivePropertiesManager.addProperty(tmpMessage, "like", ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mid));
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 10));
        } else if (msgType == 11){
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 12));
            JivePropertiesManager.addProperty(tmpMessage, "sticker", tmpMessage.getBody());
        } else if (msgType == 10) {
            String animatedMessage = tmpMessage.getBody();
            if (AnimatedMessage.isAnimatedMessage(animatedMessage)) {

                boolean isSmile = false;

                String sticker_pack_id = "";
                String sticker_id = "";

                JSONArray jarray = StickerManager.getInstance(mContext).loadSticker();
                // Both loops stop at the first sticker whose key occurs anywhere in the message
                // text, so pack order decides between overlapping keys.
                for (int i = 0; i < jarray.length(); i++){
                    JSONObject object = (JSONObject) jarray.get(i);
                    sticker_pack_id = object.getString("sticker_pack_id");

                    JSONArray list = object.getJSONArray("stickers");
                    for (int j = 0; j < list.length(); j++){
                        JSONObject stickerObject = (JSONObject) list.get(j);
                        String stickerKey = stickerObject.getString("sticker_key");
                        if (animatedMessage.contains(stickerKey)) {
                            sticker_id = stickerObject.getString("sticker_id");
                            isSmile = true;
                            break;
                        }
                    }

                    if (isSmile) {
                        break;
                    }
                }

                // Both URLs use the same "<sticker_url>/<pack>/<pack>_<id>.png" form, e.g. pack
                // "p1" and id "7" give ".../p1/p1_7.png". If no key matched, the pack id is the
                // last pack's and the sticker id stays empty.
                String mediaUrl = String.format(Locale.getDefault(), "%s/%s/%s_%s.png",
                        mContext.getResources().getString(R.string.sticker_url),
                        sticker_pack_id,
                        sticker_pack_id,
                        sticker_id);
                String thumbUrl = String.format(Locale.getDefault(), "%s/%s/%s_%s.png",
                        mContext.getResources().getString(R.string.sticker_url),
                        sticker_pack_id,
                        sticker_pack_id,
                        sticker_id);

                JivePropertiesManager.addProperty(tmpMessage, "media_size", "99999");
                if (AnimatedMessage.isSmileySticker(animatedMessage)) {
                    JivePropertiesManager.addProperty(tmpMessage, "sticker", animatedMessage);
                } else {
                    // Strips the animation wrapper, e.g. "<ANIM-heart>" becomes "heart".
                    String animationMessage = animatedMessage.replace("<ANIM-", "")
                            .replace(">","");
                    JivePropertiesManager.addProperty(tmpMessage, "animation", animationMessage);
                    if (StickerManager.getInstance(mContext).isOldSticker(animatedMessage)) {
                        JivePropertiesManager.addProperty(tmpMessage, "sticker", animatedMessage);
                    }
                }
                JivePropertiesManager.addProperty(tmpMessage, "media", mediaUrl);
                JivePropertiesManager.addProperty(tmpMessage, "thumb", thumbUrl);

                // The first body is dropped and an empty one set, so the sticker travels only in
                // the properties above.
                tmpMessage.removeBody(tmpMessage.getBodies().toArray(new Message.Body[]{})[0]);
                tmpMessage.setBody("");
            }
        } else if (media != null) {
            if (media.contains("gif_")) {
                String mediaUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mid);
                String thumbUrl = ChatProviderManager.getThumbString(mContext.getContentResolver(), mid);
                JivePropertiesManager.addProperty(tmpMessage, "media", mediaUrl);
                JivePropertiesManager.addProperty(tmpMessage, "media_name", media);
                JivePropertiesManager.addProperty(tmpMessage, "thumb", thumbUrl);
                JivePropertiesManager.addProperty(tmpMessage, "tenor", media);
            } else {
                JivePropertiesManager.addProperty(tmpMessage, "media", makeMediaUrl(media));
                JivePropertiesManager.addProperty(tmpMessage, "thumb", makeThumbUrl(media));
            }
            List<Integer> wh = ChatProviderManager.getMediaSizeWH(mContext.getContentResolver(), mid);
            if (wh != null && wh.size() > 1){
                JivePropertiesManager.addProperty(tmpMessage, "media_width", wh.get(0));
                JivePropertiesManager.addProperty(tmpMessage, "media_height", wh.get(1));
            }

            long size = ChatProviderManager.getMediaSize(mContext.getContentResolver(), mid);
            if (size > 0)
                JivePropertiesManager.addProperty(tmpMessage, "media_size", String.format(Locale.getDefault(), "%d", size));

            // The timebomb property is set only on this branch, i.e. for messages with media whose
            // stored type matched none of the cases above.
            if (tombmsg > 0) {
                JivePropertiesManager.addProperty(tmpMessage, "timebomb", String.format(Locale.getDefault(), "%d", tombmsg));
            }
        }
        if (msgType == 0) {
            // For plain messages the media URL column holds the ids of the message being replied
            // to.
            String ids = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mid);
            if (ids != null)
                JivePropertiesManager.addProperty(tmpMessage, "reply_to", ids);
        }

        final Chat tmpChat2 = tmpChat;
        int whisperTimeout = TimeBombManager.getInstance(mContext).getWhisperTimeout(mid);
        if(whisperTimeout > 0){
            JivePropertiesManager.addProperty(tmpMessage, "whisper_time", String.format(Locale.getDefault(), "%d", whisperTimeout));
            // For group chats the whisper timer starts when sending; for direct chats it is not
            // started here.
            if (tmpMultiChat != null)
                TimeBombManager.getInstance(mContext).start(mid);
        }
        if (location != null) {
            JivePropertiesManager.addProperty(tmpMessage, "location", location);
            List<Integer> wh = ChatProviderManager.getMediaSizeWH(mContext.getContentResolver(), mid);
            if (wh != null && wh.size() > 1){
                JivePropertiesManager.addProperty(tmpMessage, "media_width", wh.get(0));
                JivePropertiesManager.addProperty(tmpMessage, "media_height", wh.get(1));
            }
        }
        Runnable messageRunnable = null;
        if (tmpChat != null) {
            messageRunnable = () -> {
                try {
                    tmpChat2.sendMessage(tmpMessage);
                    // On failure the entry stays in sendMessageHash, so a later call with the same
                    // mid reuses this message instead of building a new one.
                    synchronized (sendMessageHash) {
                        sendMessageHash.remove(mid);
                    }
                    onSentMessage(null, tmpMessage.getStanzaId(), true);
                } catch (RuntimeException | SmackException.NotConnectedException | InterruptedException e) {
                    e.printStackTrace();
                }
            };
        }
        // Assigned after the direct-chat runnable, so the group chat wins when both exist. Unlike
        // the direct path, a failed group send is reported as not sent.
        if (tmpMultiChat != null) {
            messageRunnable = () -> {
                try {
                    tmpMultiChat.sendMessage(tmpMessage);
                    synchronized (sendMessageHash) {
                        sendMessageHash.remove(mid);
                    }
                    onSentMessage(null, tmpMessage.getStanzaId(), true);
                } catch (RuntimeException | SmackException.NotConnectedException | InterruptedException e) {
                    onSentMessage(null, tmpMessage.getStanzaId(), false);
                }
            };
        }
        if (messageRunnable != null)
            mJabberThreadPool.execute(messageRunnable);
    }

    public void setCancelDownload() {
        downloadSize = -1;
    }

    /**
     * Registers this layer for subject, participant and rejection events. The chat is then cached,
     * so later sends find it without restoring group info.
     */
    public final void setJustCreatedGroupChatSetting(MultiUserChat multiUserChat, String id) {
        multiUserChat.addSubjectUpdatedListener(this);
        multiUserChat.addParticipantStatusListener(this);
        multiUserChat.addInvitationRejectionListener(this);

        synchronized (groupChatHash) {
            groupChatHash.put(id, multiUserChat);
        }
    }

}
