/*
 * Holds process-wide app state as a singleton created on first use: lifecycle flags, UI flags,
 * pending file uploads keyed by JID, and power and Wi-Fi locks. init sets up the app's managers
 * once, including loading the VCard cache in the background and starting JabberLayer.
 * setAppRunningStatus(false) is the shutdown path: it saves caches, ends calls, goes offline and
 * disconnects. setAppForegroundStatus sets the foreground flag that shouldGotoOffline checks.
 * wakeLockMe and releaseMe pair up around work that must keep the CPU and Wi-Fi awake.
 */
package com.quametro.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.quametro.MediaStorage;
import com.quametro.jabber.JabberLayer;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.linphone.LinphoneManager;
import org.linphone.PushNotificationUtils;
import org.linphone.core.Core;

public class YabbManager {
    public static YabbManager instance = null;
    /**
     * Set only at the end of init, so only a call that finishes the whole setup stops later calls
     * from running it again.
     */
    public boolean isCreatedYabbManager = false;
    public boolean isForegroundStatus = false;
    public boolean isRunningStatus = false;

    public PowerManager.WakeLock mWakeLock;
    public WifiManager.WifiLock mWakeLockWifi;

    public boolean activityVisible = false;
    public boolean quickReplyActive = false;
    public boolean gotSilentPush = false;
    /**
     * Stays -1 until setIncomingMsgCount is called.
     */
    public int totalIncomingMessageCount = -1;

    public FirebaseAnalytics mFirebaseAnalytics;
    public SoundManager soundManager;

    /**
     * Pending upload file lists keyed by JID. Adding a task for a JID already present replaces its
     * list.
     */
    public Map<String, ArrayList<String>> fileUploadTasks = new HashMap<>();

    public static YabbManager getInstance() {
        if (YabbManager.instance == null) {
            YabbManager.instance = new YabbManager();
        }

        return instance;
    }

    /**
     * This accessor and getTracker return null until init has run.
     */
    public synchronized static SoundManager getSoundManager() {
        return getInstance().soundManager;
    }

    public synchronized static FirebaseAnalytics getTracker() {
        return getInstance().mFirebaseAnalytics;
    }

    public void activityPaused() {
        this.activityVisible = false;
    }

    public void activityResumed() {
        this.activityVisible = true;
    }

    public void addUploadTask(String jid, ArrayList<String> fileList) {
        fileUploadTasks.put(jid, fileList);
    }

    public boolean appForegroundStatus() {
        return isForegroundStatus;
    }

    public boolean appRunningStatus() {
        return isRunningStatus;
    }

    public int countUploadTask() {
        return fileUploadTasks.size();
    }

    /**
     * Returns the file list of one pending task without removing it. The map is a HashMap, so
     * which task comes first follows hash order, not the order tasks were added. A
     * RuntimeException while iterating also gives null.
     */
    public ArrayList<String> fileByNextTask() {
        if (fileUploadTasks.size() > 0) {
            try {
                Set<Map.Entry<String, ArrayList<String>>> upload = fileUploadTasks.entrySet();
                Map.Entry<String, ArrayList<String>> first = upload.iterator().next();
                return first.getValue();
            } catch (RuntimeException re) {
                return null;
            }
        } else {
            return null;
        }
    }

    public int incomingMsgCount() {
        return totalIncomingMessageCount;
    }

