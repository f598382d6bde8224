/*
 * Measures one character at a time for BlockInfo: set takes the next ReadBuffer and fills size,
 * width, height, bounds and flags, and measureText turns them into the advance along the line.
 * Horizontal mode measures with the TextPaint. Vertical mode renders a glyph through the
 * FontRenderer when CharSetting asks for a vertical or rotated form, and otherwise falls back to
 * the paint. The caller sets paint and renderer before each call to set.
 */
package com.ralvevo.verticaltextview;

import android.graphics.Rect;
import android.text.TextPaint;

import com.ralvevo.fontrenderer.FontRenderer;
import com.ralvevo.fontrenderer.Glyph;

final class CharBuffer {
    TextPaint paint;
    FontRenderer renderer;
    private float size;
    boolean isDakuten;
    boolean isDakuLiga;
    boolean shouldSkipSpace;
    boolean hasBmp;
    boolean skipSpace;
    private Glyph glyph;
    int height;
    CharSetting.DrawSetting ds;
    int width;
    int offsetX;
    private final Rect bounds = new Rect();

    /**
     * When isHead is true, a space arriving first is skipped.
     */
    CharBuffer init(boolean isHead) {
        shouldSkipSpace = isHead;
        skipSpace = false;
        return this;
    }

    void set(ReadBuffer readBuffer) {
        isDakuLiga = false;
        offsetX = 0;
        glyph = null;
        hasBmp = false;
        final char firstChar = readBuffer.first();
        // A plain space after text is kept and arms skipping, so any further plain space gets zero
        // size: in a, space, space, b only the second space vanishes.
        if(readBuffer.isCombined() || ' ' != firstChar){
            shouldSkipSpace = false;
        } else if (shouldSkipSpace) {
            ds = null;
            size = 0;
            height = 0;
            skipSpace = true;
            return;
        } else {
            shouldSkipSpace = true;
        }
        skipSpace = false;

        isDakuLiga = CharSetting.isDakutenLigature(firstChar);

        if(DrawerConfig.isHorizontal){
            size = paint.measureText(readBuffer.buff, 0, readBuffer.buffLen());
            paint.getTextBounds(readBuffer.buff, 0, readBuffer.buffLen(), bounds);
            width = bounds.width();
            // offsetX pulls the ligature back by its right edge, and its advance becomes zero.
            if (isDakuLiga && bounds.left >= 0) {
                offsetX = -bounds.right;
                size = 0;
            }
        } else {
            final CharSetting setting = CharSetting.getSetting(firstChar);
            ds = null != setting ? setting.drawSetting : null;
            final boolean isContinuousDiacritic =
                    !readBuffer.isCombined() && CharSetting.isDakuten(firstChar);

            boolean isVertical = false;

            if (null != setting) {
                // Only uncombined characters with a vertical preference or a nonzero rotation load
                // a glyph.
                if (setting.isPreferVGlyph || (null != ds && 0 != ds.degrees)) {
                    isVertical = !readBuffer.isCombined() &&
                            loadGlyph(readBuffer, !isContinuousDiacritic);
                }
            }

            if (isVertical) {
                height = glyph.verticalAdvance();
                width = glyph.horizontalAdvance();
                bounds.set(
                        glyph.bitmapLeft(),
                        -glyph.bitmapTop(),
                        glyph.bitmapLeft() + glyph.bitmapWidth(),
                        -glyph.bitmapTop() + glyph.bitmapHeight());
                size = height;
                hasBmp = true;
            } else {
                width = (int) (size = paint.measureText(readBuffer.buff, 0, readBuffer.buffLen()));
                paint.getTextBounds(readBuffer.buff, 0, readBuffer.buffLen(), bounds);
                height = bounds.height();
            }

            if (isDakuLiga) {
                if (bounds.left >= 0) {
                    offsetX = -bounds.right;
                    size = 0;
                }

                width = bounds.width();
            }
        }

        isDakuten = readBuffer.replaced || CharSetting.isDakuten(firstChar);
    }

    /**
     * Returns false without a renderer or when rendering yields null, so the caller falls back to
     * the paint.
     */
    private boolean loadGlyph(ReadBuffer readBuffer, boolean transformDakuten) {
        if (null == renderer) {
            return false;
        }

        glyph = renderer.renderGlyph(
                readBuffer.codePoint(), readBuffer.variationSelector(), transformDakuten);
        return null != glyph;
    }

    float measureText(float fontSize) {
        // For vertical characters that are not skipped, bitmap glyphs use their vertical advance,
        // upright ones take at least fontSize (height 18 with fontSize 24 gives 24), and rotated
        // ones use size; horizontal and skipped characters return size.
        if (!skipSpace && !DrawerConfig.isHorizontal) {
            if (hasBmp) {
                return height;
            }

            if (null == ds) {
                return Math.max(height, fontSize);
            }
            if (0 == ds.degrees || 180 == ds.degrees) {
                return Math.max(height, fontSize);
            }
        }

        return size;
    }

    float measureText() {
        return size;
    }

    int left() {
        return bounds.left;
    }
}
