package com.quametro.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.quametro.R;

/**
 * Notification channels (Android O and later) and the notification that a foreground service shows.
 */
public final class NotificationChannelService {

    /** Id of the foreground services' notification. */
    private static final int ID = 1001;

    private NotificationChannelService() {
    }

    public static int getID() {
        return ID;
    }

    /** Creates the channel named channelId (its id is also its name); nothing happens when it exists. */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context, String channelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    /** The quiet notification of a foreground service, on the channel channelId (created if needed). */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification createNotification(Context context, String channelId) {
        createChannel(context, channelId);
        return new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_push_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }
}
