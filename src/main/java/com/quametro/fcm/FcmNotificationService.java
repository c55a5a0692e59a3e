package com.quametro.fcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.CallActivity;
import com.quametro.ui.Enter;
import com.quametro.ui.MainActivity;
import com.quametro.ui.QuickReplyActivity;
import com.quametro.ui.UiUtils;
import com.quametro.ui.list.Emoji;
import com.quametro.util.Base64Utils;
import com.quametro.util.NotificationChannelService;
import com.quametro.util.StringUtils;
import com.quametro.util.VersionUtils;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.badge.helper.BadgeHelper;

import org.linphone.compatibility.Compatibility;
import org.linphone.mediastream.Version;

/**
 * Handling notification presentation<br>
 * <p>
 * Reads the push data from the extras of the received <b>intent</b> and shows
 * a notification, the quick reply screen or the incoming call screen.
 */
public class FcmNotificationService extends IntentService {


    /**
     * Created on the thread that constructs the service, which Android does on the main thread. It
     * only clears the silent-push flag after a delay.
     */
    public Handler mHandler = new Handler();
    /**
     * Maps the "sound" push value to a raw resource. Unknown or missing names give no entry, so
     * selectSound returns null.
     */
    public static final Map<String, Integer> SOUNDS = Maps.newHashMap();
    static {
        new AtomicInteger(0);
        SOUNDS.put("friend", R.raw.sound_friend);
        SOUNDS.put("message_offline_notification", R.raw.sound_message_offline_notification);
        SOUNDS.put("sound_phone", R.raw.sound_shortring);
    }
    /**
     * Collapse key to notification id. Pushes of the same kind reuse one id, so a newer one
     * replaces the older. Keys not listed fall back to 5, the same id as "ping". Id 8 opens the
     * call screen, 9 takes the gift path and 7 gets the feed title.
     */
    public static final Map<String, Integer> COLLAPSE = Maps.newHashMap();

    static {
        COLLAPSE.put("ping", 5);
        COLLAPSE.put("friend", 6);
        COLLAPSE.put("wli", 7);
        COLLAPSE.put("call", 8);
        COLLAPSE.put("gift", 9);
    }

    public FcmNotificationService() {
        super("FcmNotificationService");
    }

