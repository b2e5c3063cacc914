package com.qihoo360.union.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * Icons kept in memory (an LRU bounded to an eighth of the heap), in the image cache directory
 * (one file per url, named by the url's hash) and in the file cache directory (named
 * "<url hash>.<expiry millis>", as ImageUtils.loadFromFileCache reads them).
 */
public class ImageCache {
    /** File cache entries expire after seven days. */
    private static final long FILE_CACHE_AGE = 7L * 24 * 3600 * 1000;

    private static ImageCache instance;

    /**
     * The budget is in bytes, so sizeOf must return bytes too; e.g. a 256 MB heap allows 32 MB of
     * bitmaps.
     */
    private final LruCache memory = new LruCache((int)(Runtime.getRuntime().maxMemory() / 8)) {
        protected int sizeOf(Object key, Object value) {
            return ((Bitmap)value).getByteCount();
        }
    };

    /**
     * The context is not used; a single cache serves every caller.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public Bitmap getBitmap(Context context, String url) {
        return (Bitmap)memory.get(url);
    }

    /**
     * A null bitmap (a failed load) is not kept.
     */
    public void put(Context context, String url, Bitmap bitmap) {
        if (bitmap != null) {
            memory.put(url, bitmap);
        }
    }

    public void clearMemory(Context context) {
        memory.evictAll();
    }

    /**
     * The image cache file name of the url, or null when no such file is saved.
     */
    public String getImgCacheFileName(String url) {
        // Named by String.hashCode, so two urls with equal hashes map to one name, and a negative
        // hash gives a name with a leading "-".
        String fn = String.valueOf(url.hashCode());
        return new File("sdcard/360union/imgCache", fn).exists() ? fn : null;
    }

    public boolean hasImgCache(String url) {
        return getImgCacheFileName(url) != null;
    }

    public void saveToImgCache(Context context, String url, Bitmap bitmap) {
        ImageUtils.saveImage(context, String.valueOf(url.hashCode()), bitmap);
    }

    public void saveToFileCache(Context context, String url, Bitmap bitmap) {
        // The name holds the expiry, not the save time: a file saved at time t reads as stale
        // after t + 604800000 ms.
        ImageUtils.saveImageToCache(context, url.hashCode() + "." + (System.currentTimeMillis() + FILE_CACHE_AGE), bitmap);
    }
}
