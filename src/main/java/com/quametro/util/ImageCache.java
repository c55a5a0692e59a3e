package com.quametro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmap cache in two levels: memory (an LRU cache of an eighth of the heap) and disk (PNG files in
 * a folder of the app's cache directory). getM reads memory only and suits the main thread; get, put
 * and remove also touch the disk and belong on a background thread.
 */
public class ImageCache {

    /** Where the cache lives: a folder named uniqueName in the app's cache directory. */
    public static class ImageCacheParams {
        public final File diskCacheDir;
        public final int memCacheSizeKb;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
            memCacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        }
    }

    private final LruCache<String, Bitmap> memoryCache;
    private final File diskCacheDir;

    public ImageCache(ImageCacheParams params) {
        diskCacheDir = params.diskCacheDir;
        diskCacheDir.mkdirs();
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The bitmap from memory only; null when not there. */
    public Bitmap getM(String key) {
        return memoryCache.get(key);
    }

    /** The bitmap from memory, else from disk (then kept in memory too); null when in neither. */
    public Bitmap get(String key) {
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        File file = fileFor(key);
        synchronized (this) {
            if (!file.exists()) {
                return null;
            }
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /** Keeps the bitmap in memory and on disk. */
    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        memoryCache.put(key, bitmap);
        synchronized (this) {
            diskCacheDir.mkdirs();
            try (OutputStream out = new FileOutputStream(fileFor(key))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Drops the bitmap from memory and disk. */
    public void remove(String key) {
        memoryCache.remove(key);
        synchronized (this) {
            fileFor(key).delete();
        }
    }

    /** Empties memory and disk. */
    public void clearCache() {
        memoryCache.evictAll();
        synchronized (this) {
            File[] files = diskCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /** The disk file of a key: the MD5 of the key in hex, so that any key makes a valid file name. */
    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(diskCacheDir, name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
