/*
 * Holds text rendering settings for the whole process in static fields: two paints, glyph sizes,
 * drawing offsets, line spacing and margin, all worked out in init from user settings and screen
 * density. init compares the new settings with the last applied ones and returns early when
 * nothing relevant changed. Otherwise it rebuilds the paints, recomputes every metric for the
 * horizontal or vertical layout, and notifies registered observers. Its return value tells the
 * caller whether settings that affect glyphs changed. Observers are held weakly, so registering
 * one does not keep it alive.
 */
package com.ralvevo.verticaltextview;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

class DrawerConfig {
    static TextPaint textPaint;
    static TextPaint rubyPaint;
    static float rubyOffsetX;
    static float rubyOffsetY;
    static float rubyHeight;
    static float rubyBoundsBottom;
    static float rubyHeightHalf;
    static float textSize;
    static float rubySize;
    static float textOffsetX;
    static float textOffsetY;
    static float textHeight;
    static float textRubySpace;
    static float textBoundsBottom;
    static float lineSpace;
    static float minLineSpace;
    static float userMargin;
    static String fontPath;
    static int foregroundColor;
    static int backgroundColor;
    static final int MATCH_TEXT_COLOR = 0xFF000000;
    static final int MATCH_BG_COLOR = Color.parseColor("#dfcb1b");
    static final int CURRENT_MATCH_BG_COLOR = Color.parseColor("#f57c00");
    static boolean isScrollable;
    static boolean isHorizontal;
    /**
     * These are the last applied settings, which init compares against to decide whether anything
     * must be recomputed.
     */
    private static int currentMargin;
    private static float currentFontSize;
    private static float currentLineSpaceEm;
    private static float currentDensity;
    private static boolean currentUseRuby;
    /**
     * Weak keys let observers be garbage-collected without a call to removeObserver. The values
     * are only placeholders.
     */
    private static final Map<InitializedObserver, Object> sObservers = new WeakHashMap<>();
    private static final float SPACE_BETWEEN_TEXT_AND_RUBY = 1.0f;
    private static final float BASE_FONT_SIZE = 16.0f;
    private static final float BASE_MARGIN_TOP = 8.0f;

