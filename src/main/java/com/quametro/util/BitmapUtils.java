package com.quametro.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.quametro.MediaStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding bitmaps at a reduced size, JPEG compression and simple resizing.
 */
public final class BitmapUtils {

    /** JPEG quality when the caller gives none. */
    private static final int DEFAULT_QUALITY = 90;

    private BitmapUtils() {
    }

    /** Largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The image file decoded at about reqWidth x reqHeight or a little larger; null if it can't be read. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The encoded image decoded at about reqWidth x reqHeight or a little larger; null if it can't be read. */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Base64 of an encoded image to a bitmap; null if it can't be decoded. */
    public static Bitmap fromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** JPEG bytes of the bitmap; null for a null bitmap or when compression fails. */
    public static byte[] compress(Bitmap bitmap) {
        return compress(bitmap, DEFAULT_QUALITY);
    }

    /** JPEG bytes of the bitmap at the given quality (0-100); null for a null bitmap or when compression fails. */
    public static byte[] compress(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * A size x size square from the middle of the bitmap, scaled so that its shorter side is size.
     * With recycle the source bitmap is recycled.
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == size && h == size) {
            return bitmap;
        }
        float scale = (float) size / Math.min(w, h);
        Bitmap target = Bitmap.createBitmap(size, size,
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        int width = Math.round(scale * w);
        int height = Math.round(scale * h);
        Canvas canvas = new Canvas(target);
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    /** Size to scale the bitmap to so that it fits the screen, keeping its proportions (never larger). */
    public static Point newSizeByBitmap(Context context, Bitmap bitmap) {
        Point screen = UtilDisplay.size(context);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min(1f, (float) Math.max(screen.x, screen.y) / Math.max(w, h));
        return new Point(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
    }

    /**
     * Writes the bitmap as JPEG into the app's temporary photo file: the one temporary file when name is
     * null, else name.jpg. Returns the file, or null when it can't be written.
     */
    public static File convertBitmapToFile(Context context, Bitmap bitmap, String name) {
        MediaStorage storage = MediaStorage.getInstance();
        File file = name == null ? storage.createTempPhotoFile(context) : storage.createTempPhotoFileWithName(context, name);
        if (file == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_QUALITY, out)) {
                return null;
            }
            out.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** File path of a picked image: the path of a file: URI, else the MediaStore data column; null if unknown. */
    public static String uri2path(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
