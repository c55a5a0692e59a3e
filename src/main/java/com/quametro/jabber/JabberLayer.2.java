package com.quametro.jabber;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.quametro.MediaStorage;
import com.quametro.api.ApiUtils;
import com.quametro.api.YabbApi;
import com.quametro.api.domain.BaseResponse;
import com.quametro.api.domain.Putmedia;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.VCardCacheManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.AddressBookBuilder;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.util.BitmapUtils;
import com.quametro.util.Decompress;
import com.quametro.util.FileUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;
import r.e.a.a_2;

/**
 * Bridges one XMPP connection to the app. It receives roster, chat, group chat and OMEMO events,
 * and runs network work on mJabberThreadPool.
 */
public class JabberLayer implements RosterListener, ChatManagerListener, InvitationListener, ChatMessageListener
        , SubjectUpdatedListener, ParticipantStatusListener, InvitationRejectionListener,
        OmemoMessageListener, OmemoMucMessageListener {

    /**
     * One queued broadcast upload. Marking cancelled on the job in currentUploading makes every
     * one of its messages report errorcode 3.
     */
    public static class UploadJob {
        public boolean cancelled;
        public Runnable r;

        private UploadJob() {
            cancelled = false;
        }
    }

    public XMPPTCPConnection mConnection;
    public String mMe;
    public VCard myvCard = null;
    public Roster mRoster = null;
    public ChatManager chatmanager = null;
    /**
     * These collections are used from pool threads and stanza callbacks. Each access synchronizes
     * on the collection itself.
     */
    public final HashMap<String, Chat> chatHash = new HashMap<>();
    public final HashMap<String, MultiUserChat> groupChatHash = new HashMap<>();
    public final HashMap<String, MultiUserChat> createdGroupChatHash = new HashMap<>();
    public final ArrayList<String> pendingGroupChatHash = new ArrayList<>();
    public final HashMap<String, Message> sendMessageHash = new HashMap<>();
    public final ArrayList<Message> recvMessageHash = new ArrayList<>();
    public YabbApi mYabbapi;
    /**
     * Set only by the upload worker, and non-null only while a job runs. Read and write it under
     * uploadingLock.
     */
    public UploadJob currentUploading = null;
    public Object uploadingLock = new Object();
    public Runnable mUploadingFunc;
    public final BlockingQueue<UploadJob> mJabberUploadQueue = new LinkedBlockingQueue<>();
    /**
     * Fixed at 8 threads. Once the upload worker starts it holds one thread for good, leaving 7
     * for the other tasks. Core threads do not time out by default, so the keep-alive has no
     * effect here.
     */
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8, 8, 1L, KEEP_ALIVE_TIME_UNIT,
            new LinkedBlockingQueue<>());
    public static Context mContext;
    public ArrayList<String> blockList;
    /**
     * Does nothing when inactive. The listener is asynchronous, so it can run alongside pool
     * tasks, which is why the shared maps are locked.
     */
    public final void addPacketListener() {
        if (!isActive()) {
            return;
        }
        StanzaListener packetListener = packet -> {
            if (!(packet instanceof Message)) {
                // The new block list replaces the old one entirely, is stored through the
                // provider, and is announced with "updated_blocklist".
                if (packet instanceof BlockItemsIQ) {
                    blockList = ((BlockItemsIQ) packet).getItems();
                    ChatProviderManager.setBlockInfo(mContext.getContentResolver(), blockList);
                    Intent intent = new Intent("updated_blocklist");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                return;
            }
            Message message = (Message) packet;
            String remoteid = message.getFrom().D().toString();
            String stanzaid = message.getStanzaId();
            // Only group chat messages are handled here; all others return at this point.
            if (!isGroupChat(remoteid)) {
                return;
            }
            if (stanzaid == null) {
                return;
            }
            MultiUserChat groupChat;
            synchronized (groupChatHash) {
                groupChat = groupChatHash.get(remoteid);
            }
            // Room not joined yet: keep the message until the room is ready
            if (groupChat == null) {
                synchronized (recvMessageHash) {
                    recvMessageHash.add(message);
                }
                addPendingGroup(remoteid);
                // After addPendingGroup the list holds remoteid, so the waiting thread is woken
                // unless clear() ran in between.
                if (pendingGroupChatHash.size() > 0) {
                    wakeupWaitThread();
                }
                return;
            }
            // Group messages carrying the axolotl encrypted element are not passed to
            // onMessageReceived from here.
            if (message.hasExtension("encrypted", "eu.siacs.conversations.axolotl")) {
                return;
            }
            String value = message.getBody();
            onMessageReceived(message, value);
        };
        // Classes are compared exactly, so subclasses of Message or BlockItemsIQ are not
        // delivered.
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
     * Treats the list as a set: duplicates and non-group ids are ignored.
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
     * The room is looked up when the task runs; if it is not joined by then, nothing is sent. A
     * failure for one target is logged and the loop moves on to the next.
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
                        groupChat.invite(JidCreate.e(target), "yabb_group_chat");
                        sendGroupChatInviteMessage(groupChat, XmppStringUtils.h(target));
                    } catch (SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mJabberThreadPool.execute(addToGroupRoomRunnable);
    }

    /**
     * A "+" is prepended for the address book entry only when the id has no "+" anywhere, so "123"
     * becomes "+123". The vCard cache and the provider still get the id unchanged.
     */
    public void addUnknownUser(String remoteId, String message) {
        final String phone = remoteId;
        final String txt = message;
        final ArrayList<String> mPhones = new ArrayList<>();
        if (!phone.contains("+")) {
            mPhones.add("+" + phone);
        } else {
            mPhones.add(phone);
        }
        Runnable addUnknownuserRunnable = new Runnable() {
            public void run() {
                VCard vCard = VCardCacheManager.getVCard(phone);
                // On a cache miss the fetched vCard is stored even when it is null.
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
     * Existing chats are reused. onChatCreated gets an array in the same order and length as
     * targets, and is not called at all if any target throws.
     */
    public void addchat(final String... targets) {
        if (!isActive()) {
            return;
        }
        Runnable addChatRunnable = new Runnable() {
            public void run() {
                try {
                    Chat[] createdChats = new Chat[targets.length];
                    int index = 0;
                    for (String target : targets) {
                        target = makeJabberId(target);
                        Chat chat = getAlreadyChat(target);
                        if (chat != null) {
                            createdChats[index] = chat;
                            index++;
                        } else {
                            chat = chatmanager.createChat(JidCreate.g(target));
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
     * Sends an IQ set in urn:xmpp:blocking without waiting for a reply. An id that cannot be
     * parsed is logged and nothing is sent.
     */
    public void blockUser(String blockid) {
        if (!isActive()) {
            return;
        }
        a_2 userId = null;
        try {
            userId = JidCreate.a(makeJabberId(blockid));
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
     * One message is created per target before uploading, so the returned ids line up with targets
     * by index. A null text becomes "". The upload is only queued, so returning does not mean it
     * has finished.
     */
    public String[] broadcastMedia(String key, String messageText, String albumId, String[] targets, int messageType, int type) {
        String[] requested = new String[targets.length];
        for (int index = 0; index < targets.length; index++) {
            requested[index] = requestNewMessage(targets[index], messageText == null ? "" : messageText, null, false);
        }
        broadcastMediaInternal(requested, key, albumId, targets, messageType, type);
        return requested;
    }

    /**
     * The worker is started on the first call and then loops until interrupted, taking one job at
     * a time.
     */
    public final void broadcastMediaInternal(final String[] mmids, final String fpath, final String tbpath, final String[] targets, final int messageType, final int type) {
        if (mUploadingFunc == null) {
            // Worker that runs the queued upload jobs one after another
            mUploadingFunc = new Runnable() {
                public void run() {
                    try {
                        UploadJob job;
                        while (true) {
                            job = mJabberUploadQueue.take();
                            // currentUploading is set under uploadingLock so that the running job
                            // is the one a cancel can reach.
                            synchronized (uploadingLock) {
                                currentUploading = job;
                            }
                            job.r.run();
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
        // Outcomes reach mYabbapi.onObject as follows: an early abort sends code 25 with errorcode
        // 2. Otherwise each message gets code 10 with errorcode 1 (sent), 2 (failed) or 3
        // (cancelled), followed by a final code 25 with errorcode 0.
        Runnable broadcastRunnable = new Runnable() {
            public void run() {
                BaseResponse responseExit;
                int i = 0;
                String filepath = fpath;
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
                // For video, the remote name gets a .mp4 extension, so "clip.mov" becomes
                // "clip.mp4" while "clip.MP4" stays as it is. A name with no dot, or with its only
                // dot at position 0, is left alone.
                if (type == 2) {
                    int index = filepath.lastIndexOf(".");
                    if (index > 0 && !filepath.substring(index).toLowerCase().contains("mp4")) {
                        filepath = filepath.substring(0, index) + ".mp4";
                    }
                }
                // Archives get a .data remote extension by the same rule; the file is zipped
                // before upload below.
                if (type == 12) {
                    int index = filepath.lastIndexOf(".");
                    if (index > 0 && !filepath.substring(index).toLowerCase().contains("data")) {
                        filepath = filepath.substring(0, index) + ".data";
                    }
                }
                String mediaUrl = makeMediaUrl(filepath);
                String thumbUrl = makeThumbUrl(filepath);
                byte[] tbdata = null;
                if (tbpath == null) {
                    tbdata = null;
                } else {
                    Bitmap tb = MediaStorage.getInstance().getBitmap(tbpath);
                    // A thumbnail path that yields no bitmap aborts the whole broadcast with
                    // errorcode 2.
                    if (tb == null) {
                        onBroadcastMediaError(2, mmids);
                        responseExit = new BaseResponse();
                        responseExit.errorcode = 2;
                        mYabbapi.onObject(0, 25, responseExit);
                        return;
                    }
                    tbdata = BitmapUtils.compress(tb);
                    // After recycle the bitmap can no longer be used; only the compressed bytes
                    // are kept.
                    tb.recycle();
                }
                // Built from the original fpath, not the renamed filepath. The renamed name is
                // only used for the remote URLs and the sent message.
                String localpath = MediaStorage.getInstance().getMediaPath(fpath);
                long filesize = FileUtils.getFileSize(localpath);
                String sendpath;
                String msgid;
                Putmedia responseFinal;
                if (type == 2) {
                    MediaMetadataRetriever m = new MediaMetadataRetriever();
                    m.setDataSource(localpath);
                    // Bitrate metadata is in bits per second. For example, 3500000 gives a Kbsize
                    // of 3500, which is compared with the stored limit (default 2000).
                    int videoBitrate = Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    int video_resolution = prefs.getInt("video_resolution", 2000);
                    int Kbsize = videoBitrate / 1000;
                    // Re-encode only when the bitrate exceeds the configured limit
                    if (Kbsize > video_resolution) {
                        sendpath = newCompressVideo(localpath, false, video_resolution);
                        // If the same path comes back, no new file was written and the original is
                        // sent.
                        if (!sendpath.equals(localpath)) {
                            long compSize = new File(sendpath).length();
                            // Keep the original when compression did not make it smaller
                            if (compSize >= filesize) {
                                new File(sendpath).delete();
                                sendpath = localpath;
                            } else {
                                // Sizes are updated only when the compressed file is kept. i is
                                // reset when the result loop starts.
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
                // When isFileExist(thumbUrl) is true, the whole upload step is skipped and ok
                // stays true, so the messages are sent straight away.
                boolean ok = true;
                boolean isCanceled = false;
                if (ok && !isFileExist(thumbUrl)) {
                    if (type == 12) {
                        // One temp name is reused every time. Jobs run one at a time on the
                        // worker, so two archives never share it at once.
                        String fullname = mContext.getCacheDir()+"/sendArchive.tmp";
                        File zipfile = new File(fullname);
                        if (zipfile.exists()) {
                            zipfile.delete();
                        }
                        boolean result = Decompress.zip(new File(sendpath), zipfile, fpath);
                        if (!result) {
                            return;
                        }
                        ok = doUploadMediaForBroadcast(mediaUrl, null, zipfile.getAbsolutePath(), mmids);
                    } else {
                        ok = doUploadMediaForBroadcast(mediaUrl, null, sendpath, mmids);
                    }
                    if (ok && tbdata != null) {
                        ok = doUploadMedia(thumbUrl, tbdata, null, null);
                    }
                    if (ok) {
                        for (String client : targets) {
                            ok = sendUserPermissions(mediaUrl, client, null);
                        }
                    }
                }
                // Cancellation is read once, after all uploads finish. Setting cancelled does not
                // stop an upload in progress; it only stops the messages being sent and reports
                // errorcode 3 for each.
                synchronized (uploadingLock) {
                    if (currentUploading != null) {
                        isCanceled = currentUploading.cancelled;
                    }
                }
                // mmids and targets are read by the same index, so targets must be at least as
                // long as mmids.
                for (i = 0; i < mmids.length; i++) {
                    msgid = mmids[i];
                    String peer = targets[i];
                    Putmedia responseFinalTmp = new Putmedia();
                    responseFinal = responseFinalTmp;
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
                            // The renamed filepath is sent so that the message matches the
                            // uploaded mediaUrl.
                            sendTextMessage(peer, msgid, filepath, messageType, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        responseFinal.error = "";
                        responseFinal.errorcode = 1;
                        responseFinal.data.messageid = id;
                        responseFinal.data.key = id;
                        // This only deletes a compressed copy. Later iterations repeat the delete
                        // on a file that is already gone.
                        if (!localpath.equals(sendpath)) {
                            new File(sendpath).delete();
                        }
                        MediaStorage.getInstance().clearTemp(mContext);
                    }
                    mYabbapi.onObject(0, 10, responseFinal);
                }
                BaseResponse response2 = new BaseResponse();
                response2.errorcode = 0;
                mYabbapi.onObject(0, 25, response2);
            }
        };
        // The job is appended to the queue and runs after any jobs already queued.
        UploadJob job = new UploadJob();
        job.r = broadcastRunnable;
        String mmid = mmids[0];
        mJabberUploadQueue.add(job);
    }
    /**
     * The room must already be joined when this is called. Ownership goes to adminId, the current
     * user is granted admin, and then the admin id is requested again.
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
                    groupChat.grantOwnership(JidCreate.n(makeJabberId(adminId)));
                    groupChat.grantAdmin(JidCreate.n(getNotNullableMe()));
                    requestGroupChatAdminUserId(roompath);
                } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        mJabberThreadPool.execute(changeGroupChatAdminRunnable);
    }

    /**
     * Ignored when the room is not joined at call time; the icon is sent on the pool.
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
     * Ignored when the room is not joined at call time; the new subject is set on the pool.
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
     * Runs setRoomConfig on the calling thread, then broadcasts the requested privacy value.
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
     * Only chats started by the remote side are reported here; local ones are reported from
     * addchat.
     */
    @Override
    public void chatCreated(Chat chat, boolean locally) {
        if (!locally) {
            onChatCreated(new Chat[]{chat});
        }
    }

    /**
     * The body is always returned unchanged; this only records mentions. The uri is cut after its
     * first ':', so "xmpp:a@host" gives "a@host". If that equals the current user, the mentioned
     * flag is set.
     */
    public final String checkMentionsFrom(String body, String from, Message packet) {
        ArrayList<ReferenceExtension> referenceExtensions = new ArrayList<>();
        for (ExtensionElement element : (packet.getExtensions())) {
            if (element.getElementName().equals("reference") &&
                    element.getNamespace().equals("urn:xmpp:reference:0")) {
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
            if (TextUtils.isEmpty(name)) {
                name = getNickNameByPhone(member);
            }
            int beg = body.indexOf(name);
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
     * Each collection is cleared under its own lock, one after another. Queued upload jobs and the
     * running worker are left in place.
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
}
