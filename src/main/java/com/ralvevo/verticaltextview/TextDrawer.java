/*
 * Lays out text with ruby annotations, inline images and search highlights into pages of vertical
 * or horizontal lines, and draws one page at a time onto an Android Canvas. calc() cancels any
 * running layout and hands a PageCountTask to the shared executor; the task splits the text into
 * linked BlockInfo records and posts a PageInfo back through MainThreadHandler, where the callback
 * swaps it in and clears isCalculating and needReset. drawText() walks the block list of one page
 * and draws each character from a cached Glyph bitmap, or with Canvas.drawText when no bitmap is
 * available, followed by any hanging punctuation mark and the ruby. getTouchTextIndex() reuses the
 * same line geometry to map a touch point back to a text index. Layout metrics are global in
 * DrawerConfig, and the two glyph caches are static, so they are shared by every instance.
 */
package com.ralvevo.verticaltextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextPaint;

import com.ralvevo.fontrenderer.Glyph;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as an InitializedObserver, so a DrawerConfig re-initialization invalidates both the
 * current drawing pass and any layout still being calculated.
 */
public final class TextDrawer implements DrawerConfig.InitializedObserver {

    /**
     * The image separator both opens and closes an image block, as eatImage shows.
     */
    public static final char CHAR_IMAGE_SEPARATOR = (char) 0x0C;
    public static final char CHAR_RUBY_PARENT_START = (char) 0x08;
    /**
     * Child start and child end are the same character: in eatRuby, the first one found after the
     * parent text opens the ruby text and the next one closes it.
     */
    public static final char CHAR_RUBY_CHILD_START = (char) 0x0D;
    public static final char CHAR_RUBY_CHILD_END = (char) 0x0D;
    static final char CHAR_LINE_SEPARATOR = (char) 0x0A;
    static final char APOSTROPHE = (char) 0x0027;
    static final char HYPHEN = (char) 0x002D;

    /**
     * The parent text is scanned at most this many characters for the child start marker, and the
     * ruby text at most twice that for the end marker. If either scan runs out, the block is
     * forced normal and the markers are treated as plain text.
     */
    private static final int RUBY_PARENT_MAX_LENGTH = 20;
    private static final int RUBY_CHILD_MAX_LENGTH = RUBY_PARENT_MAX_LENGTH * 2;

    static boolean isImageSeparator(char ch) {
        return CHAR_IMAGE_SEPARATOR == ch;
    }

    static boolean isRubyParentStart(char ch) {
        return CHAR_RUBY_PARENT_START == ch;
    }

    static boolean isRubyChildStart(char ch) {
        return CHAR_RUBY_CHILD_START == ch;
    }

    static boolean isRubyChildEnd(char ch) {
        return CHAR_RUBY_CHILD_END == ch;
    }

    static boolean isLineSeparator(char ch) {
        return CHAR_LINE_SEPARATOR == ch;
    }

    /**
     * Each of these characters closes the block being built in needFinishBlock, so it always
     * starts a block of its own. The ruby child markers are not included.
     */
    static boolean isSpecialChar(char c) {
        return isLineSeparator(c) || isRubyParentStart(c) || isImageSeparator(c);
    }

    /**
     * Atomic because it is set from setTextResource and notifyInitialized, and read between blocks
     * in drawText to abandon a pass over a stale layout. Only the completion callback of calc
     * clears it.
     */
    private final AtomicBoolean needReset = new AtomicBoolean();
    /**
     * Scratch buffer shared by drawNormal and drawRuby. Each call re-initializes it.
     * getTouchTextIndex builds its own buffer so it does not disturb this one.
     */
    private final CharBuffer outputBuffer = new CharBuffer();

    TextDrawer() {
    }

    boolean isNeedReset() {
        return needReset.get();
    }

    void setNeedReset() {
        needReset.set(true);
    }

    /**
     * Afterwards pageInfo and res are null. The completion callback in calc checks for a null
     * pageInfo, so a later setTextResource followed by calc can install a fresh layout.
     */
    void cleanup() {
        stopCalc();
        pageInfo.cleanupReference();
        pageInfo = null;
        res = null;
    }

    private Finder finder;
    private FindListener findListener;

    void setFindListener(FindListener callback) {
        findListener = callback;
        if (finder != null) {
            finder.setFindListener(callback);
        }
    }

    /**
     * Lazily creates the Finder and rebuilds it whenever the text resource object changes,
     * carrying the current listener over, so matches from an earlier text are never reused.
     */
    private Finder getFinder() {
        if (finder == null || finder.isDifferentResource(res)) {
            finder = new Finder(res);
            finder.setFindListener(findListener);
        }
        return finder;
    }

    /**
     * Returns 0 when no search has run yet.
     */
    int getCurrentMatchPosition() {
        if (finder != null) {
            return finder.currentPosition;
        }
        return 0;
    }

    void findAllAsync(String findText) {
        getFinder().findAll(findText);
    }

    void findNext(boolean forward) {
        if (finder != null) {
            finder.findNext(forward);
        }
    }

    void clearMatches() {
        if (finder != null) {
            finder.clearMatches();
        }
    }

    /**
     * Converts the match index to its start index in the text, then asks pageInfo which page
     * starts at or holds it. Returns -1 when there is no Finder or when no pages exist, which
     * includes the time a calculation is running.
     */
    int getFoundPage(int index) {
        if (finder != null && isAvailable()) {
            return pageInfo.getPageByStartIndex(finder.getFoundIndex(index));
        }
        return -1;
    }

    int getFoundIndex(int index) {
        if (finder != null && isAvailable()) {
            return finder.getFoundIndex(index);
        }
        return -1;
    }

    /**
     * Reports 0 for as long as a calculation is running, so isAvailable is false and the lookups
     * that depend on pages return -1 during that time.
     */
    int getPageCount() {
        return isCalculating ? 0 : pageInfo.getPageCount();
    }

    boolean isAvailable() {
        return getPageCount() > 0;
    }

    @Override
    public void notifyInitialized() {
        setNeedReset();
        stopCalc();
    }

    public static void init(
            Context context,
            float textSizeSp,
            int textColor,
            int rubyColor,
            float minLineSpacePx,
            int markTextColor,
            String fontPath,
            boolean shouldUseBoldFont,
            boolean isHorizontalMixed,
            boolean shouldUseAltHorizontalMixed,
            boolean isScrollable) {

        // Only the display density is taken from the Context; everything else is passed through
        // unchanged.
        float density = context.getResources().getDisplayMetrics().density;
        init(density, textSizeSp, textColor, rubyColor, minLineSpacePx, markTextColor, fontPath, shouldUseBoldFont, isHorizontalMixed, shouldUseAltHorizontalMixed, isScrollable);
    }

