/*
 * Turns File objects into shareable Uris and turns incoming Uris back into filesystem paths.
 * getUriForFile picks a FileProvider content Uri or a plain file Uri. getUriRealPath runs a chain
 * of lookups that mostly end in getImageRealPath, which queries a ContentResolver for the DATA
 * column. Path lookups return an empty string when no step finds a path, and can return null when
 * the cursor holds NULL in that column. The is* helpers test only the Uri scheme or authority, and
 * they steer the chain.
 */
package com.quametro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProvider7 {
    public static boolean isLollipop() {
        return VersionUtils.hasLollipop();
    }

    public static Uri getUriForFile(Context context, File file) {
        if (VersionUtils.hasNougat()) {
            return getUriForFile24(context, file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static Uri getUriForFile24(Context context, File file) {
        Uri fileUri = null;
        try {
            // The authority is the package name plus ".fileprovider", so it must match the
            // provider this app declares; FileProvider throws IllegalArgumentException for a file
            // outside its configured paths, and the catch turns that into a null return.
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return fileUri;
    }

    /**
     * Without isLollipop() the Uri is queried directly with no selection, so document and file
     * Uris get none of the fallbacks in getUriRealPathAboveLollipop.
     */
    public static String getUriRealPath(Context ctx, Uri uri) {
        String ret = "";

        if(isLollipop()) {
            ret = getUriRealPathAboveLollipop(ctx,uri);
        }
        else
        {
            ContentResolver contentResolver = ctx.getContentResolver();
            ret = getImageRealPath(contentResolver, uri, null);
        }

        return ret;
    }

    public static boolean isContentUri(Uri uri) {
        boolean ret = false;
        if(uri!=null) {
            String uriSchema = uri.getScheme();
            if("content".equalsIgnoreCase(uriSchema)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean isFileUri(Uri uri) {
        boolean ret = false;
        if(uri != null) {
            String uriSchema = uri.getScheme();
            if("file".equalsIgnoreCase(uriSchema)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean isExternalStoreDoc(String uriAuthority) {
        boolean ret = false;

        if("com.android.externalstorage.documents".equals(uriAuthority)) {
            ret = true;
        }
        return ret;
    }

    public static boolean isMediaDoc(String uriAuthority) {
        boolean ret = false;

        if("com.android.providers.media.documents".equals(uriAuthority)) {
            ret = true;
        }

        return ret;
    }

    public static boolean isDownloadDoc(String uriAuthority) {
        boolean ret = false;

        if("com.android.providers.downloads.documents".equals(uriAuthority)) {
            ret = true;
        }

        return ret;
    }

    public static boolean isGooglePhotoDoc(String uriAuthority) {
        boolean ret = false;

        if("com.google.android.apps.photos.content".equals(uriAuthority)) {
            ret = true;
        }

        return ret;
    }

    /**
     * False for null input and whenever isLollipop() is false, which keeps the DocumentsContract
     * call out of that case.
     */
    public static boolean isDocumentUri(Context ctx, Uri uri) {
        boolean ret = false;
        if(ctx != null && uri != null) {
            if(isLollipop()) {
                ret = DocumentsContract.isDocumentUri(ctx, uri);
            }
        }
        return ret;
    }

    /**
     * Tries each reading in order and returns on the first non-empty result: content query, file
     * path, then the document-provider branches. A content Uri whose query yields nothing still
     * falls through, so a document Uri can reach the later branches.
     */
    public static String getUriRealPathAboveLollipop(Context ctx, Uri uri) {
        String ret = "";

        if(ctx != null && uri != null) {
            if(isContentUri(uri)) {
                // For this authority the last path segment is taken as the path itself, with no
                // query.
                if(isGooglePhotoDoc(uri.getAuthority())) {
                    ret = uri.getLastPathSegment();
                }else {
                    ContentResolver contentResolver = ctx.getContentResolver();
                    ret = getImageRealPath(contentResolver, uri, null);
                }

                if(!TextUtils.isEmpty(ret)) {
                    return ret;
                }
            }

            if(isFileUri(uri)) {
                ret = uri.getPath();

                if(!TextUtils.isEmpty(ret)) return ret;
            }

            // docId stays null when VersionUtils.hasLollipop() is false, and each branch below
            // then does nothing.
            if(isDocumentUri(ctx, uri)) {
                String docId = null;
                if(VersionUtils.hasLollipop()) {
                    docId = DocumentsContract.getDocumentId(uri);
                }
                String uriAuthority = uri.getAuthority();

                if(docId!=null && isMediaDoc(uriAuthority)) {
                    // A media document id has the form type:id; for example "video:42" selects the
                    // video table and queries it with _id = 42. An id with more or fewer than one
                    // colon is skipped.
                    String idArr[] = docId.split(":");
                    if(idArr.length == 2) {
                        String docType = idArr[0];
                        String realDocId = idArr[1];

                        // Types other than image, video or audio keep the images table as the
                        // default.
                        Uri mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        if("image".equals(docType)) {
                            mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }else if("video".equals(docType)) {
                            mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        }else if("audio".equals(docType)) {
                            mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        String selection = "_id = ?";
                        ret = getImageRealPath(ctx.getContentResolver(), mediaContentUri, selection, new String[]{realDocId});
                    }

                    if(!TextUtils.isEmpty(ret)) return ret;
                }

                if(docId!=null && isDownloadDoc(uriAuthority)) {
                    // Long.valueOf requires a numeric document id; any other id is skipped here.
                    try {
                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        ret = getImageRealPath(ctx.getContentResolver(), downloadUri, null);
                    } catch (NumberFormatException e) {
                        ret = "";
                    }

                    if(!TextUtils.isEmpty(ret)) return ret;
                }

                if(docId!=null && isExternalStoreDoc(uriAuthority)) {
                    String idArr[] = docId.split(":");
                    // For example "primary:DCIM/a.jpg" becomes the external storage directory plus
                    // "/DCIM/a.jpg"; ids on any other volume stay unresolved.
                    if(idArr.length == 2) {
                        String docType = idArr[0];
                        String realDocId = idArr[1];

                        if("primary".equalsIgnoreCase(docType)) {
                            ret = Environment.getExternalStorageDirectory() + "/" + realDocId;
                        }
                    }

                    if(!TextUtils.isEmpty(ret)) return ret;
                }
            }
        }
        return ret;
    }


    public static String getImageRealPath(ContentResolver contentResolver, Uri uri, String whereClause) {
        return getImageRealPath(contentResolver, uri, whereClause, null);
    }

    private static String getImageRealPath(ContentResolver contentResolver, Uri uri, String whereClause, String[] whereArgs) {
        String ret = "";

        // Returns an empty string when the cursor is null or has no rows, reads only the first
        // row, and closes the cursor whenever it is non-null.
        Cursor cursor = contentResolver.query(uri, null, whereClause, whereArgs, null);
        if(cursor != null) {
            boolean moveToFirst = cursor.moveToFirst();
            if(moveToFirst) {

                Uri realUri = uri;
                if(realUri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI ||
                        realUri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                {

                }else if(realUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {

                }

                // getColumnIndex gives -1 when the DATA column is absent; the read that follows
                // may then throw, and the catch turns any RuntimeException into an empty string.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                try {
                    ret = cursor.getString(columnIndex);
                }catch (RuntimeException re) {
                    ret = "";
                }
            }
            cursor.close();
        }
        return ret;
    }
}
