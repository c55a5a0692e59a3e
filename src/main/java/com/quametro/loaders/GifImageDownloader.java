/*
 * Fetches a GIF from mGifUrl with an asynchronous HTTP client and stores it in the app's private
 * files directory as GIF_LIVE/<id>.gif, reporting progress, success and failure through
 * GifImageDownloadListener. downloadGifAnimateImage is the only entry point, and its response
 * handler passes the ID and comment given to the constructor back to the listener. A cached file
 * that decodes as a GIF takes priority over the freshly downloaded bytes.
 */
package com.quametro.loaders;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class GifImageDownloader {
    public String mGifUrl, mGifComment;
    public Context mContext;
    public String mGifID;

    public GifImageDownloader(Context context, String gifurl, String gifID, String gifComment) {
        mContext = context;
        mGifUrl = gifurl;
        mGifID = gifID;
        mGifComment = gifComment;
    }

    public void downloadGifAnimateImage(final GifImageDownloadListener listener) {
        // With a null ID nothing is requested and the listener is never called.
        if (mGifID == null) {
            return;
        }
        String imageUrl = mGifUrl;
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is given in milliseconds, so 60000 is one minute.
        client.setTimeout(60000);
        client.get(mContext, imageUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (listener != null) {
                    listener.onProgress(mGifID, bytesWritten, totalSize);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String filePath = mContext.getFilesDir().getAbsolutePath();
                File dStorDir = new File(filePath + "/GIF_LIVE");
                if (!dStorDir.exists()) {
                    // mkdirs also creates any missing parent directories.
                    dStorDir.mkdirs();
                }
                // An ID of "abc" maps to GIF_LIVE/abc.gif, so one ID always reuses the same file.
                File gifFile = new File(dStorDir.getAbsolutePath(), String.format("%s.gif", mGifID));
                if (gifFile.exists()) {
                    // A cached file that cannot be decoded is replaced by the downloaded data
                    try {
                        // The GifDrawable is built only to prove the cached file decodes; it is
                        // discarded, and the new bytes are not written.
                        new GifDrawable(gifFile);
                        if (listener != null) {
                            listener.onLoadSuccess(mGifID, mGifComment);
                        }
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        gifFile.delete();
                    }
                }
                // When this write throws, the partial file is removed and onLoadFailed is called.
                try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(gifFile))) {
                    bos.write(bytes);
                    bos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    gifFile.delete();
                    if (listener != null) {
                        listener.onLoadFailed(mGifID);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onLoadSuccess(mGifID, mGifComment);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Only the ID reaches the listener; the status code and the throwable are dropped.
                if (listener != null) {
                    listener.onLoadFailed(mGifID);
                }
            }
        });
    }

    public interface GifImageDownloadListener {
        public void onLoadSuccess(String gifID, String gifComment);

        public void onLoadFailed(String gifID);

        public void onProgress(String gifID, long byteWrite, long totalSize);
    }
}