    public static void init(
            float density,
            float textSizeSp,
            int textColor,
            int rubyColor,
            float minLineSpacePx,
            int markTextColor,
            String fontPath,
            boolean shouldUseBoldFont,
            boolean isHorizontalMixed,
            boolean shouldUseAltHorizontalMixed,
            boolean isScrollable ) {

        // When DrawerConfig.init returns true, both glyph caches are evicted. Cached glyphs are
        // keyed only by code point and variation selector, so bitmaps rendered with an old size,
        // color or font would otherwise be reused.
        boolean needReset =
                DrawerConfig.init(
                        textSizeSp,
                        textColor,
                        rubyColor,
                        minLineSpacePx,
                        markTextColor,
                        density,
                        fontPath,
                        shouldUseBoldFont,
                        isScrollable
                );

        // Applied on every init, whether or not a reset was reported.
        CharSetting.setHorizontalInVertical(isHorizontalMixed, shouldUseAltHorizontalMixed);

        if (needReset) {
            cleanupBmpCache();
        }
    }

    private static void cleanupBmpCache() {
        textBmpCache.evictAll();
        rubyBmpCache.evictAll();
    }

    boolean isLayoutChanged(int w, int h) {
        // A width change always counts. A height change is ignored only when the layout is both
        // horizontal and scrollable. For example, a horizontal scrollable view going from
        // 1080x1920 to 1080x3000 reports no change.
        return this.width != w || (!(DrawerConfig.isHorizontal && DrawerConfig.isScrollable) && this.height != h);
    }

    private VerticalTextResource res;

    void setTextResource(String text) {
        // Only marks the layout as stale. Pages are not rebuilt until calc runs again.
        res = new VerticalTextResource(text);
        setNeedReset();
    }

    VerticalTextResource getTextResource() {
        return res;
    }

    boolean isResourceEmpty() {
        // A resource whose text is null counts as empty, just like a missing resource.
        return null == res || null == res.text;
    }


    /**
     * Static, so shared by all instances. Ruby glyphs get their own cache because the same code
     * point is rendered at a different size.
     */
    private static final BitmapCache textBmpCache;
    private static final BitmapCache rubyBmpCache;

    static {
        // The size is one 128th of the VM's maximum heap, and the ruby cache gets a quarter of
        // that. With a maxMemory of 268435456 the limits are 2097152 for text and 524288 for ruby,
        // in whatever unit BitmapCache counts.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 128);
        textBmpCache = new BitmapCache(cacheSize);
        rubyBmpCache = new BitmapCache(cacheSize / 4);
    }

    /**
     * Size used by the last calc that was not skipped. isLayoutChanged compares against it.
     */
    int width;
    int height;
    /**
     * pageWidth is the extent across the lines of a page, and marginLeft the offset of the line
     * area within it. marginTop is the start offset along each line.
     */
    private float pageWidth;
    private float marginLeft;
    private float marginTop;

    /**
     * True from the start of calc until the completion callback runs or stopCalc cancels the
     * calculation.
     */
    private boolean isCalculating;

    private PageCountTask task;
    /**
     * Kept as a strong reference because PageCountTask holds its callback only through a
     * WeakReference. Without this field the lambda could be collected before the task finishes,
     * and the result would be dropped.
     */
    private PageCountCallback mPageCountCallback;

    /**
     * Cancels through the task's flag rather than interrupting it. Dropping the callback reference
     * lets the task's weak reference clear, so a result that is already posted cannot be
     * delivered.
     */
    private void stopCalc() {
        if (null != task) {
            mPageCountCallback = null;
            task.cancel();
        }
        isCalculating = false;
        task = null;
    }

    void calc(int w, int h, boolean isScrollable, final OnFinishCalculatingCallback callback) {
        // Any earlier calculation is cancelled first, so only the latest calc can ever install a
        // PageInfo.
        stopCalc();

        // A zero dimension leaves isCalculating false and the old pageInfo in place, and the
        // callback is never invoked.
        if (0 == w || 0 == h) {
            return;
        }

        isCalculating = true;
        this.width = w;
        this.height = h;

        // Writes the global config, so this affects every reader of DrawerConfig, including
        // isLayoutChanged and getLineOffset.
        DrawerConfig.isScrollable = isScrollable;
        // In scrollable mode each page is a single line. The margin centres the minimum line space
        // within the full one: with lineSpace 60 and minLineSpace 40 the margin is 10, giving
        // marginLeft = textRubySpace + 10 when vertical, or 60 - 10 = 50 when horizontal.
        if (isScrollable) {
            this.pageWidth = DrawerConfig.lineSpace;
            float margin = (pageWidth - DrawerConfig.minLineSpace) * 0.5f;
            this.marginLeft = DrawerConfig.isHorizontal ? DrawerConfig.lineSpace - margin : DrawerConfig.textRubySpace + margin;
        } else {
            // Paged mode uses the height when horizontal and the width when vertical, minus two
            // text sizes. With w 1080 and textSize 40, pageWidth is 1000. With rubySize 20 and
            // lineSpace 90, 1020 % 90 = 30, so marginLeft = 15 + 20 = 35.
            float baseSpace = DrawerConfig.isHorizontal ? h : w;
            this.pageWidth = baseSpace - (DrawerConfig.textSize * 2);
            //  [左下余白] + [ルビ] + [文字] + [割合分] + [ルビ] + [右上余白]
            //  というレイアウト。
            this.marginLeft = (pageWidth + DrawerConfig.rubySize) % DrawerConfig.lineSpace * 0.5f + DrawerConfig.rubySize;
        }

        // The length available along a line is space minus marginTop minus userMargin plus
        // rubyHeight. With h 1920, userMargin 30 and rubyHeight 20, each vertical line gets 1920 -
        // 30 - 50 = 1840.
        float bottom = DrawerConfig.userMargin + DrawerConfig.rubyHeight;
        float space = DrawerConfig.isHorizontal ? w : h;
        this.marginTop = DrawerConfig.userMargin;

        // Runs only through PageCountTask.onFinish after a check that the task was not cancelled.
        // It releases the previous PageInfo before replacing it, then clears both flags.
        this.mPageCountCallback = pageInfo -> {
            if (null != this.pageInfo) {
                this.pageInfo.cleanupReference();
            }
            this.pageInfo = pageInfo;
            isCalculating = false;
            needReset.set(false);
            if (null != callback) {
                callback.onFinishCalculating();
            }
        };
        // The task captures res as it is now. A later setTextResource does not change a
        // calculation already running; it only marks a reset.
        this.task = new PageCountTask(res, space - marginTop - bottom, pageWidth, mPageCountCallback);
        ThreadExecutor.getExecutor().run(task);
    }

    /**
     * Starts as an empty layout with zero metrics, so getPageCount and drawText can be called
     * before the first calculation finishes.
     */
    PageInfo pageInfo = new PageInfo(0, 0, 0, 0);

