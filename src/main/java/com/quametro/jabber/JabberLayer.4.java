package com.quametro.jabber;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vincent.videocompressor.VideoController;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.YabbApi;
import com.quametro.api.domain.AddChat;
import com.quametro.api.domain.Post;
import com.quametro.api.domain.Putmedia;
import com.quametro.api.domain.Typing;
import com.quametro.fcm.FcmNotificationService;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.VCardCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.util.BitmapUtils;
import com.quametro.util.FileUtils;
import com.quametro.util.ffmpeg.FfmpegController;

import n.b.a.db.ContentQuery;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class JabberLayer implements
    RosterListener, ChatManagerListener, InvitationListener, ChatMessageListener, SubjectUpdatedListener, ParticipantStatusListener,
    InvitationRejectionListener, OmemoMessageListener, OmemoMucMessageListener {

    public XMPPTCPConnection mConnection;
    public static String loginUser, passwordUser;
    public ReconnectionManager reconnectionManager;

    public Roster mRoster = null;
    public ArrayList<RosterEntry> arrRoster = new ArrayList<>();
    public YabbApi mYabbapi;

    public static Context mContext;
    public String tokenId;
    /**
     * Keyed by user id for one-to-one chats. Writers lock on the map itself.
     */
    public final HashMap<String, Chat> chatHash = new HashMap<>();
    /**
     * Keyed by room JID string. Writers lock on the map itself.
     */
    public final HashMap<String, MultiUserChat> groupChatHash = new HashMap<>();

    public boolean isConnecting = false;
    public boolean mContactSynching = false;

    public VCard myvCard;
    public String url_base_file_server;

    /**
     * Core and maximum size are both 8 and the queue is unbounded, so execute never rejects a
     * task. Extra tasks wait in the queue, and the keep-alive has no effect unless core-thread
     * timeout is enabled.
     */
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8, 8, 1L,
        JabberLayer.KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<>());

    /**
     * Returns null when not authenticated or when any listed failure occurs. Group room ids are
     * used as given; other ids go through makeJabberId.
     */
    public final VCard getVcard(String userid) {

        if (!isActive()) {
            return null;
        }

        String userJid = makeJabberId(userid);
        if (isGroupChat(userid)) {
            userJid = userid;
        }

        VCard vCard = null;

        VCardManager vCardManager = VCardManager.getInstanceFor(mConnection);

        try {
            EntityBareJid jid = JidCreate.e(userJid);
            if (jid.V() == null) {
                return null;
            }
            vCard = vCardManager.loadVCard(jid);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException
            | XmppStringprepException | RuntimeException e) {
            e.printStackTrace();
        }
        return vCard;
    }

    /**
     * Returns at once when not authenticated or when a sync is already running. Otherwise it
     * optionally reloads the roster, rebuilds arrRoster and requests the block list. Subscription
     * requests are accepted automatically.
     */
    public void handleSync(boolean isReload) {

        if (!isActive()) {
            return;
        }

        if (mContactSynching) {
            return;
        }

        // The roster listener is registered only when the roster is first created; registering
        // again would deliver every roster event more than once.
        if (mRoster == null) {

            mRoster = Roster.getInstanceFor(mConnection);
            mRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            mRoster.addRosterListener(this);
        }

        mContactSynching = true;

        if (isReload) {
            try {
                mRoster.reload();
            } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
                // The flag must be cleared on this early return; otherwise every later handleSync
                // call stops at the mContactSynching guard.
                mContactSynching = false;
                return;
            }
        }

        onRosterToArr();

        requestBlockList();

        mContactSynching = false;
    }

    /**
     * A failure to set up ffmpeg is logged and does not stop initialisation.
     */
    public void init(Context context) {

        this.mContext = context;
        this.mYabbapi = new YabbApi(context);
        url_base_file_server = context.getResources().getString(R.string.end_file);

        // ffmpeg init
        try {
            new FfmpegController(context, new File("/data/local/ffmpeg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void invitationDeclined(EntityBareJid invitee, String reason, Message message, MUCUser.Decline decline) {
        onInvitationDeclined(invitee.toString(), reason);
    }

    @Override
    public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason, String password, Message message,
                                   MUCUser.Invite invite) {

        // Only invitations whose reason equals "yabb_group_chat" are acted on; others are ignored.
        if (reason.equals("yabb_group_chat")) {
            EntityBareJid myRoom = room.getRoom();
            onGroupChatInvited(myRoom);
        }
    }

    /**
     * Requires an authenticated session; isConnected below only requires the socket to be up.
     */
    public boolean isActive() {

        return (mConnection != null && mConnection.isAuthenticated());
    }

    public boolean isConnected() {

        return (mConnection != null && mConnection.isConnected());
    }

    public final boolean isDeleteMessage(Message message) {
        List<ExtensionElement> extensions = message.getExtensions();

        for (ExtensionElement extension : extensions) {
            if (extension.getElementName().equals("remove") && extension.getNamespace().equals("urn:xmpp:message-delete:0")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A URL counts as existing only if the authorised GET returns content that decodes as a
     * bitmap. Non-image content, HTTP errors and exceptions all give false.
     */
    public final boolean isFileExist(String strURL) {

        boolean isExist = true;

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strURL);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(60 * 1000);

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Authorization", getAuthHeader(ApiUtils.getUserId(getNotNullableMe()), tokenId));

            BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
            Bitmap thumbImg = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
            if (thumbImg == null) {
                isExist = false;
            }
        } catch (Exception e) {
            isExist = false;
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return isExist;
    }

    /**
     * This is a substring test, so any string containing the conference domain counts as a group
     * chat.
     */
    public boolean isGroupChat(String jid) {

        if (jid.contains("@conference.chat.example")) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * A room held in groupChatHash counts as joined without asking the server. Otherwise the
     * manager's instance for the JID reports its joined state, and a malformed JID gives false.
     */
    public boolean isJoinedRoom(String groupChatId) {

        if (!isActive())
            return false;

        MultiUserChat groupChat = groupChatHash.get(groupChatId);
        if (groupChat != null)
            return true;

        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(mConnection);
        try {
            EntityBareJid jid = JidCreate.e(groupChatId);

            groupChat = manager.getMultiUserChat(jid);

            return groupChat.isJoined();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Entries are compared by user id, so domain and resource differences are ignored. Only the
     * first match is checked, and only presence type available counts. An empty roster gives
     * false.
     */
    public final boolean isUserOnline(String userName) {

        if (!isActive()) {
            return false;
        }

        String userid = ApiUtils.getUserId(userName);
        boolean result = false;
        for (RosterEntry user : arrRoster) {
            String myjid = ApiUtils.getUserId(user.getJid().toString());

            if (myjid.equals(userid)) {

                Presence entryPresence = mRoster.getPresence(user.getJid());

                if (entryPresence.getType() == Presence.Type.available) {
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    @Override
    public void joined(EntityFullJid participant) {
        onJoined(participant.toString());
    }

    @Override
    public void kicked(EntityFullJid participant, Jid actor, String reason) {
        onLeft(participant.toString());
    }

    /**
     * Runs on the pool. For rooms, type 0 sends a LeaveStanza and then leaves the room; any other
     * type only drops the cached entry. The entry is still removed when leave() fails with no
     * response or an XMPP error, but not when the connection is lost.
     */
    public void leaveChat(String chatid, int type) {

        if (!isActive()) {
            return;
        }

        Runnable leaveChatTask = () -> {

            if (isGroupChat(chatid)) {

                MultiUserChat roomGroupChat = null;

                synchronized (groupChatHash) {
                    roomGroupChat = groupChatHash.get(chatid);
                }

                if (null != roomGroupChat) {

                    try {
                        if (type == 0) {

                            LeaveStanza leaveStanza = new LeaveStanza(this, chatid);
                            mConnection.sendStanza(leaveStanza);

                            try {
                                roomGroupChat.leave();
                            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | MultiUserChatException.MucNotJoinedException e) {
                                e.printStackTrace();
                            }
                        }

                        synchronized (groupChatHash) {
                            groupChatHash.remove(chatid);
                        }
                    } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {

                synchronized (chatHash) {
                    chatHash.remove(chatid);
                }
            }
        };
        mJabberThreadPool.execute(leaveChatTask);
    }

    @Override
    public void left(EntityFullJid participant) {
        onLeft(participant.toString());
    }

    /**
     * The vCard cache is checked first. A fetched vCard is stored whether or not it is null. The
     * avatar store is rewritten only when its hash differs from the vCard's, and the result is
     * decoded sampled to fit 256x256.
     */
    public Bitmap loadAvatar(String name) {

        VCard contact = VCardCacheManager.getVCard(name);
        if (contact == null) {
            contact = getVcard(name);
            VCardCacheManager.setVCard(name, contact);
        }

        if (contact == null) {
            return null;
        }

        String avatarHash = contact.getAvatarHash();

        if (TextUtils.isEmpty(avatarHash)) {
            return null;
        }

        String cachedHash = AvatarsManager.getInstance(mContext).getHash(name);

        if (cachedHash == null || !cachedHash.equals(avatarHash)) {

            if (!isGroupChat(name)) {

                name = name.replace("+", "");
            }

            AvatarsManager.getInstance(mContext).setAvatar(name, contact.getAvatar(), avatarHash, contact.getNickName());
        }

        if (contact.getAvatar() == null) {
            return null;
        }

        return BitmapUtils.decodeSampledBitmapFromByteArray(contact.getAvatar(), 256, 256);
    }

    /**
     * Stores the credentials in static fields and connects on the pool thread, so this call
     * returns before the connection outcome is known.
     */
    public void login(Context context, String usr, String pwd) {

        this.mContext = context;
        loginUser = usr;
        passwordUser = pwd;

        Runnable connect = () -> {

            // This checks isConnected rather than isActive, so a connected but unauthenticated
            // connection also blocks a new attempt.
            if (isConnecting || isConnected()) {

                return;
            }

            isConnecting = true;

            try {
                createConnection();
            } catch (XmppStringprepException e) {
                e.printStackTrace();
                sendErrorStatus(e.toString());
                return;
            }

            try {

                mConnection.connect();
            } catch (XMPPException | SmackException | IOException | RuntimeException | InterruptedException e) {
                isConnecting = false;
                // A ConnectionException while the app is in the background is dropped without a
                // status broadcast. AlreadyConnectedException is not reported and falls through to
                // enable automatic reconnection.
                e.printStackTrace();

                // if connection exception && app background status, no sending status
                if (e.getClass() == SmackException.ConnectionException.class) {
                    if (YabbManager.getInstance().appForegroundStatus() == false)
                        return;
                }

                if (e.getClass() != SmackException.AlreadyConnectedException.class) {
                    sendErrorStatus(e.toString());
                    return;
                }
            }

            if (null != reconnectionManager) {

                reconnectionManager.enableAutomaticReconnection();
            }
        };
        mJabberThreadPool.execute(connect);
    }

    public final com.quametro.api.domain.Chat makeChatFromExistingMuc(String phone, String chatid) {

        com.quametro.api.domain.Chat chat = new com.quametro.api.domain.Chat();

        // errorcode 1 with a null error matches the other locally built chat objects.
        chat.errorcode = 1;
        chat.error = null;

        // Participants are stored with a leading '+', so "15551234" becomes "+15551234" before the
        // duplicate check. This adds the phone at most once.
        if (!phone.startsWith("+")) {
            phone = "+" + phone;
        }

        List<String> participants = ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), chatid);
        if (!participants.contains(phone)) {
            participants.add(phone);
        }
        String[] arrayPhone = new String[participants.size()];
        participants.toArray(arrayPhone);

        chat.setPhones(arrayPhone);
        chat.setPrivate(0);

        chat.data.name = ChatProviderManager.getChatName(mContext.getContentResolver(), chatid);
        chat.setChatid(chatid);

        return chat;
    }

    public final com.quametro.api.domain.Chat makeChatFromPhones(String[] phones, String chatid) {

        com.quametro.api.domain.Chat chat = new com.quametro.api.domain.Chat();

        chat.errorcode = 1;
        chat.error = null;

        chat.setPhones(phones);
        chat.setPrivate(0);

        chat.data.name = ChatProviderManager.getChatName(mContext.getContentResolver(), chatid);
        chat.setChatid(chatid);

        return chat;
    }

    public final String makeJabberId(String userId) {

        String jabberId = (userId + "@chat.example").replace("+", "");
        return jabberId;
    }

    public String makeMediaUrl(String fileName) {

        return makeMediaUrl(fileName, ApiUtils.getUserId(getNotNullableMe()));
    }

    public final String makeNewGroupChatId(String owner, boolean isPrivateChat) {

        String packetId = new Message().getStanzaId();

        String roomName = (isPrivateChat ? String.format(Locale.getDefault(), "+%s", packetId) : String.format(Locale.getDefault(), "-%s-%s", owner, packetId)).toLowerCase();
        roomName += "@conference.chat.example";
        return roomName;
    }

    public String makeThumbUrl(String fileName) {

        return makeThumbUrl(fileName, ApiUtils.getUserId(getNotNullableMe()));
    }

    /**
     * Maps a path to a media kind by its last extension, ignoring case: ".mp4" gives 2, common
     * image extensions give 1, ".m4a" gives 4, and anything else gives 12. Matching uses contains,
     * so ".mp4x" also gives 2.
     */
    public final int mediaKind(String path) {
        String mime = path.toLowerCase();

        // The path must contain a dot. With none, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        mime = mime.substring(mime.lastIndexOf("."));

        if (mime.contains(".mp4")) {
            return 2;
        } else if (mime.contains(".jpeg") || mime.contains(".jpg") || mime.contains(".png") || mime.contains(".bmp") || mime.contains(".gif")) {

            return 1;
        } else if (mime.contains(".m4a")) {
            return 4;
        }
        return 12;
    }

    /**
     * Writes "<base name>.mp4" into the cache directory, with quality 3 only when bitrate is
     * exactly 2000 and 2 otherwise. On RuntimeException the original path is returned and the
     * input is kept. The input is deleted only after a successful conversion.
     */
    public String newCompressVideo(String filePath, boolean remove, int bitrate) {
        File file = new File(filePath);
        String name = file.getName();

        String outputPath = mContext.getCacheDir() + "/" + FileUtils.removeExtension(name) + ".mp4";

        int mediumQuality = bitrate == 2000 ? 3 : 2;

        try {
            VideoController.getInstance().convertVideo(filePath, outputPath, mediumQuality, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return filePath;
        }

        if (remove) {
            new File(filePath).delete();
        }

        return outputPath;
    }

    /**
     * Announces the current avatar hash with an available presence carrying a vcard-temp:x:update
     * element. An empty photo element is sent when there is no hash.
     */
    public final void notifyMyVcardChanged() {

        if (!isActive()) {
            return;
        }

        String hash = myvCard.getAvatarHash() != null ? myvCard.getAvatarHash() : "";

        Presence presence = new Presence(Presence.Type.available);
        presence.addExtension(new ExtensionElement() {

            @Override
            public String getElementName() {
                return "x";
            }

            @Override
            public String getNamespace() {
                return "vcard-temp:x:update";
            }

            @Override
            public CharSequence toXML(XmlEnvironment xmlEnvironment) {
                return String.format(Locale.getDefault(), "<x xmlns='vcard-temp:x:update'><photo>%s</photo></x>", hash);
            }
        });

        try {
            mConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void onBroadcastMediaError(int key, String[] keys) {

        // Sends one Putmedia error object with errorcode 2 for each key.
        for (String k : keys) {

            Putmedia object = new Putmedia();
            object.data = new Putmedia.Data();
            object.data.key = k;
            object.error = "";
            object.errorcode = 2;
            mYabbapi.onObject(0, 10, object);
        }
    }

    /**
     * A single chat whose participant is a group room is ignored. If any participant resolves to
     * the current user's id, the method returns there and no AddChat is sent.
     */
    public final void onChatCreated(Chat[] chats) {

        if (chats.length == 1 && isGroupChat(chats[0].getParticipant().toString())) {
            return;
        }

        ArrayList<com.quametro.api.domain.Chat> arrChats = new ArrayList<>();
        for (Chat chat : chats) {

            if (ApiUtils.getUserId(getNotNullableMe()).equals(ApiUtils.getUserId(chat.getParticipant().toString()))) {
                return;
            }

            com.quametro.api.domain.Chat myChat = new com.quametro.api.domain.Chat();

            myChat.errorcode = 1;
            myChat.error = null;

            String userid = ApiUtils.getUserId(chat.getParticipant().toString());
            myChat.setPhone(getPhoneNo(chat.getParticipant().toString()));
            myChat.setPrivate(1);
            myChat.setName("");
            myChat.setChatid(userid);

            chat.addMessageListener(this);

            synchronized (chatHash) {
                // One-to-one chats are keyed by bare user id, not full JID. leaveChat removes them
                // with the same key.
                chatHash.put(userid, chat);
            }
            arrChats.add(myChat);
        }

        AddChat object = new AddChat();

        object.errorcode = 1;
        object.error = null;

        object.data = new com.quametro.api.domain.Chat[arrChats.size()];

        for (int i = 0; i < arrChats.size(); i++) {
            object.data[i] = arrChats.get(i);
        }

        mYabbapi.onObject(0, 5, object);
    }

    /**
     * The chat id comes from the message row with this id and a type other than -1. It is null
     * when no row matches. A null typing value returns before anything is written.
     */
    public final void onComposingResult(Jid jid, String packetId, String typing) {

        Post object = new Post();
        object.error = "";
        object.errorcode = 1;

        String rid = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentQuery contentQuery = ContentQuery.fromResolver(contentResolver);
        contentQuery.setUri(ChatContract.Messages.CONTENT_URI);
        contentQuery.setProjection("chatid");
        contentQuery.where("messageid=? AND type!=-1", packetId);

        rid = contentQuery.firstString();

        String chatid = rid;

        if (typing == null) {
            object.data = null;
            return;
        }

        object.data = new Post.Data();
        Typing data = new Typing();
        data.chatid = chatid;
        data.contacts = typing;

        object.data.typing = new Typing[1];
        object.data.typing[0] = data;

        ChatProviderManager.updateChatsTyping(contentResolver, object.data.typing);
    }

    public final void onDeleteMessage(Message message) {

        List<ExtensionElement> extensions = message.getExtensions();

        RemoveExtension removeExtension = null;
        for (ExtensionElement extension : extensions) {
            if (extension.getElementName().equals("remove") && extension.getNamespace().equals("urn:xmpp:message-delete:0")) {
                // The cast assumes the extension registered for "remove" in this namespace is
                // always parsed into a RemoveExtension; any other ExtensionElement type with the
                // same name and namespace would throw ClassCastException here.
                removeExtension = (RemoveExtension) extension;
                break;
            }
        }

        if (removeExtension != null) {

            // The badge is refreshed, the message is removed by its id, and then listeners get
            // "message_deleted" followed by a reload broadcast with deleted=true.
            FcmNotificationService.updateBadge(mContext);

            ChatProviderManager.removeMessageByKey(mContext.getContentResolver(), null, removeExtension.id, 9, false);

            Intent intent = new Intent("message_deleted");

            // send broadcast
            LocalBroadcastManager.getInstance(mContext).d(intent);

            Bundle bundle = new Bundle();

            bundle.putBoolean("deleted", true);

            Intent resultIntent = new Intent();
            resultIntent.putExtras(bundle);

            resultIntent.setAction("com.quametro.RELOAD_NEWMESSAGE");

            LocalBroadcastManager.getInstance(mContext).d(resultIntent);
        }
    }

    public final void onDeliveredMessage(Jid jid, String packetId) {

        Post object = new Post();
        object.error = "";
        object.errorcode = 1;

        object.data = new Post.Data();
        object.data.confirmed = new String[1];
        object.data.confirmed[0] = packetId;

        // Confirms exactly one message id per delivery receipt.
        ChatProviderManager.confirmMessages(mContext.getContentResolver(), object.data.confirmed);
    }

    public final void onDisplayedMessage(Jid jid, String packetId) {

        setMessageDisplayed(packetId, false);
    }

}
