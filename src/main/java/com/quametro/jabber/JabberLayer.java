package com.quametro.jabber;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import b.q.a.a_2;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbApi;
import com.quametro.api.data.Outgoing;
import com.quametro.api.data.OutgoingContact;
import com.quametro.api.data.OutgoingFile;
import com.quametro.api.data.OutgoingLikeMessage;
import com.quametro.api.data.OutgoingLocation;
import com.quametro.api.data.OutgoingMedia;
import com.quametro.api.data.OutgoingMessage;
import com.quametro.api.data.OutgoingVoice;
import com.quametro.api.data.OutgoingYoutube;
import com.quametro.api.domain.ImportData;
import com.quametro.api.domain.Post;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.VCardCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.util.Base64Utils;
import com.quametro.util.DialCodes;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.provider.LegacyDelayInformationProvider;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.omemo.OmemoManager;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.json.JSONException;
import org.jxmpp.jid.Jid;
import r.e.a.i.d_2;
import org.jxmpp.stringprep.XmppStringprepException;
import r.e.c.b_2;

public class JabberLayer implements
        RosterListener,
        ChatManagerListener,
        InvitationListener,
        ChatMessageListener,
        SubjectUpdatedListener,
        ParticipantStatusListener,
        InvitationRejectionListener,
        OmemoMessageListener,
        OmemoMucMessageListener {
    public static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    public final BlockingQueue<UploadJob> mJabberUploadQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum size are both 8 and the queue is unbounded, so the pool never grows past 8
     * threads and extra tasks wait in the queue. The one-second keep-alive only applies to threads
     * above the core size, so it never takes effect here.
     */
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8, 8, 1L, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue());
    public static JabberLayer sInstance = new JabberLayer();
    public static Context mContext;
    public static String loginUser;
    public static String passwordUser;
    /**
     * This is the HTTP Basic form: "Basic " followed by the Base64 of "user:pass". For example,
     * user "u" and pass "p" encode the three bytes of "u:p". getBytes uses the platform default
     * charset, which is UTF-8 on Android.
     */
    public static String getAuthHeader(String user, String pass) {
        byte[] authString = (user + ":" + pass).getBytes();
        String authStringEnc = "Basic " + Base64Utils.encode(authString);
        return authStringEnc;
    }

    // Group chat JIDs live on the conference host, all others are plain user JIDs.
    public static String getChatIdFromJid(String jid) {
        if (jid.indexOf("@conference.messenger.example") < 0) {
            return b_2.h(jid);
        }
        return b_2.f(jid);
    }

    public static String getPhoneNo(String jid) {
        int index = jid.indexOf("@");
        if (index < 0) {
            return jid;
        }
        String phone = jid.substring(0, index);
        if (phone.startsWith("+")) {
            return phone;
        }
        return "+" + phone;
    }

    /**
     * This uses the same host test as getChatIdFromJid. Non-group JIDs give the same result there;
     * group JIDs go through a different helper.
     */
    public static String getUserIdFromJid(String jid) {
        if (jid.indexOf("@conference.messenger.example") < 0) {
            return b_2.h(jid);
        }
        return b_2.i(jid);
    }

    /**
     * Does nothing until addEventHandler has set mRoster.
     */
    public void AvatarPreLoader() {
        if (mRoster == null) return;

        Collection<RosterEntry> entries = mRoster.getEntries();
        for (RosterEntry entry : entries) {
            String userId = entry.getUser();
            userId = ApiUtils.getUserId(userId);
            loadAvatar(userId);
        }
    }

    /**
     * The own user id is skipped. The '+' is stripped only from the key used for non-group ids in
     * AvatarsManager; the cache entries and the broadcast keep the jid as given. The nickname is
     * stored with no image first. Image, hash and the update_avatar broadcast follow only when the
     * stored hash is missing or differs from hash.
     */
    public void updateAvatar(final String jid, String oldHash, String hash) {

        String userId = jid;
        mMe = getNotNullableMe();
        String myUserId = ApiUtils.getUserId(mMe);

        if (userId.equals(myUserId)) return;

        VCard vCard = getVcard(userId);
        if (vCard != null) {

            boolean gchat = isGroupChat(userId);
            if (gchat == false) {
                userId = userId.replace("+", "");
            }

            ContactsCacheManager.removeCacheInfo(jid);
            VCardCacheManager.setVCard(jid, vCard);
            AvatarsManager mAvatarsManager = AvatarsManager.getInstance(mContext);
            mAvatarsManager.setAvatar(userId, null, null, vCard.getNickName());

            String md5Hash = AvatarsManager.getInstance(mContext).getHash(jid);
            if (md5Hash == null || !md5Hash.equals(hash)) {
                AvatarsManager.getInstance(mContext).setAvatar(userId, vCard.getAvatar(), vCard.getAvatarHash(), vCard.getNickName());
                Intent intent = new Intent("update_avatar");
                intent.putExtra("user_id", jid);
                a_2.b(mContext).d(intent);
            }
        }
    }

    public static JabberLayer getInstance() {
        return sInstance;
    }

    public String mMe;
    public VCard myvCard;
    public String tokenId;
    public String url_base_file_server;
    public Runnable mUploadingFunc;
    public YabbApi mYabbapi;

    public XMPPTCPConnection mConnection;
    public OmemoManager omemoManager;
    public Roster mRoster = null;
    public ArrayList<RosterEntry> arrRoster = new ArrayList<RosterEntry>();
    public ChatManager chatmanager = null;
    public MessageEventManager messageEventManager = null;
    public ConnectionListener mConnectionListener;
    public ArrayList<String> blockList;
    public ReconnectionManager reconnectionManager;

    public final HashMap<String, Chat> chatHash = new HashMap<String, Chat>();
    public final HashMap<String, MultiUserChat> groupChatHash = new HashMap<String, MultiUserChat>();
    /**
     * Keyed by the id from makeNewGroupChatId. An entry is added after addGroupChat's task has
     * created or tried to join the room.
     */
    public final HashMap<String, MultiUserChat> createdGroupChatHash = new HashMap<String, MultiUserChat>();
    public final ArrayList<String> pendingGroupChatHash = new ArrayList<String>();
    public final HashMap<String, Message> sendMessageHash = new HashMap<String, Message>();
    public final ArrayList<Message> recvMessageHash = new ArrayList<Message>();

    public boolean isConnecting = false;

    public long downloadSize = 0L;

    public boolean mContactSynching = false;
    public boolean YabbApiSendInProgress = false;
    public UploadJob currentUploading = null;
    public Object uploadingLock = new Object();
    public ImportData im = new ImportData();

    /**
     * The private constructor means only JabberLayer can create jobs.
     */
    public static class UploadJob {
        public Runnable r;
        public boolean cancelled = false;

        private UploadJob() {

        }

    }

    /**
     * The user is loaded first because the chat id comes from it. Messages are stored before
     * new_message is broadcast, so receivers can already read them.
     */
    public final void YabbApiPost(Post post) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        ChatProviderManager.addConversationMessages(contentResolver, post.data.newMessages, user.getChatid());
        ChatProviderManager.clearChatsTyping(contentResolver, user.getChatid());

        Intent intent = new Intent("new_message");
        a_2.b(mContext).d(intent);
    }

    // Sends pending outgoing items until none are left, polling every 100 ms.
    public void YabbApiSend() throws JSONException {
        if (YabbApiSendInProgress || !isActive()) return;

        YabbApiSendInProgress = true;
        while (true) {
            Collection pendingOutgoing = ChatProviderManager.getPendingOutgoing(mContext.getContentResolver());
            if (pendingOutgoing.size() == 0) {
                YabbApiSendInProgress = false;
                return;
            }

            // Message, YouTube, contact and like items go through sendTextMessage by key. Location
            // also passes its location. Media, voice and file items are resent by key. An item of
            // any other kind matches no branch, so it stays pending and keeps the loop running.
            for (Outgoing outgoing : (Collection<Outgoing>) pendingOutgoing) {
                if (outgoing instanceof OutgoingMessage) {
                    sendTextMessage(outgoing.chatid, outgoing.key, null, -1, null);
                } else if (outgoing instanceof OutgoingMedia) {
                    resendMediaMessage(outgoing.key);
                } else if (outgoing instanceof OutgoingLocation) {
                    sendTextMessage(outgoing.chatid, outgoing.key, null, -1, ((OutgoingLocation) outgoing).location);
                } else if (outgoing instanceof OutgoingVoice) {
                    resendMediaMessage(outgoing.key);
                } else if (outgoing instanceof OutgoingYoutube) {
                    sendTextMessage(outgoing.chatid, outgoing.key, null, -1, null);
                } else if (outgoing instanceof OutgoingContact) {
                    sendTextMessage(outgoing.chatid, outgoing.key, null, -1, null);
                } else if (outgoing instanceof OutgoingLikeMessage) {
                    sendTextMessage(outgoing.chatid, outgoing.key, null, -1, null);
                } else if (outgoing instanceof OutgoingFile) {
                    resendMediaMessage(outgoing.key);
                }
            }

            // The pause is what stops the loop from querying the provider continuously. An
            // interrupt is printed and swallowed, and since sleep clears the interrupt status, the
            // loop keeps running.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any earlier listener is removed first, so repeated calls leave exactly one listener on the
     * connection. Without a connection the call does nothing.
     */
    public final void addConnectionListener() {
        if (mConnection == null)
            return;

        if (mConnectionListener != null) {
            mConnection.removeConnectionListener(mConnectionListener);
            mConnectionListener = null;
        }

        mConnectionListener = new ConnectionListener() {

            @Override
            public void connected(XMPPConnection xmppConnection) {
                // The field is adopted from the callback only when it is unset; an existing
                // connection is never replaced here.
                if (mConnection == null && xmppConnection != null) {
                    mConnection = (XMPPTCPConnection) xmppConnection;
                }

                // Login blocks on the network, so it runs on the pool rather than inside the
                // connection callback.
                final Runnable runable = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The instance is not used. The call is made only so that a ping
                            // manager is attached to this connection.
                            PingManager.getInstanceFor(mConnection);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }

                        // An already authenticated connection skips login. An
                        // AlreadyLoggedInException is printed but not reported as an error status.
                        if (mConnection != null && !mConnection.isAuthenticated()) {

                            try {
                                mConnection.login(loginUser, passwordUser);
                            } catch (XMPPException | SmackException | IOException | RuntimeException | InterruptedException e) {
                                isConnecting = false;
                                e.printStackTrace();
                                if (e.getClass() != SmackException.AlreadyLoggedInException.class) {
                                    sendErrorStatus(e.toString());
                                }
                            }
                        }

                    }
                };
                mJabberThreadPool.execute(runable);

            }

            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean b) {

                if (mConnection == null && xmppConnection != null) {
                    mConnection = (XMPPTCPConnection) xmppConnection;
                }

                isConnecting = false;
                final Runnable runable = new Runnable() {
                    @Override
                    public void run() {

                        if (b) {

                            try {
                                YabbApiSend();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            sayOnline();

                            Intent intent = new Intent("com.quametro.JABBER_LOGIN");
                            intent.putExtra("reconnect", "true");
                            a_2.b(mContext).d(intent);
                            return;
                        }

                        // This is a full login. The order is: own id, packet listeners, roster and
                        // event managers, token, then presence. If the presence cannot be sent,
                        // the task returns before the flush and before the JABBER_LOGIN broadcast.
                        DialCodes.getInstance().initCodes(mContext);

                        mMe = getNotNullableMe();
                        addPacketListener();
                        addEventHandler();
                        tokenFetch();

                        User user = User.get();
                        if (!user.isRegistered()) {
                            UserManager.load(mContext, user);
                        }

                        Presence presence = new Presence(Presence.Type.available);
                        // The available presence carries the user's origin as its status text.
                        presence.setStatus(user.getOrigin());
                        try {
                            mConnection.sendStanza(presence);
                        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                            e.printStackTrace();
                            sendErrorStatus(e.toString());
                            return;
                        }

                        // The vCard is loaded only once. A not-connected exception or a
                        // NullPointerException aborts the login, with no flush and no broadcast.
                        // Any other failure is only printed and leaves myvCard null, so the next
                        // full login tries again.
                        if (myvCard == null) {
                            try {
                                VCardManager vManager = VCardManager.getInstanceFor(mConnection);
                                myvCard = vManager.loadVCard();
                            } catch (SmackException.NoResponseException
                                    | XMPPException.XMPPErrorException
                                    | SmackException.NotConnectedException
                                    | InterruptedException
                                    | RuntimeException e) {
                                e.printStackTrace();
                                // This compares exact classes, so subclasses of these exceptions
                                // do not abort.
                                if (e.getClass() == SmackException.NotConnectedException.class || e.getClass() == NullPointerException.class) {
                                    sendErrorStatus(e.toString());
                                    return;
                                }
                            }
                        }

                        try {
                            YabbApiSend();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent("com.quametro.JABBER_LOGIN");
                        a_2.b(mContext).d(intent);
                    }
                };

                mJabberThreadPool.execute(runable);

            }

            @Override
            public void connectionClosed() {
                isConnecting = false;

            }

            @Override
            public void connectionClosedOnError(Exception e) {
                isConnecting = false;

                // Only the exact StreamErrorException class is examined. For a conflict whose text
                // contains "Replaced by new connection", the process is killed when the app is not
                // in the foreground and nothing else happens. Any other conflict resets the
                // service with the server's text. Every other error is reported through
                // sendErrorStatus.
                if (e.getClass() == XMPPException.StreamErrorException.class) {
                    XMPPException.StreamErrorException ee = (XMPPException.StreamErrorException) e;

                    StreamError se = ee.getStreamError();
                    if (se == null || StreamError.Condition.conflict != se.getCondition()) {
                        sendErrorStatus(e.toString());
                    } else {
                        String des = se.getDescriptiveText();
                        if (des.contains("Replaced by new connection")) {
                            if (!YabbManager.getInstance().appForegroundStatus()) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        } else {
                            InteractorServiceHelper ish = new InteractorServiceHelper(mContext);
                            ish.reset(true, se.getDescriptiveText());
                        }
                    }
                } else {
                    sendErrorStatus(e.toString());
                }

            }

        };

        mConnection.addConnectionListener(mConnectionListener);
    }

    /**
     * ProviderManager registrations are static and apply to every connection. Stanzas parsed
     * before this runs do not use these providers. Registering again for the same element and
     * namespace replaces the earlier provider.
     */
    public final void addCustomeProvider() {
        ProviderManager.addIQProvider("blocklist", "urn:xmpp:blocking", new BlockItemsProvider());
        ProviderManager.addIQProvider("block", "urn:xmpp:blocking", new BlockResultProvider());
        ProviderManager.addIQProvider("unblock", "urn:xmpp:blocking", new BlockResultProvider());
        ProviderManager.addIQProvider("query", "jabber:iq:notifications", new NotificationsResultProvider(mContext));
        ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardInfoProvider());
        ProviderManager.addIQProvider("value", "jabber:client", new TokenProvider());
        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", new LegacyDelayInformationProvider());
        ProviderManager.addExtensionProvider("reference","urn:xmpp:reference:0", new ReferenceExtension.Provider());
        ProviderManager.addExtensionProvider("remove","urn:xmpp:message-delete:0", new RemoveExtension.Provider());

    }

    /**
     * The roster, chat manager and message-event manager are set up only while their fields are
     * null. Because the fields stay set, reconnects do not register these listeners a second time.
     * The invitation listener is added on every call.
     */
    public final void addEventHandler() {

        if (!isActive())
            return;

        if (mRoster == null) {
            mRoster = Roster.getInstanceFor(mConnection);
            // Incoming subscription requests are approved automatically.
            mRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            mRoster.addRosterListener(this);
        }
        if (chatmanager == null) {
            chatmanager = ChatManager.getInstanceFor(mConnection);
            chatmanager.addChatListener(this);
        }

        MultiUserChatManager muc = MultiUserChatManager.getInstanceFor(mConnection);
        muc.addInvitationListener(this);

        if (messageEventManager == null) {
            messageEventManager = MessageEventManager.getInstanceFor(mConnection);

            // These overrides only call the superclass. The delivered variant needs the catch
            // because its superclass method declares these exceptions.
            messageEventManager.addMessageEventRequestListener(new DefaultMessageEventRequestListener() {
                @Override
                public void composingNotificationRequested(Jid from, String packetId, MessageEventManager messageEventManager) {
                    super.composingNotificationRequested(from, packetId, messageEventManager);
                }

                @Override
                public void deliveredNotificationRequested(Jid from, String packetId, MessageEventManager messageEventManager) {
                    try {
                        super.deliveredNotificationRequested(from, packetId, messageEventManager);
                    } catch (SmackException.NotConnectedException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void displayedNotificationRequested(Jid from, String packetId, MessageEventManager messageEventManager) {
                    super.displayedNotificationRequested(from, packetId, messageEventManager);
                }

                @Override
                public void offlineNotificationRequested(Jid from, String packetId, MessageEventManager messageEventManager) {
                    super.offlineNotificationRequested(from, packetId, messageEventManager);
                }
            });

            messageEventManager.addMessageEventNotificationListener(new MessageEventNotificationListener() {
                @Override
                public void deliveredNotification(Jid from, String packetId) {
                    onDeliveredMessage(from, packetId);

                }

                @Override
                public void displayedNotification(Jid from, String packetId) {
                    onDisplayedMessage(from, packetId);

                }

                // The display name falls back to the phone number when no friend name is stored.
                // The event is forwarded only while the sender is online.
                @Override
                public void composingNotification(Jid from, String packetId) {
                    String name = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), JabberLayer.getPhoneNo(from.toString()));
                    if (name == null || name.length() == 0) {
                        name = JabberLayer.getPhoneNo(from.toString());
                    }
                    if (isUserOnline(from.toString())) {
                        onComposingResult(from, packetId, name);
                    }

                }

                @Override
                public void offlineNotification(Jid from, String packetId) {

                }

                @Override
                public void cancelledNotification(Jid from, String packetId) {
                    // A cancelled notification is forwarded with a null name, whether or not the
                    // sender is online.
                    onComposingResult(from, packetId, null);
                }
            });
        }
    }

    /**
     * The group id is made on the caller's thread. All network work runs on the pool, so this
     * returns before the room exists.
     */
    public void addGroupChat(final String[] phones, final boolean registration, final String groupChatSubject, final Bitmap groupChatAvatar) {
        if (!isActive()) return;

        final String userId = ApiUtils.getUserId(getNotNullableMe());
        final String groupChatId = makeNewGroupChatId(userId, registration);
        final Runnable runable = new Runnable() {
            @Override
            public void run() {

                String jid_user = groupChatId;
                MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(mConnection);
                MultiUserChat multiUserChat = null;

                try {
                    multiUserChat = multiUserChatManager.getMultiUserChat(d_2.e(jid_user));
                } catch (XmppStringprepException e1) {
                    e1.printStackTrace();
                    return;
                }

                String subject = groupChatSubject;

                // A null or empty subject is replaced by the localized default group-chat name.
                if (null == subject || subject.length() == 0) {
                    subject = mContext.getString(R.string.string_group_chat);
                }

                Boolean aboveExceptionOccurred = false;

                // The room is created with the caller's own user id as nickname, then configured.
                // Any failure in either step falls through to a join.
                try {
                    multiUserChat.create(r.e.a.j.d_2.b(ApiUtils.getUserId(getNotNullableMe())));

                    setRoomConfig(multiUserChat, registration);
                } catch (XMPPException.XMPPErrorException | SmackException | RuntimeException | InterruptedException | XmppStringprepException e) {
                    e.printStackTrace();
                    aboveExceptionOccurred = true;
                }

                // Creating failed, so the room may already exist: join it instead.
                if (aboveExceptionOccurred == true) {
                    try {
                        multiUserChat.join(r.e.a.j.d_2.b(ApiUtils.getUserId(getNotNullableMe())));
                    } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException | MultiUserChatException.NotAMucServiceException e) {
                        // A failed join is only printed. The steps below still run on the same
                        // room object.
                        e.printStackTrace();
                    }
                }

                // The order after this is: record the room, invite each phone, send the icon, send
                // the created message, add the event entry, send one invite message per phone, and
                // set the subject last.
                onGroupChatCreated(multiUserChat, groupChatId, subject, phones);

                createdGroupChatHash.put(groupChatId, multiUserChat);

                for (String phoneid : phones) {
                    String friendJid = makeJabberId(phoneid);
                    try {
                        // A failed invite is printed and the loop goes on to the remaining phones.
                        multiUserChat.invite(d_2.e(friendJid), "yabb_group_chat");
                    } catch (SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (groupChatAvatar != null) {
                    sendGroupChatIconMessage(multiUserChat, groupChatId, groupChatAvatar);
                }

                sendGroupChatCreatedMessage(multiUserChat);
                ChatProviderManager.addEventMessage(mContext.getContentResolver(), groupChatId, null, 1, null, 0L);

                for (String key : phones) {
                    String friendJid = makeJabberId(key);
                    friendJid = b_2.h(friendJid);
                    sendGroupChatInviteMessage(multiUserChat, friendJid);
                }

                try {
                    multiUserChat.changeSubject(subject);
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        mJabberThreadPool.execute(runable);
    }

}