    /**
     * Returns false only when there is no text. A pass cut short by a reset or by a missing block
     * still returns true.
     */
    boolean drawText(Canvas canvas, int targetPage) {
        if (isResourceEmpty()) {
            return false;
        }

        int[] blockList = pageInfo.getBlockInfoList(targetPage);
        BlockInfoManager blockManager = pageInfo.manager;

        // Highlighting is on only when a search has matches. The Finder's position is moved to the
        // start of the page's first block, so the moveCursor calls during drawing begin from this
        // page.
        boolean isHighLight = null != finder && 0 < finder.getFoundCount();
        if (isHighLight && 0 < blockList.length) {
            finder.movePosition(blockManager.getBlockInfoStartIndex(blockList[0]));
        }
        for (int seq : blockList) {
            // Stops as soon as a new text or config makes the layout stale, instead of drawing
            // blocks that no longer match it.
            if (isNeedReset()) {
                break;
            }

            final BlockInfo blockInfo = blockManager.getBlockInfoForRead(seq);
            if (null == blockInfo) {
                break;
            }
            // Base text is drawn first, then any punctuation mark hung onto this block, then the
            // ruby. Each BlockInfo obtained here is recycled once it has been drawn.
            drawNormal(canvas, blockInfo, res, isHighLight);
            if (blockInfo.hasPunctuationMark()) {
                final BlockInfo mark = blockInfo.getPunctuationMark();
                drawNormal(canvas, mark, res, isHighLight);
                mark.recycle();
            }
            if (blockInfo.hasRuby) {
                drawRuby(canvas, blockInfo, res, isHighLight);
            }
            blockInfo.recycle();
        }
        return true;
    }

    private float getLineOffset(int line) {
        if (DrawerConfig.isHorizontal && !DrawerConfig.isScrollable) {
            return marginLeft + (line * DrawerConfig.lineSpace) + DrawerConfig.textSize;
        } else {
            return marginLeft + pageWidth - ((line + 1) * DrawerConfig.lineSpace);
        }
    }

    /**
     * Walks the block's text character by character. Each character's position along the line is
     * the previous position plus the previous character's measured length and the block's extra
     * space, carried in offsetX and nextSpace.
     */
    private void drawNormal(Canvas canvas, final BlockInfo info, VerticalTextResource res, boolean isHighLight) {
        float space = info.getTextExtraSpace();
        float left = getLineOffset(info.line) + DrawerConfig.textOffsetX;
        float top = marginTop + info.y + info.getTextOffset() + DrawerConfig.textOffsetY;
        float offsetX = 0f;
        float nextSpace = 0f;
        float dakutenOffset = 0f;
        boolean isTop = (float) 0 == info.y;
        // Starts true so the first character of a block is never treated as joined to something
        // before it.
        boolean afterDakuten = true;

        // isTop tells the buffer whether this block starts its line.
        final CharBuffer buffer = outputBuffer.init(isTop);
        int start = info.textStartIndex;
        final int end = start + info.textLength;

        buffer.paint = DrawerConfig.textPaint;
        buffer.renderer = info.manager.textRenderer;

        while (start < end) {
            try (final ReadBuffer buf = res.read(start)) {
                buffer.set(buf);
                float textLength = buffer.measureText(DrawerConfig.textHeight);
                final char first = buf.first();

                float forwardOffset;
                // A dakuten joined to the preceding character gets no background of its own.
                boolean isJoined = false;

                // Horizontal case. A dakuten ligature that follows a non-dakuten character is
                // joined: it adds no extra space and gets no background of its own. Otherwise a
                // ligature widens its own slot by its width and shifts the highlight back by the
                // same amount. Every character still advances by the previous character's length
                // plus the spacing.
                if (DrawerConfig.isHorizontal) {
                    if (buffer.isDakuLiga) {
                        if (!afterDakuten) {
                            isJoined = true;
                            forwardOffset = 0;
                            nextSpace = 0;
                        } else {
                            textLength += buffer.width;
                            top += buffer.width;
                            forwardOffset = -buffer.width;
                        }
                    } else {
                        forwardOffset = 0;
                    }
                    dakutenOffset = 0;
                    top += offsetX + nextSpace;
                } else {
                    // Vertical case. A dakuten right after a non-dakuten character keeps the
                    // previous character's position, so the two overlap. Any other character
                    // advances, and a ligature is shifted sideways by its width.
                    if (!afterDakuten && CharSetting.isDakuten(first)) {
                        isJoined = true;
                    } else {
                        top += offsetX + nextSpace;
                        dakutenOffset = buffer.isDakuLiga ? buffer.width : 0f;
                    }
                    // The highlight is shifted by however much the measured length exceeds the
                    // nominal text size.
                    forwardOffset = textLength - DrawerConfig.textSize;
                }

                boolean draw;
                if (isHighLight && finder.moveCursor(start)) {
                    if (!isJoined) {
                        float p;
                        float span;
                        // The band runs back from p by span. Adding the extra space to both makes
                        // it cover the gap after the character, so a match highlights as one
                        // continuous band. The last character of a match leaves the gap out so the
                        // highlight stops at the match.
                        if (finder.isMatchLastIndex(start)) {
                            p = top + forwardOffset;
                            span = textLength;
                        } else {
                            p = top + space + forwardOffset;
                            span = textLength + space;
                        }
                        float h1 = DrawerConfig.textSize;
                        float h2 = DrawerConfig.textBoundsBottom;

                        int highLightColor;
                        if (finder.isCurrentMatch()) {
                            highLightColor = DrawerConfig.CURRENT_MATCH_BG_COLOR;
                        } else {
                            highLightColor = DrawerConfig.MATCH_BG_COLOR;
                        }

                        drawBackground(canvas, left, p, span, h1, h2, highLightColor);
                    }

                    // Highlighted characters are drawn in opaque black and the paint color is
                    // restored afterwards. buffer.paint is this same textPaint object, so the swap
                    // affects both drawBitmap and drawChar.
                    int textColor = DrawerConfig.textPaint.getColor();
                    DrawerConfig.textPaint.setColor(0xFF000000);
                    draw = drawBitmap(canvas, buffer, buf, left, dakutenOffset, top, false);
                    if (!draw) {
                        drawChar(canvas, buffer, buf, left, dakutenOffset, top, DrawerConfig.textPaint);
                    }
                    DrawerConfig.textPaint.setColor(textColor);
                } else {
                    draw = drawBitmap(canvas, buffer, buf, left, dakutenOffset, top, false);
                    if (!draw) {
                        drawChar(canvas, buffer, buf, left, dakutenOffset, top, DrawerConfig.textPaint);
                    }
                }

                // After the first character the sideways dakuten offset defaults to the full text
                // size until a new character resets it.
                dakutenOffset = DrawerConfig.textSize;
                offsetX = textLength;
                nextSpace = space;
                afterDakuten = buffer.isDakuten;
                start += buf.length();
            }
        }
    }

