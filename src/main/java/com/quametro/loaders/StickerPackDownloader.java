/*
 * Downloads a sticker pack's zip archive, saves it in the cache directory and unpacks it into a
 * per-pack folder under STICKERPACK_LIVE, reporting progress, success or failure to a listener. A
 * pack with a password gets a Basic Authorization header built from the pack id, the user id and
 * the password. The success handler first checks that both the zip path and the extract folder
 * stay inside their base directories. It then writes the zip, empties the old pack folder and runs
 * Decompress before it reports success.
 */
package com.quametro.loaders;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.domain.StickerPack;
import com.quametro.util.Base64Utils;
import com.quametro.util.Decompress;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class StickerPackDownloader {

    public interface StickerPackDownloadListener {

        public void onLoadProgress(long progress);

        public void onLoadSuccess(StickerPack stickerPack);

        public void onLoadFailed(StickerPack stickerPack);
    }

    public Context mContext;

    public StickerPack mStickerPack;

    /**
     * stickerPack must not be null, because downloadStickerPack reads its packId and password
     * without a check.
     */
    public StickerPackDownloader(Context context, StickerPack stickerPack){
        mContext = context;
        mStickerPack = stickerPack;
    }

    public void downloadStickerPack(final StickerPackDownloadListener listener){

        // Example: pack id 12 gives "<sticker_url>/12/pack.zip".
        String imageUrl = String.format("%s/%s/pack.zip",  mContext.getString(R.string.sticker_url), mStickerPack.packId);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60000);

        // A null or empty password sends the request with no Authorization header.
        if(mStickerPack.password != null && mStickerPack.password.length() > 0){
            User user = User.get();
            // When the user is not registered, the user is loaded through UserManager before its
            // id is read.
            if(!user.isRegistered()) {
                UserManager.load(mContext, user);
            }
            // Credentials take the form "packId@userId:password". For example, pack 12, user 5 and
            // password "pw" give "12@5:pw", which is Base64-encoded after "Basic ".
            String auth = mStickerPack.packId + "@" + user.getId();
            auth += ":" + mStickerPack.password;
            try {
                client.addHeader("Authorization","Basic "+Base64Utils.encode(auth.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        client.get(mContext, imageUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onProgress(long current, long total) {
                //Load progress
                long progress =current * 100 / total;
                if (listener != null) {
                    listener.onLoadProgress(progress);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {

                    //for zip
                    final String zipFile = String.valueOf(mContext.getCacheDir()) + String.format("/%s.zip", mStickerPack.packId);
                    final File file = new File(zipFile);
                    String saveDirPath =  mContext.getFilesDir().getAbsolutePath()+String.format("/STICKERPACK_LIVE/%s/",mStickerPack.packId);
                    File saveDirPathFolder = new File(saveDirPath);
                    // A pack id containing ".." or separators that would leave either base
                    // directory reports failure before any file is written.
                    if (!isInside(mContext.getCacheDir(), file)
                            || !isInside(new File(mContext.getFilesDir(), "STICKERPACK_LIVE"), saveDirPathFolder)) {
                        if (listener != null) {
                            listener.onLoadFailed(mStickerPack);
                        }
                        return;
                    }
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        outputStream.write(binaryData);
                        // Close the stream so data is pushed through to disk
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        // Thrown by outputStream when write()/flush()/close() fails
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onLoadFailed(mStickerPack);
                        }
                        return;
                    } finally {
                        // A close error here is ignored; a failed write or close in the try block
                        // has already reported failure.
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }

                    //for decompress
                    if (saveDirPathFolder.isDirectory())
                    {
                        // Only the folder's direct entries are deleted. File.delete does not
                        // remove a non-empty subdirectory.
                        String[] children = saveDirPathFolder.list();
                        for (String child : children) {
                            new File(saveDirPathFolder, child).delete();
                        }
                    }

                    // mkdirs also creates STICKERPACK_LIVE when it is missing.
                    saveDirPathFolder.mkdirs();

                    Decompress decompress = new Decompress(mContext, file, saveDirPath);
                    // Success is reported once unzip returns; no result from it is read here.
                    decompress.unzip();


                } catch (FileNotFoundException e) {
                    // Reached when the zip file in the cache cannot be opened for writing.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onLoadFailed(mStickerPack);
                    }
                    return;
                }

                if (listener != null) {
                    listener.onLoadSuccess(mStickerPack);
                }
            }

            @Override
            public void onFailure(int statusCode,Header[] headers, byte[] errorResponse,Throwable e)
            {
                if (listener != null) {
                    listener.onLoadFailed(mStickerPack);
                }
            }

        });


    }

    /**
     * Appending the separator stops a sibling folder whose name shares the prefix from matching,
     * and makes the base itself count as outside. An IOException counts as outside.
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