    /**
     * The rendered properties are initialized firstly.
     *
     * @param fontSize   font size increase in percent
     * @param textColor  text color
     * @param margin     user margin settings
     * @param lineSpace  times of line space
     * @param density    screen density of current device
     * @param fontPath   path of the font file
     * @param horizontal item layout is horizontal or not
     * @param useRuby    using ruby text or not
     * @return true if glyph cache needs clear
     */
    static boolean init(float fontSize,
                        int textColor,
                        int bgColor,
                        float lineSpace,
                        int margin,
                        float density,
                        String fontPath,
                        boolean horizontal,
                        boolean useRuby) {
        // Initialize font type face
        Typeface typeface = Typeface.DEFAULT;
        // A missing, unreadable or unparsable font file leaves the default typeface in place.
        if (!TextUtils.isEmpty(fontPath)) {
            File fontFile = new File(fontPath);
            if (fontFile.exists() && fontFile.canRead()) {
                try {
                    typeface = Typeface.createFromFile(fontPath);
                } catch (Exception ignore) {
                }
            }
        }
        // Turns a null path or a font that failed to load into an empty string. The comparison
        // below then never sees null, and a failed font compares equal to no font.
        if (typeface == Typeface.DEFAULT) fontPath = "";

        // On the very first call the stored fontPath is null, so the path comparison differs and
        // full initialization always happens. A change of margin or ruby forces new metrics but
        // does not ask for the glyph cache to be cleared. Font, color, size, line space, density
        // and orientation do.
        boolean clearGlyph = needClearGlyphCache(fontPath, textColor, fontSize, lineSpace, density, horizontal);
        boolean initMetrics = currentMargin != margin || currentUseRuby != useRuby;
        if (!clearGlyph && !initMetrics) return false;

        currentFontSize = fontSize;
        currentLineSpaceEm = lineSpace;
        currentDensity = density;
        currentUseRuby = useRuby;

        DrawerConfig.fontPath = fontPath;
        foregroundColor = textColor;
        backgroundColor = bgColor;
        currentMargin = margin;
        // fontSize is a percent increase over a base of 16. For example, fontSize 25 at density 2
        // gives 16 × 1.25 × 2 = 40, and the paint size is rounded up with ceil.
        float updatedFontSize = BASE_FONT_SIZE * (fontSize / 100 + 1) * density;
        textPaint = new TextPaint();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize((float) Math.ceil(updatedFontSize));
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.density = density;
        // The gap between text and ruby scales the same way, so fontSize 25 at density 2 gives
        // 2.5.
        textRubySpace = SPACE_BETWEEN_TEXT_AND_RUBY * (fontSize / 100 + 1) * density;
        // Get the final top and bottom of fonts
        Paint.FontMetrics textMetrics = textPaint.getFontMetrics();

        // Copies typeface, color and density from the text paint, then uses half the text size
        // rounded up, so 40 gives 20.
        rubyPaint = new TextPaint(textPaint);
        rubyPaint.setTextSize((float) Math.ceil(updatedFontSize / 2)); // Must cast float
        rubyPaint.setAntiAlias(true);
        rubyPaint.setSubpixelText(true);
        Paint.FontMetrics rubyMetrics = rubyPaint.getFontMetrics();
        // Measures the number of dots the text occupies
        // The text block will be completely enclosed in the returned drawing area without any blank space horizontally.
        Rect textBounds = new Rect();

        DrawerConfig.isHorizontal = horizontal;
        if (horizontal) {
            // The sample mixes brackets, kana, kanji, symbols and Latin letters with descenders,
            // so the measured bounds cover both the tallest and the lowest glyphs. The count
            // covers the whole string.
            textPaint.getTextBounds("【『サンプルテキストg春j夏p秋q冬y薔薇憂鬱|§覚』】", 0, 28, textBounds);
            // 行文字高さ (textHeight)
            textHeight = textPaint.getTextSize();
            // 文字記号横幅 (textWidth)
            float textWidth = textBounds.height();
            // 文字描画横オフセット（基準の縦線に対する）
            textOffsetX = getFontOffsetY(textMetrics);
            // 文字描画縦オフセット
            textOffsetY = 0;
            // Horizontal layout puts no gap between text and ruby, so the subtraction below and
            // the ruby offset both use zero here.
            textRubySpace = 0;
            textSize = textWidth;
            textBoundsBottom = textBounds.bottom;
            textOffsetX -= textRubySpace;

            // ルビ縦サイズ
            rubyHeight = rubyPaint.getTextSize();
            // ルビ横サイズ
            rubySize = textSize * 0.5f;
            // ルビオフセット縦幅
            rubyOffsetY = 0;
            // ルビ描画縦オフセット
            rubyBoundsBottom = textBoundsBottom * 0.5f;
            // ルビ描画横オフセット（基準の縦線に対する）
            rubyOffsetX = getFontOffsetY(rubyMetrics) - textSize - 2 * textRubySpace;
        } else {
            textPaint.getTextBounds("【『サンプルテキスト春夏秋冬薔薇憂鬱』】", 0, 20, textBounds);
            // 行文字高さ (textHeight)
            float height = getFontHeight(textMetrics);
            // Adds two pixels to the ink height. The smaller of this value and the font-metric
            // height becomes the line height, and the baseline offset is worked out from whichever
            // one was chosen.
            float width = textBounds.height() + 2;
            if (height < width) {
                // 使用 fontHeight
                textHeight = height;
                // 文字描画縦オフセット
                textOffsetY = textHeight + getFontOffsetY(textMetrics);
            } else {
                // 使用 textHeight
                textHeight = width;
                // 文字描画縦オフセット
                textOffsetY = width - (textBounds.bottom + 1);
            }
            // 文字記号縦オフセット
            textBoundsBottom = textBounds.bottom;
            // 文字記号横幅
            textSize = textPaint.getTextSize();
            // 文字描画横オフセット（基準の縦線に対する）
            textOffsetX = 0;

            // ルビ縦サイズ
            rubyHeight = textHeight * 0.5f;
            // ルビ横サイズ
            rubySize = rubyPaint.getTextSize();
            // ルビオフセット縦幅
            rubyOffsetY = textOffsetY * 0.5f;
            // ルビ描画縦オフセット
            rubyBoundsBottom = textBoundsBottom * 0.5f;
            // ルビ描画横オフセット（基準の縦線に対する）
            rubyOffsetX = textSize + textRubySpace;
        }

        rubyHeightHalf = rubyHeight * 0.5f;
        // Ruby space is reserved in every line only when ruby is on. Example, vertical, fontSize
        // 0, density 2, ruby on, lineSpace 1.5: textSize 32, rubySize 16 and gap 2 give extraSpace
        // 18. minLineSpace is then 52, and lineSpace is max(52, 48 + 18) = 66.
        float extraSpace = (rubySize + textRubySpace) * (useRuby ? 1 : 0);
        minLineSpace = textRubySpace + textSize + extraSpace;
        DrawerConfig.lineSpace = Math.max(minLineSpace, (textSize * lineSpace) + extraSpace);
        // margin is counted in tenths of a base of 8, so margin 10 at density 2 gives 16.
        userMargin = BASE_MARGIN_TOP * (margin / 10f) * density;
        // Observers hear only about real changes, because unchanged settings returned early above.
        notifyInitializedObserver();
        return clearGlyph;
    }

    private static boolean needClearGlyphCache(String fontPath,
                                               int textColor,
                                               float fontSize,
                                               float lineSpace,
                                               float density,
                                               boolean horizontal) {
        // The background color is not part of this check.
        return !fontPath.equals(DrawerConfig.fontPath)
                || DrawerConfig.foregroundColor != textColor
                || currentFontSize != fontSize
                || currentLineSpaceEm != lineSpace
                || currentDensity != density
                || isHorizontal != horizontal;
    }

    private static float getFontHeight(Paint.FontMetrics metrics) {
        // Gives the full line height: descent minus the negative ascent, plus leading.
        return (metrics.descent - metrics.ascent) + metrics.leading;
    }

    private static float getFontOffsetY(Paint.FontMetrics metrics) {
        // Gives the baseline's place relative to a line's bottom edge, as a negative amount.
        return -(metrics.descent + metrics.leading);
    }

    static synchronized void addObserver(InitializedObserver observer) {
        sObservers.put(observer, new Object());
    }

    static synchronized void removeObserver(InitializedObserver observer) {
        sObservers.remove(observer);
    }

    /**
     * Runs synchronized on the class, so another thread cannot add or remove observers while the
     * map is being iterated.
     */
    private static synchronized void notifyInitializedObserver() {
        for (InitializedObserver observer : sObservers.keySet()) {
            observer.notifyInitialized();
        }
    }

    interface InitializedObserver {

        void notifyInitialized();
    }
}
