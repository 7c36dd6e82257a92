/*
 * Backs Volley's ImageLoader with an android.util.LruCache keyed by image URL. ImageLoader calls
 * getBitmap before a network fetch and putBitmap after one. The LRU evicts the least recently used
 * bitmaps once their summed size passes the limit.
 */
package com.galmevex.ping4alerts.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader. Entries are weighed by their byte size and the
 * whole cache takes at most an eighth of the memory the VM may use.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        super(getDefaultCacheSize());
    }

    /**
     * One eighth of the maximum heap, in kilobytes.
     */
    private static int getDefaultCacheSize() {
        // For example, a 256 MB heap limit is 262144 KB, so the cache holds 32768 KB.
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counted in kilobytes to match the cache size; every entry weighs at least 1.
        return Math.max(1, value.getByteCount() / 1024);
    }

    @Override
    public Bitmap getBitmap(String url) {
        // A miss returns null, which tells ImageLoader to fetch the image. A hit also marks the
        // entry as most recently used.
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
