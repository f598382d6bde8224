/*
 * Caches rendered glyphs by long key, limiting total bitmap bytes rather than entry count, and
 * recycles a glyph's bitmap when the cache evicts, removes or replaces it.
 */
package com.ralvevo.verticaltextview;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.ralvevo.fontrenderer.Glyph;

public class BitmapCache extends LruCache<Long, Glyph> {

    BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Long key, Glyph value) {
        Bitmap bmp = value.bitmap;
        // A glyph without a bitmap weighs zero.
        if (null == bmp)
            return 0;

        return value.bitmap.getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, Long key, Glyph oldValue, Glyph newValue) {
        // Null or already recycled bitmaps are skipped.
        if(null == oldValue) return;
        Bitmap bmp = oldValue.bitmap;
        if(null == bmp) return;
        if(bmp.isRecycled()) return;
        oldValue.bitmap.recycle();
    }
}
