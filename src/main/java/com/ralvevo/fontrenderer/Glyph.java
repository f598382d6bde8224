/*
 * Holds one glyph's metrics in a nine-slot int array that native code fills by position, and
 * exposes them through named getters. It can also allocate a bitmap sized to the glyph for native
 * drawing. The array is package-visible so FontRenderer can pass it straight to its native calls.
 */
package com.ralvevo.fontrenderer;

import android.graphics.Bitmap;

import java.util.Arrays;

public class Glyph {
    /**
     * Slots 0 to 8 follow the index constants below, and the native calls write into these
     * positions.
     */
    final int[] glyphInfo = new int[9];
    public Bitmap bitmap;

    private static final int HORIZONTAL_ADVANCE = 0;
    private static final int VERTICAL_ADVANCE = 1;
    private static final int V_BEARING_X = 2;
    private static final int V_BEARING_Y = 3;
    private static final int WIDTH = 4;
    private static final int HEIGHT = 5;
    private static final int LEFT = 6;
    private static final int TOP = 7;
    private static final int BMP_CONFIG = 8;

    public int horizontalAdvance() {
        return glyphInfo[HORIZONTAL_ADVANCE];
    }

    public int verticalAdvance() {
        return glyphInfo[VERTICAL_ADVANCE];
    }

    public int verticalBearingX() {
        return glyphInfo[V_BEARING_X];
    }

    public int verticalBearingY() {
        return glyphInfo[V_BEARING_Y];
    }

    public int bitmapLeft() {
        return glyphInfo[LEFT];
    }

    public int bitmapTop() {
        return glyphInfo[TOP];
    }

    public int bitmapWidth() {
        return glyphInfo[WIDTH];
    }

    public int bitmapHeight() {
        return glyphInfo[HEIGHT];
    }

    /**
     * Returns null when the width or height is zero, so an empty glyph gets no bitmap. Otherwise
     * the new bitmap is also kept in the public field, which is how drawChar's caller reaches the
     * drawn pixels.
     */
    Bitmap createBitmap() {
        int w = glyphInfo[WIDTH];
        if (w == 0) {
            return null;
        }
        int h = glyphInfo[HEIGHT];
        if (h == 0) {
            return null;
        }
        // the native side reports 8 for an 8-bit alpha-only bitmap
        bitmap = Bitmap.createBitmap(w, h, 8 == glyphInfo[BMP_CONFIG] ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    @Override
    public String toString() {
        return "Glyph{" +
                "glyphInfo=" + Arrays.toString(glyphInfo) +
                '}';
    }
}
