/*
 * Application subclass that wires up process-wide services once at startup: crash reporting for
 * debuggable builds, an activity lifecycle monitor, the media upload service, a local receiver for
 * Jabber login results and an observer on the chat message table. Login results drive the
 * follow-up work. On success the app syncs contacts or loads the roster, then starts location
 * updates. On failure it schedules tryLogin again after 2000 ms. The message observer turns
 * changes in the incoming-message count into sound and vibration alerts. onLowMemory and
 * onTerminate share the teardown in onFinish.
 */
package com.quametro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import androidx.multidex.MultiDex;

import com.mob.MobSDK;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.LocationService;
import com.quametro.manager.SettingManager;
import com.quametro.manager.VCardCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.GlobalUploadObserver;
import com.quametro.services.SyncContactsService;
import com.quametro.ui.UiUtils;
import com.quametro.ui.WakeupActivity;
import com.quametro.util.NotificationChannelService;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.VersionUtils;

import com.google.firebase.FirebaseApp;

import net.gotev.uploadservice.UploadServiceConfig;

import net.gotev.uploadservice.observer.request.GlobalRequestObserver;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.linphone.ActivityMonitor;
import org.linphone.compatibility.Compatibility;

@ReportsCrashes(
        mailTo = "info@mailhost.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.string_acra_toast_message
)

public class YabbApplication extends MultiDexApplication {

