package com.quametro.jabber;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import b.q.a.a_2;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.YabbApi;
import com.quametro.api.domain.AddChat;
import com.quametro.api.domain.BaseResponse;
import com.quametro.api.domain.Chatin;
import com.quametro.api.domain.ConversationMessage;
import com.quametro.api.domain.Post;
import com.quametro.fcm.FcmNotificationService;
import com.quametro.manager.AvatarsManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.adapters.ChatListAdapter;
import com.quametro.util.Base64Utils;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.omemo.OmemoMessage;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import r.e.a.i.d_2;
import r.e.b.c_2;
import r.e.c.b_2;

public class JabberLayer
        implements RosterListener, ChatManagerListener,
        InvitationListener, ChatMessageListener,
        SubjectUpdatedListener, ParticipantStatusListener,
        InvitationRejectionListener, OmemoMessageListener, OmemoMucMessageListener {

    public static Context mContext;
    public XMPPTCPConnection mConnection;
    public YabbApi mYabbapi;
    public MessageEventManager messageEventManager = null;
    public final HashMap<String, MultiUserChat> groupChatHash = new HashMap<>();
    public final HashMap<String, MultiUserChat> createdGroupChatHash = new HashMap<>();

    /**
     * ThreadPoolExecutor for handling all asynchronous smack stuff.
     */
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8,
            8, 1L, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<>());


    public final void onGroupChatCreated(MultiUserChat muc, String jid, String title, String[] participants) {

        setJustCreatedGroupChatSetting(muc, jid);

        AddChat responseAddChat = new AddChat();

        com.quametro.api.domain.Chat responseChat = new com.quametro.api.domain.Chat();
        responseChat.errorcode = 1;

        responseChat.error = null;

        if (participants != null && participants.length > 0) {
            responseChat.data.phones = participants;
        } else {
            responseChat.data.phones = new String[0];
        }

        responseChat.setPrivate(0);

        if (title == null) {
            responseChat.data.name = muc.getSubject();
        } else {
            responseChat.data.name = title;
        }

        if (responseChat.data.name == null) {
            responseChat.data.name = mContext.getString(R.string.string_group_chat);
        }

        responseChat.setChatid(jid);

        responseAddChat.errorcode = 1;

        responseAddChat.error = null;

        responseAddChat.data = new com.quametro.api.domain.Chat[]{responseChat};

        mYabbapi.onObject(0, 5, responseAddChat);
    }

    public final void onGroupChatInvited(final r.e.a.d_2 roomjid) {

        if (!isActive()) {
            return;
        }

        mJabberThreadPool.execute(() -> {

            MultiUserChatManager m = MultiUserChatManager.getInstanceFor(mConnection);


            final MultiUserChat chat = m.getMultiUserChat(roomjid);

            synchronized (groupChatHash) {
                groupChatHash.put(roomjid.toString(), chat);
            }

            try {

                if (!chat.isJoined()) {

                    String me = getNotNullableMe();
                    chat.join(r.e.a.j.d_2.b(ApiUtils.getUserId(me)));

                    this.onGroupChatCreated(chat, roomjid.toString(), null, null);
                }

            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException
                    | SmackException.NotConnectedException | InterruptedException
                    | MultiUserChatException.NotAMucServiceException | c_2 e) {
                e.printStackTrace();
            }

        });
    }

    public final void onInvitationDeclined(String invitee, String roomJID) {

        BaseResponse chatinResponse = new Chatin();

        int errorcode = 2;

        chatinResponse.errorcode = errorcode;

        String inviteePhone = b_2.i(invitee);
        String nickname = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), inviteePhone);
        String info = String.format(Locale.getDefault(), "%s declined your invite request", nickname);

        chatinResponse.error = info;

        mYabbapi.onObject(0, 7, chatinResponse);
    }

    public final void onJoined(String uid) {
        String from = b_2.i(uid);
        String jid = b_2.f(uid);
        String phone = from;

        Chatin chatinResponse = new Chatin();

        int errorcode = 1;
        chatinResponse.errorcode = errorcode;
        chatinResponse.data = makeChatFromExistingMuc(phone, jid);

        mYabbapi.onObject(0, 7, chatinResponse);

        MultiUserChat mucChat;
        synchronized (createdGroupChatHash) {
            mucChat = createdGroupChatHash.get(jid);
        }

        if (mucChat != null) {
            try {

                mucChat.grantAdmin(d_2.n(this.makeJabberId(phone)));

            } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException |
                    SmackException.NotConnectedException |
                    c_2 | InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.requestGetVCardInfo(phone);
    }

    public final void onLeft(String uid) {
        String phone = b_2.i(uid);
        String jid = b_2.f(uid);
        if (ChatProviderManager.existParticipantsOnChat(mContext.getContentResolver(), jid, phone)) {
            ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid, phone, 0, null, 0L);
        }

        ChatProviderManager.deleteParticipant(mContext.getContentResolver(), jid, "+" + phone);
    }

    public final void onMessageReceived(Message message, String messageBody) {

        if (message == null || message.getStanzaId() == null) {
            return;
        }

        if (ChatProviderManager.isMessageReceived(mContext.getContentResolver(), message.getStanzaId())) {
            /** It is possible to receive double messages, process as 1 message **/
            return;
        }

        Post postTask = new Post();
        postTask.error = "";
        postTask.errorcode = 1;
        postTask.data = new Post.Data();

        ConversationMessage newMessage = new ConversationMessage();
        String me_me = message.getFrom().toString();

        if (message.getThread() != null) {
            newMessage.chatid = ApiUtils.getUserId(me_me);
            newMessage.phone = JabberLayer.getPhoneNo(me_me);
            newMessage.userid = ApiUtils.getUserId(message.getFrom().toString());

        } else {
            newMessage.chatid = b_2.f(me_me);

            newMessage.phone = "+" + b_2.i(me_me);
            newMessage.userid = newMessage.phone.replace("+", "");

        }

        this.checkMentionsFrom(messageBody, newMessage.chatid, message);

        String me = this.getNotNullableMe();

        if (me.equals(this.makeJabberId(newMessage.userid))) {
            return;
        }

        if (!newMessage.chatid.equals("112") && message.getBodies().size() > 0) {
            ArrayList<String> phones = new ArrayList<>();
            phones.add(newMessage.phone);

            InteractorServiceHelper service = new InteractorServiceHelper(mContext);
            service.addchat(ApiUtils.packPhones(phones));
        }

        String phone = newMessage.userid;

        newMessage.mtype = -1;

        String media = (String) JivePropertiesManager.getProperty(message, "media");
        String thumb = (String) JivePropertiesManager.getProperty(message, "thumb");
        String timebomb = (String) JivePropertiesManager.getProperty(message, "timebomb");
        String groupChatAvatar = (String) JivePropertiesManager.getProperty(message, "group_chat_avatar");
        String mediaSize = (String) JivePropertiesManager.getProperty(message, "media_size");
        String mediaName = (String) JivePropertiesManager.getProperty(message, "media_name");
        String location = (String) JivePropertiesManager.getProperty(message, "location");
        String voiceDuration = (String) JivePropertiesManager.getProperty(message, "voice_duration");
        String whisperTime = (String) JivePropertiesManager.getProperty(message, "whisper_time");

        Long groupChatCreated = (Long) JivePropertiesManager.getProperty(message, "group_chat_created");

        String groupChatInvited = (String) JivePropertiesManager.getProperty(message, "group_chat_invited");

        String sticker = (String) JivePropertiesManager.getProperty(message, "sticker");
        String animation = (String) JivePropertiesManager.getProperty(message, "animation");

        String groupChatAvatarURL = groupChatAvatar;

        String subject = message.getSubject();

        if (this.isDeleteMessage(message)) {
            onDeleteMessage(message);
            return;
        }

        if (subject != null && (subject.equals("missed_video") || subject.equals("missed_audio") || subject.equals("missed_call"))) {
            long time = ((long) JivePropertiesManager.getProperty(message, "date")) * 1000L;
            int mtype = -1;

            final String jid = newMessage.chatid;
            String uid = phone;

            if (subject.equals("missed_video")) {
                ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid, uid, 11, message.getStanzaId(), time);
                mtype = 11;
            }

            if (subject.equals("missed_audio") || subject.equals("missed_call")) {
                ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid, uid, 10, message.getStanzaId(), time);
                mtype = 10;
            }

            ChatProviderManager.increaseUnreadMessage(mContext.getContentResolver(), jid);

            String nickname = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), uid);
            if (TextUtils.isEmpty(nickname)) {
                nickname = this.getNickNameByPhone(uid);
            }

            if (!TextUtils.isEmpty(nickname)) {
                uid = nickname;
            }

            final int mt = mtype;
            final String mtxt = ChatListAdapter.getSimpleMessageString(mContext, uid, "", 6, "", true, mt, false);
            if (mtxt != null && mtxt.length() > 0) {
                FcmNotificationService.forceShowRemoteNotification(mContext, uid, mtxt);
            }

            return;
        }

        String typeString = (String) JivePropertiesManager.getProperty(message, "type");
        final int type;
        if (typeString != null) {
            type = Integer.parseInt(typeString);
        } else {
            type = -1;
        }

        newMessage.media_size = 0;

        if (mediaSize != null) {
            newMessage.media_size = Long.parseLong(mediaSize);
        }

        if (mediaName != null) {
            newMessage.media_name = mediaName;
        }

        int timeout;
        if (timebomb != null) {
            timeout = (int) Long.parseLong(timebomb);
        } else {
            timeout = -1;
        }

        if (groupChatAvatarURL != null) {

            final String chatId = newMessage.chatid;
            Runnable r = () -> {
                byte[] bytes = doDownloadThumb(groupChatAvatarURL);
                if (null == bytes) {
                    return;
                }

                String chatIdNoPlus = chatId;

                if (!isGroupChat(chatId)) {
                    chatIdNoPlus = chatId.replace("+", "");
                }


                AvatarsManager.getInstance(mContext).setAvatar(chatIdNoPlus, bytes, null, "");

                Intent i = new Intent("update_avatar");
                i.putExtra("user_id", chatId);
                a_2.b(mContext).d(i);


            };

            mJabberThreadPool.execute(r);

            return;
        }


        if (groupChatCreated != null) {

            String jid = newMessage.chatid;

            long time = groupChatCreated * 1000L;

            ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid,
                    phone, 1,
                    message.getStanzaId(), time);

            return;
        }

        if (groupChatInvited != null) {

            String jid = newMessage.chatid;

            String useriD = phone;

            if (groupChatInvited.equals(b_2.h(this.getNotNullableMe()))) {
                ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid,
                        useriD, 2,
                        message.getStanzaId(), 0L);
            }

            return;
        }


        newMessage.message = messageBody;
        newMessage.messageid = message.getStanzaId();

        if (type == 10) {
            newMessage.mtype = 8;

            String message_id = (String) JivePropertiesManager.getProperty(message, "like");

            newMessage.mediaurl = message_id;

            String message_txt = ChatProviderManager.getMessageBody(mContext.getContentResolver(), message_id);
            if (message_txt == null || message_txt.isEmpty()) {
                return;
            }

            newMessage.message = message_txt;
        }


        if (type == 11) {
            newMessage.mtype = 9;

            String message_id = (String) JivePropertiesManager.getProperty(message, "like");

            newMessage.mediaurl = message_id;

            String msgThumb = ChatProviderManager.getThumbString(mContext.getContentResolver(), message_id);
            if (msgThumb == null || msgThumb.isEmpty()) {
                return;
            }

            newMessage.mthumb = msgThumb;

            String message_txt = ChatProviderManager.getMessageBody(mContext.getContentResolver(), message_id);
            newMessage.message = message_txt;

            List<Integer> dimensions = ChatProviderManager.getMediaSizeWH(mContext.getContentResolver(), message_id);

            if (dimensions != null && dimensions.size() > 1) {
                Integer width = dimensions.get(0);
                Integer height = dimensions.get(1);

                newMessage.media_width = width;
                newMessage.media_height = height;
            }
        }

        if (thumb != null || timeout >= 0) {

            if (type == 6) {
                newMessage.mtype = 5;
            } else {
                newMessage.mtype = this.mediaKind(media.toLowerCase());
            }

            if (newMessage.mtype == 5) {
                newMessage.mediaurl = media + "," + thumb;
            } else {
                newMessage.mediaurl = media;
            }

            newMessage.timeout = timeout;
        } else {

            if (type == 7) {
                newMessage.mediaurl = (String) JivePropertiesManager.getProperty(message, "contact_data");
                newMessage.mtype = 7;
            } else if (type == 13) {
                newMessage.mtype = 12;
                newMessage.mediaurl = media;

            } else if (location != null) {

                newMessage.mtype = 3;
                newMessage.mediaurl = location;

                try {
                    Integer width = (Integer) JivePropertiesManager.getProperty(message, "media_width");
                    Integer height = (Integer) JivePropertiesManager.getProperty(message, "media_height");

                    newMessage.media_width = width;
                    newMessage.media_height = height;
                } catch (RuntimeException ex) {
                }
            } else if (newMessage.mtype < 0) {
                newMessage.mtype = 0;
                if (newMessage.message == null) {
                    // Plain text message without a body: nothing to show
                    return;
                }

                String reply_to_id = (String) JivePropertiesManager.getProperty(message, "reply_to");

                if (reply_to_id == null) {
                    reply_to_id = "";
                }

                newMessage.mediaurl = reply_to_id;
            }
        }

        if (TimeBombManager.getInstance(mContext).isDeleted(newMessage.messageid)) {
            return;
        }

        if (voiceDuration != null) {
            newMessage.mtype = 4;
            newMessage.mediaurl = media;
            newMessage.media_size = Long.parseLong(voiceDuration);
        }

        int tBomb = -1;
        if (whisperTime != null) {
            tBomb = Integer.parseInt(whisperTime);
            if (voiceDuration != null) {
                int sec = Integer.parseInt(voiceDuration);
                if (tBomb < sec) {
                    tBomb = sec;
                }
            }

            TimeBombManager.getInstance(mContext).setMessageTimeout(newMessage.messageid, tBomb, mContext);
        }

        String nickname = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), newMessage.phone);
        if (TextUtils.isEmpty(nickname)) {
            nickname = this.getNickNameByPhone(newMessage.phone);
        }

        final String messageText = newMessage.message;
        final int msgType = newMessage.mtype;

        final String msg = ChatListAdapter.getSimpleMessageString(mContext, nickname, messageText, msgType, newMessage.media_name, true, timeout, tBomb > 0);

        if (msg != null && msg.length() > 0) {
            String msgTitle = nickname;
            if (TextUtils.isEmpty(msgTitle)) {
                msgTitle = newMessage.phone;

            }

            this.showLocalPushNotification(message.getFrom().toString(), msgTitle + " : " + msg);

        }

        if (newMessage.mthumb == null) {
            newMessage.mthumb = "";
        }

        newMessage.sread = 0;

        Object property = JivePropertiesManager.getProperty(message, "date");
        if (property != null) {
            newMessage.date = (long) property * 1000;
        } else {
            newMessage.date = System.currentTimeMillis();
        }

        postTask.data.newMessages = new ConversationMessage[]{newMessage};


        if (newMessage.mtype == 3) {
            newMessage.mthumb = "";
            this.YabbApiPost(postTask);
            this.tryDownloadMap(newMessage.messageid, newMessage.mediaurl);

        } else if (newMessage.mtype != 1 && newMessage.mtype != 2 && newMessage.mtype != 5 || sticker != null || animation != null) {

            if (sticker != null) {
                if (sticker.startsWith("<POST_ITEM>")) {
                    newMessage.mtype = 11;
                } else {
                    newMessage.mtype = 10;
                }


                newMessage.message = sticker;
            } else if (animation != null) {

                if (animation.startsWith("<POST_ITEM>")) {
                    newMessage.mtype = 11;
                } else {
                    newMessage.mtype = 10;
                }

                newMessage.message = String.format(Locale.getDefault(), "<ANIM-%s>", animation);
            }


            this.YabbApiPost(postTask);

        } else {


            try {

                Integer width = (Integer) JivePropertiesManager.getProperty(message, "media_width");
                Integer height = (Integer) JivePropertiesManager.getProperty(message, "media_height");

                newMessage.media_width = width;
                newMessage.media_height = height;

            } catch (RuntimeException ex) {

            }

            if (newMessage.timeout < 0) {
                newMessage.mthumb = thumb;
                this.YabbApiPost(postTask);

                // Don't try to download gif thumbnails
                if (newMessage.media_name == null || !newMessage.media_name.contains("gif_")) {
                    this.tryDownloadThumb(newMessage.messageid, thumb, newMessage.mtype);

                    boolean isAutoSave = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("enable-photo_autosave", true);

                    if (whisperTime == null && isAutoSave) {
                        downloadMedia(newMessage.messageid);
                    }

                }
            } else {

                /** Timebomb **/
                Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.eye_opened);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArr = baos.toByteArray();
                newMessage.mthumb = Base64Utils.encode(byteArr);
                b.recycle();
                this.YabbApiPost(postTask);
            }
        }

        if (!this.isGroupChat(newMessage.chatid)) {

            try {
                messageEventManager.sendDeliveredNotification(message.getFrom(), message.getStanzaId());
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onOmemoMessageReceived(Stanza stanza, OmemoMessage.Received decryptedMessage) {
        if (stanza.getClass().equals(Message.class)) {
            Message message = (Message) stanza;
            r.e.a.a_2 key = message.getFrom().D();

            if (this.isGroupChat(key.toString())) {
                for (String next : ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), key.toString())) {
                    try {
                        prepareSession(d_2.a(makeJabberId(next)));
                    } catch (c_2 e) {
                        e.printStackTrace();
                    }
                }

            } else {
                prepareSession(key);
            }

            onMessageReceived(message, decryptedMessage.getBody());
        }
    }

    @Override
    public void onOmemoCarbonCopyReceived(CarbonExtension.Direction direction, Message carbonCopy, Message wrappingMessage, OmemoMessage.Received decryptedCarbonCopy) {
        onOmemoMessageReceived(carbonCopy, decryptedCarbonCopy);
    }

    @Override
    public void onOmemoMucMessageReceived(MultiUserChat multiUserChat, Stanza stanza, OmemoMessage.Received received) {
        onOmemoMessageReceived(stanza, received);
    }

    public final void onPresenceChanged(Presence jabberPresence) {
        ExtensionElement photo = jabberPresence.getExtension("x", "vcard-temp:x:update");

        if (photo != null && photo.getClass() == StandardExtensionElement.class) {
            StandardExtensionElement m = (StandardExtensionElement) photo;
            List<StandardExtensionElement> l = m.getElements("photo");
            if (l != null && l.size() > 0) {
                String encoded = l.get(0).getText();

                if (!TextUtils.isEmpty(encoded)) {
                    this.setUserAvatar(jabberPresence.getFrom().toString(), encoded);
                }
            }
        }
    }
}