    /**
     * Mirrors drawNormal, but uses the ruby range, rubyPaint, rubyRenderer, ruby sizes and the
     * ruby glyph cache. The buffer is always initialized as if at the top of a line.
     */
    private void drawRuby(Canvas canvas, final BlockInfo info, VerticalTextResource res, boolean isHighLight) {
        float space = info.getRubyExtraSpace();
        float left = getLineOffset(info.line) + DrawerConfig.rubyOffsetX;
        float top = marginTop + info.y + DrawerConfig.rubyOffsetY + info.getRubyOffset();
        final CharBuffer buffer = outputBuffer.init(true);
        int start = info.rubyStartIndex;
        final int end = start + info.rubyLength;
        float offsetX = 0f;
        float nextSpace = 0f;
        float dakutenOffset = 0f;
        boolean afterDakuten = true;

        buffer.paint = DrawerConfig.rubyPaint;
        buffer.renderer = info.manager.rubyRenderer;

        while (start < end) {
            try (final ReadBuffer buf = res.read(start)) {
                buffer.set(buf);
                float textLength = buffer.measureText(DrawerConfig.rubyHeight);
                final char first = buf.first();

                float forwardOffset;
                // A dakuten joined to the preceding character gets no background of its own.
                boolean isJoined = false;

                if (DrawerConfig.isHorizontal) {
                    if (buffer.isDakuLiga) {
                        if (afterDakuten) {
                            textLength += buffer.width;
                            top += buffer.width;
                            forwardOffset = -buffer.width;
                        } else {
                            isJoined = true;
                            forwardOffset = 0;
                            nextSpace = 0;
                        }
                    } else {
                        forwardOffset = 0;
                    }
                    top += offsetX + nextSpace;
                    dakutenOffset = 0;
                } else {
                    if (!afterDakuten && CharSetting.isDakuten(first)) {
                        isJoined = true;
                    } else {
                        top += offsetX + nextSpace;
                        dakutenOffset = buffer.isDakuLiga ? buffer.width : 0f;
                    }
                    forwardOffset = textLength - DrawerConfig.rubySize;
                }

                boolean draw;
                if (isHighLight && finder.moveCursor(start)) {
                    if (!isJoined) {
                        float p;
                        float span;
                        if (finder.isMatchLastIndex(start)) {
                            p = top + forwardOffset;
                            span = textLength;
                        } else {
                            p = top + space + forwardOffset;
                            span = textLength + space;
                        }
                        float h1 = DrawerConfig.rubySize;
                        float h2 = DrawerConfig.rubyBoundsBottom;

                        int highLightColor;
                        if (finder.isCurrentMatch()) {
                            highLightColor = DrawerConfig.CURRENT_MATCH_BG_COLOR;
                        } else {
                            highLightColor = DrawerConfig.MATCH_BG_COLOR;
                        }

                        drawBackground(canvas, left, p, span, h1, h2, highLightColor);
                    }
                    int textColor = DrawerConfig.rubyPaint.getColor();
                    DrawerConfig.rubyPaint.setColor(0xFF000000);
                    draw = drawBitmap(canvas, buffer, buf, left, dakutenOffset, top, true);
                    if (!draw) {
                        drawChar(canvas, buffer, buf, left, dakutenOffset, top, DrawerConfig.rubyPaint);
                    }
                    DrawerConfig.rubyPaint.setColor(textColor);
                } else {
                    draw = drawBitmap(canvas, buffer, buf, left, dakutenOffset, top, true);
                    if (!draw) {
                        drawChar(canvas, buffer, buf, left, dakutenOffset, top, DrawerConfig.rubyPaint);
                    }
                }

                dakutenOffset = DrawerConfig.rubySize;
                offsetX = textLength;
                nextSpace = space;
                afterDakuten = buffer.isDakuten;
                start += buf.length();
            }
        }
    }

    /**
     * Returns false when the buffer has no bitmap form or the renderer yields no glyph, so the
     * caller falls back to drawChar. A rendered glyph is cached before use, so each code point and
     * selector pair is rendered once per cache lifetime.
     */
    private boolean drawBitmap(Canvas canvas, CharBuffer buffer, ReadBuffer buf, float left, float dakutenOffset, float top, boolean isRuby) {
        if (!buffer.hasBmp) {
            return false;
        }
        int codePoint = buf.codePoint();
        int vs = buf.variationSelector();
        // The code point goes in the high 32 bits and the variation selector in the low 32. For
        // example, code point 65 with selector 0 gives key 279172874240.
        long key = (((long) codePoint) << 32) | vs;

        float baseY;
        float baseOffsetY;
        BitmapCache cache;
        if (isRuby) {
            baseY = DrawerConfig.rubyHeight;
            baseOffsetY = DrawerConfig.rubyBoundsBottom;
            cache = rubyBmpCache;
        } else {
            baseY = DrawerConfig.textHeight;
            baseOffsetY = DrawerConfig.textBoundsBottom;
            cache = textBmpCache;
        }
        // The distance from the top of the line box down to the bounds bottom. The vertical
        // placement aligns glyphs to it through their vertical bearing.
        float drawBaseHeight = baseY - baseOffsetY;

        Glyph glyph = cache.get(key);
        if (glyph == null) {
            glyph = buffer.renderer.drawChar(codePoint, vs, false);
            if (glyph == null) {
                return false;
            }
            cache.put(key, glyph);
        }

        float drawTop;
        float drawLeft;
        // The variable names follow the vertical layout: drawTop is the x coordinate and drawLeft
        // the y coordinate, as their order in canvas.drawBitmap shows. When vertical, x is never
        // allowed to fall left of the line's own left edge.
        if (DrawerConfig.isHorizontal) {
            drawTop = ceil(top + glyph.bitmapLeft() + buffer.offsetX);
            drawLeft = ceil(left - glyph.bitmapTop());
        } else {
            drawTop = ceil(Math.max(left, left + glyph.bitmapLeft() + dakutenOffset + buffer.offsetX));
            drawLeft = ceil(top - drawBaseHeight + glyph.verticalBearingY());
        }

        canvas.drawBitmap(glyph.bitmap, drawTop, drawLeft, buffer.paint);
        return true;
    }

    /**
     * Fallback that draws the characters as text. When horizontal, the advance becomes x and the
     * line offset becomes the baseline y.
     */
    private void drawChar(Canvas canvas, CharBuffer buffer, ReadBuffer buf, float left, float dakutenOffset, float top, TextPaint paint) {
        if (DrawerConfig.isHorizontal) {
            canvas.drawText(buf.buff, 0, buf.buffLen(), ceil(top + buffer.offsetX), ceil(left), paint);
        } else {
            final CharSetting.DrawSetting ds = buffer.ds;
            final float textSize = paint.getTextSize();
            // Without a DrawSetting the character is centred across the line: with text size 40
            // and a measured width of 20, it is drawn 10 to the right of left.
            if (null == ds) {
                final float offsetX = buffer.measureText();
                final float offset = (textSize - offsetX) * 0.5f;
                float newLeft = left + offset;
                canvas.drawText(buf.buff, 0, buf.buffLen(), ceil(newLeft), ceil(top), paint);
            } else if (0f == ds.degrees) {
                float drawTop = ceil(Math.max(left, left + (ds.tx * textSize) + dakutenOffset + buffer.offsetX));
                float drawLeft = ceil(top + (ds.ty * textSize));
                canvas.drawText(buf.buff, 0, buf.buffLen(), drawTop, drawLeft, paint);
            } else {
                // A rotated setting turns the canvas about the character's anchor. The save and
                // restore keep the rotation from reaching later draws.
                canvas.save();
                canvas.rotate(ds.degrees, ceil(left), ceil(top));
                float drawTop = ceil(left + (ds.tx * textSize) + dakutenOffset);
                float drawLeft = ceil(top + (ds.ty * textSize));
                canvas.drawText(buf.buff, 0, buf.buffLen(), drawTop, drawLeft, paint);
                canvas.restore();
            }
        }
    }

