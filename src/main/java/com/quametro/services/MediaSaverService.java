/*
 * Runs as an IntentService that, for each intent, reads the required "messageid" extra and the
 * optional "media_name" extra and rebroadcasts them locally as MEDIA_SAVED. On Android O and later
 * it enters the foreground in onCreate, using the notification from NotificationChannelService.
 */
package com.quametro.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.util.NotificationChannelService;
import com.quametro.util.VersionUtils;

public class MediaSaverService extends IntentService {
    public MediaSaverService() {
        super("MediaSaverService");
    }

    /**
     * A missing messageid throws IllegalArgumentException, so no broadcast is sent for that
     * intent.
     */
    public final String getMessageId(Intent intent){
        String mid = intent.getStringExtra("messageid");
        if (mid == null) {
            throw new IllegalArgumentException("'messageid' extra must be set");
        }
        return mid;
    }

    public final void notifyMediaSaved(String messageId, String mediaName) {
        Intent intent = new Intent("com.quametro.MEDIA_SAVED");
        intent.putExtra("messageid", messageId);
        // media_name is left out when null, so receivers find no such extra.
        if (mediaName != null) {
            intent.putExtra("media_name", mediaName);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(VersionUtils.hasO())
            startForeground(
                    NotificationChannelService.getID(),
                    NotificationChannelService.createNotification(this, "MediaSave Service"));
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String messageId = getMessageId(intent);
        String mediaFileName = intent.getStringExtra("media_name");
        notifyMediaSaved(messageId, mediaFileName);
    }
}
