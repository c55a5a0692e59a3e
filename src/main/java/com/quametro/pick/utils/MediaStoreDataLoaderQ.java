package com.quametro.pick.utils;

import android.content.Context;
import android.net.Uri;

/**
 * MediaStoreDataLoader for Android 10 and later, where apps get no file paths: each row is its
 * content URI (the collection's URI with the row id).
 */
public class MediaStoreDataLoaderQ extends MediaStoreDataLoader {

    public MediaStoreDataLoaderQ(Context context, boolean isVideo, String bucketName) {
        super(context, isVideo, bucketName);
    }

    @Override
    protected Uri rowUri(Uri contentUri, long id, String path) {
        return Uri.withAppendedPath(contentUri, Long.toString(id));
    }
}