    /**
     * Fills a band by clipping to it and calling drawColor. The save and restore keep the clip
     * from narrowing anything drawn afterwards. Horizontal mode swaps the axes and applies the
     * bounds-bottom offset across the line instead of along it.
     */
    private void drawBackground(Canvas canvas, float left, float top, float space, float fieldLength, float offsetBottom, int bgColor) {
        canvas.save();
        if (DrawerConfig.isHorizontal) {
            left += offsetBottom;
            canvas.clipRect(ceil(top), ceil(left), ceil(top + space), ceil(left - fieldLength));
        } else {
            top += offsetBottom;
            canvas.clipRect(ceil(left), ceil(top), ceil(left + fieldLength), ceil(top - space));
        }
        canvas.drawColor(bgColor);
        canvas.restore();
    }

    /**
     * Every drawing coordinate is rounded up to a whole pixel through this helper.
     */
    private float ceil(float n) {
        return (float) Math.ceil(n);
    }

    /**
     * Returns the character under the point on the given page, or null. In horizontal and
     * scrollable modes it may change pt and move to the previous page, and the caller's PointF is
     * left changed.
     */
    Selection getTouchTextIndex(int targetPage, PointF pt) {
        if (isResourceEmpty()) {
            return null;
        }

        // A line is hit when x lies within half the gap between lines on either side. With
        // lineSpace 90 and textSize 40 the adjustment is 25 and lineLength 65, so the hit band is
        // 90 wide, one full lineSpace.
        float bottomBoundsAdjust = (DrawerConfig.lineSpace - DrawerConfig.textSize) * 0.5f;
        float lineLength = DrawerConfig.textSize + bottomBoundsAdjust;

        {
            float tmpSpace;
            if (DrawerConfig.isScrollable) {
                if (!DrawerConfig.isHorizontal) {
                    // In vertical scroll mode, when the line band reaches past the page edge (t
                    // negative), a touch in that overhang belongs to the previous page's line. The
                    // page is decremented and x is moved by one lineSpace into that page's
                    // coordinates.
                    int t = (int) (marginLeft - bottomBoundsAdjust);
                    if (0 < targetPage && t < 0 && DrawerConfig.lineSpace - pt.x < Math.abs(t)) {
                        --targetPage;
                        pt.x -= DrawerConfig.lineSpace;
                    }
                } else {
                    // Restore.
                    // This method is called as vertical.

                    float tmp = pt.x;
                    // The coordinates are swapped so the vertical geometry below applies, and the
                    // two band extents are swapped with them.
                    pt.x = pt.y;
                    pt.y = tmp;

                    int t = (int) (DrawerConfig.lineSpace - (marginLeft + bottomBoundsAdjust));
                    if (0 < targetPage && t < 0 && pt.x < Math.abs(t)) {
                        --targetPage;
                        pt.x += DrawerConfig.lineSpace;
                    }
                    tmpSpace = bottomBoundsAdjust;
                    bottomBoundsAdjust = lineLength;
                    lineLength = tmpSpace;
                }
            } else if (DrawerConfig.isHorizontal) {
                // Restore.
                // This method is called as vertical.

                float tmp = pt.x;
                pt.x = pt.y;
                pt.y = tmp;

                tmpSpace = bottomBoundsAdjust;
                bottomBoundsAdjust = lineLength;
                lineLength = tmpSpace;
            }
        }

        int[] blockList = pageInfo.getBlockInfoList(targetPage);
        // A separate buffer, so that hit testing during a draw does not disturb outputBuffer.
        final CharBuffer buffer = new CharBuffer();
        buffer.paint = DrawerConfig.textPaint;
        buffer.renderer = pageInfo.manager.textRenderer;

        for (int seq : blockList) {
            BlockInfo info = pageInfo.manager.getBlockInfoForRead(seq);
            if (null == info) {
                // A block that cannot be read ends the search with no result.
                return null;
            }

            try {
                float left = getLineOffset(info.line);
                float top = marginTop + info.y + info.getTextOffset() + 0f;
                if (left - bottomBoundsAdjust < pt.x && pt.x < left + lineLength && top < pt.y && pt.y < top + info.getHeight()) {
                    float space = info.getTextExtraSpace();

                    // Walks the block's characters, adding each measured length plus the extra
                    // space, and returns the first character whose band contains y. i is an offset
                    // from textStartIndex, not an absolute index.
                    for (int i = 0; i < info.textLength; ) {
                        try (final ReadBuffer buf = res.read(info.textStartIndex + i)) {
                            buffer.set(buf);
                            float h = buffer.measureText(DrawerConfig.textHeight) + space;
                            if (top < pt.y && pt.y < top + h) {
                                return Selection.select(res, pageInfo.manager, info.seq, i);
                            }
                            top += h;
                            i += buf.length();
                        }
                    }
                }
            } finally {
                // The block is closed on every path, including the early return with a Selection.
                info.close();
            }
        }
        return null;
    }

    public static void cleanupReference() {
    }

    interface PageCountCallback {
        void onPageCountFinished(final PageInfo info);
    }

    /**
     * Runs on the executor thread and builds a complete PageInfo. Cancellation is checked between
     * characters, after the layout is finished, and again when the posted result runs.
     */
    static class PageCountTask implements Runnable {

        private final AtomicBoolean isCancelled = new AtomicBoolean();
        private final WeakReference<PageCountCallback> pageCountCallbackRef;

        /**
         * Read only during calculate. Cleared once the result has been delivered or discarded.
         */
        private VerticalTextResource textResource;

        private final float lineHeight;
        private final float pageWidth;
        /**
         * Set at the start of calculate. Every bounds check in the helpers relies on it.
         */
        private int resLength;

        PageCountTask(VerticalTextResource res, float adjustedHeight, float width, PageCountCallback callback) {
            pageCountCallbackRef = new WeakReference<>(callback);
            textResource = res;
            lineHeight = adjustedHeight;
            pageWidth = width;
        }

        @Override
        public void run() {
            // The layout is computed even if a cancel arrives midway, since the loop only stops
            // early. A cancelled result has its references released here instead of being posted.
            final PageInfo pageInfo = calculate();
            if (isNotCancelled()) {
                MainThreadHandler.get().post(() -> onFinish(pageInfo));
            } else {
                pageInfo.cleanupReference();
            }
        }

        void onFinish(PageInfo info) {
            // Checked again because cancel may happen after posting but before this runs on the
            // posting thread.
            if (!isNotCancelled()) {
                info.cleanupReference();
                cleanupReference();
                return;
            }
            PageCountCallback callback = pageCountCallbackRef.get();
            if (null != callback) {
                callback.onPageCountFinished(info);
            }
            cleanupReference();
        }

