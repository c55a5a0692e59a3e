/*
 * Saves the media of a Post to the device gallery on a background thread and reports a boolean
 * result to a listener on the UI thread. doInBackground picks a path by postRefType: 1 saves
 * webImage as a photo, 2 saves videoUrl as a video, and any other value saves either the single
 * postImagePath or every entry of postGroupData. Each path first downloads into a yabb_download
 * folder on external storage, then hands the file or decoded bitmap to SaveUtils, and success
 * means the returned URI string is non-empty. The listener must be set before execute, since
 * onPostExecute calls it without a null check.
 */
package com.quametro.loaders;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.quametro.connect.Post;
import com.quametro.util.PermissionUtils;
import com.quametro.util.SaveUtils;
import com.quametro.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    public Context mContext;
    public Post mPost;
    public OnSaveFinishedListener mListener;

    public DownloadTask(Context context, Post post) {
        this.mContext = context;
        this.mPost = post;
    }

    public void setOnSaveFinishedListener(OnSaveFinishedListener listener) {
        mListener = listener;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        // mkdir creates only this last folder, and its result is not checked before files are
        // written into it.
        File folder = new File(extStorageDirectory + "/yabb_download");
        if (!folder.exists()) {
            folder.mkdir();
        }
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Without both storage permissions the task ends here with false, before anything is
        // downloaded.
        if (!PermissionUtils.hasPermissions(mContext, perms)) {
            return false;
        }
        Bitmap download;
        if (mPost.postRefType == 1) {
            String postImagePath = mPost.webImage;
            // The name is the post ID plus the current time in milliseconds, with no extension;
            // post 42 at 1000 ms gives "42_1000", so repeated saves of one post get distinct
            // files.
            String fileName = mPost.postID + "_" + System.currentTimeMillis();
            File file = new File(folder, fileName);
            SaveUtils.downloadFile(postImagePath, file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel and no alpha, half the memory of the default
            // ARGB_8888 decode.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            download = BitmapFactory.decodeFile(file.getPath(), options);
            try {
                // The gallery save returns a URI string, and only a non-empty one counts as
                // success.
                return StringUtils.isNotEmpty(SaveUtils.savePhotoToGallery(mContext.getContentResolver(), download,
                        fileName, ""));
            } catch (IOException e) {
                // After an IOException control falls through to the final return false.
                e.printStackTrace();
            }
        } else if (mPost.postRefType == 2) {
            String postVideoUrl = mPost.videoUrl;
            String fileName = mPost.postID + "_" + System.currentTimeMillis();
            File file = new File(folder, fileName);
            SaveUtils.downloadFile(postVideoUrl, file);
            // The video file goes to the gallery as downloaded, without decoding.
            return StringUtils.isNotEmpty(SaveUtils.saveVideoToGallery(mContext.getContentResolver(), file, fileName));
        } else {
            if (mPost.postGroupData.size() == 0) {
                String postImagePath = mPost.postImagePath;
                String fileName = mPost.postID + "_" + System.currentTimeMillis();
                File file = new File(folder, fileName);
                SaveUtils.downloadFile(postImagePath, file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                download = BitmapFactory.decodeFile(file.getPath(), options);
                try {
                    String saveUri = SaveUtils.savePhotoToGallery(mContext.getContentResolver(), download, fileName, "");

                    // The temporary download is removed only when the gallery save returned
                    // without throwing.
                    file.delete();

                    return StringUtils.isNotEmpty(saveUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // i counts successful saves; a failed item is logged and the loop moves on to the
                // next one.
                int i = 0;
                for (Post groupPost : mPost.postGroupData) {
                    String postImagePath = groupPost.postImagePath;
                    String fileName = groupPost.postID + "_" + System.currentTimeMillis();
                    File file = new File(folder, fileName);
                    SaveUtils.downloadFile(postImagePath, file);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    download = BitmapFactory.decodeFile(file.getPath(), options);
                    try {
                        if (StringUtils.isNotEmpty(SaveUtils.savePhotoToGallery(mContext.getContentResolver(),
                                download, fileName, ""))) {
                            i++;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Success needs every group item saved: three items with two saved gives false.
                return i == mPost.postGroupData.size();
            }
        }
        // Reached only after an IOException in one of the single-photo branches.
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        mListener.onFinished(result);
    }

    public interface OnSaveFinishedListener {
        public void onFinished(boolean isSuccess);
    }
}
