package com.lanlano.buffer;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Keeps the most recently used bitmaps up to a byte budget. */
public final class BitmapCache extends LruCache<Object, Object> {
    public final int kind;

    public BitmapCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return Math.max(1, ((Bitmap) value).getByteCount());
    }
}
