/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. For a data message it may first
 * wake the Linphone core on the UI thread when the push is a call. It then copies every data entry
 * and the collapse key into an intent for FcmNotificationService. When the token is refreshed, it
 * is passed on only if an account and saved credentials exist.
 */
package com.quametro.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quametro.api.LocalAccountManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.util.VersionUtils;

import java.util.Map;

import org.linphone.LinphoneContext;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.core.Core;

/**
 * Receives FCM messages and forwards their data payload to FcmNotificationService.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    public static String TAG = "FcmMessagingService";

    /**
     * Runs for call pushes. If no Linphone context exists it creates and starts one; otherwise it
     * asks the existing core to refresh its registration, doing nothing if the manager or core is
     * null.
     */
    public Runnable mPushReceivedRunnable = () -> {
        if (!LinphoneContext.isReady()) {
            Log.i(TAG, "[Push Notification] Starting context");
            new LinphoneContext(getApplicationContext());
            LinphoneContext.instance().start(true);
        } else {
            Log.i(TAG, "[Push Notification] Notifying Core");
            if (LinphoneManager.getInstance() != null) {
                Core lc = LinphoneManager.getCore();
                if (lc != null) {
                    lc.ensureRegistered();
                }
            }
        }
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Initialised on every incoming message, before the payload is examined.
        YabbManager.getInstance().init(this);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            String callKey = remoteMessage.getCollapseKey();
            // Only a collapse key exactly equal to "call" triggers the wake-up; isEmpty guards the
            // equals call against a null key.
            if (!TextUtils.isEmpty(callKey) && callKey.equals("call")) {
                LinphoneUtils.dispatchOnUIThread(mPushReceivedRunnable);
            }
            Intent intent = new Intent();
            Map<String, String> dataObj = remoteMessage.getData();
            for (String key : dataObj.keySet()) {
                intent.putExtra(key, dataObj.get(key));
            }
            // Set after the data loop, so a data entry named "collapse_key" is overwritten by the
            // real collapse key.
            intent.putExtra("collapse_key", remoteMessage.getCollapseKey());
            Intent fcmIntent = new Intent(this, FcmNotificationService.class);
            fcmIntent.putExtras(intent);
            // From Android O on, the service is started with startForegroundService instead of
            // startService.
            if (VersionUtils.hasO()) {
                this.startForegroundService(fcmIntent);
            } else {
                this.startService(fcmIntent);
            }
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
        }
    }

    /**
     * Method onNewToken() is overriden to react on new registration token
     */
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "[Push Notification] Refreshed token: " + token);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The empty-string defaults make missing credentials fail the isEmpty checks below, so no
        // registration call is made.
        String phone = prefs.getString("phone", "");
        String pass = prefs.getString("pass", "");

        if (LocalAccountManager.getExistingAccount(this) != null &&
                !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pass)) {
            InteractorServiceHelper helper = new InteractorServiceHelper(this);
            helper.droidreg(token);
        }
    }
}