    /**
     * Always posts with id 2, so repeated calls replace one another. It opens Enter when the user
     * has no id or the app is not running, otherwise MainActivity.
     */
    public static void forceShowRemoteNotification(Context context, String title, String body) {
        User lp = User.get();
        if (!lp.isRegistered()) {
            UserManager.load(context, lp);
        }

        boolean backgroundRestore = YabbManager.getInstance().appRunningStatus();

        Intent intent = new Intent(context, ((lp.getId() == null) || (!backgroundRestore)) ? Enter.class : MainActivity.class);
        intent.putExtra("GoToHistory", true);
        // The mask keeps the low 28 bits, which always gives a non-negative int (at most
        // 268435455). A fresh request code per notification stops FLAG_UPDATE_CURRENT from
        // overwriting an earlier pending intent's extras. Codes repeat about every 74.6 hours.
        PendingIntent pending = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int counter = ChatProviderManager.getAllUnreadMessages(context.getContentResolver());
        BadgeHelper.setCount(context, counter);

        Notification notification = Compatibility.createMissedCallNotification(context,  title, String.valueOf(((body != null) ? Emoji.emojify(context, (body)) : "")), pending, counter);
        notification.sound = Uri.parse("android.resource://com.quametro/" + R.raw.sound_message_offline_notification);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(2, notification);
        }
    }

    /**
     * Clears every notification of this app, then resets the launcher badge to the current unread
     * count.
     */
    public static void updateBadge(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.cancelAll();
        }

        int counter = ChatProviderManager.getAllUnreadMessages(context.getContentResolver());
        BadgeHelper.setCount(context, counter);
    }

    /**
     * Builds but does not post the notification. The same Enter/MainActivity choice applies as in
     * forceShowRemoteNotification.
     */
    public final Notification createNotification(String title, String body, Uri sound,
            String postid, String commentid, String chatid, String jid, String giftid,
            boolean backgroundRestore) {
        User lp = User.get();
        if (!lp.isRegistered()) {
            UserManager.load(this, lp);
        }

        Intent intent =
                new Intent(this, ((lp.getId() == null) || (!backgroundRestore)) ? Enter.class
                        : MainActivity.class);
        // Missing ids are passed as empty strings, so the opened activity never reads null for
        // these extras.
        intent.putExtra("push_chatid",  (chatid != null) ? chatid : "");
        intent.putExtra("push_postid",  (postid != null) ? postid : "");
        intent.putExtra("push_userid",  (jid != null) ? jid : "");
        intent.putExtra("push_commentid",  (commentid != null) ? commentid : "");
        intent.putExtra("push_giftid",  (giftid != null) ? giftid : "");

        PendingIntent pending =
                PendingIntent.getActivity(this,
                        (int) (System.currentTimeMillis() & 0xfffffff), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap conferenceAvatarBitmap = null;
        // The chat id's avatar takes precedence over the contact's, falling back to empty_avatar.
        // With neither id present, the bitmap stays null.
        if (chatid != null && chatid.length() > 0) {
            conferenceAvatarBitmap = JabberLayer.getInstance().loadAvatar(chatid);
            if (conferenceAvatarBitmap == null) {
                conferenceAvatarBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.empty_avatar);
            }
        } else if (jid != null && jid.length() > 0) {
            conferenceAvatarBitmap = JabberLayer.getInstance().loadAvatar(jid);
            if (conferenceAvatarBitmap == null) {
                conferenceAvatarBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.empty_avatar);
            }
        }

        // The badge is refreshed each time a notification is built, not only when one is posted.
        int counter = ChatProviderManager.getAllUnreadMessages(getContentResolver());
        BadgeHelper.setCount(this, counter);

        Notification notification = Compatibility.createSimpleNotification(this, title, String.valueOf(((body != null) ? Emoji.emojify(this, (body)) : "")), R.drawable.ic_push_icon, 0, conferenceAvatarBitmap, pending,
                true, 1, counter);

        // A null sound leaves whatever createSimpleNotification set, so a mute here does not clear
        // an existing sound.
        if (sound != null) {
            notification.sound = sound;
        }
        return notification;

    }

    /**
     * Getting collapse index
     *
     * @param collapseKey Collapsed key
     * @return Collapse index
     */
    public final int getIdx(String collapseKey) {
        final Integer idx = COLLAPSE.get(collapseKey);
        // A null or unknown key yields 5.
        return (idx != null) ? idx : 5;
    }

    /**
     * Resolution order: the fixed feed title for idx 7, the app name for a null jid, then the
     * contact name, then the nickname. If all are empty it returns "Unknown +" followed by the
     * jid.
     */
    public final String getTitle(String jid, int idx) {
        String senderName = "";
        if (idx == 7) {
            return getString(R.string.app_name) + ". Social feed";
        }

        if (jid == null) {
            return getString(R.string.app_name);
        }

        senderName = ChatProviderManager.getFriendNameByPhone(getContentResolver(), jid);
        if (TextUtils.isEmpty(senderName)) {
            if (JabberLayer.getInstance() != null) {
                senderName =
                        JabberLayer.getInstance().getNickNameByPhone(jid);
            } else {
                senderName = "";
            }
        }
        if (TextUtils.isEmpty(senderName)) {
            senderName = "Unknown +" + jid;
        }
        return senderName;
    }

    public final boolean isPushEnabled(String pushEnableChatid) {
        // A mention overrides every mute setting below.
        if (SettingManager.getInstance(this).isMentioned()) {
            return true;
        }

        boolean jabberEnabled = PreferenceManager.getDefaultSharedPreferences(this).getLong("mute_setting", 0) == 0;
        boolean allPushEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable-push-notification", true);
        // All must hold: the global mute_setting is 0, the global push switch is on, the chat's
        // setting queried with 2 is true, and the chat mute is 0.
        return jabberEnabled
                && allPushEnabled
                && ChatProviderManager.getChatSoundSetting(getContentResolver(),
                pushEnableChatid,
                2)
                && ChatProviderManager.getChatMuteSetting(getContentResolver(), pushEnableChatid) == 0;
    }

    public final boolean isSoundEnabled(String pushEnableChatid) {
        // Same override and checks as isPushEnabled, but with the in-app sound switch and the chat
        // setting queried with 0.
        if (SettingManager.getInstance(this).isMentioned()) {
            return true;
        }

        boolean jabberEnabled = PreferenceManager.getDefaultSharedPreferences(this).getLong("mute_setting", 0) == 0;
        boolean allSoundEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("enable-inapp-sound", true);
        return jabberEnabled
                && allSoundEnabled
                && ChatProviderManager.getChatSoundSetting(getContentResolver(),
                pushEnableChatid,
                0)
                && ChatProviderManager.getChatMuteSetting(getContentResolver(), pushEnableChatid) == 0;
    }

    /**
     * Stores the current timestamp in the default preferences under the key LastMessageReceivedAt
     */
    public final void markLastMessageReceived() {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefEditor.putLong("LastMessageReceivedAt", System.currentTimeMillis());
        // apply() writes asynchronously, so a read right after may still see the old value.
        prefEditor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (VersionUtils.hasO()) {
            String CHANNEL_ID = "FCM Service";
            // On O and later the service must call startForeground soon after
            // startForegroundService, or the system stops the app. Doing it in onCreate covers it
            // before any intent is handled.
            startForeground(NotificationChannelService.getID(), NotificationChannelService.createNotification(FcmNotificationService.this, CHANNEL_ID));
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final Bundle b = intent.getExtras();
        final int collapseIdx = getIdx(b.getString("collapse_key"));
        if (collapseIdx == 8){
            //call
            if (!YabbManager.getInstance().silentPushStatus()) {
                YabbManager.getInstance().setSilentPushStatus(true);
                String caller = b.getString("caller");
                String senderName = getTitle(caller, collapseIdx);
                Intent callIntent = new Intent(this, CallActivity.class);
                if (!TextUtils.isEmpty(caller)) {
                    callIntent.putExtra("phone", caller);
                }
                if (!TextUtils.isEmpty(senderName)) {
                    callIntent.putExtra("username", senderName);
                }
                callIntent.putExtra("incoming", true);
                // Required to start an activity from a service context.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                User lp = User.get();
                if (!lp.isRegistered()) {
                    UserManager.load(this, lp);
                }
                // Connects Jabber for the call: it logs in if disconnected and a user id exists,
                // otherwise it announces presence.
                if (!JabberLayer.getInstance().isConnected()) {
                    if (StringUtils.isNotEmpty(lp.getId())) {
                        JabberLayer.getInstance().login(this, lp.getId(), lp.getPass());
                    }
                } else {
                    JabberLayer.getInstance().sayOnline();
                }
                mHandler.postDelayed(() -> YabbManager.getInstance().setSilentPushStatus(false), 40000);
            }
        }else {
            String contactChatId = b.getString("chatid");
            String postid = b.getString("postid");
            String userId = b.getString("userid");
            String commentId = b.getString("commentid");
            Uri sound = selectSound(b.getString("sound"));

            String chatid = null;
            String jid = null;
            String body = null;
            if (contactChatId != null) {
                jid = JabberLayer.getUserIdFromJid(contactChatId);
                chatid = JabberLayer.getChatIdFromJid(contactChatId);
                if (chatid != null) {
                    // The chat's mute setting is updated before the sound check reads it.
                    ChatProviderManager.updateChatMuteSetting(getContentResolver(), chatid);
                    boolean sound_play = isSoundEnabled(chatid);
                    if (!sound_play) {
                        sound = null;
                    }
                }

                // An empty user id is normalised to null, so getTitle and isPrivate treat it as
                // absent.
                if ((jid == null) || (jid.length() == 0)) {
                    jid = null;
                }

                // With a chat id, "message" is Base64-decoded; without one it is used as is.
                // "text" is read only when no "message" extra exists.
                if (!intent.hasExtra("message")) {
                    body = b.getString("text");
                } else {
                    String rawMessage = b.getString("message");
                    body = Base64Utils.decode(rawMessage);
                }
            } else {
                if (!intent.hasExtra("message")) {
                    body = b.getString("text");
                } else {
                    body = b.getString("message");
                }
            }

            String senderName = getTitle(jid, collapseIdx);
            boolean quickReplyEnabled =
                    PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                            "enable-quick-reply-popup", true);
            boolean backgroundRestore = YabbManager.getInstance().appRunningStatus();
            boolean foregroundRestore = YabbManager.getInstance().appForegroundStatus();

            // Quick reply needs both a user id and a chat id.
            boolean isPrivate = (jid != null) && (chatid != null);
            // Gift pushes are posted before the isPushEnabled check, so chat mutes do not suppress
            // them.
            if (collapseIdx == 9) {
                if (body != null) {
                    // Splits on " : ", using only the first two parts. "Ann : hi : x" gives title
                    // "Ann" and body "hi"; with no separator, the sender name becomes the title.
                    String[] titleBody = body.split(" : ");
                    if (titleBody.length > 1) {
                        sendNotification(
                                createNotification(titleBody[0], titleBody[1], sound, postid, commentId, chatid, userId, postid,
                                        backgroundRestore),
                                collapseIdx);
                    } else {
                        sendNotification(
                                createNotification(senderName, body, sound, postid, commentId, chatid, userId, postid,
                                        backgroundRestore),
                                collapseIdx);
                    }
                }
                return;
            }
            if (chatid != null) {
                if (!isPushEnabled(chatid)) {
                    return;
                }
            }

            // In the foreground, nothing is posted. A local broadcast goes out only when quick
            // reply is active, enabled and the chat is private.
            if (foregroundRestore) {
                if ((YabbManager.getInstance().isQuickReplyActive()) && (quickReplyEnabled)
                        && (isPrivate)) {
                    b.putString("message", body);

                    final Bundle bundle = new Bundle();
                    bundle.putString("userid", jid);
                    bundle.putString("chatid", chatid);
                    bundle.putString("message", body);

                    postToFastReply(bundle);
                }
            } else if (backgroundRestore) {
                if ((quickReplyEnabled) && (isPrivate)) {
                    if (UiUtils.isLockScreen(this)) {
                        if (VersionUtils.hasMarshmallow()) {
                            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                            if (powerManager != null) {
                                PowerManager.WakeLock lock =
                                        powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Yabb:com.quametro");
                                if (!lock.isHeld()) {
                                    lock.acquire(5000);
                                }
                            }
                        }

                        b.putString("message", body);

                        final Bundle bundle = new Bundle();
                        bundle.putString("userid", jid);
                        bundle.putString("chatid", chatid);
                        bundle.putString("message", body);

                        showFastReply(bundle);
                    } else {
                        if (body != null) {
                            String[] titleBody = body.split(" : ");
                            if (titleBody.length > 1) {
                                sendNotification(
                                        createNotification(titleBody[0], titleBody[1], sound, postid,
                                                commentId, chatid, userId, postid, true),
                                        collapseIdx);
                            } else {
                                sendNotification(createNotification(senderName, body, sound,
                                        postid, commentId, chatid, userId, postid, true),
                                        collapseIdx);
                            }
                        }
                        // Marked on every API level here, but only below O in the branches that
                        // follow.
                        markLastMessageReceived();
                    }
                } else {
                    // Create non Quick Reply Notification
                    if (body != null) {
                        // Splits on ":" without spaces, unlike the paths above. "Bob: hi" gives
                        // title "Bob" and body " hi".
                        String[] titleBody = body.split(":");
                        if (titleBody.length > 1) {
                            sendNotification(
                                    createNotification(titleBody[0], titleBody[1], sound, postid, commentId, chatid, userId, postid,
                                            backgroundRestore),
                                    collapseIdx);
                        } else {
                            sendNotification(createNotification(senderName, body, sound, postid, commentId, chatid, userId, postid,
                                    backgroundRestore),
                                    collapseIdx);
                        }
                    }
                    if (!Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
                        markLastMessageReceived();
                    }
                }
            } else {
                // Create non Quick Reply Notification
                if (body != null) {
                    String[] titleBody = body.split(":");
                    if (titleBody.length > 1) {
                        sendNotification(
                                createNotification(titleBody[0], titleBody[1], sound, postid, commentId, chatid, userId, postid,
                                        backgroundRestore),
                                collapseIdx);
                    } else {
                        sendNotification(createNotification(senderName, body, sound, postid, commentId, chatid, userId, postid,
                                backgroundRestore),
                                collapseIdx);
                    }
                }
                if (!Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
                    markLastMessageReceived();
                }
            }
        }
    }

    /**
     * The broadcast is local to this process; only in-app receivers registered for this action get
     * it.
     */
    public final void postToFastReply(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction("com.quametro.RELOAD_NEWMESSAGE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final Uri selectSound(String soundName) {
        Integer resId = SOUNDS.get(soundName);
        return (resId != null) ? Uri.parse("android.resource://com.quametro/" + resId) : null;
    }

    /**
     * Ids come from COLLAPSE. Two "ping" pushes both use id 5, so the second replaces the first.
     */
    public final void sendNotification(Notification notification, Integer idx) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(idx, notification);
        }
    }

    public final void showFastReply(Bundle bundle) {
        Intent intent = new Intent(this, QuickReplyActivity.class);
        // REORDER_TO_FRONT brings an existing QuickReplyActivity forward instead of stacking a new
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
