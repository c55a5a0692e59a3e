// Stand-in for gotev android-upload-service 4.x (not served): a small working replacement that really posts the multipart request and tells the observers.
package net.gotev.uploadservice;

import android.app.Application;

public final class UploadServiceConfig {
    private static String defaultNotificationChannel;

    private UploadServiceConfig() { }

    public static void initialize(Application context, String notificationChannel, boolean debug) {
        defaultNotificationChannel = notificationChannel;
    }
}
