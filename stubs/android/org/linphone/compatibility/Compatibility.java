// Small replacement for the linphone-android app's Compatibility (not served): API-level differences for
// lock-screen windows, overlays, idle mode and notifications.
package org.linphone.compatibility;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

public class Compatibility {
    private static final String CHANNEL_ID = "Notifications";

    public static void setShowWhenLocked(Activity activity, boolean enable) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(enable);
        } else if (enable) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    public static void setTurnScreenOn(Activity activity, boolean enable) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setTurnScreenOn(enable);
        } else if (enable) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Whether the system has put the app on standby. */
    public static boolean isAppIdleMode(Context context) {
        if (Build.VERSION.SDK_INT < 23) return false;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        return usm != null && usm.isAppInactive(context.getPackageName());
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static Notification createMissedCallNotification(Context context, String title, String text, PendingIntent intent, int count) {
        return builder(context, title, text, intent, count)
                .setSmallIcon(android.R.drawable.stat_notify_missed_call)
                .setAutoCancel(true)
                .build();
    }

    public static Notification createSimpleNotification(Context context, String title, String text, int smallIcon, int iconLevel,
            Bitmap largeIcon, PendingIntent intent, boolean autoCancel, int priority, int count) {
        return builder(context, title, text, intent, count)
                .setSmallIcon(smallIcon, iconLevel)
                .setLargeIcon(largeIcon)
                .setAutoCancel(autoCancel)
                .setPriority(priority)
                .build();
    }

    private static NotificationCompat.Builder builder(Context context, String title, String text, PendingIntent intent, int count) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setNumber(count);
    }
}