        void cancel() {
            isCancelled.set(true);
        }

        boolean isNotCancelled() {
            return !isCancelled.get();
        }

        void cleanupReference() {
            textResource = null;
        }

        /**
         * Decides whether the block being built must be closed before this character. An empty
         * block never is. Special characters and alphabet characters always close it, so they
         * start their own block. A Normal or Punctuation character closes it only when the
         * character after it is DisallowTop or Punctuation. Any other setting closes it.
         */
        private boolean needFinishBlock(final BlockInfo info, final ReadBuffer buff) {
            if (0 == info.length) {
                return false;
            }

            final char c = buff.first();
            if (isSpecialChar(c)) {
                return true;
            }
            if (CharSetting.isAlphabet(c)) {
                return true;
            }

            CharSetting g = CharSetting.getSetting(c);
            if (CharSetting.Attribute.Normal.equals(g) || CharSetting.Attribute.Punctuation.equals(g)) {
                // The index just after the current character, counted from the block's start. At
                // the end of the text the block stays open.
                final int next = info.startIndex + info.length + buff.length();
                if (resLength <= next) {
                    return false;
                }

                final char nextC = textResource.text.charAt(next);
                if (CharSetting.Attribute.DisallowTop.equals(nextC) || CharSetting.Attribute.Punctuation.equals(nextC)) {
                    return true;
                }
                return false;
            }
            return true;
        }

        /**
         * Builds the layout in one pass over the text. Each structured unit (ruby group, word,
         * inseparable pair, disallowed character, image, line break) becomes its own block.
         * Ordinary characters pile into one block until the line fills. After a block closes,
         * index is reset to the new block's start.
         */
        private PageInfo calculate() {
            PageInfo pageInfo = new PageInfo(pageWidth, DrawerConfig.lineSpace, lineHeight, DrawerConfig.textHeight);

            // After cleanupReference the resource is gone, and an empty layout is returned.
            if (null == textResource) {
                return pageInfo;
            }

            int index = 0;
            BlockInfoManager blockManager = pageInfo.manager;
            BlockInfo nextBlock = blockManager.newBlockInfo(0, null);

            resLength = textResource.text.length();

            while (isNotCancelled() && index < resLength) {
                try (final ReadBuffer buff = textResource.read(index)) {
                    if (needFinishBlock(nextBlock, buff)) {
                        nextBlock = endEditBlockInfo(pageInfo, nextBlock);
                        // The new block starts where the closed one ended, so scanning resumes
                        // there without skipping anything.
                        index = nextBlock.startIndex;
                        continue;
                    }

                    if (!nextBlock.isForceNormal && eatBlock(nextBlock)) {
                        // A unit longer than the space left is first moved to a new line by
                        // breaking before it, then re-measured. If it is still longer than a whole
                        // line, it is split across lines.
                        if (nextBlock.isOverFlow(lineHeight)) {
                            if ((float) 0 < nextBlock.y) {
                                try (final BlockInfo prev = nextBlock.previous()) {
                                    setLineBreak(pageInfo, prev);
                                    nextBlock.initSize(prev);
                                }
                            }
                            if (nextBlock.isOverFlow(lineHeight)) {
                                nextBlock = divideBlockInfo(pageInfo, nextBlock);
                            }
                        } else if (nextBlock.isNoMoreSpace(lineHeight, DrawerConfig.textHeight)) {
                            setLineBreak(pageInfo, nextBlock);
                        }
                    } else if (!nextBlock.isForceNormal && eatImage(nextBlock)) {
                        // An image occupies its own block and always ends the line.
                        nextBlock.isImage = true;
                        nextBlock.isEndOfLine = true;
                    } else if (eatLineBreak(nextBlock)) {
                        nextBlock.isEndOfLine = true;
                        nextBlock.isLineFeed = true;
                    } else {
                        if (!processPunctuationMark(nextBlock, buff)) {
                            final char first = buff.first();
                            // In a forced-normal block the unmatched ruby or image marker itself
                            // is dropped from the text, but index still advances past it.
                            if (!nextBlock.isForceNormal || buff.isCombined()
                                    || (!isRubyParentStart(first) && !isImageSeparator(first))) {
                                nextBlock.addText(buff);
                                if (eatDakuten(buff, nextBlock)) {
                                    // eatDakuten appended the next character as well, so index
                                    // skips one extra position.
                                    ++index;
                                }
                            }
                        }

                        // Ordinary characters keep accumulating in the same block until the line
                        // is full; only then is the block closed.
                        if (nextBlock.isNoMoreSpace(lineHeight, DrawerConfig.textHeight)) {
                            setLineBreak(pageInfo, nextBlock);
                        } else {
                            index += buff.length();
                            continue;
                        }
                    }

                    nextBlock = endEditBlockInfo(pageInfo, nextBlock);
                    index = nextBlock.startIndex;
                }
            }

            // A non-empty trailing block is committed. An empty one is moved back onto the
            // previous block, which is marked with no next block.
            if (0 < nextBlock.length) {
                pageInfo.addBlockInfo(nextBlock);
            } else {
                nextBlock.moveToPrevious();
                nextBlock.nextInfo = -1;
            }

            // Every block has been added at this point, so the layout can be finalized.
            pageInfo.endEdit();

            nextBlock.recycle();

            return pageInfo;
        }

        /**
         * Splits one over-long block into consecutive pieces, dividing text and ruby in proportion
         * to how many lines the block needs. With height 2500 and lineHeight 1000, div is 2.5 and
         * count 3, so the loop runs four times. 30 text characters give textDiv 12 and pieces of
         * 12, 12, 6 and 0.
         */
        private BlockInfo divideBlockInfo(PageInfo pageInfo, BlockInfo info) {
            final float height = info.getHeight();
            final float remainder = height % lineHeight;
            final float div = height / lineHeight;
            // The remainder is truncated to an int, so a fraction under one pixel adds no piece: a
            // height of 1000.5 gives a count of 1.
            final int count = (int) div + Math.min(1, (int) remainder);
            int textLength = info.textLength;
            int rubyLength = info.rubyLength;
            int textDiv = (int) ((float) info.textActualLength / div);
            int rubyDiv = (int) ((float) info.rubyActualLength / div);
            // When there are fewer characters than pieces the quotient rounds to 0, and all of
            // them go into the first piece.
            textDiv = 0 == textDiv ? textLength : textDiv;
            rubyDiv = 0 == rubyDiv ? rubyLength : rubyDiv;
            final BlockInfo prev = info.previous();
            int rubyTmpStart = info.rubyStartIndex;
            BlockInfo block = pageInfo.manager.newBlockInfo(info.startIndex, prev);

            // Skips the ruby parent marker so the first piece starts at the parent text.
            if (info.hasRuby) {
                ++block.textStartIndex;
                ++block.length;
            }

            for (int i = 0; i <= count; ++i) {
                int textCapacity = Math.min(textDiv, textLength);
                for (int j = 0; j < textCapacity; ) {
                    try (final ReadBuffer buff = textResource.read(block.textStartIndex + j)) {
                        block.addText(buff);
                        j += buff.length();
                    }
                }

                if (0 < rubyLength) {
                    block.hasRuby = true;
                    block.rubyStartIndex = rubyTmpStart;
                }

                int rubyCapacity = Math.min(rubyDiv, rubyLength);
                for (int j = 0; j < rubyCapacity; ) {
                    try (final ReadBuffer buff = textResource.read(block.rubyStartIndex + j)) {
                        block.addRuby(buff);
                        j += buff.length();
                    }
                }

                rubyTmpStart += block.rubyLength;
                // Ruby characters follow the parent text in the source, so length is cut back to
                // the text only. The next piece then starts right after this piece's text, and
                // ruby positions are tracked in rubyTmpStart.
                block.length = block.length - block.rubyLength;

                if (block.isNoMoreSpace(lineHeight, DrawerConfig.textHeight)) {
                    setLineBreak(pageInfo, block);
                }

                textLength = Math.max(0, textLength - textDiv);
                rubyLength = Math.max(0, rubyLength - rubyDiv);

                block = endEditBlockInfo(pageInfo, block);
            }

            // The last piece is extended to the original block's end, so the closing markers are
            // covered. The original is recycled, and the piece is returned as the block still
            // being edited.
            int len = block.startIndex + block.length;
            block.length = block.length + (info.startIndex + info.length - len);
            info.recycle();
            return block;
        }

