/*
 * Adapts android.util.LruCache to Volley's ImageLoader.ImageCache, so the loader keeps decoded
 * bitmaps in memory under the keys it passes in.
 */
package com.britelin.apalermo;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The memory cache of the image loader, its size counted in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * maxSize is a byte budget, because sizeOf below counts bytes.
     */
    public BitmapLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // For example, a 100x100 ARGB_8888 bitmap counts 40,000 bytes. With maxSize 400,000, ten
        // such bitmaps fit, and the eleventh put evicts the least recently used one.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
