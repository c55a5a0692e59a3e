/*
 * Queries MediaStore's external image or video collection on the loader's background thread and
 * turns each cursor row into a MediaStoreData. The last delivered list is cached, so a restart
 * hands it back at once and queries again only when content changed or nothing is cached.
 * Subclasses change only how a row's Uri is built, by overriding rowUri.
 */
package com.quametro.pick.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.AsyncTaskLoader;

import com.quametro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the images (or videos) of MediaStore, newest first, optionally only those of one bucket
 * (album). The bucket named by R.string.string_all, or none, means every bucket. Rows point at
 * their files (file URIs from the DATA column).
 */
public class MediaStoreDataLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    protected final boolean isVideo;
    protected final String bucketName;
    private List<MediaStoreData> cached;

    public MediaStoreDataLoader(Context context, boolean isVideo, String bucketName) {
        super(context);
        this.isVideo = isVideo;
        this.bucketName = bucketName;
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        Uri contentUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Images carry an orientation, videos a duration: column 5 is the one that applies.
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                isVideo ? MediaStore.Video.VideoColumns.DURATION : MediaStore.Images.ImageColumns.ORIENTATION
        };
        String selection = null;
        String[] selectionArgs = null;
        // A null bucket, or the localized "all" string, leaves the selection null, so every row
        // matches. Otherwise the bucket name goes in as a bound argument and is not spliced into
        // the SQL.
        if (bucketName != null && !bucketName.equals(getContext().getString(R.string.string_all))) {
            selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
            selectionArgs = new String[]{bucketName};
        }
        List<MediaStoreData> result = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        // The query may return null. In that case the caller gets an empty list rather than null.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Indexes follow the projection: 0 id, 1 path, 2 MIME type, 3 date, 4 size, 5
                // orientation or duration. For a video the orientation is set to 0, and for an
                // image the duration is set to 0.
                result.add(new MediaStoreData(id, rowUri(contentUri, id, cursor.getString(1)), cursor.getString(2),
                        cursor.getLong(3), isVideo ? 0 : cursor.getInt(5),
                        cursor.getLong(4), isVideo ? cursor.getLong(5) : 0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The Uri a row is shown and picked by. */
    protected Uri rowUri(Uri contentUri, long id, String path) {
        return path != null ? Uri.fromFile(new File(path)) : Uri.withAppendedPath(contentUri, Long.toString(id));
    }

    @Override
    public void deliverResult(List<MediaStoreData> data) {
        // The list is cached even while the loader is stopped, so the next onStartLoading can
        // deliver it without querying again.
        cached = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cached != null) {
            deliverResult(cached);
        }
        // On the first start the cache is null, so a load runs. On a later start after a content
        // change, the cached list is delivered first and then a fresh load follows.
        if (takeContentChanged() || cached == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the cache makes the next start query MediaStore again.
        cached = null;
    }
}