        /**
         * Commits the block and opens the next one immediately after it, linked to it as its
         * previous block.
         */
        private BlockInfo endEditBlockInfo(PageInfo pageInfo, BlockInfo info) {
            pageInfo.addBlockInfo(info);
            return pageInfo.manager.newBlockInfo(info.startIndex + info.length, info);
        }

        /**
         * When no earlier break point exists, this block ends the line, and a line feed is
         * recorded only if another block follows. Otherwise the layout is rebased from the break
         * candidate, this block is re-measured from its new predecessor, and it ends the line only
         * if it is full.
         */
        private void setLineBreak(PageInfo pageInfo, BlockInfo info) {
            final BlockInfo breakInfo = findLastBreakable(info);
            if (null == breakInfo) {
                info.isEndOfLine = true;
                if (info.hasNext()) {
                    pageInfo.lineFeed();
                }
            } else {
                pageInfo.rebase(breakInfo, info);
                pageInfo.manager.recycle(breakInfo);

                BlockInfo prev = info.previous();
                info.initSize(prev);
                if (info.hasNext()) {
                    pageInfo.addBlockInfo(info);
                }
                pageInfo.manager.recycle(prev);

                info.isEndOfLine = info.isNoMoreSpace(lineHeight, DrawerConfig.textHeight);
            }
        }

        /**
         * Returns null if the line may already break after this block, or if the block is the
         * first one or starts a line. Otherwise it walks back until the boundary between two
         * blocks is allowed: the character after it must not be DisallowTop or Punctuation, and
         * the one before it must not be DisallowEnd. It gives up at the start of the text or at an
         * earlier line end.
         */
        private BlockInfo findLastBreakable(BlockInfo info) {
            if (isBreakable(info) || !info.hasPrevious() || (float) 0 == info.y) {
                return null;
            }

            BlockInfo tmp = info.previous();
            CharSetting lastOpt = CharSetting.getSetting(textResource.text.charAt(info.startIndex));
            while (true) {
                CharSetting opt = CharSetting.getSetting(textResource.text.charAt(tmp.startIndex));

                if (!CharSetting.Attribute.DisallowTop.equals(lastOpt)
                        && !CharSetting.Attribute.Punctuation.equals(lastOpt)
                        && !CharSetting.Attribute.DisallowEnd.equals(opt)) {
                    break;
                }
                if (!tmp.moveToPrevious() || tmp.isEndOfLine) {
                    tmp.recycle();
                    tmp = null;
                    break;
                }

                lastOpt = opt;
            }
            return tmp;
        }

        /**
         * A lone DisallowEnd character cannot end a line. Otherwise the character after the block
         * decides, skipping a hung punctuation mark: DisallowTop forbids the break, and a
         * following Punctuation defers to the character after that.
         */
        private boolean isBreakable(BlockInfo info) {
            char c = textResource.text.charAt(info.startIndex);
            if (1 == info.length && CharSetting.Attribute.DisallowEnd.equals(c)) {
                return false;
            }
            int next = info.startIndex + info.length + (info.hasPunctuationMark() ? 1 : 0);
            if (resLength <= next) {
                return true;
            }

            CharSetting opt = CharSetting.getSetting(textResource.text.charAt(next));
            if (CharSetting.Attribute.DisallowTop.equals(opt)) {
                return false;
            }
            if (!CharSetting.Attribute.Punctuation.equals(opt)) {
                return true;
            }
            ++next;
            if (resLength <= next) {
                return true;
            }

            opt = CharSetting.getSetting(textResource.text.charAt(next));
            return !CharSetting.Attribute.DisallowTop.equals(opt) && !CharSetting.Attribute.Punctuation.equals(opt);
        }

        /**
         * Hangs a punctuation character that would open a line onto the end of the previous line.
         * This happens only for an empty block at the top of its line, a single uncombined
         * Punctuation character, and a previous block that ended a line by wrapping rather than at
         * a line separator and has no mark yet.
         */
        private boolean processPunctuationMark(BlockInfo info, ReadBuffer buff) {
            if ((float) 0 < info.y) {
                return false;
            }
            if (0 < info.length) {
                return false;
            }
            if (buff.isCombined()) {
                return false;
            }
            CharSetting opt = CharSetting.getSetting(buff.first());
            if (!CharSetting.Attribute.Punctuation.equals(opt)) {
                return false;
            }
            final BlockInfo prev = info.previous();
            if (null == prev) {
                return false;
            }
            try {
                if (!prev.isEndOfLine) {
                    return false;
                }
                if (isLineSeparator(textResource.text.charAt(info.startIndex - 1))) {
                    return false;
                }
                if (prev.hasPunctuationMark()) {
                    return false;
                }
                // isEndOfLine is cleared while the mark is created from prev, then set again.
                prev.isEndOfLine = false;

                BlockInfo mark = info.createPunctuationMark(prev);
                mark.line = prev.line;

                prev.isEndOfLine = true;
                mark.addText(buff);
                // The block now starts after the hung character, so the next character opens the
                // new line.
                ++info.startIndex;
                ++info.textStartIndex;

                mark.recycle();
                return true;
            } finally {
                prev.recycle();
            }
        }

        /**
         * Order matters: the first matcher that accepts the character claims the block.
         */
        private boolean eatBlock(BlockInfo info) {
            try (final ReadBuffer buff = textResource.read(info.startIndex)) {
                return eatRuby(info, buff) || eatWord(info, buff) || eatInseparable(info, buff) || eatDisallowTopOrEnd(info);
            }
        }