    /**
     * Returns at once if an earlier call already finished. The VCard cache loads on an AsyncTask,
     * so it may not be filled yet when init returns.
     */
    public void init(final Context context) {
        if (isCreatedYabbManager) {
            return;
        }

        Log.d("YabbManager", "Started Yabb Initializing...");
        PushNotificationUtils.init(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Iconify.with(new FontAwesomeModule());
        MediaStorage.getInstance().init(context);
        soundManager = SoundManagerImpl.getInstance(context);
        new VCardCacheManager.loadVCardTask(context).execute();

        ColorManager.getInstance().load(context);
        // A negative color index is reset to 0, and the result is saved before the rest of setup
        // continues.
        if (ColorManager.getInstance().getColorIndex() < 0) {
            ColorManager.getInstance().setColorIndex(0);
        }

        ColorManager.getInstance().save(context);

        ContactsCacheManager.loadCacheInfo(context, true);
        ChatProviderManager.preloadFriends(context);
        JabberLayer.getInstance().init(context);
        TimeBombManager.getInstance(context).load(context);
        StickerManager.getInstance(context);

        isCreatedYabbManager = true;
        Log.d("YabbManager", "Finished Yabb Initializing, Go!!!");
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * When the system night mode is on, this returns true. When it is off or undefined, the
     * "enable-dark-theme" preference decides, with false as the default.
     */
    public boolean isDarkMode(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                return preferences.getBoolean("enable-dark-theme", false);
            default:
                return false;
        }
    }

    public boolean isQuickReplyActive() {
        return quickReplyActive;
    }

    /**
     * A match needs both the class name and this app's package name. getRunningServices is given
     * Integer.MAX_VALUE so the list is not cut short.
     */
    public boolean isServiceRunning(final Context context, final Class<?> cls) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                if (context.getPackageName().equals(runningServiceInfo.service.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing before init sets the sound manager. Otherwise it vibrates unless the
     * "enable-inapp-vibrate" preference, default true, is turned off.
     */
    public void playVibrate(Context context) {
        SoundManager soundManager = YabbManager.getSoundManager();
        if (soundManager == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("enable-inapp-vibrate", true)) {
            YabbManager.getSoundManager().playVibrateMessageReceived(false);
        }
    }

    /**
     * Each lock is checked and released in its own try, so a failure with one still lets the other
     * be released.
     */
    public void releaseMe() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                Log.d("Wakelock", "Release me Power!!!");
                mWakeLock.release();
            }
        } catch (RuntimeException ignored) {
        }

        try {
            if (mWakeLockWifi != null && mWakeLockWifi.isHeld()) {
                Log.d("Wakelock", "Release me Wifi!!!");
                mWakeLockWifi.release();
            }
        } catch (RuntimeException ignored) {
        }
    }

    public void removeUploadTask(String jid) {
        fileUploadTasks.remove(jid);
    }

    /**
     * Also tells TimeBombManager whether the app entered the foreground or the background.
     */
    public void setAppForegroundStatus(Context context, boolean status) {
        this.isForegroundStatus = status;
        if (status) {
            TimeBombManager.getInstance(context).enterForeground();
        } else {
            TimeBombManager.getInstance(context).enterBackground();
        }
    }

    public void setAppRunningStatus(Context context, boolean status) {
        this.isRunningStatus = status;

        if (!status) {
            // Both caches are written on background threads, so they may still be saving while the
            // calls and connection shut down below.
            new VCardCacheManager.saveVCardTask(context).execute();
            new ContactsCacheManager.saveWeLikeTask(context).execute();

            Core core = LinphoneManager.getCore();
            // Active calls and pending incoming invites are ended before the app goes offline.
            if (core != null && (core.inCall() || core.isIncomingInvitePending())) {
                core.terminateAllCalls();
            }

            shouldGotoOffline();
            JabberLayer.getInstance().disconnect(null);
        }
    }

    public void setIncomingMsgCount(int count) {
        totalIncomingMessageCount = count;
    }

    public void setQuickReplyActive(boolean active) {
        this.quickReplyActive = active;
    }

    public void setSilentPushStatus(boolean status) {
        gotSilentPush = status;
    }

    /**
     * Always clears the silent-push flag. It sends offline presence and tears down rooms only when
     * the app is not in the foreground.
     */
    public void shouldGotoOffline() {
        gotSilentPush = false;
        if (!isForegroundStatus) {
            JabberLayer.getInstance().sayOffline();
            JabberLayer.getInstance().deInitRooms();
        }
    }

    public boolean silentPushStatus() {
        return gotSilentPush;
    }

    /**
     * Each call creates a new partial wake lock and acquires it with a 60,000 ms timeout, so the
     * CPU lock ends by itself after one minute even without releaseMe. The Wi-Fi lock is created
     * once and reused. It is acquired with no timeout, so it stays held until releaseMe.
     */
    public void wakeLockMe(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Yabb:com.quametro.voip.pm");
                if (mWakeLock != null && !mWakeLock.isHeld()) {
                    Log.d("Wakelock", "Lock me Power!!!");
                    mWakeLock.acquire(60000);
                }
            }
        } catch (RuntimeException ignored) {
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (mWakeLockWifi == null) {
                    mWakeLockWifi = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Yabb:com.quametro.voip.wm");
                }
                if (mWakeLockWifi != null && !mWakeLockWifi.isHeld()) {
                    Log.d("Wakelock", "Lock me Wifi!!!");
                    mWakeLockWifi.acquire();
                }
            }
        } catch (RuntimeException ignored) {
        }
    }
}
