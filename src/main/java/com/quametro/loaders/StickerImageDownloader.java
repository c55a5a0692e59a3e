/*
 * Downloads one sticker's animated GIF over HTTP and stores it in a per-pack folder under the
 * app's private STICKERPACK_LIVE directory, reporting the outcome through a listener. The
 * constructor looks up the sticker by key through StickerManager. downloadStickerAnimateImage
 * builds the URL from the pack and sticker ids. The async success handler checks that the target
 * path stays inside STICKERPACK_LIVE before it writes. A file already on disk counts as success
 * and is not rewritten.
 */
package com.quametro.loaders;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.manager.StickerManager;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StickerImageDownloader {

    public interface StickerImageDownloadListener {
        public void onLoadSuccess(Sticker sticker);
        public void onLoadFailed(Sticker sticker);
    }

    public Context mContext;

    public Sticker mSticker;


    public StickerImageDownloader(Context context, String key){
        mContext = context;
        // mSticker stays null when the key matches no sticker, and downloads then do nothing.
        mSticker = StickerManager.getInstance(mContext).getStickerFromKey(key);
    }


    public void downloadStickerAnimateImage(final StickerImageDownloadListener listener) {
        // With no sticker the method returns without calling the listener, so the caller gets no
        // callback at all.
        if(mSticker == null) {
            return;
        }

        // Example: pack id 7 and sticker id 3 give "<sticker_url>/7/7_3.gif"; the saved file uses
        // the same "7_3.gif" name.
        String imageUrl = String.format("%s/%s/%s_%s.gif",  mContext.getString(R.string.sticker_url), mSticker.stickerPackId, mSticker.stickerPackId, mSticker.stickerId);
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout is in milliseconds, so 60000 is one minute.
        client.setTimeout(60000);

        client.get(mContext, imageUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {

                    String saveDirPath =  mContext.getFilesDir().getAbsolutePath()+String.format("/STICKERPACK_LIVE/%s/",mSticker.stickerPackId);

                    File saveDirPathFolder = new File(saveDirPath);
                    final File file = new File(saveDirPathFolder.getAbsolutePath(), String.format("%s_%s.gif",mSticker.stickerPackId,mSticker.stickerId));

                    // Canonical paths resolve ".." and separators inside the ids, so an id that
                    // would leave the pack folder reports failure before anything is written.
                    if (!isInside(new File(mContext.getFilesDir(), "STICKERPACK_LIVE"), saveDirPathFolder)
                            || !isInside(saveDirPathFolder, file)) {
                        if (listener != null) {
                            listener.onLoadFailed(mSticker);
                        }
                        return;
                    }

                    // mkdir creates only the last level, so without an existing STICKERPACK_LIVE
                    // folder the FileOutputStream below throws FileNotFoundException and failure
                    // is reported.
                    saveDirPathFolder.mkdir();

                    // An existing file is taken as complete, and the bytes just downloaded are
                    // discarded.
                    if (file.exists()) {
                        if (listener != null) {
                            listener.onLoadSuccess(mSticker);
                        }
                        return;
                    }

                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));

                    try {
                        outputStream.write(binaryData);

                        // Close the stream so data is pushed through to disk
                        outputStream.flush();
                    } catch (IOException e) {
                        // A partial file would count as done on the next download.
                        file.delete();
                        throw e;
                    } finally {
                        // Closing in finally also runs after a failed write; a close error goes to
                        // the outer IOException handler as well.
                        outputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onLoadFailed(mSticker);
                    }
                    return;
                } catch (IOException e) {
                    // Thrown by outputStream when write()/flush()/close() fails
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onLoadFailed(mSticker);
                    }
                    return;
                }

                if (listener != null) {
                    listener.onLoadSuccess(mSticker);
                }
            }

            @Override
            public void onFailure(int statusCode,Header[] headers, byte[] errorResponse,Throwable e)
            {
                if (listener != null) {
                    listener.onLoadFailed(mSticker);
                }
            }

        });


    }

    /**
     * Appending the separator stops a sibling such as "STICKERPACK_LIVE2" from matching by prefix,
     * and makes the base path itself count as outside. An IOException while resolving either path
     * is treated as outside.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


}
