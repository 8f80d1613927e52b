package com.lanlano.buffer;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Keeps the most recently used bitmaps up to a byte budget (kind 0) or an entry count. */
public final class BitmapCache extends LruCache<Object, Object> {
    public final int kind;

    public BitmapCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        if (kind == 0 && value instanceof Bitmap) return Math.max(1, ((Bitmap) value).getByteCount());
        return 1;
    }
}
