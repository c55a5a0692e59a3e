package com.quametro.jabber;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbApi;
import com.quametro.api.domain.Getmedia;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.VCardCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.util.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.sasl.core.SCRAMSHA1Mechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.omemo.OmemoManager;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class JabberLayer implements RosterListener, ChatManagerListener, org.jivesoftware.smackx.muc.InvitationListener, ChatMessageListener, SubjectUpdatedListener, ParticipantStatusListener, InvitationRejectionListener, OmemoMessageListener, OmemoMucMessageListener {
    public static String loginUser;
    public static Context mContext = null;
    public static String passwordUser;

    public String mMe;
    public XMPPTCPConnection mConnection;
    public ReconnectionManager reconnectionManager;
    public Roster mRoster = null;
    public ChatManager chatmanager = null;
    public MessageEventManager messageEventManager = null;
    public ArrayList<String> blockList;
    public Runnable mUploadingFunc;
    public YabbApi mYabbapi;
    public OmemoManager omemoManager;
    public String tokenId;
    
    public VCard myvCard;

    public final HashMap<String, Chat> chatHash = new HashMap<>();
    public final HashMap<String, MultiUserChat> groupChatHash = new HashMap<>();
    public final HashMap<String, MultiUserChat> createdGroupChatHash = new HashMap<>();
    public final ArrayList<String> pendingGroupChatHash = new ArrayList<>();
    public final HashMap<String, Message> sendMessageHash = new HashMap<>();
    public final ArrayList<Message> recvMessageHash = new ArrayList<>();
    public boolean isConnecting = false;
    // Bytes received by the running download; a negative value stops it
    public long downloadSize = 0L;
    public UploadJob currentUploading = null;
    public Object uploadingLock = new Object();
    public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(8, 8, 1L,
            JabberLayer.KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());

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
            SASLAuthentication.blacklistSASLMechanism(mechanism);
        }
        SASLAuthentication.unBlacklistSASLMechanism(SCRAMSHA1Mechanism.NAME);
        mConnection = new XMPPTCPConnection(builder.build());
        mConnection.setReplyTimeout(20000L);
        addCustomeProvider();
        addConnectionListener();
        try {
            reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
            ReconnectionManager.setEnabledPerDefault(true);
            reconnectionManager.enableAutomaticReconnection();
            reconnectionManager.addReconnectionListener(new ReconnectionListener() {
                @Override
                public void reconnectingIn(int seconds) {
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
    
    public String getNickNameByPhone(String phone) {
    	VCard vcard = VCardCacheManager.getVCard(phone);
    	if(vcard == null) {
    		vcard = getVcard(phone);
    		VCardCacheManager.setVCard(phone, vcard);
    	}

    	return (vcard == null ? "" : vcard.getNickName());
    }
    
    public ArrayList<String> getBlockList() {
    	if(!isActive()) {
    		return null;
    	}
    	
    	return blockList;
    }
    
    public void deInitRooms()
    {
        synchronized (groupChatHash) {
            for (String key : groupChatHash.keySet()) {
                addPendingGroup(key);
            }
            groupChatHash.clear();
        }


    }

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

    public final String doDownloadAndCacheThumb(String messageId, String url, int mediaType) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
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
            byte[] buffer = new byte[10240];
            downloadSize = 0L;
            long total = 0L;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (downloadSize < 0L) {
                    stream.close();
                    return null;
                }
                total += read;
                downloadSize = total;
                output.write(buffer, 0, read);
            }
            output.close();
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

    public final boolean doUploadMedia(String url, byte[] data, String filePath, String messageKey) {
        if (messageKey != null) {
            return doUploadMediaForBroadcast(url, data, filePath, new String[]{messageKey});
        }
        return doUploadMediaForBroadcast(url, data, filePath, new String[0]);
    }

    public final boolean doUploadMediaForBroadcast(String url, byte[] data, String filePath, String[] messageKeys) {
        if (data == null && filePath == null) {
            return false;
        }
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = null;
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
            OutputStream output = new DataOutputStream(connection.getOutputStream());
            InputStream input;
            if (data != null) {
                input = new ByteArrayInputStream(data);
            } else {
                input = new FileInputStream(filePath);
            }
            int totalAvailable = input.available();
            int chunkSize = Math.min(totalAvailable, 307200);
            byte[] buffer = new byte[chunkSize];
            long read = input.read(buffer, 0, chunkSize);
            boolean completed;
            while (true) {
                if (read <= 0L) {
                    completed = true;
                    break;
                }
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
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void downloadMedia(String messageid) {
        String mediaUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), messageid);
        if (mediaUrl != null && mediaUrl.length() != 0) {
            Getmedia getmedia = new Getmedia();
            getmedia.data = new Getmedia.Data();
            getmedia.data.messageid = messageid;
            downloadSize = 0L;
            Runnable runnable = () -> {
                getmedia.data.mediaName = doDownloadMedia(mediaUrl);
                mYabbapi.onObject(0, 11, getmedia);
            };
            mJabberThreadPool.execute(runnable);
        }
    }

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

    public void getMyAvatar(AvatarsManager.OnAvatarLoadedListener listener) {
        AvatarsManager.getInstance(mContext).getAvatar(ApiUtils.getUserId(getNotNullableMe()), -1, false, listener);
    }

    public String getMyNickName() {
        VCard vcard = myvCard;
        if (vcard == null) {
            return null;
        }
        return vcard.getNickName();
    }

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

}
