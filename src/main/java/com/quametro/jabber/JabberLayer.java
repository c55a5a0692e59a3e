/*
 * Connects the app to an XMPP server and turns its traffic into provider rows, local broadcasts
 * and result objects. login creates a connection whose listener logs in on the pool; after a full
 * authentication it registers stanza and event listeners, asks for an HTTP token and the block
 * list, sends presence and then drains pending outgoing rows. Incoming direct, room, buffered and
 * OMEMO messages each end in onMessageReceived, which reads the message's Jive properties into a
 * ConversationMessage and stores it. Outgoing text is built by requestNewMessage, parked in
 * sendMessageHash by stanza id and sent by sendTextMessage. Media first passes through a single
 * upload worker that PUTs files over HTTP and reports each message through mYabbapi, while the
 * chat and room maps are shared by pool threads and Smack callbacks, and most accesses lock the
 * map itself.
 */
package com.quametro.jabber;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.quametro.MediaStorage;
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
import com.quametro.api.domain.AddChat;
import com.quametro.api.domain.BaseResponse;
import com.quametro.api.domain.Chatin;
import com.quametro.api.domain.ConversationMessage;
import com.quametro.api.domain.Friend;
import com.quametro.api.domain.Getmedia;
import com.quametro.api.domain.ImportData;
import com.quametro.api.domain.Post;
import com.quametro.api.domain.Posted;
import com.quametro.api.domain.Putmedia;
import com.quametro.api.domain.Typing;
import com.quametro.fcm.FcmNotificationService;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.StickerManager;
import com.quametro.manager.VCardCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.services.AddressBookBuilder;
import com.quametro.services.AvatarLoaderService;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.ViewLocationActivity;
import com.quametro.ui.adapters.ChatListAdapter;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.util.Base64Utils;
import com.quametro.util.BitmapUtils;
import com.quametro.util.Decompress;
import com.quametro.util.DialCodes;
import com.quametro.util.FileUtils;
import com.quametro.util.VersionUtils;
import com.quametro.util.ffmpeg.FfmpegController;
import com.vincent.videocompressor.VideoController;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import n.b.a.db.ContentQuery;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.sasl.core.SCRAMSHA1Mechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.blocking.element.BlockListIQ;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.delay.provider.LegacyDelayInformationProvider;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.omemo.OmemoManager;
import org.jivesoftware.smackx.omemo.OmemoMessage;
import org.jivesoftware.smackx.omemo.exceptions.CannotEstablishOmemoSessionException;
import org.jivesoftware.smackx.omemo.exceptions.CorruptedOmemoKeyException;
import org.jivesoftware.smackx.omemo.exceptions.CryptoFailedException;
import org.jivesoftware.smackx.omemo.exceptions.NoOmemoSupportException;
import org.jivesoftware.smackx.omemo.exceptions.UndecidedOmemoIdentityException;
import org.jivesoftware.smackx.omemo.internal.OmemoDevice;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.DefaultMessageEventRequestListener;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Bridges one XMPP connection to the app. It receives roster, chat, group chat and OMEMO events,
 * and runs network work on mJabberThreadPool. mContext is static, so every instance shares the
 * last context assigned.
 */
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
    /**
     * Unit for the pool's keep-alive value of 1, so an idle thread above the core size would be
     * dropped after one second.
     */
    public static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Holds queued media uploads. broadcastMediaInternal adds one job per call and the single
     * worker in mUploadingFunc takes them in order, so two broadcasts never upload at the same
     * time and the fixed archive file in the cache directory is used by one job at a time.
     */
    public final BlockingQueue<UploadJob> mJabberUploadQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum size are both 8 and the queue is unbounded, so the pool never grows past 8
     * threads and extra tasks wait in the queue. The one-second keep-alive only applies to threads
     * above the core size, so it never takes effect here. Once the upload worker starts it holds
     * one thread for good, leaving 7 for the other tasks.
     */
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8, 8, 1L, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue());
    /**
     * Created when the class loads and returned by getInstance. The static mContext stays null
     * until init or login runs, and nearly every method reads it for the content resolver or for
     * broadcasts.
     */
    public static JabberLayer sInstance = new JabberLayer();
    /**
     * Assigned by both init and login. Because it is static, the last context passed in is the one
     * every instance uses.
     */
    public static Context mContext;
    /**
     * Account name set by login. createConnection hands it to the connection, the connected
     * callback logs in with it, and getNotNullableMe builds the own JID from it when mMe is empty.
     */
    public static String loginUser;
    /**
     * Password set by login and used by createConnection and by the login call in the connected
     * callback.
     */
    public static String passwordUser;
    /**
     * Builds an HTTP Basic header from user and pass joined by a colon, so user "123" with token
     * "t" encodes the text "123:t". A null pass becomes the text "null" through string
     * concatenation, so a header built before tokenFetch has its reply carries that word as the
     * password.
     */
    public static String getAuthHeader(String user, String pass) {
        byte[] authString = (user + ":" + pass).getBytes();
        String authStringEnc = "Basic " + Base64Utils.encode(authString);
        return authStringEnc;
    }

    // Group chat JIDs live on the conference host, all others are plain user JIDs.
    public static String getChatIdFromJid(String jid) {
        // A user JID such as "123@domain/res" gives "123"; a room JID keeps its domain and only
        // loses the resource, so the chat id of a room is its bare JID.
        if (jid.indexOf("@conference.chat.example") < 0) {
            return XmppStringUtils.parseLocalpart(jid);
        }
        return XmppStringUtils.parseBareJid(jid);
    }

    /**
     * Turns a JID into a phone number with a leading '+': "123@domain" gives "+123" and
     * "+123@domain" stays "+123". A value without '@' is returned untouched, with no '+' added.
     */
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
     * For room JIDs the resource is the participant's nickname, and this class joins rooms with
     * the user id as nickname, so "room@conference/456" gives "456". Other JIDs give their
     * localpart.
     */
    public static String getUserIdFromJid(String jid) {
        if (jid.indexOf("@conference.chat.example") < 0) {
            return XmppStringUtils.parseLocalpart(jid);
        }
        return XmppStringUtils.parseResource(jid);
    }

    /**
     * Walks the roster entries and calls loadAvatar for each user id. Every entry missing from the
     * vCard cache costs a blocking vCard request, so this belongs on a worker thread. Does nothing
     * before a roster exists.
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
     * stored hash is missing or differs from hash. oldHash is not read (setUserAvatar passes the
     * contact's full JID there).
     */
    public void fetchUserAvatar(final String jid, String oldHash, String hash) {

        String userId = jid;
        // getNotNullableMe may load the stored user and caches mMe; its user id is compared with
        // jid so the own avatar is never fetched here.
        mMe = getNotNullableMe();
        String myUserId = ApiUtils.getUserId(mMe);

        if (userId.equals(myUserId)) return;

        // Blocking vCard request; it gives null when not authenticated, when the id has no
        // localpart or when the server fails, and then nothing at all is updated.
        VCard vCard = getVcard(userId);
        if (vCard != null) {

            boolean gchat = isGroupChat(userId);
            if (gchat == false) {
                userId = userId.replace("+", "");
            }

            // The contact cache entry is dropped and the fresh vCard is cached under the
            // unmodified jid, so later lookups by that same string see the new data.
            ContactsCacheManager.removeCacheInfo(jid);
            VCardCacheManager.setVCard(jid, vCard);
            AvatarsManager mAvatarsManager = AvatarsManager.getInstance(mContext);
            mAvatarsManager.setAvatar(userId, null, null, vCard.getNickName());

            String md5Hash = AvatarsManager.getInstance(mContext).getHash(jid);
            if (md5Hash == null || !md5Hash.equals(hash)) {
                AvatarsManager.getInstance(mContext).setAvatar(userId, vCard.getAvatar(), vCard.getAvatarHash(), vCard.getNickName());
                Intent intent = new Intent("update_avatar");
                intent.putExtra("user_id", jid);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns the single shared instance created at class load.
     */
    public static JabberLayer getInstance() {
        return sInstance;
    }

    /**
     * Own bare JID, built by getNotNullableMe from the login name or the stored user id; clear and
     * disconnect set it back to null so the next call rebuilds it.
     */
    public String mMe;
    /**
     * Own vCard, loaded once after a full login and changed by setMyAvatarNickname;
     * notifyMyVcardChanged reads its avatar hash, so it must be non-null when that runs.
     */
    public VCard myvCard;
    /**
     * HTTP token set by the tokenFetch listener when the reply arrives; every download, upload,
     * probe and permission request sends it as the Basic password.
     */
    public String tokenId;
    /**
     * Base of the file server URLs, read from resources in init; makeMediaUrl and makeThumbUrl
     * append their paths to it.
     */
    public String url_base_file_server;
    /**
     * The upload worker. It is created and started on the pool the first time
     * broadcastMediaInternal runs, and later calls find it non-null and only queue jobs.
     */
    public Runnable mUploadingFunc;
    /**
     * Receiver for results. Results go to onObject with a numeric code: 5 for new chats, 7 for
     * join and decline results, 10 for each media message, 11 for downloads and 25 when a
     * broadcast batch ends.
     */
    public YabbApi mYabbapi;

    /**
     * Current connection. createConnection replaces it, clear and disconnect set it to null, and
     * isActive is true only while it is non-null and authenticated.
     */
    public XMPPTCPConnection mConnection;
    /**
     * OMEMO manager used by requestNewMessage and prepareSession; disconnect sets it to null.
     */
    public OmemoManager omemoManager;
    /**
     * Roster of the current connection, created lazily by addEventHandler or handleSync, which
     * also register this class as its listener; createConnection resets it so the next connection
     * gets its own roster.
     */
    public Roster mRoster = null;
    /**
     * Snapshot of roster entries rebuilt by onRosterToArr without one fixed entry excluded by its
     * JID. It is replaced rather than changed in place, so a loop over an older list keeps working
     * while a new one is built.
     */
    public ArrayList<RosterEntry> arrRoster = new ArrayList<RosterEntry>();
    /**
     * Chat manager of the current connection, set once by addEventHandler and reset by
     * createConnection and disconnect. The send paths call createChat on it, so they need a full
     * login first.
     */
    public ChatManager chatmanager = null;
    /**
     * Message event manager for delivered, displayed and composing events; set by addEventHandler,
     * reset with the connection, and null until a full login.
     */
    public MessageEventManager messageEventManager = null;
    /**
     * Only one connection listener is kept; addConnectionListener removes the old one before
     * adding a new one, so callbacks are not run twice.
     */
    public ConnectionListener mConnectionListener;
    /**
     * Blocked JIDs from the last block list IQ seen by the packet listener; null until one
     * arrives.
     */
    public ArrayList<String> blockList;
    /**
     * Reconnection manager of the current connection; login enables automatic reconnection on it
     * after each successful connect.
     */
    public ReconnectionManager reconnectionManager;

    /**
     * These collections are used from pool threads and stanza callbacks. Each access synchronizes
     * on the collection itself. Keyed by user id for one-to-one chats.
     */
    public final HashMap<String, Chat> chatHash = new HashMap<String, Chat>();
    /**
     * Keyed by room JID string.
     */
    public final HashMap<String, MultiUserChat> groupChatHash = new HashMap<String, MultiUserChat>();
    /**
     * Rooms created by this client. onJoined grants admin to anyone who joins a room listed here;
     * entries are removed only by clear and disconnect.
     */
    public final HashMap<String, MultiUserChat> createdGroupChatHash = new HashMap<String, MultiUserChat>();
    /**
     * Room JIDs that have buffered messages or must be rejoined. addPendingGroup keeps it free of
     * duplicates and non-room ids, and wakeupWaitThread and restoreGroupChatInfo take ids off it.
     */
    public final ArrayList<String> pendingGroupChatHash = new ArrayList<String>();
    /**
     * Messages built by requestNewMessage, keyed by stanza id, waiting for sendTextMessage or
     * sendDeleteMessage. The sending task removes an entry only after a send that threw nothing.
     */
    public final HashMap<String, Message> sendMessageHash = new HashMap<String, Message>();
    /**
     * Room messages that arrived before their room was in groupChatHash. restoreMessageByChatId
     * replays them in arrival order once a room is restored.
     */
    public final ArrayList<Message> recvMessageHash = new ArrayList<Message>();

    /**
     * Set while a connection attempt or a scheduled reconnect is under way so login does not start
     * a second attempt; cleared on authentication, close, failure and failed reconnect.
     */
    public boolean isConnecting = false;

    // Bytes received by the running download; a negative value stops it
    public long downloadSize = 0L;

    /**
     * Guard that makes a handleSync call return at once while another one is running.
     */
    public boolean mContactSynching = false;
    /**
     * Set while YabbApiSend drains the pending rows; a second call returns immediately instead of
     * running a parallel loop.
     */
    public boolean YabbApiSendInProgress = false;
    /**
     * Job the upload worker is running, or null between jobs. It is read and written only while
     * uploadingLock is held, so the upload loop sees a cancel set on it.
     */
    public UploadJob currentUploading = null;
    /**
     * Lock for currentUploading and for reading its cancelled flag.
     */
    public Object uploadingLock = new Object();
    /**
     * Friend list rebuilt by onRosterToArr and handed to ContactManager by updateFriendTable;
     * updateInviteFriends gives it an empty list when none was built.
     */
    public ImportData im = new ImportData();

    /**
     * The private constructor means only JabberLayer can create jobs. One queued broadcast
     * upload: marking cancelled on the job in currentUploading makes every one of its messages
     * report errorcode 3.
     */
    public static class UploadJob {
        /**
         * The broadcast work; the worker calls its run method directly on its own thread.
         */
        public Runnable r;
        /**
         * Read under uploadingLock before each chunk in doUploadMediaForBroadcast and once after
         * all uploads of the job.
         */
        public boolean cancelled = false;

        private UploadJob() {

        }

    }

    /**
     * Stores incoming messages in the provider under the current chat id of the stored user,
     * clears that chat's typing state and broadcasts new_message so open views reload. The user is
     * loaded first when it is not registered, since getChatid depends on it.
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
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    // Sends pending outgoing items until none are left, polling every 100 ms.
    public void YabbApiSend() throws JSONException {
        // Returns at once when a drain is already running or the connection is not authenticated,
        // leaving rows pending for the next trigger.
        if (YabbApiSendInProgress || !isActive()) return;

        YabbApiSendInProgress = true;
        try {
        while (true) {
            // Pending rows are read again on each pass; the loop ends only when the query comes
            // back empty, so a row that stays pending is retried every 100 ms.
            Collection pendingOutgoing = ChatProviderManager.getPendingOutgoing(mContext.getContentResolver());
            if (pendingOutgoing.size() == 0) {
                YabbApiSendInProgress = false;
                return;
            }

            // Text-like kinds are resent with their stored key, a location also passes its
            // coordinates, and media, voice and file rows go back through resendMediaMessage,
            // which queues a new upload job.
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

            // Short pause between passes; an interrupt is only printed and the loop goes on.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        } finally {
            // Also reset when sendTextMessage throws JSONException, which leaves the method.
            YabbApiSendInProgress = false;
        }
    }

    /**
     * Needs an existing connection. It drops any earlier listener first, then registers one that
     * logs in after each connect, finishes setup after each authentication and reports closures.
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
                // clear can null the field while this listener stays attached, so the connection
                // from the callback is adopted when the field is empty.
                if (mConnection == null && xmppConnection != null) {
                    mConnection = (XMPPTCPConnection) xmppConnection;
                }

                // Login blocks on the network, so it runs on the pool instead of the Smack thread
                // that delivers this callback.
                final Runnable runable = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Creates the ping manager for this connection; a runtime failure here
                            // does not stop the login.
                            PingManager.getInstanceFor(mConnection);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }

                        // Login is skipped when the connection is already authenticated.
                        if (mConnection != null && !mConnection.isAuthenticated()) {

                            try {
                                mConnection.login(loginUser, passwordUser);
                            } catch (XMPPException | SmackException | IOException | RuntimeException | InterruptedException e) {
                                isConnecting = false;
                                e.printStackTrace();
                                // An already-logged-in error is not reported; any other failure is
                                // broadcast through sendErrorStatus.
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

                // The attempt is over once authenticated, so login may start a new one after a
                // later close.
                isConnecting = false;
                final Runnable runable = new Runnable() {
                    @Override
                    public void run() {

                        // The flag is true when the stream was resumed: the listeners registered
                        // on this connection are still in place, so only pending rows are flushed,
                        // presence is sent and the login broadcast carries a reconnect extra.
                        if (b) {

                            try {
                                YabbApiSend();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            sayOnline();

                            Intent intent = new Intent("com.quametro.JABBER_LOGIN");
                            intent.putExtra("reconnect", "true");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            return;
                        }

                        // This is a full login. The order is: own id, packet listeners, roster and
                        // event managers, token, block list (asking for it makes the server push
                        // this session each block change), then presence. If the presence cannot be sent,
                        // the task returns before the flush and before the JABBER_LOGIN broadcast.
                        DialCodes.getInstance().initCodes(mContext);

                        mMe = getNotNullableMe();
                        addPacketListener();
                        addEventHandler();
                        tokenFetch();
                        requestBlockList();

                        User user = User.get();
                        if (!user.isRegistered()) {
                            UserManager.load(mContext, user);
                        }

                        // The presence carries the stored user's origin as its status;
                        // updateOrigin sends the same form of presence.
                        Presence presence = new Presence(Presence.Type.available);
                        presence.setStatus(user.getOrigin());
                        try {
                            mConnection.sendStanza(presence);
                        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                            e.printStackTrace();
                            sendErrorStatus(e.toString());
                            return;
                        }

                        // The own vCard is loaded only once per login; a lost connection or a null
                        // pointer ends the task before the flush and the broadcast, while a
                        // missing reply or an XMPP error lets the login finish without it.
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

                        // Tells local listeners the full login finished; unlike the resumed case
                        // it has no reconnect extra.
                        Intent intent = new Intent("com.quametro.JABBER_LOGIN");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                };

                mJabberThreadPool.execute(runable);

            }

            @Override
            public void connectionClosed() {
                // A clean close only clears the connecting flag; nothing is broadcast.
                isConnecting = false;

            }

            @Override
            public void connectionClosedOnError(Exception e) {
                isConnecting = false;

                // Only stream errors are examined further; any other cause is broadcast as an
                // error.
                if (e.getClass() == XMPPException.StreamErrorException.class) {
                    XMPPException.StreamErrorException ee = (XMPPException.StreamErrorException) e;

                    StreamError se = ee.getStreamError();
                    // Stream errors that are not conflicts, or that carry no error object, are
                    // reported like other errors.
                    if (se == null || StreamError.Condition.conflict != se.getCondition()) {
                        sendErrorStatus(e.toString());
                    } else {
                        String des = se.getDescriptiveText();
                        // A conflict whose text mentions a replaced connection ends the process
                        // when the app is in the background and does nothing in the foreground;
                        // other conflict texts go to InteractorServiceHelper.reset with that text.
                        if (des != null && des.contains("Replaced by new connection")) {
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

        // Registered on the current connection only; createConnection calls this method for each
        // new connection.
        mConnection.addConnectionListener(mConnectionListener);
    }

    /**
     * Registers parsers with Smack's process-wide ProviderManager, so they apply to every
     * connection. They turn block list, block results, notifications, vCard, token and disco items
     * replies, legacy delay data, references and delete markers into the classes the listeners
     * here test for, such as BlockItemsIQ, TokenIQ, ReferenceExtension and RemoveExtension.
     * createConnection runs it before connecting so the first replies are parsed this way.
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
     * Needs an authenticated connection. The roster, chat manager and event manager are each
     * created once per connection, since createConnection and disconnect reset the fields; the
     * room invitation listener is added on every call.
     */
    public final void addEventHandler() {

        if (!isActive())
            return;

        if (mRoster == null) {
            mRoster = Roster.getInstanceFor(mConnection);
            // accept_all makes the roster accept every subscription request without asking.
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

            // Answers event requests from peers. The delivered override only adds handling of the
            // send exceptions; the other overrides just call the superclass.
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

            // Handles events peers send about our messages: delivered marks the message confirmed,
            // displayed goes to setMessageDisplayed, and composing and cancelled go to the typing
            // state.
            messageEventManager.addMessageEventNotificationListener(new MessageEventNotificationListener() {
                @Override
                public void deliveredNotification(Jid from, String packetId) {
                    onDeliveredMessage(from, packetId);

                }

                @Override
                public void displayedNotification(Jid from, String packetId) {
                    onDisplayedMessage(from, packetId);

                }

                @Override
                public void composingNotification(Jid from, String packetId) {
                    // The typing label is the friend's stored name, else the phone derived from
                    // the JID, and it is written only when the roster reports the sender online.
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
                    // A null label makes onComposingResult return without writing a typing row.
                    onComposingResult(from, packetId, null);
                }
            });
        }
    }

    /**
     * Creates a room on the pool and reports it before invitations go out. Its id is made before
     * the task starts; with isPublic true the name takes the "+" form of makeNewGroupChatId,
     * otherwise the "-owner-" form, and the same flag opens or closes invites in setRoomConfig.
     * Needs an authenticated connection.
     */
    public void addGroupChat(final String[] phones, final boolean isPublic, final String groupChatSubject, final Bitmap groupChatAvatar) {
        if (!isActive()) return;

        final String userId = ApiUtils.getUserId(getNotNullableMe());
        final String groupChatId = makeNewGroupChatId(userId, isPublic);
        final Runnable runable = new Runnable() {
            @Override
            public void run() {

                String jid_user = groupChatId;
                MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(mConnection);
                MultiUserChat multiUserChat = null;

                // getMultiUserChat only builds the local object; a malformed id ends the task
                // without any report.
                try {
                    multiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(jid_user));
                } catch (XmppStringprepException e1) {
                    e1.printStackTrace();
                    return;
                }

                String subject = groupChatSubject;

                if (null == subject || subject.length() == 0) {
                    subject = mContext.getString(R.string.string_group_chat);
                }

                Boolean aboveExceptionOccurred = false;

                try {
                    // Creates the room with the own user id as nickname, then applies the
                    // configuration; a failure in either step is treated as an existing room and
                    // handled by joining.
                    multiUserChat.create(Resourcepart.from(ApiUtils.getUserId(getNotNullableMe())));

                    setRoomConfig(multiUserChat, isPublic);
                } catch (XMPPException.XMPPErrorException | SmackException | RuntimeException | InterruptedException | XmppStringprepException e) {
                    e.printStackTrace();
                    aboveExceptionOccurred = true;
                }

                // Creating failed, so the room may already exist: join it instead.
                if (aboveExceptionOccurred == true) {
                    try {
                        multiUserChat.join(Resourcepart.from(ApiUtils.getUserId(getNotNullableMe())));
                    } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException | MultiUserChatException.NotAMucServiceException e) {
                        e.printStackTrace();
                    }
                }

                // Reports the chat and, through setJustCreatedGroupChatSetting, caches it in
                // groupChatHash with listeners, so messages sent below already find the room.
                onGroupChatCreated(multiUserChat, groupChatId, subject, phones);

                // Listed as created here so onJoined grants admin to each invitee who joins.
                createdGroupChatHash.put(groupChatId, multiUserChat);

                // Each phone becomes a JID without '+'; a failed invite is skipped and the others
                // still go out.
                for (String phoneid : phones) {
                    String friendJid = makeJabberId(phoneid);
                    try {
                        multiUserChat.invite(JidCreate.entityBareFrom(friendJid), "yabb_group_chat");
                    } catch (SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The optional icon is uploaded and announced through sendGroupChatIconMessage,
                // which blocks on HTTP.
                if (groupChatAvatar != null) {
                    sendGroupChatIconMessage(multiUserChat, groupChatId, groupChatAvatar);
                }

                // The created marker and a local event row of kind 1 record the room's creation;
                // the row has no user and time 0.
                sendGroupChatCreatedMessage(multiUserChat);
                ChatProviderManager.addEventMessage(mContext.getContentResolver(), groupChatId, null, 1, null, 0L);

                // Announces each invitee by the localpart of its JID; receivers compare it with
                // their own localpart in onMessageReceived to record the invite.
                for (String key : phones) {
                    String friendJid = makeJabberId(key);
                    friendJid = XmppStringUtils.parseLocalpart(friendJid);
                    sendGroupChatInviteMessage(multiUserChat, friendJid);
                }

                try {
                    // The subject is set last; the room's subject listener then stores it as the
                    // chat name.
                    multiUserChat.changeSubject(subject);
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        mJabberThreadPool.execute(runable);
    }

    /**
     * Adds one async listener for block list IQs and messages. Block lists replace blockList and
     * the stored block info, and room messages either wait in recvMessageHash until their room is
     * cached or go to onMessageReceived. Messages from non-room senders are left to the chat
     * listener in processMessage.
     */
    public final void addPacketListener() {
        if (!isActive()) {
            return;
        }
        StanzaListener packetListener = packet -> {
            if (!(packet instanceof Message)) {
                if (packet instanceof BlockItemsIQ) {
                    blockList = ((BlockItemsIQ) packet).getItems();
                    ChatProviderManager.setBlockInfo(mContext.getContentResolver(), blockList);
                    Intent intent = new Intent("updated_blocklist");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                return;
            }
            Message message = (Message) packet;
            // Bare sender JID, used as the room key in groupChatHash.
            String remoteid = message.getFrom().asBareJid().toString();
            String stanzaid = message.getStanzaId();
            if (!isGroupChat(remoteid)) {
                return;
            }
            // Room messages without a stanza id are dropped, since the id is the stored key and
            // the duplicate check.
            if (stanzaid == null) {
                return;
            }
            MultiUserChat groupChat;
            synchronized (groupChatHash) {
                groupChat = groupChatHash.get(remoteid);
            }
            // Room not joined yet: keep the message until the room is ready
            if (groupChat == null) {
                // Buffers the message and marks the room pending; wakeupWaitThread then rejoins
                // pending rooms, and each restore replays buffered messages.
                synchronized (recvMessageHash) {
                    recvMessageHash.add(message);
                }
                addPendingGroup(remoteid);
                if (pendingGroupChatHash.size() > 0) {
                    wakeupWaitThread();
                }
                return;
            }
            // Messages that carry the encrypted element are not handled by this listener.
            if (message.hasExtension("encrypted", "eu.siacs.conversations.axolotl")) {
                return;
            }
            String value = message.getBody();
            onMessageReceived(message, value);
        };
        // Matches by exact class, so subclasses of Message or BlockItemsIQ are not passed on.
        StanzaFilter filter = packet -> {
            if (packet.getClass() == BlockItemsIQ.class ||
                    packet.getClass() == Message.class) {
                return true;
            }
            return false;
        };
        mConnection.addAsyncStanzaListener(packetListener, filter);
    }
    /**
     * Ignores ids that are not room JIDs and ids already listed, so each room appears at most
     * once.
     */
    public final void addPendingGroup(String remoteid) {
        if (!isGroupChat(remoteid)) {
            return;
        }
        synchronized (pendingGroupChatHash) {
            if (!pendingGroupChatHash.contains(remoteid)) {
                pendingGroupChatHash.add(remoteid);
            }
        }
    }
    /**
     * Invites each target to a room already in groupChatHash and posts an invite marker for it;
     * unknown rooms are ignored. Runs on the pool, and a failure for one target does not stop the
     * rest.
     */
    public void addToGroupChatRoom(final String remoteId, final String... targets) {
        Runnable addToGroupRoomRunnable = new Runnable() {
            public void run() {
                MultiUserChat groupChat;
                synchronized (groupChatHash) {
                    groupChat = groupChatHash.get(remoteId);
                }
                if (groupChat == null) {
                    return;
                }
                for (String target : targets) {
                    target = makeJabberId(target);
                    try {
                        groupChat.invite(JidCreate.entityBareFrom(target), "yabb_group_chat");
                        sendGroupChatInviteMessage(groupChat, XmppStringUtils.parseLocalpart(target));
                    } catch (SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mJabberThreadPool.execute(addToGroupRoomRunnable);
    }

    /**
     * Looks up the vCard of an unknown sender on the pool, from cache or the server, and imports
     * the sender into the address book under the vCard nickname. Without a vCard it broadcasts
     * addfriend_failed and stores nothing.
     */
    public void addUnknownUser(String remoteId, String message) {
        final String phone = remoteId;
        final String txt = message;
        final ArrayList<String> mPhones = new ArrayList<>();
        // Only the address book entry gets the '+'; the cache key, the stored row and the server
        // lookup use remoteId as given.
        if (!phone.contains("+")) {
            mPhones.add("+" + phone);
        } else {
            mPhones.add(phone);
        }
        Runnable addUnknownuserRunnable = new Runnable() {
            public void run() {
                VCard vCard = VCardCacheManager.getVCard(phone);
                if (vCard == null) {
                    vCard = getVcard(phone);
                    VCardCacheManager.setVCard(phone, vCard);
                }

                if (vCard != null) {
                    AddressBookBuilder builder = new AddressBookBuilder();
                    builder.addEntryPhone(vCard.getNickName(), mPhones);
                    ChatProviderManager.addUnknownUser(mContext.getContentResolver(), phone, txt);
                    InteractorServiceHelper mInteractor = new InteractorServiceHelper(mContext);
                    mInteractor.importAddressBook(builder.build(), builder.buildEmail(), null, NotificationManager.getInstance(mContext).getLastNotificationId());
                } else {
                    Intent intent = new Intent("addfriend_failed");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        };
        mJabberThreadPool.execute(addUnknownuserRunnable);
    }
    /**
     * On the pool, reuses a cached chat with the same user id or creates one for each target, then
     * reports them all through onChatCreated. A runtime or JID error stops the whole batch, so no
     * chat is reported.
     */
    public void addchat(final String... targets) {
        if (!isActive()) {
            return;
        }
        Runnable addChatRunnable = new Runnable() {
            public void run() {
                try {
                    // One slot per target; both paths fill the next slot, so the array has no
                    // gaps.
                    Chat[] createdChats = new Chat[targets.length];
                    int index = 0;
                    for (String target : targets) {
                        target = makeJabberId(target);
                        Chat chat = getAlreadyChat(target);
                        if (chat != null) {
                            createdChats[index] = chat;
                            index++;
                        } else {
                            chat = chatmanager.createChat(JidCreate.entityFrom(target));
                            createdChats[index] = chat;
                            index++;
                        }
                    }
                    onChatCreated(createdChats);
                } catch (RuntimeException | XmppStringprepException e) {
                    e.printStackTrace();
                }
            }
        };
        mJabberThreadPool.execute(addChatRunnable);
    }
    /**
     * Sends a block IQ for the target's JID without waiting for a reply. Needs an authenticated
     * connection, and an id that is not a valid JID is dropped.
     */
    public void blockUser(String blockid) {
        if (!isActive()) {
            return;
        }
        BareJid userId = null;
        try {
            userId = JidCreate.bareFrom(makeJabberId(blockid));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }
        IQ item = new BlockIQ("block", "urn:xmpp:blocking", userId);
        item.setType(IQ.Type.set);
        try {
            mConnection.sendStanza(item);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates one prepared message per target, each with the same text or an empty one, and queues
     * one upload job for them all. The returned stanza ids are in target order, and
     * broadcastMediaInternal relies on ids[i] going to targets[i].
     */
    public String[] broadcastMedia(String key, String messageText, String thumbPath, String[] targets, int timeout, int type) {
        String[] requested = new String[targets.length];
        for (int index = 0; index < targets.length; index++) {
            requested[index] = requestNewMessage(targets[index], messageText == null ? "" : messageText, null, false);
        }
        broadcastMediaInternal(requested, key, thumbPath, targets, timeout, type);
        return requested;
    }

    /**
     * Queues one upload job: the file and its optional thumbnail are uploaded once, each target is
     * granted access, then one message per target is sent and reported with code 10, ending with
     * code 25. fpath is the media name known to MediaStorage and tbpath the thumbnail name.
     */
    public final void broadcastMediaInternal(final String[] mmids, final String fpath, final String tbpath, final String[] targets, final int timeout, final int type) {
        if (mUploadingFunc == null) {
            // Worker that runs the queued upload jobs one after another
            mUploadingFunc = new Runnable() {
                public void run() {
                    try {
                        UploadJob job;
                        // take blocks until a job arrives; currentUploading is set under the lock
                        // so the upload loop can see a cancel. A runtime error in one job does not
                        // end the worker, but an interrupt does.
                        while (true) {
                            job = mJabberUploadQueue.take();
                            synchronized (uploadingLock) {
                                currentUploading = job;
                            }
                            try {
                                job.r.run();
                            } catch (RuntimeException ex) {
                                ex.printStackTrace();
                            }
                            synchronized (uploadingLock) {
                                currentUploading = null;
                            }
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            };
            mJabberThreadPool.execute(mUploadingFunc);
        }
        Runnable broadcastRunnable = new Runnable() {
            public void run() {
                BaseResponse responseExit;
                int i = 0;
                String filepath = fpath;
                // Without an own JID or a path every message is reported with errorcode 2,
                // followed by a batch end with errorcode 2.
                if (mMe == null) {
                    onBroadcastMediaError(2, mmids);
                    responseExit = new BaseResponse();
                    responseExit.errorcode = 2;
                    mYabbapi.onObject(0, 25, responseExit);
                    return;
                }
                if (filepath == null) {
                    onBroadcastMediaError(2, mmids);
                    responseExit = new BaseResponse();
                    responseExit.errorcode = 2;
                    mYabbapi.onObject(0, 25, responseExit);
                    return;
                }
                // Type 2 is the kind mediaKind gives .mp4 paths. Only the name used for URLs and
                // the message changes, so "clip.mov" becomes "clip.mp4", while localpath still
                // reads the file under fpath.
                if (type == 2) {
                    int index = filepath.lastIndexOf(".");
                    if (index > 0 && !filepath.substring(index).toLowerCase().contains("mp4")) {
                        filepath = filepath.substring(0, index) + ".mp4";
                    }
                }
                // Type 12 is sent as an archive, so its name takes a .data extension and
                // "notes.pdf" becomes "notes.data". A name with no dot, or whose last dot is at
                // index 0, keeps its name.
                if (type == 12) {
                    int index = filepath.lastIndexOf(".");
                    if (index > 0 && !filepath.substring(index).toLowerCase().contains("data")) {
                        filepath = filepath.substring(0, index) + ".data";
                    }
                }
                // Both URLs are built from the possibly renamed file name under the own user id.
                String mediaUrl = makeMediaUrl(filepath);
                String thumbUrl = makeThumbUrl(filepath);
                byte[] tbdata = null;
                if (tbpath == null) {
                    tbdata = null;
                } else {
                    // A named thumbnail that cannot be loaded fails the whole job; the bitmap is
                    // compressed and recycled at once.
                    Bitmap tb = MediaStorage.getInstance().getBitmap(tbpath);
                    if (tb == null) {
                        onBroadcastMediaError(2, mmids);
                        responseExit = new BaseResponse();
                        responseExit.errorcode = 2;
                        mYabbapi.onObject(0, 25, responseExit);
                        return;
                    }
                    tbdata = BitmapUtils.compress(tb);
                    tb.recycle();
                }
                String localpath = MediaStorage.getInstance().getMediaPath(fpath);
                long filesize = FileUtils.getFileSize(localpath);
                String sendpath;
                String msgid;
                Putmedia responseFinal;
                // For video the bitrate is read from the file and compared in kbit/s with the
                // video_resolution setting, default 2000. A 3,500,000 bit/s file gives 3500, above
                // 2000, so it is re-encoded; a 1,500,000 bit/s file gives 1500 and is sent as it
                // is.
                if (type == 2) {
                    MediaMetadataRetriever m = new MediaMetadataRetriever();
                    m.setDataSource(localpath);
                    int videoBitrate = Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                    try {
                        m.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    int video_resolution = prefs.getInt("video_resolution", 2000);
                    int Kbsize = videoBitrate / 1000;
                    // Re-encode only when the bitrate exceeds the configured limit
                    if (Kbsize > video_resolution) {
                        sendpath = newCompressVideo(localpath, false, video_resolution);
                        // newCompressVideo returns the input path when encoding fails, and then
                        // nothing else is changed.
                        if (!sendpath.equals(localpath)) {
                            long compSize = new File(sendpath).length();
                            // Keep the original when compression did not make it smaller
                            if (compSize >= filesize) {
                                new File(sendpath).delete();
                                sendpath = localpath;
                            } else {
                                // When the copy is smaller, each message's stored size becomes the
                                // compressed size, which sendTextMessage later reads into
                                // media_size.
                                int length = mmids.length;
                                while (i < length) {
                                    msgid = mmids[i];
                                    ChatProviderManager.setMediaSize(mContext.getContentResolver(), msgid, compSize);
                                    i++;
                                }
                            }
                        }
                    } else {
                        sendpath = localpath;
                    }
                } else {
                    sendpath = localpath;
                }
                boolean ok = true;
                boolean isCanceled = false;
                // The upload is skipped when the thumbnail URL already serves a readable image; ok
                // stays true, no permissions are posted and the messages are still sent.
                if (ok && !isFileExist(thumbUrl)) {
                    // Type 12 files are zipped into one fixed cache file, deleted first; jobs run
                    // one at a time, so no two jobs share it. A failed zip fails every message.
                    if (type == 12) {
                        String fullname = mContext.getCacheDir()+"/sendArchive.tmp";
                        File zipfile = new File(fullname);
                        if (zipfile.exists()) {
                            zipfile.delete();
                        }
                        boolean result = Decompress.zip(new File(sendpath), zipfile, fpath);
                        if (!result) {
                            onBroadcastMediaError(2, mmids);
                            responseExit = new BaseResponse();
                            responseExit.errorcode = 2;
                            mYabbapi.onObject(0, 25, responseExit);
                            return;
                        }
                        ok = doUploadMediaForBroadcast(mediaUrl, null, zipfile.getAbsolutePath(), mmids);
                    } else {
                        ok = doUploadMediaForBroadcast(mediaUrl, null, sendpath, mmids);
                    }
                    // The thumbnail goes up only after the file, and without message keys, so it
                    // sends no progress broadcasts.
                    if (ok && tbdata != null) {
                        ok = doUploadMedia(thumbUrl, tbdata, null, null);
                    }
                    if (ok) {
                        for (String client : targets) {
                            // sendUserPermissions is evaluated before ok, so every target is
                            // granted even after a failure, and ok ends false if any call failed.
                            ok = sendUserPermissions(mediaUrl, client, null) && ok;
                        }
                    }
                }
                // The cancel flag is read once, after all uploads.
                synchronized (uploadingLock) {
                    if (currentUploading != null) {
                        isCanceled = currentUploading.cancelled;
                    }
                }
                // One result per message, paired with targets by index: cancelled jobs report
                // errorcode 3, failed uploads 2, and sent messages 1 with the stanza id as both
                // key and message id.
                for (i = 0; i < mmids.length; i++) {
                    msgid = mmids[i];
                    String peer = targets[i];
                    responseFinal = new Putmedia();
                    responseFinal.data = new Putmedia.Data();
                    responseFinal.data.key = msgid;
                    responseFinal.error = "";
                    if (isCanceled || !ok) {
                        responseFinal.error = "";
                        if (isCanceled) {
                            responseFinal.errorcode = 3;
                        } else {
                            responseFinal.errorcode = 2;
                        }
                        responseFinal.data.key = msgid;
                    } else {
                        String id = msgid;
                        try {
                            // Sends with the possibly renamed file name as media, so the message's
                            // media property is makeMediaUrl of that name.
                            sendTextMessage(peer, msgid, filepath, timeout, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        responseFinal.error = "";
                        responseFinal.errorcode = 1;
                        responseFinal.data.messageid = id;
                        responseFinal.data.key = id;
                        // A re-encoded copy is deleted once sent, and MediaStorage temp files are
                        // cleared.
                        if (!localpath.equals(sendpath)) {
                            new File(sendpath).delete();
                        }
                        MediaStorage.getInstance().clearTemp(mContext);
                    }
                    mYabbapi.onObject(0, 10, responseFinal);
                }
                // A job that reaches this point reports the batch with errorcode 0, even when some
                // or all messages failed.
                BaseResponse response2 = new BaseResponse();
                response2.errorcode = 0;
                mYabbapi.onObject(0, 25, response2);
            }
        };
        // The job is only queued here; the worker started above runs it.
        UploadJob job = new UploadJob();
        job.r = broadcastRunnable;
        String mmid = mmids[0];
        mJabberUploadQueue.add(job);
    }
    /**
     * On the pool, makes adminId an owner of a cached room, makes the current user admin, then
     * asks for the owner list, whose reply broadcasts got_admin_group_chat. The first failure
     * skips the remaining steps; rooms not cached are ignored.
     */
    public void changeGroupChatAdminId(String chatroompath, final String adminId) {
        MultiUserChat chat;
        synchronized (groupChatHash) {
            chat = groupChatHash.get(chatroompath);
        }
        if (chat == null) {
            return;
        }
        final MultiUserChat groupChat = chat;
        final String roompath = chatroompath;
        Runnable changeGroupChatAdminRunnable = new Runnable() {
            public void run() {
                try {
                    groupChat.grantOwnership(JidCreate.from(makeJabberId(adminId)));
                    groupChat.grantAdmin(JidCreate.from(getNotNullableMe()));
                    requestGroupChatAdminUserId(roompath);
                } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        mJabberThreadPool.execute(changeGroupChatAdminRunnable);
    }

    /**
     * Only for rooms already cached; the upload and the marker message run on the pool.
     */
    public void changeGroupChatIcon(String remoteId, final Bitmap mbitmap) {
        MultiUserChat chat;
        synchronized (groupChatHash) {
            chat = groupChatHash.get(remoteId);
        }
        if (chat == null) {
            return;
        }
        final MultiUserChat groupChat = chat;
        final String roompath = remoteId;
        Runnable changeIconruRnable = new Runnable() {
            public void run() {
                sendGroupChatIconMessage(groupChat, roompath, mbitmap);
            }
        };
        mJabberThreadPool.execute(changeIconruRnable);
    }

    /**
     * Sets the room subject on the pool; the subject listener later stores it as the chat name.
     * Rooms not in groupChatHash are ignored.
     */
    public void changeGroupChatName(String remoteId, String title) {
        final String groupName = title;
        MultiUserChat chat;
        synchronized (groupChatHash) {
            chat = groupChatHash.get(remoteId);
        }
        if (chat == null) {
            return;
        }
        final MultiUserChat multiUserChat = chat;
        Runnable changeGroupChatNameRunnable = new Runnable() {
            public void run() {
                try {
                    multiUserChat.changeSubject(groupName);
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        mJabberThreadPool.execute(changeGroupChatNameRunnable);

    }

    /**
     * Reconfigures a cached room on the calling thread, which blocks on the configuration form,
     * then broadcasts the new privacy value. setRoomConfig catches its own errors, so the
     * broadcast goes out whether or not the server accepted the form.
     */
    public void changeGroupChatPrivacy(String remoteId, boolean privacy) {
        MultiUserChat chat;
        synchronized (groupChatHash) {
            chat = groupChatHash.get(remoteId);
        }
        if (chat != null) {
            setRoomConfig(chat, privacy);
            Intent intent = new Intent("got_privacy_group_chat");
            intent.putExtra("public", privacy);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }


    /**
     * Reports only chats started by a peer; chats made here are reported by addchat or stored
     * directly by the send paths.
     */
    @Override
    public void chatCreated(Chat chat, boolean locally) {
        if (!locally) {
            onChatCreated(new Chat[]{chat});
        }
    }

    /**
     * Stores the mentions carried by a room message and returns the body unchanged. Each mention
     * reference whose uri has a ':' is stored with its begin, end and the mentioned user id, and
     * the mentioned flag is set when the part after the first ':' equals the own JID. For uri
     * "xmpp:123@domain" the JID compared is "123@domain".
     */
    public final String checkMentionsFrom(String body, String from, Message packet) {
        ArrayList<ReferenceExtension> referenceExtensions = new ArrayList<>();
        for (ExtensionElement element : (packet.getExtensions())) {
            if (element.getElementName().equals("reference") &&
                    element.getNamespace().equals("urn:xmpp:reference:0")) {
                // The cast relies on the reference provider registered in addCustomeProvider.
                referenceExtensions.add((ReferenceExtension) element);
            }
        }
        if (referenceExtensions.size() == 0) {
            return body;
        }
        if (!isGroupChat(from)) {
            return body;
        }
        for (ReferenceExtension reference : referenceExtensions) {
            // References with an empty type are passed over, as are types other than mention.
            if (reference.type.equals("")) {
            } else if (reference.type.equals("mention")) {
                if (reference.uri.contains(":")) {
                    String who = reference.uri;
                    who = who.substring(who.indexOf(":") + 1);
                    if (getNotNullableMe().equals(who)) {
                        SettingManager prefs = SettingManager.getInstance(mContext);
                        prefs.setIsMentioned(true);
                    }
                    String stanzaId = packet.getStanzaId();
                    ChatProviderManager.addMentionUser(mContext.getContentResolver(), from, stanzaId, reference.begin, reference.end, ApiUtils.getUserId(who));
                }
            }
        }
        return body;
    }

    public final String checkMentionsTo(String body, String roomId, Message packet) {
        if (!isGroupChat(roomId)) {
            return body;
        }
        List<String> members = ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), roomId);
        if (members.size() == 0) {
            return body;
        }
        for (String member : members) {
            String name = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), member);
            // The display name is the stored friend name, else the vCard nickname, or an empty
            // string when no vCard is found; an empty name gives indexOf 0, which never counts as
            // a mention.
            if (TextUtils.isEmpty(name)) {
                name = getNickNameByPhone(member);
            }
            int beg = body.indexOf(name);
            // beg > 0 leaves room for the '@' before the name, so a name at the very start of the
            // body is never a mention.
            if (beg > 0 && body.charAt(beg - 1) == '@') {
                ReferenceExtension referenceExtension = new ReferenceExtension();
                referenceExtension.begin = String.valueOf(beg);
                referenceExtension.end = String.valueOf(beg + name.length());
                referenceExtension.type = "mention";
                referenceExtension.uri = "xmpp:" + makeJabberId(member);
                packet.addExtension(referenceExtension);
                String stanzaid = packet.getStanzaId();
                ChatProviderManager.addMentionUser(mContext.getContentResolver(), roomId, stanzaid, referenceExtension.begin, referenceExtension.end, ApiUtils.getUserId(makeJabberId(member)));
            }
        }
        return body;
    }

    /**
     * Empties every map and drops the connection, own JID, vCard and roster on the calling thread
     * without closing the connection. Unlike disconnect it keeps the chat and event managers.
     */
    public void clear() {
        synchronized (chatHash) {
            chatHash.clear();
        }
        synchronized (sendMessageHash) {
            sendMessageHash.clear();
        }
        synchronized (recvMessageHash) {
            recvMessageHash.clear();
        }
        synchronized (groupChatHash) {
            groupChatHash.clear();
        }
        synchronized (createdGroupChatHash) {
            createdGroupChatHash.clear();
        }
        synchronized (pendingGroupChatHash) {
            pendingGroupChatHash.clear();
        }
        mConnection = null;
        mMe = null;
        myvCard = null;
        mRoster = null;
    }

    /**
     * Builds a new connection for the stored credentials: TLS required, port 5222, and presence
     * not sent automatically because the authenticated callback sends it with the origin status.
     * Stream management and resumption are turned on as static defaults, which lets a later
     * authentication come back as resumed. The manager fields are reset so addEventHandler
     * attaches to this connection, then providers and the connection listener are added.
     */
    public final void createConnection() throws XmppStringprepException {
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setUsernameAndPassword(loginUser, passwordUser)
                .setXmppDomain(JidCreate.domainBareFrom("chat.example"))
                .setHost(mContext.getResources().getString(R.string.end_xmpp))
                .setPort(5222)
                .setSendPresence(false)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        // Only SCRAM-SHA-1 is left enabled for authentication
        for (String mechanism : SASLAuthentication.getRegisterdSASLMechanisms().values()) {
            // The blacklist is process-wide, so the change holds for every later connection.
            SASLAuthentication.blacklistSASLMechanism(mechanism);
        }
        SASLAuthentication.unBlacklistSASLMechanism(SCRAMSHA1Mechanism.NAME);
        mConnection = new XMPPTCPConnection(builder.build());
        // Blocking requests such as joins and vCard loads wait at most 20 seconds for a reply.
        mConnection.setReplyTimeout(20000L);
        mRoster = null;
        chatmanager = null;
        messageEventManager = null;
        addCustomeProvider();
        addConnectionListener();
        try {
            // setEnabledPerDefault is static and turns automatic reconnection on for connections
            // created later too.
            reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
            ReconnectionManager.setEnabledPerDefault(true);
            reconnectionManager.enableAutomaticReconnection();
            reconnectionManager.addReconnectionListener(new ReconnectionListener() {
                @Override
                public void reconnectingIn(int seconds) {
                    // Marks an attempt as running so login returns early during the wait.
                    JabberLayer.this.isConnecting = true;
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    JabberLayer.this.isConnecting = false;
                    // Stop retrying in the background when the server cannot be reached
                    if (e.getClass() == SmackException.ConnectionException.class
                            && !YabbManager.getInstance().appForegroundStatus()) {
                        try {
                            JabberLayer.this.reconnectionManager.disableAutomaticReconnection();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the nickname from the cached or freshly fetched vCard, or an empty string when no
     * vCard is found. The fetch blocks on the network.
     */
    public String getNickNameByPhone(String phone) {
    	VCard vcard = VCardCacheManager.getVCard(phone);
    	if(vcard == null) {
    		vcard = getVcard(phone);
    		VCardCacheManager.setVCard(phone, vcard);
    	}

    	return (vcard == null ? "" : vcard.getNickName());
    }
    
    /**
     * Null while not authenticated; otherwise the last list pushed by the server, which is still
     * null before the first one.
     */
    public ArrayList<String> getBlockList() {
    	if(!isActive()) {
    		return null;
    	}
    	
    	return blockList;
    }
    
    /**
     * Moves every cached room into the pending list and empties groupChatHash, so wakeupWaitThread
     * or restoreGroupChatInfo rejoin them. groupChatHash stays locked while addPendingGroup takes
     * the pending list's lock; other code that holds both should take them in this order.
     */
    public void deInitRooms()
    {
        synchronized (groupChatHash) {
            for (String key : groupChatHash.keySet()) {
                addPendingGroup(key);
            }
            groupChatHash.clear();
        }


    }

    /**
     * Tears down on the pool: empties the maps, says offline and closes the connection, removes a
     * still queued upload worker, clears the session fields, then runs the callback on the same
     * pool thread. remove and purge only take tasks still waiting in the pool's queue.
     */
    public void disconnect(final Runnable runnable) {
        Runnable r = () -> {
            {
                synchronized (chatHash) {
                    chatHash.clear();
                }
            }
            {
                synchronized (sendMessageHash) {
                    sendMessageHash.clear();
                }
            }
            {
                synchronized (recvMessageHash) {
                    recvMessageHash.clear();
                }
            }
            {
                synchronized (groupChatHash) {
                    groupChatHash.clear();
                }
            }
            {
                synchronized (createdGroupChatHash) {
                    createdGroupChatHash.clear();
                }
            }
            {
                synchronized (pendingGroupChatHash) {
                    pendingGroupChatHash.clear();
                }
            }

            if (isConnected()) {
                // The offline presence goes out before disconnect while the stream is still open;
                // errors from closing are ignored.
                sayOffline();
                try {
                    mConnection.disconnect();
                    mConnection.instantShutdown();
                } catch (Exception ignored) {

                }
            }
            if (mUploadingFunc != null) {
                mJabberThreadPool.remove(mUploadingFunc);
                mJabberThreadPool.purge();
            }
            mConnection = null;
            mMe = null;
            myvCard = null;
            mRoster = null;
            messageEventManager = null;
            chatmanager = null;
            omemoManager = null;
            if (runnable != null) {
                runnable.run();
            }
        };
        mJabberThreadPool.execute(r);
    }

    /**
     * Downloads a thumbnail with Basic auth, decodes it and caches it in MediaStorage, returning
     * the cache name or null. The name is the URL's last segment without ".jpg" or ".mp4" plus
     * "-thumb", so ".../thumbs/123/abc.jpg" gives "abc-thumb". For type 5 the name comes from the
     * first entry of the stored comma list instead.
     */
    public final String doDownloadAndCacheThumb(String messageId, String url, int mediaType) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Read timeout of one hour.
            connection.setReadTimeout(3600000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Authorization",
                    getAuthHeader(ApiUtils.getUserId(getNotNullableMe()), tokenId));
            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            String thumbName = url.substring(url.lastIndexOf("/") + 1).replace(".jpg", "")
                    .replace(".mp4", "") + "-thumb";
            if (mediaType == 5) {
                String mediaUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), messageId);
                try {
                    thumbName = mediaUrl.split(",")[0] + "-thumb";
                } catch (RuntimeException ignored) {
                    // keeps the name taken from the URL
                }
            }
            MediaStorage.getInstance().putBitmap(thumbName, bitmap);
            return thumbName;
        } catch (MalformedURLException e) {
            // A malformed URL clears the message's thumbnail
            ChatProviderManager.setThumbImage(mContext.getContentResolver(), messageId, "");
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Streams a file into the media folder under the URL's last segment and returns that name, or
     * null on error or cancel. downloadSize grows with each read of up to 10 KB so
     * getDownloadedSize can report progress. setCancelDownload sets it to -1, the next read sees
     * it, the stream closes and the finally block deletes the partial file; downloadSize returns
     * to 0 when the method ends.
     */
    public String doDownloadMedia(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(3600000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Authorization",
                    getAuthHeader(ApiUtils.getUserId(getNotNullableMe()), tokenId));
            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            String mediaFolder = MediaStorage.getInstance().getMediaFolder();
            File file = new File(mediaFolder, fileName);
            OutputStream output = new FileOutputStream(file);
            boolean finished = false;
            try {
                byte[] buffer = new byte[10240];
                downloadSize = 0L;
                long total = 0L;
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checked before writing each chunk, so at most one more chunk is read after a
                    // cancel.
                    if (downloadSize < 0L) {
                        stream.close();
                        return null;
                    }
                    total += read;
                    downloadSize = total;
                    output.write(buffer, 0, read);
                }
                finished = true;
            } finally {
                output.close();
                if (!finished) {
                    file.delete();
                }
            }
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            downloadSize = 0L;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads and decodes an image, then recompresses it at quality 100; any exception gives
     * null.
     */
    public final byte[] doDownloadThumb(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(3600000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Authorization",
                    getAuthHeader(ApiUtils.getUserId(getNotNullableMe()), tokenId));
            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return BitmapUtils.compress(bitmap, 100);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * With a message key, upload progress is broadcast for that key; without one, no progress is
     * sent.
     */
    public final boolean doUploadMedia(String url, byte[] data, String filePath, String messageKey) {
        if (messageKey != null) {
            return doUploadMediaForBroadcast(url, data, filePath, new String[]{messageKey});
        }
        return doUploadMediaForBroadcast(url, data, filePath, new String[0]);
    }

    /**
     * PUTs data or a file with Basic auth and a fixed length, in chunks of at most 307,200 bytes,
     * and returns true only after the whole body is written and the response could be opened. A
     * cancel on the running job ends it with false. The static setter turns redirects off for
     * every HttpURLConnection in the process.
     */
    public final boolean doUploadMediaForBroadcast(String url, byte[] data, String filePath, String[] messageKeys) {
        // Needs either bytes or a file path; when both are given, the bytes are used.
        if (data == null && filePath == null) {
            return false;
        }
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setReadTimeout(3600000);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Connection", "Keep-Alive");
            if (data != null) {
                connection.setFixedLengthStreamingMode(data.length);
                connection.setRequestProperty("Content-Length", "" + data.length);
            } else {
                // The file length is cast to int for the fixed-length mode.
                int length = (int) new File(filePath).length();
                connection.setFixedLengthStreamingMode(length);
                connection.setRequestProperty("Content-Length", "" + length);
            }
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization",
                    getAuthHeader(ApiUtils.getUserId(getNotNullableMe()), tokenId));
            connection.connect();
            output = new DataOutputStream(connection.getOutputStream());
            if (data != null) {
                input = new ByteArrayInputStream(data);
            } else {
                input = new FileInputStream(filePath);
            }
            // available gives the bytes left in a byte array or a regular file and drives both the
            // chunk size and the progress. For 1,000,000 bytes the chunks are 307,200, 307,200,
            // 307,200 and 78,400, and the progress values 30, 61, 92 and 100.
            int totalAvailable = input.available();
            int chunkSize = Math.min(totalAvailable, 307200);
            byte[] buffer = new byte[chunkSize];
            long read = input.read(buffer, 0, chunkSize);
            boolean completed;
            while (true) {
                // A read of zero or less ends the loop as complete, so empty input completes at
                // once without any progress broadcast.
                if (read <= 0L) {
                    completed = true;
                    break;
                }
                // Cancel is checked before each chunk under uploadingLock.
                synchronized (uploadingLock) {
                    if (currentUploading != null && currentUploading.cancelled) {
                        completed = false;
                        break;
                    }
                }
                output.write(buffer, 0, chunkSize);
                output.flush();
                int remaining = input.available();
                if (messageKeys != null && messageKeys.length > 0) {
                    int progress = (int) ((long) (totalAvailable - remaining) * 100 / totalAvailable);
                    for (String messageKey : messageKeys) {
                        Intent intent = new Intent("upload_process");
                        intent.putExtra("messageKey", messageKey);
                        intent.putExtra("progress", progress);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
                chunkSize = Math.min(remaining, 307200);
                read = input.read(buffer, 0, chunkSize);
                Log.i("JabberLayer", "Uploading file data is " + read + " bytesAvailable is " + remaining);
            }
            if (completed) {
                output.flush();
                output.close();
                input.close();
                // Opening the response reads the status; HttpURLConnection throws for error
                // statuses, which lands in the catch and returns false.
                InputStream inputStream = connection.getInputStream();
                new BufferedReader(new InputStreamReader(inputStream)).close();
                inputStream.close();
                Log.i("JabberLayer", "Uploading file data is finished");
            }
            return completed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the message's stored media URL on the pool and reports the message id with the
     * file name, or null on failure, under code 11. Messages without a stored URL are skipped and
     * nothing is reported.
     */
    public void downloadMedia(String messageid) {
        String mediaUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), messageid);
        if (mediaUrl != null && mediaUrl.length() != 0) {
            Getmedia getmedia = new Getmedia();
            getmedia.data = new Getmedia.Data();
            getmedia.data.messageid = messageid;
            // Progress is reset before the task starts, so an early read of getDownloadedSize sees
            // 0.
            downloadSize = 0L;
            Runnable runnable = () -> {
                getmedia.data.mediaName = doDownloadMedia(mediaUrl);
                mYabbapi.onObject(0, 11, getmedia);
            };
            mJabberThreadPool.execute(runnable);
        }
    }

    /**
     * Any roster change rebuilds the friend snapshot and tables.
     */
    @Override
    public void entriesAdded(Collection<Jid> addresses) {
        onRosterToArr();
    }

    @Override
    public void entriesDeleted(Collection<Jid> addresses) {
        onRosterToArr();
    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses) {
        onRosterToArr();
    }

    /**
     * Looks for a cached chat by comparing participant user ids rather than map keys, so a chat
     * stored under another key is still found. Returns null when none matches.
     */
    public final Chat getAlreadyChat(String jid) {
        String userId = ApiUtils.getUserId(jid);
        synchronized (chatHash) {
            for (String key : chatHash.keySet()) {
                Chat chat = chatHash.get(key);
                if (chat != null && ApiUtils.getUserId(chat.getParticipant().toString()).equals(userId)) {
                    return chat;
                }
            }
            return null;
        }
    }

    public String getCurrentUserId() {
        return ApiUtils.getUserId(getNotNullableMe());
    }

    public long getDownloadedSize() {
        return downloadSize;
    }

    // Phones of the chat's participants with a leading "+", without the current user's own phone
    public final String[] getGroupChatPhones(MultiUserChat chat, String chatId) {
        // The stored user supplies the own phone compared below.
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }
        List<String> participantIds = ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), chatId);
        if (participantIds.size() == 0) {
            return new String[0];
        }
        int count = participantIds.size();
        String[] phones = new String[count];
        int ownIndex = -1;
        for (int i = 0; i < participantIds.size(); i++) {
            // Any id containing the own phone counts as own and the last such id wins; only that
            // one is removed. For ["1", "+2"] with own phone "+2", phones becomes ["+1", "+2"] and
            // the result is ["+1"].
            if (participantIds.get(i).contains(user.getPhone())) {
                ownIndex = i;
            }
            if (participantIds.get(i).startsWith("+")) {
                phones[i] = participantIds.get(i);
            } else {
                phones[i] = "+" + participantIds.get(i);
            }
        }
        if (ownIndex >= 0) {
            String[] others = new String[count - 1];
            int j = 0;
            for (int i = 0; i < count; i++) {
                if (i != ownIndex) {
                    others[j] = phones[i];
                    j++;
                }
            }
            return others;
        }
        return phones;
    }

    /**
     * Asks AvatarsManager for the own avatar by user id; the result arrives through the listener.
     */
    public void getMyAvatar(AvatarsManager.OnAvatarLoadedListener listener) {
        AvatarsManager.getInstance(mContext).getAvatar(ApiUtils.getUserId(getNotNullableMe()), -1, false, listener);
    }

    /**
     * Null until the own vCard is loaded after a full login.
     */
    public String getMyNickName() {
        VCard vcard = myvCard;
        if (vcard == null) {
            return null;
        }
        return vcard.getNickName();
    }

    /**
     * Returns the own bare JID, building and caching it on first use from the login name, or from
     * the stored user id when no login name is set. makeJabberId drops any '+', so login name
     * "+123" gives "123" followed by the chat domain. The cached value is kept until clear or
     * disconnect.
     */
    public final String getNotNullableMe() {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }
        if (TextUtils.isEmpty(mMe)) {
            if (!TextUtils.isEmpty(loginUser)) {
                mMe = makeJabberId(loginUser);
            } else {
                mMe = makeJabberId(user.getId());
            }
        }
        return mMe;
    }

    public final String getToken() {
        return tokenId;
    }

    /**
     * Fetches a vCard with a blocking request that waits up to the reply timeout. User ids become
     * JIDs through makeJabberId, room ids are used as they are, and a JID without a localpart
     * gives null at once. Any error is printed and null returned, as it is when not authenticated.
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
            EntityBareJid jid = JidCreate.entityBareFrom(userJid);
            if (jid.getLocalpartOrNull() == null) {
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
     * Rebuilds contacts from the roster on the calling thread, reloading it from the server first
     * when isReload is set, then asks for the block list. It returns early while not authenticated
     * or while another sync runs, and a failed reload clears the flag before returning.
     */
    public void handleSync(boolean isReload) {

        if (!isActive()) {
            return;
        }

        if (mContactSynching) {
            return;
        }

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
                mContactSynching = false;
                return;
            }
        }

        onRosterToArr();

        requestBlockList();

        mContactSynching = false;
    }

    /**
     * Stores the context, creates the result receiver and reads the file server base. The ffmpeg
     * controller is created and not kept; an IOException from it is only printed.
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

    /**
     * Reports a declined invite with the invitee's JID and reason.
     */
    @Override
    public void invitationDeclined(EntityBareJid invitee, String reason, Message message, MUCUser.Decline decline) {
        onInvitationDeclined(invitee.toString(), reason);
    }

    /**
     * Joins only rooms whose invite reason is the marker string that addGroupChat and
     * addToGroupChatRoom send; other invitations are ignored.
     */
    @Override
    public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason, String password, Message message,
                                   MUCUser.Invite invite) {

        if (reason.equals("yabb_group_chat")) {
            EntityBareJid myRoom = room.getRoom();
            onGroupChatInvited(myRoom);
        }
    }

    /**
     * True only while a connection exists and has logged in; most network methods return early
     * otherwise.
     */
    public boolean isActive() {

        return (mConnection != null && mConnection.isAuthenticated());
    }

    /**
     * True once the socket is connected, even before login.
     */
    public boolean isConnected() {

        return (mConnection != null && mConnection.isConnected());
    }

    /**
     * True when the message carries a remove element in the message-delete namespace.
     */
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
     * Probes a URL with an authenticated GET and treats it as existing only when the body decodes
     * as an image. HTTP errors, reads slower than 60 seconds and non-image bodies all give false.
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
     * Room JIDs are recognised only by the conference host in the string; user ids and user JIDs
     * built here do not contain it.
     */
    public boolean isGroupChat(String jid) {

        if (jid.contains("@conference.chat.example")) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Checks the cached rooms first, then asks Smack's manager, which builds a local room object
     * if none exists and reports whether it is joined. No request goes to the server.
     */
    public boolean isJoinedRoom(String groupChatId) {

        if (!isActive())
            return false;

        MultiUserChat groupChat = groupChatHash.get(groupChatId);
        if (groupChat != null)
            return true;

        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(mConnection);
        try {
            EntityBareJid jid = JidCreate.entityBareFrom(groupChatId);

            groupChat = manager.getMultiUserChat(jid);

            return groupChat.isJoined();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Finds the first roster entry with the same user id and reports whether its presence type is
     * available, so away or busy modes still count as online. Users missing from the snapshot, or
     * a client not authenticated, give false.
     */
    public final boolean isUserOnline(String userName) {

        if (!isActive()) {
            return false;
        }

        String userid = ApiUtils.getUserId(userName);
        boolean result = false;
        for (RosterEntry user : arrRoster) {
            String entryUserId = ApiUtils.getUserId(user.getJid().toString());

            if (entryUserId.equals(userid)) {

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
        // Smack calls this while it processes incoming stanzas; onJoined waits for IQ replies
        // (grantAdmin, vCard), so it runs on the pool.
        mJabberThreadPool.execute(() -> onJoined(participant.toString()));
    }

    /**
     * A kicked participant is handled like one who left.
     */
    @Override
    public void kicked(EntityFullJid participant, Jid actor, String reason) {
        onLeft(participant.toString());
    }

    /**
     * Runs on the pool. For rooms, type 0 sends an ExitPresenceStanza and then leaves the room; any other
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

                            ExitPresenceStanza leaveStanza = new ExitPresenceStanza(this, chatid);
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

                // One-to-one chats only lose their cache entry; nothing is sent to the peer.
                synchronized (chatHash) {
                    chatHash.remove(chatid);
                }
            }
        };
        mJabberThreadPool.execute(leaveChatTask);
    }

    /**
     * Removes the participant from the stored chat and records a leave event.
     */
    @Override
    public void left(EntityFullJid participant) {
        onLeft(participant.toString());
    }

    /**
     * Returns the contact's avatar decoded for 256 by 256, or null when there is no vCard, no
     * avatar hash or no image. When the stored hash differs, the vCard image, hash and nickname
     * are saved first. The vCard may come from the cache or from a blocking fetch.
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

            // User avatars are keyed without '+', room avatars by their JID.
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
     * Stores the context and credentials, then on the pool creates a new connection and connects;
     * logging in is done by the connected callback. The task does nothing when an attempt is
     * running or the socket is already connected.
     */
    public void login(Context context, String usr, String pwd) {

        this.mContext = context;
        loginUser = usr;
        passwordUser = pwd;

        Runnable connect = () -> {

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
                e.printStackTrace();

                // if connection exception && app background status, no sending status
                if (e.getClass() == SmackException.ConnectionException.class) {
                    if (YabbManager.getInstance().appForegroundStatus() == false)
                        return;
                }

                // Already-connected is not an error, so the task goes on to enable reconnection;
                // every other failure is broadcast and ends the attempt.
                if (e.getClass() != SmackException.AlreadyConnectedException.class) {
                    sendErrorStatus(e.toString());
                    return;
                }
            }

            if (null != reconnectionManager) {

                // Automatic reconnection is switched on after each successful connect, since
                // reconnectionFailed may have turned it off.
                reconnectionManager.enableAutomaticReconnection();
            }
        };
        mJabberThreadPool.execute(connect);
    }

    /**
     * Builds a chat record for a room someone joined: the stored participants plus the joiner's
     * phone, with '+' added so "456" becomes "+456", added only if missing. The name comes from
     * the stored chat.
     */
    public final com.quametro.api.domain.Chat makeChatFromExistingMuc(String phone, String chatid) {

        com.quametro.api.domain.Chat chat = new com.quametro.api.domain.Chat();

        chat.errorcode = 1;
        chat.error = null;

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

    /**
     * Builds a room chat record from the given phones and the stored chat name.
     */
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

    /**
     * Appends the chat domain and then removes every '+' in the result, so "+123" gives "123@"
     * followed by the domain. A room JID passed here would get a second domain; getVcard and
     * setMuteStatus check isGroupChat before calling it.
     */
    public final String makeJabberId(String userId) {

        String jabberId = (userId + "@chat.example").replace("+", "");
        return jabberId;
    }

    public String makeMediaUrl(String fileName) {

        return makeMediaUrl(fileName, ApiUtils.getUserId(getNotNullableMe()));
    }

    /**
     * Makes a room JID from the stanza id of a throwaway Message, which is new for each message.
     * With isPrivateChat true the room is "+id", otherwise "-owner-id", lower-cased and followed
     * by the conference host; owner "123" and id "AbC" give "-123-abc".
     */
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
     * Maps a path to a media kind by the text from its last dot: .mp4 gives 2, the listed image
     * extensions 1, .m4a 4 and anything else 12. A path with no dot makes substring(-1) throw
     * StringIndexOutOfBoundsException.
     */
    public final int mediaKind(String path) {
        String mime = path.toLowerCase();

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
     * Re-encodes a video into the cache directory under the same base name with .mp4, so
     * "/x/clip.mov" becomes "clip.mp4" there. A bitrate of exactly 2000 picks quality 3, any other
     * value 2. A runtime failure returns the input path, and remove deletes the source only after
     * success.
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
     * Announces the own avatar hash in a presence so contacts can refresh it; an empty photo
     * element is sent when there is no avatar. Needs an authenticated connection and a loaded
     * myvCard.
     */
    public final void notifyMyVcardChanged() {

        if (!isActive()) {
            return;
        }

        String hash = myvCard.getAvatarHash() != null ? myvCard.getAvatarHash() : "";

        Presence presence = new Presence(Presence.Type.available);
        // The update element is written by hand with the hash inside its photo tag.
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

    /**
     * Reports each key as a failed media message with errorcode 2 under code 10.
     */
    public final void onBroadcastMediaError(int key, String[] keys) {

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
     * Reports new one-to-one chats: each gets this class as message listener, is cached by user id
     * and becomes a private chat record with its phone. A single room chat is ignored, and a chat
     * with the own user ends the method before anything is reported, although chats earlier in the
     * array are already cached.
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

        // All chats go out together in one AddChat under code 5.
        mYabbapi.onObject(0, 5, object);
    }

    /**
     * Writes the typing label for the chat that holds the given message id. The chat id is looked
     * up first; with a null label the method returns without writing, so a cancel event changes
     * nothing stored.
     */
    public final void onComposingResult(Jid jid, String packetId, String typing) {

        Post object = new Post();
        object.error = "";
        object.errorcode = 1;

        String chatid = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentQuery contentQuery = ContentQuery.fromResolver(contentResolver);
        contentQuery.setUri(ChatContract.Messages.CONTENT_URI);
        contentQuery.setProjection("chatid");
        contentQuery.where("messageid=? AND type!=-1", packetId);

        chatid = contentQuery.firstString();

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

    /**
     * Handles a delete marker: the message named by its id is removed from the provider, the badge
     * is refreshed and two broadcasts tell views to reload. Messages without the marker are
     * ignored.
     */
    public final void onDeleteMessage(Message message) {

        List<ExtensionElement> extensions = message.getExtensions();

        RemoveExtension removeExtension = null;
        for (ExtensionElement extension : extensions) {
            if (extension.getElementName().equals("remove") && extension.getNamespace().equals("urn:xmpp:message-delete:0")) {
                removeExtension = (RemoveExtension) extension;
                break;
            }
        }

        if (removeExtension != null) {

            FcmNotificationService.updateBadge(mContext);

            ChatProviderManager.removeMessageByKey(mContext.getContentResolver(), null, removeExtension.id, 9, false);

            Intent intent = new Intent("message_deleted");

            // send broadcast
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            Bundle bundle = new Bundle();

            bundle.putBoolean("deleted", true);

            Intent resultIntent = new Intent();
            resultIntent.putExtras(bundle);

            resultIntent.setAction("com.quametro.RELOAD_NEWMESSAGE");

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(resultIntent);
        }
    }

    /**
     * Marks one sent message as confirmed when its delivered event arrives.
     */
    public final void onDeliveredMessage(Jid jid, String packetId) {

        Post object = new Post();
        object.error = "";
        object.errorcode = 1;

        object.data = new Post.Data();
        object.data.confirmed = new String[1];
        object.data.confirmed[0] = packetId;

        ChatProviderManager.confirmMessages(mContext.getContentResolver(), object.data.confirmed);
    }

    /**
     * Passes false, so a displayed event about a whisper message never sends a displayed
     * notification back; other messages follow the seen setting.
     */
    public final void onDisplayedMessage(Jid jid, String packetId) {

        setMessageDisplayed(packetId, false);
    }

    /**
     * Registers this class's room listeners and caches the room before reporting it under code 5.
     * The name is the given title, else the room's current subject, else the default group name;
     * missing participants become an empty array.
     */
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

    /**
     * On the pool, caches the room and joins it with the own user id as nickname, then reports it
     * through onGroupChatCreated, which also registers the room listeners. A room already joined
     * is cached but neither reported nor given listeners here. Needs an authenticated connection.
     */
    public final void onGroupChatInvited(final EntityBareJid roomjid) {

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
                    chat.join(Resourcepart.from(ApiUtils.getUserId(me)));

                    this.onGroupChatCreated(chat, roomjid.toString(), null, null);
                }

            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException
                    | SmackException.NotConnectedException | InterruptedException
                    | MultiUserChatException.NotAMucServiceException | XmppStringprepException e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Reports a declined invite under code 7 with errorcode 2 and a message naming the invitee by
     * friend name, or by phone when no name is stored.
     */
    public final void onInvitationDeclined(String invitee, String reason) {

        BaseResponse chatinResponse = new Chatin();

        chatinResponse.errorcode = 2;

        String inviteePhone = JabberLayer.getPhoneNo(invitee);
        String nickname = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), inviteePhone);
        if (nickname == null || nickname.length() == 0) {
            nickname = inviteePhone;
        }
        String info = String.format(Locale.getDefault(), "%s declined your invite request", nickname);

        chatinResponse.error = info;

        mYabbapi.onObject(0, 7, chatinResponse);
    }

    /**
     * Handles a participant joining: reports the room with the joiner added under code 7, grants
     * the joiner admin when this client created the room, and queues a vCard and avatar fetch for
     * the joiner. The resource of the JID is taken as the joiner's phone.
     */
    public final void onJoined(String uid) {
        String from = XmppStringUtils.parseResource(uid);
        String jid = XmppStringUtils.parseBareJid(uid);
        String phone = from;

        Chatin chatinResponse = new Chatin();

        chatinResponse.errorcode = 1;
        chatinResponse.data = makeChatFromExistingMuc(phone, jid);

        mYabbapi.onObject(0, 7, chatinResponse);

        MultiUserChat mucChat;
        synchronized (createdGroupChatHash) {
            mucChat = createdGroupChatHash.get(jid);
        }

        if (mucChat != null) {
            try {

                mucChat.grantAdmin(JidCreate.from(this.makeJabberId(phone)));

            } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException |
                    SmackException.NotConnectedException |
                    XmppStringprepException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.requestGetVCardInfo(phone);
    }

    /**
     * Records a leave event of kind 0 only when the participant is still stored for the room, then
     * deletes it by '+' phone, so a repeated leave adds no second event.
     */
    public final void onLeft(String uid) {
        String phone = XmppStringUtils.parseResource(uid);
        String jid = XmppStringUtils.parseBareJid(uid);
        if (ChatProviderManager.existParticipantsOnChat(mContext.getContentResolver(), jid, phone)) {
            ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid, phone, 0, null, 0L);
        }

        ChatProviderManager.deleteParticipant(mContext.getContentResolver(), jid, "+" + phone);
    }

    /**
     * Turns one incoming message into a stored ConversationMessage, or into an event row, avatar
     * update or deletion for control messages. The sender's JID form decides the ids and the Jive
     * properties decide the stored kind; duplicates, own echoes and time-bomb messages already
     * deleted are dropped. Stored messages also raise a local notification, and one-to-one
     * messages get a delivered receipt.
     */
    public final void onMessageReceived(Message message, String messageBody) {

        // The stanza id is both the stored message id and the duplicate key, so messages without
        // one are ignored.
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
        String from = message.getFrom().toString();

        // One-to-one messages sent through Smack's Chat carry a thread: chat id and user id come
        // from the sender's user id and the phone from getPhoneNo. Otherwise it is a room message,
        // so "room@conference/456" gives the room JID as chat id, "+456" as phone and "456" as
        // user id.
        if (message.getThread() != null) {
            newMessage.chatid = ApiUtils.getUserId(from);
            newMessage.phone = JabberLayer.getPhoneNo(from);
            newMessage.userid = ApiUtils.getUserId(message.getFrom().toString());

        } else {
            newMessage.chatid = XmppStringUtils.parseBareJid(from);

            newMessage.phone = "+" + XmppStringUtils.parseResource(from);
            newMessage.userid = newMessage.phone.replace("+", "");

        }

        // Mentions are stored before the own-message check, and the returned body is not used.
        this.checkMentionsFrom(messageBody, newMessage.chatid, message);

        String me = this.getNotNullableMe();

        // Echoes of our own room messages are dropped here.
        if (me.equals(this.makeJabberId(newMessage.userid))) {
            return;
        }

        // Any message from another sender that has a body, except chat id "112", makes sure a chat
        // with that sender's phone exists.
        if (!newMessage.chatid.equals("112") && message.getBodies().size() > 0) {
            ArrayList<String> phones = new ArrayList<>();
            phones.add(newMessage.phone);

            InteractorServiceHelper service = new InteractorServiceHelper(mContext);
            service.addchat(ApiUtils.packPhones(phones));
        }

        String phone = newMessage.userid;

        newMessage.mtype = -1;

        // Jive properties are read up front; each is cast to the type the sender writes, a String
        // except group_chat_created, which is a Long.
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

        // Delete markers are handled before every other kind.
        if (this.isDeleteMessage(message)) {
            onDeleteMessage(message);
            return;
        }

        // Missed call subjects become event rows, kind 11 for video and 10 otherwise, at the
        // sender's date in seconds times 1000; they raise the unread count and force a
        // notification, and nothing else is stored.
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

            final String mtxt = ChatListAdapter.getSimpleMessageString(mContext, uid, "", 6, "", true, mtype, false);
            if (mtxt != null && mtxt.length() > 0) {
                FcmNotificationService.forceShowRemoteNotification(mContext, uid, mtxt);
            }

            return;
        }

        // The numeric type property picks the kind below; without it type is -1.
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
        // A timebomb property in seconds marks a time-limited media message; -1 means none.
        if (timebomb != null) {
            timeout = (int) Long.parseLong(timebomb);
        } else {
            timeout = -1;
        }

        // An avatar message only updates the avatar on the pool and broadcasts update_avatar; it
        // is not stored as a message.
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
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);


            };

            mJabberThreadPool.execute(r);

            return;
        }


        // A created marker becomes an event row of kind 1 at its timestamp in seconds times 1000.
        if (groupChatCreated != null) {

            String jid = newMessage.chatid;

            long time = groupChatCreated * 1000L;

            ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid,
                    phone, 1,
                    message.getStanzaId(), time);

            return;
        }

        // An invite marker becomes an event row of kind 2 only when the invitee is this user; the
        // message is consumed either way.
        if (groupChatInvited != null) {

            String jid = newMessage.chatid;

            if (groupChatInvited.equals(XmppStringUtils.parseLocalpart(this.getNotNullableMe()))) {
                ChatProviderManager.addEventMessage(mContext.getContentResolver(), jid,
                        phone, 2,
                        message.getStanzaId(), 0L);
            }

            return;
        }


        newMessage.message = messageBody;
        newMessage.messageid = message.getStanzaId();

        // Type 10 is stored as kind 8, the reverse of sendTextMessage, which sends kind 8 as type
        // 10. mediaurl holds the liked message id and the body becomes that message's text; a like
        // for an unknown message is dropped.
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


        // Type 11 is stored as kind 9 with the liked message's thumb, text and size; without a
        // stored thumb it is dropped.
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

        // A thumb or a timebomb marks media. Type 6 becomes kind 5 with "media,thumb" as its URL,
        // the form sendTextMessage splits for kind 5; other media take their kind from mediaKind
        // of the media URL.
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

            // Without media: type 7 carries contact data, type 13 becomes kind 12 for files, a
            // location becomes kind 3, and anything not typed yet is text of kind 0 whose mediaurl
            // holds the reply_to id or an empty string.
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

        // Messages whose time bomb already fired here are not stored again.
        if (TimeBombManager.getInstance(mContext).isDeleted(newMessage.messageid)) {
            return;
        }

        // A voice duration sets the kind to 4 and keeps the seconds in media_size.
        if (voiceDuration != null) {
            newMessage.mtype = 4;
            newMessage.mediaurl = media;
            newMessage.media_size = Long.parseLong(voiceDuration);
        }

        // A whisper timeout is never shorter than the voice length: whisper 5 with voice 12 gives
        // 12.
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

        // The notification uses the stored friend name, else the vCard nickname, and the title
        // falls back to the phone.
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

        // Stored unread; the sender's date in seconds is converted to milliseconds, else the local
        // time is used.
        newMessage.sread = 0;

        Object property = JivePropertiesManager.getProperty(message, "date");
        if (property != null) {
            newMessage.date = (long) property * 1000;
        } else {
            newMessage.date = System.currentTimeMillis();
        }

        postTask.data.newMessages = new ConversationMessage[]{newMessage};


        // Kind 3 is stored with no thumb, then a static map is rendered into one on the pool.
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


            // Kinds 1, 2 and 5 without sticker or animation: the optional size is read, and a
            // message without timeout is stored with its thumb URL, then its thumbnail is
            // downloaded and, when auto-save is on and it is not a whisper, its media too.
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
                // Time-bomb media get a fixed eye image as thumb, encoded as base64 JPEG, instead
                // of the sender's thumbnail.
                newMessage.mthumb = Base64Utils.encode(byteArr);
                b.recycle();
                this.YabbApiPost(postTask);
            }
        }

        // Delivered receipts go only to one-to-one senders; a missing event manager or lost
        // connection is only printed.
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

    /**
     * Handles a decrypted OMEMO message: refreshes the device lists of the sender, or of every
     * stored participant for a room, then stores it with the decrypted body. Only stanzas whose
     * class is exactly Message are handled.
     */
    @Override
    public void onOmemoMessageReceived(Stanza stanza, OmemoMessage.Received decryptedMessage) {
        if (stanza.getClass().equals(Message.class)) {
            Message message = (Message) stanza;
            BareJid key = message.getFrom().asBareJid();

            if (this.isGroupChat(key.toString())) {
                for (String next : ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), key.toString())) {
                    try {
                        prepareSession(JidCreate.bareFrom(makeJabberId(next)));
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                prepareSession(key);
            }

            onMessageReceived(message, decryptedMessage.getBody());
        }
    }

    /**
     * Carbon copies are handled like direct messages, using the copied message.
     */
    @Override
    public void onOmemoCarbonCopyReceived(CarbonExtension.Direction direction, Message carbonCopy, Message wrappingMessage, OmemoMessage.Received decryptedCarbonCopy) {
        onOmemoMessageReceived(carbonCopy, decryptedCarbonCopy);
    }

    /**
     * The room argument is not used; onOmemoMessageReceived finds the room from the sender JID.
     */
    @Override
    public void onOmemoMucMessageReceived(MultiUserChat multiUserChat, Stanza stanza, OmemoMessage.Received received) {
        onOmemoMessageReceived(stanza, received);
    }

    /**
     * Reads the avatar hash from a vcard-temp update element in a presence and, when present and
     * non-empty, fetches the sender's avatar on the pool. Only elements parsed as
     * StandardExtensionElement are read.
     */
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

    @Override
	public void presenceChanged(Presence presence){ onPresenceChanged(presence); }

    /**
     * Listener for one-to-one chats: plain messages go to onMessageReceived, and messages with the
     * encrypted element are not stored here.
     */
    @Override
    public void processMessage(Chat chat, Message message)
	{
		boolean omemoEncrypted = false;

		if (message.hasExtension("encrypted", "eu.siacs.conversations.axolotl"))
		{
			omemoEncrypted = true;
		}

		String text;

		if (omemoEncrypted)
		{
			return;
		}
		else
		{
			text = message.getBody();
		}

		onMessageReceived(message,text);
	}

    /**
     * Rebuilds the roster snapshot and friend list, then refreshes the contact and friend tables.
     * It is synchronized on this instance, so concurrent roster callbacks run it one at a time,
     * and an unloaded or empty roster leaves everything as it was. On the first run it also starts
     * the avatar loader service, as a foreground service when VersionUtils.hasO is true, and
     * records that in preferences.
     */
    public synchronized void onRosterToArr()
	{
        if (mRoster == null || mRoster.isLoaded() == false)
		{
			return;
		}

        Collection<RosterEntry> entries = mRoster.getEntries();
        if (entries.size() == 0)
		{
			return;
		}

        arrRoster = new ArrayList<>();
        for (final RosterEntry entry : entries) {
            if (entry.getUser().equals("112@service.example") == false) {
                arrRoster.add(entry);
            }
        }

        // Friends are built from the filtered list, so the excluded entry never becomes a friend.
        im.data = new ImportData.Data();
        im.data.friends = new Friend[arrRoster.size()];
        im.data.origin = null;
        int i = 0;
        for (RosterEntry entry : arrRoster) {
            final String JID = entry.getUser();
            String userID = ApiUtils.getUserId(JID);
            Friend friend = new Friend();
            friend.userid = userID;
            friend.phone = getPhoneNo(entry.getJid().toString());
            friend.name = entry.getName();
            im.data.friends[i] = friend;
            i++;
        }
        this.updateInviteFriends();
        this.updateFriendTable();

        // If we never loaded the avatars then load them all at first
        if (!PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("need_preload_avatar", false))
		{
            Intent intent = new Intent(mContext, AvatarLoaderService.class);
            if (VersionUtils.hasO()) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }

            SharedPreferences.Editor edit = PreferenceManager
                    .getDefaultSharedPreferences(mContext).edit();
            edit.putBoolean("need_preload_avatar", true);
            edit.apply();
        }
    }

	/**
	 * Marks a message as posted in the provider after a send; with encrypt false nothing is
	 * written. Both send tasks in sendTextMessage pass true on success, and the room task passes
	 * false on failure.
	 */
	public final void onSentMessage(String jid, String msgId, boolean encrypt)
	{
		if (!encrypt)
		{
			return;
		}
		Post post = new Post();
		post.error = "";
		post.errorcode = 1;
		post.data = new Post.Data();
		post.data.posted = new Posted[1];
		post.data.posted[0] = new Posted();
		long posttime = System.currentTimeMillis();
		post.data.posted[0].key = msgId;
		post.data.posted[0].messageid = msgId;

		ChatProviderManager.postMessages(mContext.getContentResolver(), post.data.posted);
	}

	/**
	 * Stores a new room subject as the chat name under the bare room JID.
	 */
	public final void onSubjectUpdated(final String subject, final String jid)
	{
		String chatId = XmppStringUtils.parseBareJid(jid);
		ChatProviderManager.setChatName(mContext.getContentResolver(), chatId, subject);
	}

	/**
	 * Refreshes the contact's OMEMO device list, then asks for device fingerprints one by one
	 * until one is non-empty. The fingerprints are not kept, and failures are printed and skipped.
	 * Needs omemoManager set.
	 */
	public final void prepareSession(final BareJid contact)
	{
		try
		{
			omemoManager.requestDeviceListUpdateFor(contact);
		}
		catch (InterruptedException | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException | IOException | RuntimeException e)
		{
			e.printStackTrace();
		}

		Set<OmemoDevice> omemoDevices;
		try
		{
			omemoDevices = omemoManager.getDevicesOf(contact);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		if (omemoDevices.size() == 0)
		{
			return;
		}

		// Stop at the first device that already has a fingerprint
		for (OmemoDevice omemoDevice : omemoDevices)
		{
			CharSequence omemoDeviceFingerprint = null;
			try
			{
				omemoDeviceFingerprint = omemoManager.getFingerprint(omemoDevice);
			}
			catch (SmackException.NotLoggedInException | CorruptedOmemoKeyException | InterruptedException | SmackException.NotConnectedException | CannotEstablishOmemoSessionException | SmackException.NoResponseException | IOException e)
			{
				e.printStackTrace();
				continue;
			}

			if (TextUtils.isEmpty(omemoDeviceFingerprint))
			{
				continue;
			}

			break;
		}
	}

	/**
	 * Asks the room for its item list and, from the reply, rewrites the stored member phones
	 * without the own phone. The listener is one-shot: it matches the request's stanza id, removes
	 * itself, then handles the reply.
	 */
	public void refreshMemberListOnGroupChat(final String chatID)
	{
		if (isActive() == false)
		{
			return;
		}

		if (this.isGroupChat(chatID) == false)
		{
			return;
		}

		final DiscoverItems di = new DiscoverItems();
		di.setTo(JidCreate.fromOrThrowUnchecked(chatID));
		di.setType(IQ.Type.get);
		String pid = di.getStanzaId();
		StanzaListener spl = new StanzaListener() {
			@Override
			public void processStanza(Stanza packet) {
				// Every disco items reply passes the filter, so the stanza id decides which one
				// belongs to this request.
				if (packet.getStanzaId().equals(pid))
				{
					if (mConnection != null)
						mConnection.removeAsyncStanzaListener(this);
					if (packet instanceof DiscoverItems)
					{
						DiscoverItems items = (DiscoverItems) packet;
						List<DiscoverItems.Item> li = items.getItems();
						int i = 0;
						User user = User.get();
						if (user.isRegistered() == false)
						{
							UserManager.load(mContext, user);
						}
						// Every member except the current user
						ArrayList<String> phoneList = new ArrayList<>();
						for (DiscoverItems.Item ii : li)
						{
							final String memberId = XmppStringUtils.parseResource(ii.getEntityID().toString());
							// Any member whose value contains the user's phone (without its "+",
							// as the resource is a user id) is skipped, not only exact matches.
							if (memberId.contains(user.getPhone().replace("+", "")) == false)
							{
								if (memberId.startsWith("+"))
									phoneList.add(memberId);
								else
									phoneList.add("+" + memberId);
							}
						}
						String phones[] = phoneList.toArray(new String[0]);
						ChatProviderManager.updateChats(mContext.getContentResolver(), makeChatFromPhones(phones, chatID));
					}
				}
			}
		};

		try
		{
			mConnection.addAsyncStanzaListener(spl,
					new StanzaFilter() {
						public boolean accept(Stanza pac) {
							if (pac instanceof DiscoverItems)
								return true;
							return false;
						}
					});

			mConnection.sendStanza(di);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends a block list request without waiting; the reply is parsed by the block list provider
	 * and handled by the listener from addPacketListener.
	 */
	public void requestBlockList()
	{
		if (isActive() == false)
		{
			return;
		}

		IQ iq = new BlockListIQ();
		iq.setType(IQ.Type.get);
		try
		{
			mConnection.sendStanza(iq);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * On the pool, gets the contact's vCard from cache or the server and saves its avatar when the
	 * stored hash differs and an image exists. Users are keyed without '+', rooms by JID.
	 */
	public void requestGetVCardInfo(final String jid)
	{
		Runnable run = new Runnable() {
			@Override
			public void run() {
				VCard vcard = VCardCacheManager.getVCard(jid);
				if (vcard == null)
				{
					vcard = getVcard(jid);
					VCardCacheManager.setVCard(jid, vcard);
				}

				if (vcard == null)
				{
					return;
				}

				String currentHash = AvatarsManager.getInstance(mContext).getHash(jid);
				boolean needLoadAvatar = true;

				if (currentHash != null && currentHash.equals(vcard.getAvatarHash()))
				{
					needLoadAvatar = false;
				}

				if (needLoadAvatar && vcard.getAvatar() != null)
				{
					String hashKey = jid;
					if (isGroupChat(jid) == false)
					{
						hashKey = jid.replace("+","");
					}
					AvatarsManager.getInstance(mContext).setAvatar(hashKey, vcard.getAvatar(), vcard.getAvatarHash(), vcard.getNickName());
				}
			}
		};

		mJabberThreadPool.execute(run);
	}

	/**
	 * Asks a cached room for its owners and broadcasts the localpart of the first owner JID in the
	 * reply. The listener takes the reply by stanza id and removes itself.
	 */
	public void requestGroupChatAdminUserId(final String chatID)
	{
		if (isActive() == false)
		{
			return;
		}

		if (this.isGroupChat(chatID) == false)
		{
			return;
		}

		MultiUserChat chat;
		synchronized (groupChatHash)
		{
			chat = groupChatHash.get(chatID);
		}
		if (chat == null) return;

		IQ iq = new IQ("query", "http://jabber.org/protocol/muc#admin") {
			@Override
			public IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml){
				xml.rightAngleBracket();
				xml.append("<item affiliation='").escape("owner").append("'/>");
				return xml;
			}
		};

		iq.setTo(JidCreate.fromOrThrowUnchecked(chatID));
		iq.setType(IQ.Type.get);
		String pid = iq.getStanzaId();
		StanzaListener spl = new StanzaListener() {
			@Override
			public void processStanza(Stanza packet) {
				if (packet.getStanzaId().equals(pid))
				{
					if (mConnection != null)
						mConnection.removeAsyncStanzaListener(this);
					// The owner is cut from the reply XML text: for "jid='123@domain/x'" the text
					// between the quotes is "123@domain/x" and its localpart "123". Only the first
					// jid attribute is read.
					String xml = ((IQ)packet).getChildElementXML().toString();
					int begInd = xml.indexOf("jid='");
					if (begInd >= 0)
					{
						int endInd = xml.indexOf("'", begInd+5);
						if (endInd > 0)
						{
							String adminJid = xml.substring(begInd + 5, endInd);
							Intent intent = new Intent("got_admin_group_chat");
							intent.putExtra("admin", XmppStringUtils.parseLocalpart(adminJid));
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						}
					}
				}
			}
		};

		try
		{
			mConnection.addAsyncStanzaListener(spl,
					new StanzaFilter() {
						public boolean accept(Stanza pac) {
							if (pac instanceof IQ)
								return true;
							return false;
						}
					});

			mConnection.sendStanza(iq);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads a room's configuration form and broadcasts whether invites are allowed, sent as the
	 * public extra. The one-shot listener is matched by stanza id.
	 */
	public void requestGroupChatPublic(final String chatID)
	{
		if (isActive() == false)
		{
			return;
		}

		if (this.isGroupChat(chatID) == false)
		{
			return;
		}

		IQ iq = new IQ("query", "http://jabber.org/protocol/muc#owner") {
			@Override
			public IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml){
				xml.rightAngleBracket();
				return xml;
			}
		};

		iq.setTo(JidCreate.fromOrThrowUnchecked(chatID));
		iq.setType(IQ.Type.get);
		String pid = iq.getStanzaId();
		StanzaListener spl = new StanzaListener() {
			@Override
			public void processStanza(Stanza packet) {
				if (packet.getStanzaId().equals(pid))
				{
					if (mConnection != null)
						mConnection.removeAsyncStanzaListener(this);
					String xml = ((IQ)packet).toXML().toString();
					int begInd = xml.indexOf("muc#roomconfig_allowinvites");
					if (begInd >= 0) {
						// Takes the single character after the next <value> tag:
						// "<value>1</value>" gives true and "<value>0</value>" false.
						begInd = xml.indexOf("<value>", begInd);
						if (begInd >= 0) {
							String value = xml.substring(begInd + 7, begInd + 8);
							Intent intent = new Intent("got_privacy_group_chat");
							intent.putExtra("public", Integer.parseInt(value) != 0);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						}
					}
				}
			}
		};

		try
		{
			mConnection.addAsyncStanzaListener(spl,
					new StanzaFilter() {
						public boolean accept(Stanza pac) {
							if (pac instanceof IQ)
								return true;
							return false;
						}
					});
			mConnection.sendStanza(iq);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds, but does not send, a message and parks it in sendMessageHash under its stanza id,
	 * which it returns. The stored user's current chat decides between the room and the direct
	 * form. With encrypt set, OMEMO is tried and a plain body is used when it cannot be. mediaKey,
	 * when given, replaces the stanza id so the stored row and the message share one key.
	 */
	public String requestNewMessage(final String toUserID, String data, final String mediaKey, boolean encrypt)
	{
		if (data == null)
		{
			data = "";
		}

		User my = User.get();
		if (my.isRegistered() == false)
		{
			UserManager.load(mContext, my);
		}

		org.jivesoftware.smack.packet.Message smackMessage = new org.jivesoftware.smack.packet.Message();
		boolean isEncryptedChat = false;
		if (encrypt)
		{
			// Encryption in a room also needs the room cached, OMEMO support in it and toUserID to
			// be a room; every stored participant's device list is refreshed first.
			String chatid = my.getChatid();
			if (!TextUtils.isEmpty(chatid) && this.isGroupChat(chatid))
			{
				synchronized (groupChatHash)
				{
					MultiUserChat chat = groupChatHash.get(chatid);
					if (chat != null)
					{
						try
						{
							if (omemoManager.multiUserChatSupportsOmemo(chat) && this.isGroupChat(toUserID))
							{
								List<String> chatParticipantIDs = ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), toUserID);
								for (String chatParticipantID: chatParticipantIDs)
								{
									String jstr = makeJabberId(chatParticipantID);
									BareJid ebj = JidCreate.bareFrom(jstr);
									prepareSession(ebj);
								}

								OmemoMessage.Sent omemoMessage = omemoManager.encrypt(chat, data);
								smackMessage = omemoMessage.buildMessage(StanzaBuilder.buildMessage(), JidCreate.from(chat.getRoom().toString()));
								isEncryptedChat = true;

								checkMentionsTo(data, chatid, smackMessage);
							}
						}
						catch (XmppStringprepException e)
						{
							e.printStackTrace();
						}
						catch (UndecidedOmemoIdentityException | CryptoFailedException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | SmackException.NoResponseException | NoOmemoSupportException | SmackException.NotLoggedInException | IOException e)
						{
							e.printStackTrace();
						}

						// Fall back to a plain message when OMEMO could not be used
						if (isEncryptedChat == false)
						{
							checkMentionsTo(data, chatid, smackMessage);
							smackMessage.setBody(data);
						}
					}
				}
			}
			else
			{
				String jstr = makeJabberId(toUserID);

				try
				{
					BareJid ebj = JidCreate.bareFrom(jstr);
					// Direct messages are encrypted only when the contact supports OMEMO.
					if (omemoManager.contactSupportsOmemo(ebj))
					{
						prepareSession(ebj);

						OmemoMessage.Sent omemoMessage = omemoManager.encrypt(ebj, data);
						smackMessage = omemoMessage.buildMessage(StanzaBuilder.buildMessage(), ebj);
						isEncryptedChat = true;
					}
				}
				catch (XmppStringprepException e)
				{
					e.printStackTrace();
					smackMessage.setBody(data);
				}
				catch (CryptoFailedException | UndecidedOmemoIdentityException | InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException | SmackException.NotLoggedInException | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException | IOException e)
				{
					e.printStackTrace();
					smackMessage.setBody(data);
				}

				// Fall back to a plain message when OMEMO could not be used
				if (isEncryptedChat == false)
				{
					smackMessage.setBody(data);
				}
			}
		}
		else
		{
			String chatid = my.getChatid();
			if (!TextUtils.isEmpty(chatid) && this.isGroupChat(chatid))
			{
				synchronized (groupChatHash)
				{
					MultiUserChat chat = groupChatHash.get(chatid);
					if (chat != null)
					{
						// In a cached current room the message is created by the room so it is
						// addressed to it; otherwise it has no recipient yet, and the chat that
						// sends it sets one.
						smackMessage = chat.createMessage();
						checkMentionsTo(data, chatid, smackMessage);
					}
				}
			}
			smackMessage.setBody(data);
		}

		if (mediaKey != null)
		{
			smackMessage.setStanzaId(mediaKey);
		}

		// Sender date in seconds; receivers multiply it by 1000.
		JivePropertiesManager.addProperty(smackMessage, "date", (System.currentTimeMillis() / 1000L));

		// Adds an event element with every request flag off.
		MessageEventManager.addNotificationsRequests(smackMessage, false, false, false, false);

		synchronized (sendMessageHash)
		{
			sendMessageHash.put(smackMessage.getStanzaId(), smackMessage);
		}
		return smackMessage.getStanzaId();
	}

	/**
	 * Re-queues the upload of a stored media message by its stored kind, then sets its status to 7
	 * at once. Kind 4 uploads the stored media path without thumb, kind 12 uses the second entry
	 * of the comma-separated media name, and gif media are not uploaded but sent again by name.
	 * Other kinds upload the media with a thumb named from the path without extension, "abc.jpg"
	 * giving "abc-thumb".
	 */
	public void resendMediaMessage(String messageID)
	{
		int mediaType = ChatProviderManager.getMessageType(mContext.getContentResolver(), messageID);
		int _msgTimeout = ChatProviderManager.getTimeout(mContext.getContentResolver(), messageID);
		String to = ChatProviderManager.getChatId(mContext.getContentResolver(), messageID);
		String mediaName = ChatProviderManager.getMediaName(mContext.getContentResolver(), messageID);
		String mediaFullUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), messageID);

		if (mediaType == 4)
		{
			uploadMedia(messageID, mediaFullUrl, null, to, _msgTimeout, mediaType);
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);
		}
		else if (mediaType == 12)
		{
			// A file message without the two-part name is left as it is.
			if (mediaName == null) return;
			String splList[] = mediaName.split(",");
			if (splList.length < 2) return;
			mediaFullUrl = splList[1];

			uploadMedia(messageID, mediaFullUrl, null, to, _msgTimeout, mediaType);
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);
		}
		else if (mediaName != null && mediaName.contains("gif_"))
		{
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);

			try {
				sendTextMessage(to, messageID, mediaName, -1, null, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			if (mediaFullUrl == null || mediaFullUrl.length() <= 0) return;

			String mediaThumbUrl = mediaFullUrl.substring(0, mediaFullUrl.lastIndexOf('.')) + "-thumb";
			uploadMedia(messageID, mediaFullUrl, mediaThumbUrl, to, _msgTimeout, mediaType);
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);
		}
	}

	/**
	 * Rejoins a room not yet cached: registers listeners and caches it, joins with the own user id
	 * when needed, replays buffered messages, drops it from the pending list and rewrites its
	 * stored record. A failed join is printed and the remaining steps still run. The join blocks
	 * on the network, so this runs off the main thread.
	 */
	public void restoreGroupChatInfo(String chatId)
	{
		if (isActive() == false)
		{
			return;
		}

		MultiUserChat chat = groupChatHash.get(chatId);
		if (chat != null)
		{
			return;
		}

		MultiUserChatManager mucm = MultiUserChatManager.getInstanceFor(mConnection);
		try
		{
			chat = mucm.getMultiUserChat(JidCreate.entityBareFrom(chatId));
			setJustCreatedGroupChatSetting(chat, chatId);
			if (chat.isJoined() == false)
			{
				chat.join(Resourcepart.from(ApiUtils.getUserId(getNotNullableMe())));
			}
		}
		catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | MultiUserChatException.NotAMucServiceException | XmppStringprepException e)
		{
			e.printStackTrace();
		}

		restoreMessageByChatId(chatId);

		try
		{
			pendingGroupChatHash.remove(chatId);
		}
		catch (RuntimeException e) { }

		com.quametro.api.domain.Chat chatobj = makeChatFromExistingMuc(chat, chatId);
		ChatProviderManager.updateChats(mContext.getContentResolver(), chatobj);
	}

	public void restoreGroupChatInfos(Collection<String> chatIds)
	{
		for (String chatId: chatIds)
		{
			this.restoreGroupChatInfo(chatId);
		}
	}

	/**
	 * Replays buffered room messages in arrival order while chatId is cached, including messages
	 * of other rooms. If the room is missing it stops and leaves the rest buffered. Encrypted
	 * messages are taken off the buffer without being stored.
	 */
	public final void restoreMessageByChatId(String chatId)
	{
		if (isActive() == false)
		{
			return;
		}

		while (recvMessageHash.size() > 0)
		{
			Message msg;
			synchronized (recvMessageHash)
			{
				msg = recvMessageHash.get(0);
			}

			MultiUserChat chat;
			synchronized (groupChatHash)
			{
				chat = groupChatHash.get(chatId);
				if (chat == null)
				{
					return;
				}
			}

			boolean omemoEncrypted = false;

			if (msg.hasExtension("encrypted", "eu.siacs.conversations.axolotl"))
			{
				omemoEncrypted = true;
			}

			if (!omemoEncrypted) {
				onMessageReceived(msg, msg.getBody());
			}

			synchronized (recvMessageHash)
			{
				recvMessageHash.remove(msg);
			}
		}
	}

	/**
	 * Sends available presence in away mode.
	 */
	public void sayAway()
	{
		if (isActive() == false)
		{
			return;
		}

        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.away);
        try
        {
            mConnection.sendStanza(presence);
        }
        catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Sends a hand-written unavailable presence with an extra oor='true' attribute, only while
	 * authenticated.
	 */
	public void sayOffline()
	{
		if (isActive() == false)
		{
			return;
		}

        try
        {
			Stanza cac = new Stanza() {
				@Override
				public String getElementName() {
					return "presence";
				}

				@Override
				public String toString() {
					return String.format(Locale.getDefault(), "<presence id='%s' type='unavailable' oor='true'></presence>", getStanzaId());
				}

				@Override
				public CharSequence toXML(XmlEnvironment enclosingNamespace) {
					return String.format(Locale.getDefault(), "<presence id='%s' type='unavailable' oor='true'></presence>", getStanzaId());
				}
			};
			mConnection.sendStanza(cac);
        }
        catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends plain available presence, then starts rejoining pending rooms.
     */
    public void sayOnline() {
        if (!isActive())
            return;

        Presence p = new Presence(Presence.Type.available);
        try {
            mConnection.sendStanza(p);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
        wakeupWaitThread();
    }

    /**
     * Sends a delete marker for message mid into a chat: jid, or else the user's current chat. The
     * chat is restored or created as in sendTextMessage, an empty message is prepared, the remove
     * extension names the deleted id, and the send runs on the pool; the prepared entry is removed
     * after it went out.
     */
    public void sendDeleteMessage(String jid, String mid) {
        if (!isActive())
            return;

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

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

        if (chat == null && multiChat == null) {
            if (isGroupChat(chatId)) {
                restoreGroupChatInfo(chatId);
                synchronized (groupChatHash) {
                    multiChat = groupChatHash.get(chatId);
                }
            } else {
                try {
                    chat = chatmanager.createChat(JidCreate.entityFrom(makeJabberId(chatId)), JabberLayer.this);
                    synchronized (chatHash) {
                        chatHash.put(chatId, chat);
                    }
                } catch (XmppStringprepException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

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
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(statusIntent);
    }

    /**
     * Posts the created marker with the time in seconds, type 8 and an empty body; receivers turn
     * it into an event row.
     */
    public final void sendGroupChatCreatedMessage(MultiUserChat multiUserChat) {
        Message message = multiUserChat.createMessage();
        JivePropertiesManager.addProperty(message, "group_chat_created", (System.currentTimeMillis() / 1000L));
        JivePropertiesManager.addProperty(message, "type", String.valueOf(8));
        message.setBody("");

        try {
            multiUserChat.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the icon locally, PUTs it to a thumb URL named after the room's localpart, grants the
     * room access, then posts the URL in an avatar marker and broadcasts update_avatar. An upload
     * or permission failure stops after the local store. It blocks on HTTP, so callers run it on
     * the pool.
     */
    public final void sendGroupChatIconMessage(MultiUserChat multiUserChat, String chatId, Bitmap bm) {
        String mediaName = XmppStringUtils.parseLocalpart(chatId);
        byte[] bytes = BitmapUtils.compress(bm);

        String thumbMediaUrl = makeThumbUrl(mediaName);

        String avatarId = !JabberLayer.getInstance().isGroupChat(chatId) ? chatId.replace("+", "") : chatId;
        AvatarsManager.getInstance(mContext).setAvatar(avatarId, bytes, null, "");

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
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * Posts an invite marker naming the invitee's localpart, with type 9 and an empty body.
     */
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

    /**
     * POSTs the list of JIDs allowed to fetch a media URL as "udids=" form data. For a room each
     * stored participant's JID is listed, so ["+1", "+2"] gives "udids=1@domain,2@domain", and a
     * room with no stored participants returns false; for a user only that user's JID is listed. A
     * non-null users value is sent as is. The response is not read, so true means the body was
     * written without an exception.
     */
    public final boolean sendUserPermissions(String mediaUrl, String uid, String users) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mediaUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "Keep-Alive");

            List<String> ids = new ArrayList<>();
            if (isGroupChat(uid)) {
                ids = ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), uid);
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
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return true;
    }

    /**
     * Sends a prepared or rebuilt message to a chat, adding the properties its stored kind needs.
     * The target is targetChatId or else the user's current chat; a missing room is restored and a
     * missing one-to-one chat created. A message missing from sendMessageHash is rebuilt from the
     * stored body with mid as its stanza id. The send itself runs on the pool and marks the row
     * posted.
     */
    public final void sendTextMessage(String targetChatId, String mid, String media, int tombmsg, String location,
                                      String locationCoord) throws JSONException {
        if (!isActive())
            return;

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        String chatId = targetChatId == null ? user.getChatid() : targetChatId;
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
                    tmpChat = chatmanager.createChat(JidCreate.entityFrom(makeJabberId(chatId)), JabberLayer.this);
                    synchronized (chatHash) {
                        chatHash.put(chatId, tmpChat);
                    }
                } catch (XmppStringprepException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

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
            // The sender is set to the own JID; an invalid JID leaves it unset.
            tmpMessage.setFrom(JidCreate.from(getNotNullableMe()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        // The stored message type decides which properties and outgoing "type" value are attached
        int msgType = ChatProviderManager.getMessageType(mContext.getContentResolver(), mid);
        // Stored kind 4 goes out as type 5 with the duration held in the stored media size.
        if (msgType == 4) {
            long vtime = ChatProviderManager.getMediaSize(mContext.getContentResolver(), mid);
            JivePropertiesManager.addProperty(tmpMessage, "media", makeMediaUrl(media));
            JivePropertiesManager.addProperty(tmpMessage, "voice_duration", String.format(Locale.getDefault(), "%d", vtime));
            JivePropertiesManager.addProperty(tmpMessage, "type", String.format(Locale.getDefault(), "%d", 5));
        } else if (msgType == 12) {
            String name = ChatProviderManager.getMediaName(mContext.getContentResolver(), mid);
            long vtime = ChatProviderManager.getMediaSize(mContext.getContentResolver(), mid);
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
            // Kind 10 animated messages are matched against the sticker list by key, and the first
            // match gives the pack and sticker id. Pack "p1" and sticker "7" give
            // ".../p1/p1_7.png" for both media and thumb; with no match the last pack id and an
            // empty sticker id are used. The body is emptied after the properties are added.
            String animatedMessage = tmpMessage.getBody();
            if (AnimatedMessage.isAnimatedMessage(animatedMessage)) {

                boolean isSmile = false;

                String sticker_pack_id = "";
                String sticker_id = "";

                JSONArray jarray = StickerManager.getInstance(mContext).loadSticker();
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
                    String animationMessage = animatedMessage.replace("<ANIM-", "")
                            .replace(">","");
                    JivePropertiesManager.addProperty(tmpMessage, "animation", animationMessage);
                    if (StickerManager.getInstance(mContext).isOldSticker(animatedMessage)) {
                        JivePropertiesManager.addProperty(tmpMessage, "sticker", animatedMessage);
                    }
                }
                JivePropertiesManager.addProperty(tmpMessage, "media", mediaUrl);
                JivePropertiesManager.addProperty(tmpMessage, "thumb", thumbUrl);

                tmpMessage.removeBody(tmpMessage.getBodies().toArray(new Message.Body[]{})[0]);
                tmpMessage.setBody("");
            }
        } else if (media != null) {
            // Other media: gif names reuse the stored URLs and repeat the name in an extra
            // property, others get URLs built from the name. Size, dimensions and a positive
            // timebomb are added when known.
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

            if (tombmsg > 0) {
                JivePropertiesManager.addProperty(tmpMessage, "timebomb", String.format(Locale.getDefault(), "%d", tombmsg));
            }
        }
        // Text of kind 0 carries its stored reply id when there is one.
        if (msgType == 0) {
            String ids = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mid);
            if (ids != null)
                JivePropertiesManager.addProperty(tmpMessage, "reply_to", ids);
        }

        final Chat tmpChat2 = tmpChat;
        // A whisper timeout is attached in seconds; for rooms the local timer starts now, at send
        // time.
        int whisperTimeout = TimeBombManager.getInstance(mContext).getWhisperTimeout(mid);
        if(whisperTimeout > 0){
            JivePropertiesManager.addProperty(tmpMessage, "whisper_time", String.format(Locale.getDefault(), "%d", whisperTimeout));
            if (tmpMultiChat != null)
                TimeBombManager.getInstance(mContext).start(mid);
        }
        // Location messages carry their coordinates and the stored image size.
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
                    synchronized (sendMessageHash) {
                        sendMessageHash.remove(mid);
                    }
                    onSentMessage(null, tmpMessage.getStanzaId(), true);
                } catch (RuntimeException | SmackException.NotConnectedException | InterruptedException e) {
                    e.printStackTrace();
                }
            };
        }
        // If both a chat and a room were found, the room task replaces the chat task, since it is
        // assigned last.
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

    /**
     * Stops a running doDownloadMedia at its next chunk; the value returns to 0 when that download
     * ends.
     */
    public void setCancelDownload() {
        downloadSize = -1;
    }

    /**
     * Registers this class for subject, participant and invite rejection events on the room and
     * caches it by id.
     */
    public final void setJustCreatedGroupChatSetting(MultiUserChat multiUserChat, String id) {
        multiUserChat.addSubjectUpdatedListener(this);
        multiUserChat.addParticipantStatusListener(this);
        multiUserChat.addInvitationRejectionListener(this);

        synchronized (groupChatHash) {
            groupChatHash.put(id, multiUserChat);
        }
    }

    /**
     * Sends a composing or cancelled event to a cached one-to-one chat about the last received
     * message, since these events name a message id. Rooms, unknown chats and chats with no
     * received message are skipped.
     */
    public void setMessageComposing(String mucid, boolean composing) {
        if (!isActive()) {
            return;
        }

        if(mucid == null) {
            return;
        }

        Chat chat = this.chatHash.get(mucid);
        if (chat == null) {
            return;
        }

        String replyTo = ChatProviderManager.getLastReceivedMessage(mContext.getContentResolver(), mucid);
        if(replyTo == null) return;

        if(composing) {
            try {
                this.messageEventManager.sendComposingNotification(chat.getParticipant(), replyTo);
            } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.messageEventManager.sendCancelledNotification(chat.getParticipant(), replyTo);
            } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a displayed notification when allowed; whisper messages send it as well.
     */
    public void setMessageDisplayed(String packetId) {
        setMessageDisplayed(packetId, true);
    }

    // mute notifications of a chat or group
    public void setMuteStatus(String channelId, final int nosound, final int novibro, final int notext, final long mute) {
        // Needs an authenticated connection; the IQ is sent without waiting for a reply.
        if(!isActive())
            return;

        IQ setMute = new IQ("mute", "yabb:mute") {
            @Override
            public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();

                // mute 0 sends the three flags as given, so nosound 1 with the others 0 gives
                // "<status nosound='1' novibro='0' notext='0' mute='0' />"; any other mute value
                // sends all three flags as 1 with that value.
                if(mute == 0) {
                    xml.append("<status nosound='").append(String.valueOf(nosound))
                            .append("' novibro='").append(String.valueOf(novibro))
                            .append("' notext='").append(String.valueOf(notext))
                            .append("' mute='").append(String.valueOf(mute)).append("' />");
                } else {
                    // there is only one value 'mute'.
                    xml.append("<status nosound='1")
                            .append("' novibro='1")
                            .append("' notext='1")
                            .append("' ")
                            .append("mute='").append(String.valueOf(mute)).append("' />");
                }

                return xml;
            }
        };

        // Rooms are addressed by their JID, users by makeJabberId; an id that is not a valid JID
        // throws from fromOrThrowUnchecked before the send.
        if(isGroupChat(channelId))
            setMute.setTo(JidCreate.fromOrThrowUnchecked(channelId));
        else
            setMute.setTo(JidCreate.fromOrThrowUnchecked(makeJabberId(channelId)));

        setMute.setType(IQ.Type.set);
        try {
            mConnection.sendStanza(setMute);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the pool, updates the own nickname and avatar. myvCard is loaded from the server or
     * started blank; a null bitmap removes the avatar from the vCard and locally, while a bitmap
     * with widthcrop is cropped to 256 and stored in AvatarsManager only. The nickname is then
     * set, and when authenticated the vCard is saved and its hash announced; offline changes stay
     * in myvCard.
     */
    public void setMyAvatarNickname(String userId, Bitmap bm, boolean widthcrop, String nickname) {
        Runnable command = () -> {
            try {
                if (myvCard == null) {
                    if (!isActive()) {
                        myvCard = new VCard();
                    } else {
                        myvCard = getVcard(userId);
                        if (myvCard == null) {
                            myvCard = new VCard();
                        }
                    }
                }

                mMe = getNotNullableMe();
                if (bm == null) {
                    try {
                        myvCard.removeAvatar();
                        AvatarsManager.getInstance(mContext).removeAvatar(ApiUtils.getUserId(mMe), nickname);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (widthcrop) {
                        try {
                            byte[] bs = BitmapUtils.compress(BitmapUtils.resizeAndCropCenter(bm, 256, true));
                            if (bs != null) {
                                AvatarsManager.getInstance(mContext).setAvatar(ApiUtils.getUserId(mMe), bs, "", nickname);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                myvCard.setNickName(nickname);
                if (!isActive()) {
                    return;
                }


                try {
                    VCardManager vCardManager = VCardManager.getInstanceFor(mConnection);
                    vCardManager.saveVCard(myvCard);
                } catch (SmackException.NoResponseException | SmackException.NotConnectedException |
                        RuntimeException | InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                notifyMyVcardChanged();
            } catch (XMPPException | RuntimeException e) {
                // the vCard is left unchanged
            }
        };

        mJabberThreadPool.execute(command);
    }

    /**
     * Fields not answered here keep the room's current values. The named fields are set. allowInvite makes the room public and open to invites; without it the room
     * is members-only.
     */
    public final void setRoomConfig(MultiUserChat multiUserChat, boolean allowInvite) {
        try {
            org.jivesoftware.smackx.xdata.form.FillableForm form = multiUserChat.getConfigurationForm().getFillableForm();
            form.setAnswer("muc#roomconfig_persistentroom", true);
            form.setAnswer("muc#roomconfig_publicroom", allowInvite);
            form.setAnswer("muc#roomconfig_allowinvites", allowInvite);
            form.setAnswer("muc#roomconfig_changesubject", true);
            form.setAnswer("muc#roomconfig_membersonly", allowInvite ? false : true);
            multiUserChat.sendConfigurationForm(form);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores a null hash; otherwise the fetch runs on the pool.
     */
    public final void setUserAvatar(final String to, final String avatarHash) {
        if (avatarHash == null) return;
        final String filename = XmppStringUtils.parseLocalpart(to);
        Runnable command = () -> fetchUserAvatar(filename, to, avatarHash);
        this.mJabberThreadPool.execute(command);
    }

    /**
     * Starts the notification service with the sender, text and sound name as extras, as a
     * foreground service when VersionUtils.hasO is true.
     */
    public final void showLocalPushNotification(String from, String body) {
        Intent intent = new Intent();
        intent.putExtra("chatid", from);
        intent.putExtra("text", body);
        intent.putExtra("sound", "message_offline_notification");
        Intent serviceIntent = new Intent(mContext, FcmNotificationService.class);
        serviceIntent.putExtras(intent);
        if(VersionUtils.hasO()) {
            mContext.startForegroundService(serviceIntent);
        } else {
            mContext.startService(serviceIntent);
        }
    }

    @Override
    public void subjectUpdated(String subject, EntityFullJid from) {
        onSubjectUpdated(subject, from.toString());
    }

    /**
     * Requests the HTTP token with a one-shot listener: the reply matching this request's stanza
     * id sets tokenId and removes the listener. A send failure is broadcast as a login error, and
     * until the reply arrives HTTP calls use whatever tokenId held before.
     */
    public final void tokenFetch() {
        TokenIQ stanza = new TokenIQ();

        // Get the stanza id from the IQ.
        final String stanzaId = stanza.getStanzaId();


        StanzaListener listener = new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza1) {
                if (stanza1 instanceof TokenIQ) {
                    // Only the answer to our own request is taken.
                    if (stanza1.getStanzaId().equals(stanzaId)) {
                        if (mConnection != null) {
                            mConnection.removeAsyncStanzaListener(this);
                        }
                        TokenIQ tokenIQ = (TokenIQ) stanza1;
                        // keep the received token
                        tokenId = tokenIQ.getToken();
                    }
                }
            }
        };

        // Register a stanza listener to receive a callback with the requested stanza id.
        try {
            mConnection.addAsyncStanzaListener(listener, stanza1 -> stanza1 instanceof TokenIQ);
            mConnection.sendStanza(stanza);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
            sendErrorStatus(e.toString());
        }
    }

    /**
     * Renders a static map for a location message on the pool and stores it as the thumb. The
     * status is 8 while working, 5 when no map image comes back and 1 when the thumb is saved. The
     * location is "lat,lng", such as "52.1,4.3"; fewer than two parts return early and leave
     * status 8 in place.
     */
    public void tryDownloadMap(String mediaId, String location) {
        if(location == null) {
            location = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mediaId);
        }

        ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 8);

        final String LOCATION = location;

        Runnable runnable = () -> {
            String lat = "";
            String lng = "";
            String [] latlon = new String[0];
            if (LOCATION != null)
                latlon = LOCATION.split(",");
            if (latlon.length < 2)
                return;
            lat = latlon[0];
            lng = latlon[1];
            float flat = Float.parseFloat(lat);
            float flng = Float.parseFloat(lng);
            Bitmap staticMap = ViewLocationActivity.getMapImage(mContext, flat, flng, 320, 240);
            if (staticMap == null) {
                ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 5);
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            staticMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            String thumbName = UUID.randomUUID().toString() + "-thumb";

            MediaStorage.getInstance().putBitmap(thumbName, staticMap);

            ChatProviderManager.setThumbImage(mContext.getContentResolver(), mediaId, thumbName);
            ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 1);
        };

        mJabberThreadPool.execute(runnable);
    }

    /**
     * Downloads the message's thumbnail on the pool, using the stored thumb URL when none is
     * given, and sets status 1 on success or 5 on failure. A message with no thumb URL is left
     * alone.
     */
    public void tryDownloadThumb(String mediaId, String thumbUrl, int mediaType) {
        if(thumbUrl == null) {
            thumbUrl = ChatProviderManager.getThumbString(mContext.getContentResolver(), mediaId);
        }

        if(thumbUrl != null) {
            // already downloading
            if (ChatProviderManager.mediaMessageStatus(mContext.getContentResolver(), mediaId) == 8) {
                return;
            }

            // Set before the task starts, so a second call returns at the check above.
            ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 8);

            final String THUMB_URL = thumbUrl;
            Runnable runnable = () -> {
                String thumbName = doDownloadAndCacheThumb(mediaId, THUMB_URL, mediaType);
                if (thumbName != null) {
                    ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 1);
                } else {
                    ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 5);
                }
            };
            mJabberThreadPool.execute(runnable);
        }
    }

    /**
     * Sends an unblock IQ for the user's JID without waiting for a reply.
     */
    public void unblockUser(String jid) {
        if(!isActive())
            return;

        BareJid bareJid;
        try {
            bareJid = JidCreate.bareFrom(makeJabberId(jid));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }

        IQ unblock = new BlockIQ("unblock", "urn:xmpp:blocking", bareJid);
        unblock.setType(IQ.Type.set);


        try {
            mConnection.sendStanza(unblock);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the friend table from im, then stores has_friend and broadcasts an import event.
     * has_friend is 1 only with more than one friend, so a single friend gives 0.
     */
    public final void updateFriendTable() {
        if(arrRoster.size() == 0)
            return;

        ContactManager.makeFriendTable(mContext, im);

        int has_friend = 0;
        if(im.data != null) {
            Friend [] friendArray = im.data.friends;
            has_friend = (friendArray.length > 1) ? 1 : 0;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("has_friend", has_friend);
        editor.apply();

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.quametro.IMPORT"));
    }

    /**
     * Gives im an empty friend list when none was built, then rebuilds invite contacts; concurrent
     * modification or illegal state errors are only printed.
     */
    public final void updateInviteFriends() {
        if(im.data == null) {
            im.data = new ImportData.Data();
            im.data.friends = new Friend[0];
        }
        try {
            ContactManager.makeContactInfosWithoutFriends(mContext, im.data.friends);
        }catch(ConcurrentModificationException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends available presence with the stored user's origin as status.
     */
    public void updateOrigin(String domain) {
        if (!isActive()) {
            return;
        }

        User user = User.get();

        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        Presence mPresence = new Presence(Presence.Type.available);
        mPresence.setStatus(user.getOrigin());

        try {
            mConnection.sendStanza(mPresence);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a one-message upload job for a single chat.
     */
    public final void uploadMedia(String messageId, String mediaPath, String thumbPath, String chatId,
                             int timeout, int mediaType) {
        broadcastMediaInternal(new String[]{messageId}, mediaPath, thumbPath, new String[]{chatId}, timeout, mediaType);
    }

    /**
     * On the pool, restores the first pending room, waits 100 ms and repeats while the list is not
     * empty. The cap of 10 passes ends the task even when an id stays in the list.
     */
    public final void wakeupWaitThread() {
        Runnable runnable = () -> {
            int loop = 0;
            while(pendingGroupChatHash.size() > 0) {
                String chatId;
                synchronized(pendingGroupChatHash) {
                    chatId = pendingGroupChatHash.get(0);
                }
                restoreGroupChatInfo(chatId);
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }

                if(++loop >= 10) break;
            }
        };

        mJabberThreadPool.execute(runnable);
    }

    /**
     * Decodes the own vCard avatar for 256 by 256; null when there is no vCard or decoding throws.
     */
    public Bitmap getMyAvatar() {
        try {

            if (myvCard != null) {
                return BitmapUtils.decodeSampledBitmapFromByteArray(myvCard.getAvatar(), 256, 256);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Builds "<base>/files/<phone>/<name>" with one leading '+' removed, so "+123" and "a.jpg"
     * give the base followed by "/files/123/a.jpg".
     */
    public String makeMediaUrl(String filename, String phone) {
        if (phone.startsWith("+"))
            phone = phone.substring(1);
        return String.format(Locale.getDefault(), url_base_file_server + "/files/%s/%s", phone, filename);
    }

    /**
     * Same as makeMediaUrl under /thumbs; broadcastMediaInternal builds both URLs from the same
     * file name.
     */
    public String makeThumbUrl(String filename, String phone) {
        if (phone.startsWith("+"))
            phone = phone.substring(1);
        return String.format(Locale.getDefault(), url_base_file_server + "/thumbs/%s/%s", phone, filename);
    }

    /**
     * Sends a displayed notification for a received message and marks it finally delivered. The
     * sender phone is looked up by message id, and with no row the message is only marked. A
     * whisper message is answered only when sendDisplay is true, any other only when the seen
     * setting, default on, is enabled; status 4 or 9 means nothing is sent.
     */
    public void setMessageDisplayed(String packetId, Boolean sendDisplay) {
        if (!isActive())
            return;

        ContentResolver cr = mContext.getContentResolver();
        String phone = null;
        ContentQuery query = ContentQuery.fromResolver(cr);
        query.setUri(ChatContract.Messages.CONTENT_URI);
        query.setProjection("phone");
        query.where("messageid=? AND type!=-1", packetId);
        if (query != null)
            phone = query.firstString();

        if (phone == null) {
            ChatProviderManager.finallyDeliverMessages(mContext, new String[]{packetId});
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean sendSeenPerm = prefs.getBoolean("enable-send-seen", true);
        boolean whisper = TimeBombManager.getInstance(mContext).isWhisper(packetId);
        if (!whisper && !sendSeenPerm) return;
        if (whisper && !sendDisplay) return;

        query = ContentQuery.fromResolver(cr);
        query.setUri(ChatContract.Messages.CONTENT_URI);
        query.setProjection("status");
        query.where("messageid=? AND type!=-1", packetId);
        int status = query.firstInt();

        if (status == 4 || status == 9) {
            return;
        }

        try {
            messageEventManager.sendDisplayedNotification(JidCreate.from(makeJabberId(phone)), packetId);
            ChatProviderManager.finallyDeliverMessages(mContext, new String[]{packetId});
        } catch (SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Header for the own user id and current token, for callers outside this class.
     */
    public static String getAuthHeader() {
        return getAuthHeader(ApiUtils.getUserId(getInstance().getNotNullableMe()), getInstance().getToken());
    }

    /**
     * Builds a room record from the stored participants with the own phone removed; a runtime
     * failure gives an empty list.
     */
    public final com.quametro.api.domain.Chat makeChatFromExistingMuc(MultiUserChat muc, String roomid) {
        com.quametro.api.domain.Chat chat = new com.quametro.api.domain.Chat();
        chat.errorcode = 1;
        chat.error = null;
        String [] phones = null;
        try {
            phones = getGroupChatPhones(muc, roomid);
        } catch(RuntimeException e) {
            phones = new String [0];
        }
        chat.setPhones(phones);
        chat.setPrivate(0);
        chat.data.name = ChatProviderManager.getChatName(mContext.getContentResolver(), roomid);
        chat.setChatid(roomid);
        return chat;
    }


    /**
     * Sends with no coordinate string.
     */
    public void sendTextMessage(String chatId, String messageKey, String media, int timeout, String location) throws JSONException {
        sendTextMessage(chatId, messageKey, media, timeout, location, null);
    }

    /**
     * The remaining participant callbacks do nothing; only joined, left and kicked are acted on.
     */
    @Override
    public void banned(EntityFullJid arg0, Jid arg1, String arg2) {
    }

    @Override
    public void membershipGranted(EntityFullJid arg0) {
    }

    @Override
    public void membershipRevoked(EntityFullJid arg0) {
    }

    @Override
    public void moderatorGranted(EntityFullJid arg0) {
    }

    @Override
    public void moderatorRevoked(EntityFullJid arg0) {
    }

    @Override
    public void nicknameChanged(EntityFullJid arg0, Resourcepart arg1) {
    }

    @Override
    public void ownershipGranted(EntityFullJid arg0) {
    }

    @Override
    public void ownershipRevoked(EntityFullJid arg0) {
    }

    @Override
    public void voiceGranted(EntityFullJid arg0) {
    }

    @Override
    public void voiceRevoked(EntityFullJid arg0) {
    }

    @Override
    public void adminGranted(EntityFullJid arg0) {
    }

    @Override
    public void adminRevoked(EntityFullJid arg0) {
    }
}
