package com.quametro.jabber;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.quametro.MediaStorage;
import com.quametro.api.ApiUtils;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.domain.Friend;
import com.quametro.api.domain.ImportData;
import com.quametro.fcm.FcmNotificationService;
import com.quametro.manager.AvatarsManager;
import com.quametro.platform.ContactManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.ui.ViewLocationActivity;
import com.quametro.util.BitmapUtils;
import com.quametro.util.VersionUtils;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.json.JSONException;

import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import r.e.c.b_2;

public class JabberLayer implements RosterListener, ChatManagerListener, InvitationListener, ChatMessageListener,
        SubjectUpdatedListener, ParticipantStatusListener, InvitationRejectionListener, OmemoMessageListener,
        OmemoMucMessageListener {

    public static Context mContext;

    // jabber core
    public XMPPTCPConnection mConnection;

    public MessageEventManager messageEventManager = null;
    public String mMe;

    public final HashMap<String, Chat> chatHash = new HashMap<>();
    public final ArrayList<String> pendingGroupChatHash = new ArrayList<>();
    public String tokenId;

    public ArrayList<RosterEntry> arrRoster = new ArrayList<>();

    public String url_base_file_server;

    public VCard myvCard;
    public ImportData im = new ImportData();

    // thread pool
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8, 8, 1L,
            KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<>());

    /**
     * Sends a composing or cancelled event for a one-to-one chat, tied to the last message
     * received from that chat. Nothing is sent when offline, when no chat is cached for the id, or
     * when nothing has been received yet, because the event needs a message id to refer to.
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

        // The event names the last received message id, so a chat with no incoming messages gets
        // no event.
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

    public void setMessageDisplayed(String packetId) {
        setMessageDisplayed(packetId, true);
    }

    // mute notifications of a chat or group
    public void setMuteStatus(String channelId, final int nosound, final int novibro, final int notext, final long mute) {
        if(!isActive())
            return;

        IQ setMute = new IQ("mute", "yabb:mute") {
            @Override
            public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();

                // Example: mute=0, nosound=1, novibro=0, notext=0 sends nosound='1' novibro='0'
                // notext='0' mute='0'.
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

        // A group id is already a room address and is used as is. A contact id must first go
        // through makeJabberId.
        if(isGroupChat(channelId))
            setMute.setTo(channelId);
        else
            setMute.setTo(makeJabberId(channelId));

        setMute.setType(IQ.Type.set);
        try {
            mConnection.sendStanza(setMute);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the pool. The vCard is loaded once and then reused. When offline, an empty vCard is
     * used and only local state changes; nothing is saved to the server.
     */
    public void setMyAvatarNickname(String country, Bitmap bm, boolean widthcrop, String nickname) {
        Runnable command = () -> {
            try {
                if (myvCard == null) {
                    if (!isActive()) {
                        myvCard = new VCard();
                    } else {
                        // If the server has no vCard, start from an empty one so the nickname can
                        // still be set.
                        myvCard = getVcard(country);
                        if (myvCard == null) {
                            myvCard = new VCard();
                        }
                    }
                }

                mMe = getNotNullableMe();
                // A null bitmap clears the avatar both in the vCard and in the local avatar store.
                if (bm == null) {
                    try {
                        myvCard.removeAvatar();
                        AvatarsManager.getInstance(mContext).removeAvatar(ApiUtils.getUserId(mMe), nickname);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A new avatar is stored locally only when widthcrop is set, after a center
                    // crop to 256 px. The vCard avatar itself is not changed here.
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
                // The nickname is set before the connection check, so it is kept locally even when
                // offline.
                myvCard.setNickName(nickname);
                if (!isActive()) {
                    return;
                }


                try {
                    VCardManager vCardManager = VCardManager.getInstanceFor(mConnection);
                    vCardManager.saveVCard(myvCard);
                } catch (SmackException.NoResponseException | SmackException.NotConnectedException |
                        RuntimeException | InterruptedException e) {
                    // The change is not announced if the save fails.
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
     * Every visible field first takes its default, so the form is complete. The named fields are
     * then overridden. allowInvite makes the room public and open to invites; without it the room
     * is members-only.
     */
    public final void setRoomConfig(MultiUserChat multiUserChat, boolean allowInvite) {
        try {
            org.jivesoftware.smackx.xdata.Form form = multiUserChat.getConfigurationForm().createAnswerForm();
            List<org.jivesoftware.smackx.xdata.FormField> fields = form.getFields();
            for( int i = 0; i < fields.size(); i++ ) {
                org.jivesoftware.smackx.xdata.FormField field = fields.get( i );
                if( !org.jivesoftware.smackx.xdata.FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null ) {
                    // Sets the default value as the answer
                    form.setDefaultAnswer(field.getVariable());
                }
            }
            form.setAnswer("muc#roomconfig_persistentroom", true);
            form.setAnswer("muc#roomconfig_publicroom", allowInvite);
            form.setAnswer("muc#roomconfig_allowinvites", allowInvite);
            form.setAnswer("muc#roomconfig_changesubject", true);
            // Members-only is always the opposite of allowInvite.
            form.setAnswer("muc#roomconfig_membersonly", allowInvite ? false : true);
            multiUserChat.sendConfigurationForm(form);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The avatar file name comes from the contact id. A null hash skips the fetch.
     */
    public final void setUserAvatar(final String to, final String avatarHash) {
        if (avatarHash == null) return;
        final String filename = b_2.h(to);
        Runnable command = () -> fetchUserAvatar(filename, to, avatarHash);
        this.mJabberThreadPool.execute(command);
    }

    public final void showLocalPushNotification(String from, String body) {
        Intent intent = new Intent();
        intent.putExtra("chatid", from);
        intent.putExtra("text", body);
        intent.putExtra("sound", "message_offline_notification");
        Intent intent4 = new Intent(mContext, FcmNotificationService.class);
        intent4.putExtras(intent);
        // From Android O, a background caller must use startForegroundService to start the
        // service.
        if(VersionUtils.hasO()) {
            mContext.startForegroundService(intent4);
        } else {
            mContext.startService(intent4);
        }
    }

    @Override
    public void subjectUpdated(String subject, EntityFullJid from) {
        onSubjectUpdated(subject, from.toString());
    }

    /**
     * Asks the server for a token. The answer arrives later and sets tokenId.
     */
    public final void tokenFetch() {
        TokenIQ stanza = new TokenIQ();

        // Get the stanza id from the IQ.
        final String stanzaId = stanza.getStanzaId();


        // The filter lets through every TokenIQ, so the stanza id check keeps only the reply to
        // this request.
        StanzaListener listener = stanza1 -> {

            if (stanza1 instanceof TokenIQ) {
                // Only the answer to our own request is taken.
                if (stanza1.getStanzaId().equals(stanzaId)) {
                    TokenIQ receitptReceived = (TokenIQ) stanza1;
                    // keep the received token
                    tokenId = receitptReceived.getToken();
                }
            }
        };

        // Register a stanza listener to receive a callback with the requested stanza id.
        try {
            // The listener is added before sending so a fast reply cannot be missed.
            mConnection.addAsyncStanzaListener(listener, stanza1 -> stanza1 instanceof TokenIQ);
            mConnection.sendStanza(stanza);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
            sendErrorStatus(e.toString());
        }
    }

    /**
     * Renders a static map thumbnail for a location message. The location is read as "lat,lng";
     * for example "48.85,2.35" gives lat 48.85 and lng 2.35.
     */
    public void tryDownloadMap(String mediaId, String location) {
        if(location == null) {
            location = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), mediaId);
        }

        // Status 8 marks the download as running. The task sets 1 on success and 5 when no map
        // image is returned.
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
            // The map image is 320x240 px.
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
     * Status 8 is the in-progress mark and stops a second download of the same thumb. With no
     * thumb URL, nothing happens.
     */
    public void tryDownloadThumb(String mediaId, String thumbUrl, int progressMin) {
        if(thumbUrl == null) {
            thumbUrl = ChatProviderManager.getThumbString(mContext.getContentResolver(), mediaId);
        }

        if(thumbUrl != null) {
            // already downloading
            if (ChatProviderManager.mediaMessageStatus(mContext.getContentResolver(), mediaId) == 8) {
                return;
            }

            ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 8);

            final String THUMB_URL = thumbUrl;
            Runnable runnable = () -> {
                String thumbName = doDownloadAndCacheThumb(mediaId, THUMB_URL, progressMin);
                if (thumbName != null) {
                    // A null name from the download counts as failure (status 5).
                    ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 1);
                } else {
                    ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), mediaId, 5);
                }
            };
            mJabberThreadPool.execute(runnable);
        }
    }

    public void unblockUser(String jid) {
        if(!isActive())
            return;

        BareJid jid2;
        try {
            jid2 = JidCreate.a(makeJabberId(jid));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }

        // The unblock is sent for the bare address of the contact.
        IQ unblock = new BlockIQ("unblock", "urn:xmpp:blocking", jid2);
        unblock.setType(IQ.Type.set);


        try {
            mConnection.sendStanza(unblock);
        } catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the roster has entries. The has_friend preference is 1 only when the friend
     * list holds at least two entries. Listeners are told through the IMPORT broadcast.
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

        LocalBroadcastManager.getInstance(mContext).d(new Intent("com.quametro.IMPORT"));
    }

    public final void updateInviteFriends() {
        // An empty friend list stands in for missing import data, so the call below always gets an
        // array.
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

    public void updateOrigin(String domain) {
        if (!isActive()) {
            return;
        }

        // Loads the user first if not registered, so the origin sent in the presence status is
        // filled.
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

    public final void uploadMedia(String path, String filename, String caption, String msgId,
                             int latinPhoneCount, int nonLatinPhoneCount) {
        broadcastMediaInternal(new String[]{path}, filename, caption, new String[]{msgId}, latinPhoneCount, nonLatinPhoneCount);
    }

    /**
     * Works on the first pending group packet, sleeping 100 ms between tries. It stops after 10
     * rounds, about one second plus work, even if entries remain.
     */
    public final void wakeupWaitThread() {
        Runnable runnable = () -> {
            int loop = 0;
            while(pendingGroupChatHash.size() > 0) {
                String packetid;
                // Only the read of the head entry is done under the list lock.
                synchronized(pendingGroupChatHash) {
                    packetid = pendingGroupChatHash.get(0);
                }
                restoreGroupChatInfo(packetid);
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
     * The constructor is private, so jobs are only created inside JabberLayer. cancelled is a flag
     * for the job's runnable to check.
     */
    public static class UploadJob {
        public boolean cancelled = false;
        public Runnable r;

        private UploadJob() {}
    }

    /**
     * Returns null when no vCard is loaded or decoding fails. Otherwise the avatar is decoded
     * sampled to about 256x256.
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
     * One leading "+" is removed from the phone. For example "+4912" and "a.jpg" give base +
     * "/files/4912/a.jpg". The phone must not be null.
     */
    public String makeMediaUrl(String filename, String phone) {
        if (phone.startsWith("+"))
            phone = phone.substring(1);
        return String.format(Locale.getDefault(), url_base_file_server + "/files/%s/%s", phone, filename);
    }

    public String makeThumbUrl(String filename, String phone) {
        if (phone.startsWith("+"))
            phone = phone.substring(1);
        return String.format(Locale.getDefault(), url_base_file_server + "/thumbs/%s/%s", phone, filename);
    }

    /**
     * With no phone found for the message, it is only marked delivered locally. A whisper message
     * ignores the seen setting but is skipped when sendDisplay is false; other messages follow the
     * setting, which defaults to on. Status 4 or 9 sends nothing.
     */
    public void setMessageDisplayed(String packetId, Boolean sendDisplay) {
        if (!isActive())
            return;

        ContentResolver cr = mContext.getContentResolver();
        String phone = null;
        n.b.a.a.b_2 query = n.b.a.a.b_2.Y(cr);
        query.V(ChatContract.Messages.CONTENT_URI);
        query.U("phone");
        query.Z("messageid=? AND type!=-1", packetId);
        if (query != null)
            phone = query.A();

        if (phone == null) {
            ChatProviderManager.finallyDeliverMessages(mContext, new String[]{packetId});
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean sendSeenPerm = prefs.getBoolean("enable-send-seen", true);
        boolean whisper = TimeBombManager.getInstance(mContext).isWhisper(packetId);
        if (!whisper && !sendSeenPerm) return;
        if (whisper && !sendDisplay) return;

        query = n.b.a.a.b_2.Y(cr);
        query.V(ChatContract.Messages.CONTENT_URI);
        query.U("status");
        query.Z("messageid=? AND type!=-1", packetId);
        int status = query.u();

        if (status == 4 || status == 9) {
            return;
        }

        try {
            messageEventManager.sendDisplayedNotification(JidCreate.n(makeJabberId(phone)), packetId);
            // The message is marked delivered only after the displayed event was sent.
            ChatProviderManager.finallyDeliverMessages(mContext, new String[]{packetId});
        } catch (SmackException.NotConnectedException | RuntimeException | XmppStringprepException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the singleton's user id and token.
     */
    public static String getAuthHeader() {
        return getAuthHeader(ApiUtils.getUserId(getInstance().getNotNullableMe()), getInstance().getToken());
    }

    public final com.quametro.api.domain.Chat makeChatFromExistingMuc(MultiUserChat muc, String roomid) {
        com.quametro.api.domain.Chat chat = new com.quametro.api.domain.Chat();
        chat.errorcode = 1;
        chat.error = null;
        String [] phones = null;
        try {
            // If the participant list cannot be read, the chat is built with no phones rather than
            // failing.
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


    public void sendTextMessage(String phone, String body, String subject, int type, String groupid) throws JSONException {
        sendTextMessage(phone, body, subject, type, groupid, null);
    }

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