    /**
     * Null until setupActivityMonitor registers it, and reset to null after onTerminate
     * unregisters it, so the null test in setupActivityMonitor keeps a second registration from
     * happening.
     */
    public Application.ActivityLifecycleCallbacks mActivityCallbacks;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Needs the base context already attached by the super call, because it loads the
        // secondary dex files through it.
        MultiDex.install(this);
    }

    /**
     * Sets up the notification channel and the upload service used for media uploads
     */
    public final void createMediaUploadService() {
        // Notification channels exist only from API 26, so older versions skip this; the channel
        // name must match the id passed to the upload service below.
        if (VersionUtils.hasO()) {
            NotificationChannelService.createChannel(this,
                    "MediaUpload Service");
        }

        String notificationChannelID = "MediaUpload Service";
        UploadServiceConfig.initialize(this, notificationChannelID, false);
        // The observer is not stored, because construction registers it; GlobalUploadObserver then
        // gets the events of every upload request.
        new GlobalRequestObserver(this, new GlobalUploadObserver());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobSDK.init(getApplicationContext());
        FirebaseApp.initializeApp(this);

        // Crash reporting is set up only when the build is marked debuggable; release builds never
        // call ACRA.init.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0) {
            ACRA.init(this);
        }

        // Registered before any activity starts, so the monitor receives the callbacks of the
        // first activity too.
        setupActivityMonitor();

        createMediaUploadService();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quametro.JABBER_LOGIN");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(globalBroadcastReceiver, filter);

        // With notifyForDescendants false, only notifications for exactly this URI reach
        // newMessageObserver.
        getContentResolver().registerContentObserver(ChatContract.Messages.CONTENT_URI, false, newMessageObserver);

        // Provider I/O, so it runs on its own thread rather than blocking startup on the main
        // thread.
        new Thread(() -> ChatProviderManager.setIncomingMessagesChecked(getContentResolver())).start();

        // Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK.
        if (UiUtils.isLockScreen(this) || Compatibility.isAppIdleMode(this)) {
            final Intent intent = new Intent(this, WakeupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Order: drop Glide's in-memory images, save the vCard cache in the background, mark the
     * manager as going offline, then disconnect the Jabber connection.
     */
    public final void onFinish() {
        com.bumptech.glide.Glide.get(this).clearMemory();
        (new VCardCacheManager.saveVCardTask(this)).execute();

        YabbManager.getInstance().shouldGotoOffline();
        JabberLayer.getInstance().disconnect(null);
    }

    @Override
    public void onLowMemory() {
        onFinish();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(globalBroadcastReceiver);
        onFinish();
        if (mActivityCallbacks != null) {
            unregisterActivityLifecycleCallbacks(mActivityCallbacks);
            mActivityCallbacks = null;
        }
        super.onTerminate();
    }

    public final void setupActivityMonitor() {
        if (mActivityCallbacks != null) {
            return;
        }
        mActivityCallbacks = new ActivityMonitor();
        registerActivityLifecycleCallbacks(mActivityCallbacks);
    }

    /**
     * Credentials are loaded from storage only for a user not yet registered, and login is
     * attempted only with a non-empty id; a JABBER_LOGIN broadcast carrying an error schedules
     * this method again, giving a retry every 2000 ms until one succeeds.
     */
    public void tryLogin() {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }
        if (StringUtils.isNotEmpty(user.getId())) {
            JabberLayer.getInstance().login(this, user.getId(), user.getPass());
        }
    }

    public BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager calls onReceive directly without a pending result, so goAsync
            // can return null here; onPostExecute checks for that before finishing.
            final PendingResult pendingResult = goAsync();
            final Task asyncTask = new Task(pendingResult, intent);
            asyncTask.execute();
        }

        // doInBackground does the sync or roster work off the main thread; onPostExecute, on the
        // main thread, starts location and releases the pending result.
        @SuppressLint("StaticFieldLeak")
        public class Task extends AsyncTask<Void, Void, Void> {

            public final PendingResult pendingResult;
            public final Intent intent;

            public Task(PendingResult pendingResult, Intent intent) {
                this.pendingResult = pendingResult;
                this.intent = intent;
            }

            @Override
            public Void doInBackground(Void... params) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                if ("com.quametro.JABBER_LOGIN".equals(action)) {
                    // A missing extras bundle and a missing "error" extra both count as a
                    // successful login.
                    String errorMessage = extras != null ? extras.getString("error") : null;

                    if (errorMessage == null) { //success login

                        // No new sync while one is running; otherwise a full contact sync when one
                        // is due, else only the roster is loaded.
                        if (!SyncContactsService.syncIsInProgress()) {

                            if (SyncContactsService.isTimeToSync(getApplicationContext())) {
                                SyncContactsService.requestSyncContacts(getApplicationContext());
                            } else {
                                JabberLayer.getInstance().onRosterToArr();
                            }
                        }

                    } else { //error login
                        UtilDisplay.dispatchDelayed(YabbApplication.this::tryLogin, 2000);
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void results) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                String errorMessage = extras != null ? extras.getString("error") : null;

                if (errorMessage == null) { //success login
                    if ("com.quametro.JABBER_LOGIN".equals(action)) {
                        // Location starts only when both coarse and fine location are granted.
                        if (PermissionUtils.hasPermissions(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            LocationService.getInstance().startLocationService(getApplicationContext());
                        }
                    }
                }

                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }
    };

    /*
     Plays the sound and vibration alerts when new incoming messages arrive.
    */
    public ContentObserver newMessageObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            // Changes this observer itself reports are not delivered back to it.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument callback into the two-argument one, so both paths run the
            // same logic.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            if (selfChange) return;

            // The observer's Handler was created on the main thread in onCreate, so this posts the
            // provider queries and alerts to run later on that thread.
            new Handler().post(() -> {
                int totalCount = ChatProviderManager.getAllIncomingMessageCount(getContentResolver());

                // Alerts only when the total changes: with 5 stored and 5 counted nothing happens;
                // with 6 counted, 6 is stored and the alerts run. A change that leaves the count
                // alone plays nothing.
                if (YabbManager.getInstance().incomingMsgCount() == totalCount)
                    return;

                YabbManager.getInstance().setIncomingMsgCount(totalCount);

                int totalCountSound = ChatProviderManager.getAllNewIncomingMessageCount4Sound(getContentResolver());
                int totalCountVibrate = ChatProviderManager.getAllNewIncomingMessageCount4Vibrate(getContentResolver());

                try {
                    // A pending mention overrides the counts: both sound and vibration play with
                    // true, and the flag is cleared so the next message is not treated as a
                    // mention.
                    if (SettingManager.getInstance(getApplicationContext()).isMentioned()) {
                        YabbManager.getSoundManager().playSoundMessageReceived(true);
                        YabbManager.getSoundManager().playVibrateMessageReceived(true);
                        SettingManager.getInstance(getApplicationContext()).setIsMentioned(false);
                    } else {
                        // Sound and vibration have separate counts, so either can play without the
                        // other.
                        if (totalCountSound > 0) {
                            YabbManager.getSoundManager().playSoundMessageReceived(false);
                        }

                        if (totalCountVibrate > 0) {
                            YabbManager.getSoundManager().playVibrateMessageReceived(false);
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                new Thread(() -> ChatProviderManager.setIncomingMessagesChecked(getContentResolver())).start();
            });
        }
    };
}
