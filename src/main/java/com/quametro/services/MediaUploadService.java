/*
 * Takes an upload request carried in an Intent and turns each selected photo, video or file into
 * stored content, a broadcast to the target chats through JabberLayer, and one local outgoing row
 * per returned message id. Photos, then videos, then files are checked, and only the first list
 * present is handled, because the photo and video branches return when done. Each photo or video
 * gets a random UUID under which MediaStorage keeps the content and a thumbnail, and the id
 * MediaStorage hands back is what gets broadcast and recorded. With whisper mode on, each photo or
 * video row also gets a TimeBombManager timeout.
 */
package com.quametro.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quametro.MediaStorage;
import com.quametro.api.data.OutgoingFile;
import com.quametro.api.data.OutgoingMedia;
import com.quametro.jabber.JabberLayer;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.util.BitmapUtils;
import com.quametro.util.NotificationChannelService;
import com.quametro.util.VersionUtils;

import java.io.File;
import java.util.UUID;

/**
 * IntentService hands intents to onHandleIntent one at a time on a worker thread, so uploads from
 * separate intents do not run at the same time.
 */
public class MediaUploadService extends IntentService {

    public MediaUploadService() {
        super(MediaUploadService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (VersionUtils.hasO()) {
            Notification notification = NotificationChannelService.createNotification(this,
                    "MediaUpload Service");
            startForeground(NotificationChannelService.getID(), notification);
        }
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        boolean isWhisper = workIntent.getBooleanExtra("whisper_mode_enabled", false);
        int whisperTimeout = workIntent.getIntExtra("whisper_mode_timeout", 0);
        // A single 'chatid' wins over 'chat-id-array' when both are set; either way the chats end
        // up in one array, so every broadcast goes to all of them at once.
        String chatIds[];
        if (workIntent.hasExtra("chatid")) {
            chatIds = new String[1];
            chatIds[0] = workIntent.getStringExtra("chatid");
        } else if (workIntent.hasExtra("chat-id-array")) {
            chatIds = workIntent.getStringArrayExtra("chat-id-array");
        } else {
            throw new IllegalArgumentException("'chatid' or 'chat-id-array' extra must be set");
        }

        // Timeout is -1 when absent and is passed unchanged to every broadcast and row.
        int timeout = workIntent.getIntExtra("timeout", -1);
        String comment = workIntent.getStringExtra("comment");
        String originalName = workIntent.getStringExtra("fileName");
        String newName = workIntent.getStringExtra("newName");
        ContentResolver cr = getContentResolver();
        int imageResolution;
        String[] imagesPathes = workIntent.getStringArrayExtra("selected_photos");
        if (imagesPathes != null) {
            for (String imageFilePath : imagesPathes) {
                // The resolution preference is re-read for each image and defaults to 800; -1
                // decodes at full size, and any other value is passed as both the required width
                // and height of the sampled decode.
                imageResolution =
                        PreferenceManager.getDefaultSharedPreferences(this).getInt("image_resolution", 800);
                Bitmap image;
                if (imageResolution != -1) {
                    image = BitmapUtils.decodeSampledBitmapFromFile(imageFilePath, imageResolution, imageResolution);
                    if (image == null)
                        continue;
                } else {
                    image = BitmapFactory.decodeFile(imageFilePath);
                    if (image == null)
                        continue;
                }
                // The thumbnail is decoded separately with 256 as both sizes, and its width and
                // height are what each row stores.
                Bitmap thumbnail = BitmapUtils.decodeSampledBitmapFromFile(imageFilePath, 256, 256);
                if (thumbnail == null)
                    continue;
                // With 'is_taken' set, the source file is deleted, but only after both decodes
                // have succeeded, so an image that is skipped keeps its file.
                if (workIntent.getStringExtra("is_taken") != null) {
                    File file = new File(imageFilePath);
                    file.delete();
                }
                // The thumbnail key is the content UUID plus '-thumb', so the two keys differ only
                // by that suffix.
                String guid = UUID.randomUUID().toString();
                String thumbId = guid + "-thumb";
                MediaStorage.getInstance().putBitmap(thumbId, thumbnail);
                String contentId = MediaStorage.getInstance().putBitmap(guid, image);
                // Only the full-size result is checked; when it is null, nothing is broadcast or
                // recorded for this image.
                if (contentId == null) {
                    continue;
                }
                // media type 1: image
                String[] ids =
                        JabberLayer.getInstance().broadcastMedia(contentId, comment, thumbId, chatIds, timeout,
                                1);
                // Each returned id is paired with the chat at the same index in chatIds.
                for (int i = 0; i < ids.length; i++) {
                    String id = ids[i];
                    OutgoingMedia media =
                            new OutgoingMedia(chatIds[i], 1,
                                    id, thumbId, comment, timeout, thumbnail.getWidth(),
                                    thumbnail.getHeight());
                    media.mediaName = contentId;
                    ChatProviderManager.addOutgoingMedia(cr, media);
                    if (isWhisper) {
                        TimeBombManager.getInstance(getApplicationContext())
                                .setMessageTimeout(media.key, whisperTimeout, this);
                    }
                }
            }
            return;
        }
        String[] videosPathes = workIntent.getStringArrayExtra("selected_videos");
        if (videosPathes != null) {
            for (String videoPath : videosPathes) {
                // The video thumbnail is read from the file at MINI_KIND size; when it is null,
                // the video is skipped.
                final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
                        MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumbnail == null)
                    continue;
                String guid = UUID.randomUUID().toString();
                String thumbId = guid + "-thumb";
                MediaStorage.getInstance().putBitmap(thumbId, thumbnail);
                String contentId = MediaStorage.getInstance().putMedia(guid, videoPath);
                if (contentId == null) {
                    continue;
                }
                // The size is read once from the stored copy and shared by every chat row.
                final long fileSize =
                        MediaStorage.getInstance().getFileSize(contentId);
                // media type 2: video
                String[] ids =
                        JabberLayer.getInstance().broadcastMedia(contentId, comment, thumbId, chatIds, timeout,
                                2);
                for (int i = 0; i < ids.length; i++) {
                    String id = ids[i];
                    OutgoingMedia media =
                            new OutgoingMedia(chatIds[i], 2,
                                    id, thumbId, comment, timeout, thumbnail.getWidth(),
                                    thumbnail.getHeight());
                    media.mediaName = contentId;
                    media.mediaSize = fileSize;
                    ChatProviderManager.addOutgoingMedia(cr, media);
                    if (isWhisper) {
                        TimeBombManager.getInstance(getApplicationContext())
                                .setMessageTimeout(media.key, whisperTimeout, this);
                    }
                }
            }
            return;
        }
        String[] filesPathes = workIntent.getStringArrayExtra("selected_files");
        // This branch needs the list and both names non-empty; the paths in the list are never
        // read, and newName serves as the storage key and the broadcast content id, with no
        // thumbnail.
        if (filesPathes != null && !TextUtils.isEmpty(originalName) &&
                !TextUtils.isEmpty(newName)) {
            final long fileSize =
                    MediaStorage.getInstance().getFileSize(newName);
            // media type 12: generic file
            String[] ids = JabberLayer
                    .getInstance().broadcastMedia(newName, comment, null, chatIds, timeout,
                            12);
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                // The stored name joins both names with a comma, e.g. 'photo.png' and 'a1b2.png'
                // become 'photo.png,a1b2.png'.
                OutgoingFile file =
                        new OutgoingFile(chatIds[i], id, String.format("%s,%s",
                                originalName, newName), "", comment, fileSize);
                ChatProviderManager.addOutgoingFile(cr, file);
            }
        }
    }
}