        private boolean eatRuby(BlockInfo info, ReadBuffer buff) {
            if (buff.isCombined()) {
                return false;
            }
            if (!isRubyParentStart(buff.first())) {
                return false;
            }

            // The parent marker, child start marker and end marker each add one to length, but
            // none of them is added as text or ruby.
            ++info.textStartIndex;
            ++info.length;
            final int max = Math.min(info.textStartIndex + RUBY_PARENT_MAX_LENGTH, resLength);
            for (int i = info.textStartIndex; i < max; ) {
                try (final ReadBuffer b = textResource.read(i)) {
                    if (b.isCombined()) {
                        info.addText(b);
                        i += b.length();
                        continue;
                    }
                    if (isRubyChildStart(b.first())) {
                        info.rubyStartIndex = i + 1;
                        break;
                    }
                    info.addText(b);
                    i += b.length();
                }
            }

            // rubyStartIndex greater than 0 means the child start marker was found within the scan
            // limit.
            if (0 < info.rubyStartIndex) {
                ++info.length;
                // Dakuten merging is turned off for ruby blocks.
                info.canDakuten = false;
                final int max2 = Math.min(info.rubyStartIndex + RUBY_CHILD_MAX_LENGTH, resLength);
                info.startRuby();
                for (int i = info.rubyStartIndex; i < max2; ) {
                    try (final ReadBuffer b = textResource.read(i)) {
                        if (b.isCombined()) {
                            info.addRuby(b);
                            i += b.length();
                            continue;
                        }
                        if (isRubyChildEnd(b.first())) {
                            ++info.length;
                            info.hasRuby = true;
                            break;
                        }
                        info.addRuby(b);
                        i += b.length();
                    }
                }
            }

            if (!info.hasRuby) {
                info.setForceNormal();
                return false;
            }
            return true;
        }

        /**
         * Takes a run of letters as one block. An apostrophe is kept only right after a letter, so
         * two in a row stop the word. A hyphen is kept and ends it. The run also stops before it
         * would grow longer than a line: "don't-stop" yields "don't-". Returns true only if at
         * least one letter was added.
         */
        private boolean eatWord(BlockInfo info, ReadBuffer buff) {
            if (buff.isCombined()) {
                return false;
            }

            if (!CharSetting.isAlphabet(buff.first())) {
                return false;
            }
            boolean res = false;
            boolean afterWord = true;
            for (int i = info.startIndex; i < resLength && !(lineHeight < info.textHeight + DrawerConfig.textHeight); ) {
                try (final ReadBuffer b = textResource.read(i)) {
                    final char c = b.first();
                    if (b.isCombined()) {
                        break;
                    } else if (CharSetting.isAlphabet(c)) {
                        info.addText(b);
                        res = true;
                        afterWord = false;
                    } else if (APOSTROPHE == c) {
                        if (afterWord) {
                            break;
                        }
                        info.addText(b);
                        afterWord = true;
                    } else {
                        // A hyphen is kept as the last character of the word.
                        if (HYPHEN == c) {
                            info.addText(b);
                        }
                        break;
                    }
                    i += b.length();
                }
            }
            return res;
        }

        /**
         * An Inseparable character followed by the same character forms a two-character block.
         * Anything else, including the last character of the text, is left for the next matcher.
         */
        private boolean eatInseparable(BlockInfo info, ReadBuffer buff) {
            if (buff.isCombined()) {
                return false;
            }

            CharSetting opt = CharSetting.getSetting(buff.first());

            if (!CharSetting.Attribute.Inseparable.equals(opt)) {
                return false;
            }
            int idx = info.startIndex + 1;
            if (resLength <= idx) {
                return false;
            }

            try (final ReadBuffer b = textResource.read(idx)) {
                if (buff.first() != b.first()) {
                    return false;
                }
                info.addText(buff);
                info.addText(b);
                return true;
            }
        }

        /**
         * Takes a single DisallowTop or DisallowEnd character, plus a following dakuten, as its
         * own block, so the line-break rules can treat it as a unit.
         */
        private boolean eatDisallowTopOrEnd(BlockInfo info) {
            try (final ReadBuffer b = textResource.read(info.startIndex + info.length)) {
                final CharSetting opt = CharSetting.getSetting(b.first());
                if (CharSetting.Attribute.DisallowTop.equals(opt) || CharSetting.Attribute.DisallowEnd.equals(opt)) {
                    info.addText(b);
                    eatDakuten(b, info);
                    return true;
                }
                return false;
            }
        }

        /**
         * Takes everything between a pair of image separators as the block's text, with both
         * separators counted in length. Without a closing separator the block is forced normal and
         * false is returned.
         */
        private boolean eatImage(BlockInfo info) {
            try (final ReadBuffer buff = textResource.read(info.startIndex)) {
                if (buff.isCombined()) {
                    return false;
                }
                if (!isImageSeparator(buff.first())) {
                    return false;
                }
            }

            ++info.textStartIndex;
            ++info.length;
            int i = 0;
            while (i < resLength - info.textStartIndex) {
                try (final ReadBuffer buff = textResource.read(info.textStartIndex + i)) {
                    if (isImageSeparator(buff.first())) {
                        ++info.length;
                        return true;
                    }
                    info.addText(buff);
                    i += buff.length();
                }
            }
            info.setForceNormal();
            return false;
        }

        /**
         * Pulls a dakuten that follows the character into the same block, so the two are never
         * split across lines. Nothing is added when the character was replaced or is itself a
         * dakuten.
         */
        private boolean eatDakuten(ReadBuffer buff, BlockInfo info) {
            if (buff.replaced) {
                return false;
            }
            if (CharSetting.isDakuten(buff.first())) {
                return false;
            }
            int idx = info.startIndex + info.length;
            if (resLength <= idx) {
                return false;
            }
            try (final ReadBuffer buf = textResource.read(idx)) {
                if (!CharSetting.isDakuten(buf.first())) {
                    return false;
                }

                info.addText(buf);
                return true;
            }
        }

        /**
         * Consumes a line separator and ends the line. When the block opens a line that follows a
         * wrapped line, the separator is absorbed instead: the previous block is marked as a line
         * feed, this block starts after the separator with length 0, and false sends calculate on
         * to its remaining branch.
         */
        private boolean eatLineBreak(BlockInfo info) {
            if (!isLineSeparator(textResource.text.charAt(info.startIndex + info.length))) {
                return false;
            }
            ++info.length; // Skip.

            if ((float) 0 < info.y) {
                return true;
            }
            BlockInfo prev = info.previous();
            if (null == prev) {
                return true;
            }
            try {
                if (!prev.isEndOfLine) {
                    return true;
                }
                if (isLineSeparator(textResource.text.charAt(info.startIndex - 1))) {
                    return true;
                }

                prev.isLineFeed = true;
                ++info.startIndex;
                ++info.textStartIndex;
                info.length = 0; // Forget改行.
                return false;
            } finally {
                prev.close();
            }
        }
    }

    /**
     * Invoked after the new PageInfo has been installed and the calculating and reset flags have
     * been cleared.
     */
    interface OnFinishCalculatingCallback {
        void onFinishCalculating();
    }

}
