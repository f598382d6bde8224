/*
 * Wraps a native glyph rasterizer from the fontrenderer library. The constructor asks native code
 * to open a font and records whether that worked, and both glyph methods return null when it did
 * not. renderGlyph fills in metrics only and remembers them per code and antialias flag. drawChar
 * measures afresh each time, sizes a bitmap from those metrics and has native code paint into it.
 */
package com.ralvevo.fontrenderer;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class FontRenderer extends NativeWrapper {
    private final Map<Long, Glyph> cache = new HashMap<>();
    /**
     * Marker stored for failed lookups, so a repeated miss returns null without calling native
     * code again; it is compared by identity.
     */
    private static final Glyph NO_INFO = new Glyph();
    private final boolean enabled;

    static {
        // Runs when the class initialises, so the native methods are bound before any constructor
        // calls create.
        System.loadLibrary("fontrenderer");
    }

    public FontRenderer(String path, int index, int renderMode, boolean needLightHinting) {
        // When create returns false, the object still exists but stays inert: both glyph methods
        // return null at once.
        enabled = create(path, index, renderMode, needLightHinting);
    }

    private native boolean create(String path, int index, int renderMode, boolean needLightHinting);

    public native void destroy();

    private native boolean drawChar(Bitmap bitmap);

    private native boolean renderGlyph(int code, int noAritalias, boolean vertical, int[] glyphInfo);

    private native boolean loadGlyph(int code, int noAritalias, boolean vertical, int[] glyphInfo);

    public Glyph drawChar(int code, int noAritalias, boolean vertical) {
        Bitmap bmp;
        if (!enabled) {
            return null;
        }
        Glyph info = new Glyph();
        if (!renderGlyph(code, noAritalias, vertical, info.glyphInfo)) {
            return null;
        }
        if ((bmp = info.createBitmap()) == null) {
            return null;
        }
        // This overload takes no glyph argument, so it must come after the renderGlyph call above.
        // On failure the bitmap is recycled to free its pixels before returning null.
        if (!drawChar(bmp)) {
            bmp.recycle();
            return null;
        }
        return info;
    }

    public Glyph renderGlyph(int code, int noAritalias, boolean vertical) {
        if (!enabled) {
            return null;
        }
        // Packs code into the high 32 bits and noAritalias into the low 32 bits. For example, code
        // 0x41 with flag 1 gives the key 0x0000004100000001.
        long key = (long) code;
        key <<= 32;
        key |= (long) noAritalias;

        Glyph cached = cache.get(key);
        if (cached != null) {
            if (NO_INFO == cached) {
                return null;
            }
            return cached;
        }

        Glyph g = new Glyph();
        if (!renderGlyph(code, noAritalias, vertical, g.glyphInfo)) {
            cache.put(key, NO_INFO);
            return null;
        }
        // Only successful results are stored as real entries, so a cached non-sentinel Glyph
        // always holds metrics from a true native result.
        cache.put(key, g);

        return g;
    }
}
