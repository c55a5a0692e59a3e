/*
 * Builds request intents for InteractorService and starts that service, so each public method
 * turns its arguments into extras (command name in "cmd", numeric request type in "@type", "json"
 * set to "1", the endpoint Uri as data) and passes the intent to startServiceCompact. Most
 * requests start from newCommandWithPhoneOnly, which adds the stored user's phone, or from
 * newCommand, which also adds two header extras. Several register calls build their intent by hand
 * with their own fields, such as udid, country and app version. Chat operations skip the service
 * and call JabberLayer directly. reset and clearAppData wipe local state in several managers and
 * announce the outcome with a local broadcast.
 */
package com.quametro.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.domain.StickerPack;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.StickerManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.util.VersionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.Core;

/**
 * Holds the context, the user object and the parsed endpoint. The user's phone and udid are read
 * through getters each time an intent is built, so an intent carries the values current at that
 * moment rather than those seen at construction.
 */
public class InteractorServiceHelper {
    public final Context context;
    public final User user;
    public final Uri endPoint;

    /**
     * Loads the user from storage only when it is not yet registered, which keeps the in-memory
     * state of a registered user as it is. endPoint comes from a string resource and becomes the
     * data Uri of every service intent built here.
     */
    public InteractorServiceHelper(Context ctx) {
        context = ctx;
        user = User.get();
        if (!user.isRegistered())
            UserManager.load(context, user);
        endPoint = Uri.parse(context.getResources().getString(R.string.end_point));
    }
    public void activateVerificationCodeForRegisterEmail(final String email, final String code, String country) {
        if (TextUtils.isEmpty(country)) {
            // Falls back to the country of the device locale when the caller passes null or an
            // empty string, e.g. a device in the fr_FR locale sends "FR".
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        Intent intent = new Intent(context, InteractorService.class);
        intent.setAction("com.quametro.INTERACT");
        intent.setData(endPoint);
        // Type 2 with cmd "register" is shared by the activation and social register calls, while
        // the matching send-code calls for register use type 1.
        intent.putExtra("@type", 2);
        intent.putExtra("cmd", "register");
        intent.putExtra("json", "1");
        intent.putExtra("email", email);
        intent.putExtra("udid", user.getUdid());
        intent.putExtra("code", code);
        intent.putExtra("country", country);

        // A failed version lookup is only logged, so the request still goes out, just without the
        // "ver" extra.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The integer versionCode is sent as a string, e.g. 345 becomes "345".
            String appVersion = String.format(Locale.getDefault(), "%d", pInfo.versionCode);
            intent.putExtra("ver", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        startServiceCompact(intent);
    }
    public void activateVerificationCodeForRegisterPhone(final String phone, final String code, String country) {
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        // newCommandWithPhoneOnly already puts the stored user's phone; the later put of "phone"
        // replaces it with the number being registered, because an intent keeps only the last
        // value for each key.
        Intent intent = newCommandWithPhoneOnly("register", 2);
        intent.putExtra("udid", user.getUdid());
        intent.putExtra("code", code);
        intent.putExtra("ccode", user.getCCode());
        intent.putExtra("phone", phone);
        intent.putExtra("country", country);
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = String.format(Locale.getDefault(), "%d", pInfo.versionCode);
            intent.putExtra("ver", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        startServiceCompact(intent);
    }
    public void activateVerificationCodeForAttachEmail(final String email, final String phone, final String code) {
        // The stored phone added by newCommand is replaced by the caller's phone. Type 22 is the
        // confirming step for attach, paired with type 19 in the send-code attach calls.
        Intent intent = newCommand("attach", 22);
        intent.putExtra("email", email);
        intent.putExtra("code", code);
        intent.putExtra("phone", phone);
        startServiceCompact(intent);
    }
    /**
     * As in sendVerificationCodeToPhoneForAttach, "pnumber" carries the number being attached and
     * "phone" the existing account number.
     */
    public void activateVerificationCodeForAttachPhone(final String pnumber, final String phone, final String ccode,final String code) {
        Intent intent = newCommand("attach", 22);
        intent.putExtra("pnumber", pnumber);
        intent.putExtra("phone", phone);
        intent.putExtra("ccode", ccode);
        intent.putExtra("code", code);
        startServiceCompact(intent);
    }

    /**
     * Chat calls such as this one go straight to JabberLayer and never reach InteractorService.
     */
    public void addchat(String... userIds) {
        JabberLayer.getInstance().addchat(userIds);
    }
    public void callmeback() {
        // Built with the phone-only helper, so the header extras from newCommand are absent.
        Intent intent = newCommandWithPhoneOnly("callmeback", 15);
        startServiceCompact(intent);
    }
    public void chatin(String chatId, String... userIds) {
        JabberLayer.getInstance().addToGroupChatRoom(chatId, userIds);
    }
    public void chatname(String chatId, String name) {
        JabberLayer.getInstance().changeGroupChatName(chatId, name);
    }
    public void chatout(String chatId, int status) {
        JabberLayer.getInstance().leaveChat(chatId, status);
    }
    /**
     * Clears five local stores in turn, passing the same flag to each; reset passes true when it
     * keeps data and false for a full wipe.
     */
    public void clearAppData(boolean preserveAccount) {
        AvatarsManager.getInstance(context).clearCache(preserveAccount);
        ChatProviderManager.clearDatabase(context.getContentResolver(), preserveAccount);
        SyncContactsService.clearCacheInfo(context, preserveAccount);
        StickerManager.getInstance(context).clearRecentSticker(preserveAccount);
        NotificationManager.getInstance(context).clearNotifications(preserveAccount);
    }
    public void droidreg(String gcmToken) {
        // A null or empty token sends nothing, so no droidreg request is made until a token
        // exists.
        if (gcmToken == null || gcmToken.length() == 0) {
            return;
        }
        Intent intent = newCommand("droidreg", 12);
        intent.putExtra("fcmtoken", gcmToken);
        startServiceCompact(intent);
    }
    public void feedback(String message, int rate) {
        Intent intent = newCommand("feedback", 20);
        intent.putExtra("message", message);
        intent.putExtra("rating", rate);
        startServiceCompact(intent);
    }
    public void getBadges() {
        Intent intent = newCommand("profile", 21);
        // Comma-separated list of profile fields requested from the server; asking for another
        // field means extending this string.
        String getParams = "badges,mute,pinbalance,pin,coins,tinder,ig_status,passions";
        intent.putExtra("get", getParams);
        startServiceCompact(intent);
    }
    public void getLocations(int page,int sex ,int minAge , int maxAge) {
        Intent intent = newCommand("geo", 18);
        intent.putExtra("limit", "0.1");
        intent.putExtra("sex", sex);
        intent.putExtra("page", page);
        // agemin and agemax go as string extras while sex and page go as int extras, so the
        // service must read them with matching getters.
        intent.putExtra("agemin", String.valueOf(minAge));
        intent.putExtra("agemax", String.valueOf(maxAge));
        intent.putExtra("new", "1");
        startServiceCompact(intent);
    }
    public void getmedia(String mediaUrl) {
        JabberLayer.getInstance().downloadMedia(mediaUrl);
    }
    public void importAddressBook(String address, String emails, String removeKeys, int notifId) {
        Intent intent = newCommand("import", 3);
        intent.putExtra("emails", emails);
        intent.putExtra("abook", address);
        intent.putExtra("notifid", notifId);
        intent.putExtra("statuses", "2");
        Calendar cal = Calendar.getInstance();
        // Offset of the default time zone in milliseconds at the current instant, so daylight
        // saving is included.
        int offset = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
        // Integer division keeps whole hours only and truncates toward zero: UTC+5:30 gives
        // 19800000 / 3600000 = 5, and UTC-3:30 gives -12600000 / 3600000 = -3.
        long tz = offset / 3600000;
        intent.putExtra("tz", String.valueOf(tz));
        String os = android.os.Build.VERSION.RELEASE;
        intent.putExtra("os", os);
        // The "remove" extra is added only when there are keys, so an empty or null list sends no
        // such extra.
        if( removeKeys != null && removeKeys.length() > 0){
            intent.putExtra("remove", removeKeys);
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = String.format(Locale.getDefault(), "%d", pInfo.versionCode);
            intent.putExtra("ver", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        startServiceCompact(intent);
    }

    public void importByFacebook(String fbId, String fbToken) {
        // Facebook and Google imports share cmd "socimport" and type 3 with the address-book
        // import; they differ only in fbid versus ggid, and the access token goes under "hash".
        Intent intent = newCommand("socimport", 3);
        intent.putExtra("fbid", fbId);
        intent.putExtra("hash", fbToken);
        startServiceCompact(intent);
    }

    public void importByGoogle(String googleId,String access_token){
        Intent intent = newCommand("socimport", 3);
        intent.putExtra("ggid", googleId);
        intent.putExtra("hash", access_token);
        startServiceCompact(intent);
    }


    public final Intent newCommand(String cmd, int reqType) {
        Intent intent = newCommandWithPhoneOnly(cmd, reqType);
        intent.putExtra("@X-Powered-By", user.getXPoweredBy());
        intent.putExtra("@X-Model", user.getXModel());
        return intent;
    }

    /**
     * Base builder used by the other helpers: it targets InteractorService with the fixed action
     * and endpoint. The "phone" extra is the stored user's phone, and callers that put "phone"
     * again replace it.
     */
    public final Intent newCommandWithPhoneOnly(String cmd, int reqType) {
        Intent intent = new Intent(context, InteractorService.class);
        intent.setAction("com.quametro.INTERACT");
        intent.setData(endPoint);
        intent.putExtra("@type", reqType);
        intent.putExtra("cmd", cmd);
        intent.putExtra("json", "1");
        intent.putExtra("phone", user.getPhone());
        return intent;
    }
    public void postLocation(String lng, String lat, String accuracy) {
        // Same geo request, type 17, as the two-argument postLocation.
        Intent intent = newCommand("geo", 17);
        intent.putExtra("lng", lng);
        intent.putExtra("lat", lat);
        startServiceCompact(intent);
    }
    public void registerByFacebookId(final String fbId, final String fbToken, String country) {
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        Intent intent = new Intent(context, InteractorService.class);
        intent.setAction("com.quametro.INTERACT");
        intent.setData(endPoint);
        intent.putExtra("@type", 2);
        intent.putExtra("cmd", "register");
        intent.putExtra("json", "1");
        intent.putExtra("fbid", fbId);
        intent.putExtra("hash", fbToken);
        intent.putExtra("udid", user.getUdid());
        intent.putExtra("country", country);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = String.format(Locale.getDefault(), "%d", pInfo.versionCode);
            intent.putExtra("ver", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        startServiceCompact(intent);
    }
    public void registerByGoogleId(final String googleId, final String access_token, String country) {
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        Intent intent = new Intent(context, InteractorService.class);
        intent.setAction("com.quametro.INTERACT");
        intent.setData(endPoint);
        intent.putExtra("@type", 2);
        intent.putExtra("cmd", "register");
        intent.putExtra("json", "1");
        intent.putExtra("ggid", googleId);
        intent.putExtra("hash", access_token);
        intent.putExtra("udid", user.getUdid());
        intent.putExtra("country", country);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = String.format(Locale.getDefault(), "%d", pInfo.versionCode);
            intent.putExtra("ver", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        startServiceCompact(intent);
    }
    /**
     * First removes the Linphone account at index 0 when any account exists, and clears call logs
     * only for a full wipe. A RuntimeException from Linphone is swallowed so that the local reset
     * below still runs.
     */
    public void reset(boolean keepData, String reason) {
        try{
            if (LinphonePreferences.instance().getAccountCount() > 0) {
                if(!keepData) {
                    Core core = LinphoneManager.getCore();
                    if (core != null) {
                        core.clearCallLogs();
                    }
                }
                LinphonePreferences.instance().deleteAccount(0);
            }
        }catch (RuntimeException e){
            // IGNORE
        }
        // Keeping data clears caches with preserveAccount true, records the current user id as
        // "prev_userid" and broadcasts ACTION_LOGOUT with keepData and the reason. No reset
        // request is sent to the server on this path.
        if (keepData) {
            clearAppData(true);
            SettingManager.getInstance(context).clearInfo();
            JabberLayer.getInstance().clear();
            // Fetches the user again through User.get and loads it when it is not registered,
            // before its id is read.
            User user = User.get();
            if (!user.isRegistered())
                UserManager.load(context, user);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String userId = user.getId();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("prev_userid", userId);
            editor.apply();
            Intent action = new Intent("com.quametro.ACTION_LOGOUT");
            action.putExtra("keepData", true);
            action.putExtra("msg", reason);
            LocalBroadcastManager.getInstance(context).sendBroadcast(action);
        } else {
            clearAppData(false);
            SettingManager.getInstance(context).clearInfo();
            JabberLayer.getInstance().disconnect(() -> {
                // Built inside the callback, so it reads the user's phone at callback time, before
                // the preferences are cleared.
                final Intent serviceIntent = newCommand("reset", 14);
                startServiceCompact(serviceIntent);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                // Removes every key in the default preferences, including "prev_userid" and the
                // notification settings read by updatePrefs.
                editor.clear();
                editor.apply();
                Intent action = new Intent("com.quametro.RESET");
                LocalBroadcastManager.getInstance(context).sendBroadcast(action);
            });
        }
    }
    public void sendIdPasswordForRegister(final String id, final String password, final String ccode, String country) {
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        // Built by hand, so the intent has no "phone" or header extras; type 24 carries ybid with
        // the password under "hash".
        Intent intent = new Intent(context, InteractorService.class);
        intent.setAction("com.quametro.INTERACT");
        intent.setData(endPoint);
        intent.putExtra("cmd", "register");
        intent.putExtra("@type", 24);
        intent.putExtra("ybid", id);
        intent.putExtra("hash", password);
        intent.putExtra("ccode", ccode);

        intent.putExtra("json", "1");
        intent.putExtra("udid", user.getUdid());
        intent.putExtra("country", country);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = String.format(Locale.getDefault(), "%d", pInfo.versionCode);
            intent.putExtra("ver", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        startServiceCompact(intent);
    }

    public void sendVerificationCodeToEmailForAttach(String mail, String phone) {
        // Send-code step for attaching an email, type 19; the stored phone is replaced by the
        // caller's value.
        Intent intent = newCommand("attach", 19);
        intent.putExtra("email", mail);
        intent.putExtra("phone", phone);
        startServiceCompact(intent);
    }
    public void sendVerificationCodeToEmailForRegister(final String email, String country) {
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        // Unlike the activation call, this request carries no udid and no "ver".
        Intent intent = new Intent(context, InteractorService.class);
        intent.setAction("com.quametro.INTERACT");
        intent.setData(endPoint);
        intent.putExtra("@type", 1);
        intent.putExtra("cmd", "register");
        intent.putExtra("json", "1");
        intent.putExtra("email", email);
        intent.putExtra("country", country);

        startServiceCompact(intent);
    }
    public void sendVerificationCodeToPhoneForAttach(String phone, String oldUserNumber, String countryCode) {
        Intent intent = newCommand("attach", 19);
        intent.putExtra("pnumber", phone);
        intent.putExtra("ccode", countryCode);
        intent.putExtra("phone", oldUserNumber);
        startServiceCompact(intent);
    }

    public void sendVerificationCodeToPhoneForRegister(
            final String phone, final String countryCode, String iso) {
        if (TextUtils.isEmpty(iso)) {
            iso = context.getResources().getConfiguration().locale.getCountry();
        }

        // The stored phone put by the helper is replaced with the number that should receive the
        // code.
        Intent intent = newCommandWithPhoneOnly("register", 1);
        intent.putExtra("ccode", countryCode);
        intent.putExtra("phone", phone);
        intent.putExtra("country", iso);
        startServiceCompact(intent);
    }
    public void startGroupChat(final String[] members, boolean pub, String name, Bitmap bitmap) {
        // Adds a leading "+" to members that lack one, e.g. "15551234567" becomes "+15551234567"
        // and "+4470" stays as it is; an empty array yields an empty member list.
        List<String> phones = new ArrayList<>(members.length);
        for (String m : members) {
            if (!m.startsWith("+"))
                m = "+" + m;
            phones.add(m);
        }
        String[] phoneNumbers = new String[phones.size()];
        phones.toArray(phoneNumbers);

        JabberLayer.getInstance().addGroupChat(phoneNumbers, pub, name, bitmap);
    }

    /**
     * On Android O and later the service is started with startForegroundService, and earlier
     * versions use startService. A RuntimeException at start is only logged, so that request is
     * dropped.
     */
    public final void startServiceCompact(Intent i) {
        try {
            if (VersionUtils.hasO())
                context.startForegroundService(i);
            else
                context.startService(i);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each boolean preference defaults to true and is sent inverted, because the server keys are
     * negations, so enabled maps to "0". For example, allow_private_message false sends noprivate
     * "1"; the now* keys follow the same pattern.
     */
    public void updatePrefs() {
        Intent intent = newCommand("profile", 4);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean allowPvt = preferences.getBoolean("allow_private_message", true);
        intent.putExtra("noprivate", allowPvt ? "0" : "1");
        boolean isNowLike = preferences.getBoolean("push_notification", true);
        intent.putExtra("nowlike", isNowLike ? "0" : "1");
        boolean isNowComment = preferences.getBoolean("push_notification1", true);
        intent.putExtra("nowcomment", isNowComment ? "0" : "1");
        boolean isNowFollow = preferences.getBoolean("push_notification2", true);
        intent.putExtra("nowfollow", isNowFollow ? "0" : "1");
        // Sent as a long extra, 0 when the preference was never set.
        long muteTs = preferences.getLong("mute_setting", 0);
        intent.putExtra("mute", muteTs);
        boolean allowPvtSound = preferences.getBoolean("enable-inapp-sound", true);
        intent.putExtra("nosound", allowPvtSound ? "0" : "1");
        boolean allowGroupSound = preferences.getBoolean("enable-inapp-sound", true);
        intent.putExtra("nosoundgroup", allowGroupSound ? "0" : "1");
        boolean allowVibro = preferences.getBoolean("enable-inapp-vibrate", true);
        intent.putExtra("novibro", allowVibro ? "0" : "1");
        boolean allowTextNotification = preferences.getBoolean("enable-push-notification", true);
        intent.putExtra("notext", allowTextNotification ? "0" : "1");
        boolean allowAudioCall = preferences.getBoolean("allow_audio_call", true);
        intent.putExtra("noacall", allowAudioCall ? "0" : "1");
        boolean allowVideoCall = preferences.getBoolean("allow_video_call", true);
        intent.putExtra("novcall", allowVideoCall ? "0" : "1");

        SettingManager sm  = SettingManager.getInstance(context);

        final boolean instagramEnabled = sm.getEnableImportInstagram();
        final String instagramAuthorizationToken = sm.getInstagramAccessToken();

        // The token is only sent while Instagram import is enabled
        intent.putExtra("ig_status", instagramEnabled ? "1" : "0");
        intent.putExtra("ig_token", instagramEnabled ? instagramAuthorizationToken : "");

        startServiceCompact(intent);
    }
    /**
     * Only non-null arguments are put on the intent, so a call can send a single field. The gender
     * string goes out as "origin" and is also passed to JabberLayer, and the gift value is sent as
     * "sex".
     */
    public void updateProfile(String name, String gender, Date bday, Integer gift, ArrayList<String> passionList) {
        Intent intent = newCommand("profile", 4);
        if (gender != null) {
            intent.putExtra("origin", gender);
            JabberLayer.getInstance().updateOrigin(gender);
        }
        if (name != null) {
            intent.putExtra("nickname", name);
        }
        if (gift != null) {
            intent.putExtra("sex", Integer.toString(gift));
        }
        if (bday != null) {
            // Produces a four-digit year followed by a two-digit month and a two-digit day, with
            // no separators.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String date = dateFormat.format(bday);
            intent.putExtra("bday", date);
        }
        if (passionList != null) {
            StringBuilder strPassion = new StringBuilder();
            for (String string : passionList) {
                strPassion.append(string).append(",");
            }
            // Joins the items with commas and drops the trailing one, e.g. ["music","travel"]
            // becomes "music,travel"; an empty list sends an empty string.
            intent.putExtra("passions", strPassion.length() > 0 ? strPassion.subSequence(0, strPassion.length() - 1) : "");
        }

        startServiceCompact(intent);
    }
    public void updateStickerPackStatus(StickerPack pack,String hash,String signature) {
        // Type 23 on the profile command; the pack id plus the signed data and signature given by
        // the caller are passed through unchanged.
        Intent intent = newCommand("profile", 23);
        intent.putExtra("stickerid", pack.packId);
        intent.putExtra("signed_data", hash);
        intent.putExtra("signature", signature);
        startServiceCompact(intent);
    }

    public void postLocation(String longLocation, String latLocation) {
        Intent intent = newCommand("geo", 17);
        intent.putExtra("lng", longLocation);
        intent.putExtra("lat", latLocation);
        startServiceCompact(intent);
    }
}
