/*
 * Lays out a stream of text blocks into pages for vertical text. Callers feed blocks in order
 * through addBlockInfo and lineFeed, which count the finished lines on the page being built. When
 * the next line would not fit, or an image is involved, the page's block sequence numbers are
 * moved into a finished page. endEdit must follow the last block so that a partial final page is
 * kept. rebase re-flows blocks after a given block, and the read methods map page numbers to
 * blocks, text offsets and image flags through the shared BlockInfoManager.
 */
package com.ralvevo.verticaltextview;

import android.graphics.Point;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ralvevo.util.IntList;

/**
 * @hide
 */
class PageInfo {
    private static final int[] EMPTY_INT_ARRAY = new int[0];
    // 1行分のインフォ
    private final IntList blockInfoList = new IntList();
    // 複数行分のインフォを持つ、1Pageインフォ
    private final List<int[]> pageInfoList = new ArrayList<>();
    // マッピング
    BlockInfoManager manager = new BlockInfoManager();
    private final float pageWidth;
    private final float lineSpace;
    private final float lineHeight;
    private final float textHeight;
    // 行カウント
    private int lineCount;
    /**
     * Set from the most recently added block; while it is true, noMoreSpace reports the page full,
     * so an image's line end or a following lineFeed closes the page.
     */
    private boolean isImage;
    /**
     * Image sizes keyed by block sequence number; entries are only added or updated here, and
     * clear() leaves them in place.
     */
    private final SparseArray<Point> mImageSizeCache = new SparseArray<>(4);

    PageInfo(float pageWidth, float lineSpace, float lineHeight, float textHeight) {
        this.pageWidth = pageWidth;
        this.lineSpace = lineSpace;
        this.lineHeight = lineHeight;
        this.textHeight = textHeight;
    }

    /**
     * Empties all layout state and then drops the manager; clear() calls into manager, so it must
     * run first and neither method can be called afterwards.
     */
    void cleanupReference() {
        clear();
        manager = null;
    }

    void clear() {
        pageInfoList.clear();
        blockInfoList.clear();
        manager.clear();
    }

    /**
     * ブロックを現在のページに追加し、行末ならページの容量をチェックする。
     * @param blockinfo block info
     */
    void addBlockInfo(BlockInfo blockinfo) {
        // 画像の場合は、新ページにする
        if (blockinfo.isImage && needAddPage()) {
            // needAddPage keeps an image that already starts a page from producing an empty page
            // before it.
            addPage();
        }
        // 行数を設定
        blockinfo.line = lineCount;
        // ブロックを追加
        blockInfoList.add(blockinfo.seq);
        // 画像をマーク
        isImage = blockinfo.isImage;
        // 行の終わりかどうかチェック
        if (blockinfo.isEndOfLine) {
            // 行カウントプラス
            lineCount++;
            // 1ページの容量酔いない
            if (noMoreSpace()) {
                addPage();
            }
        }
    }

    /**
     * blockinfoの最後の行から、edinfoまでのblockinfoを再調整する
     * @param blockinfo blockinfo
     * @param edinfo edinfo
     */
    void rebase(BlockInfo blockinfo, BlockInfo edinfo) {
        // blockinfoより後ろのブロックをpageinfoから削除
        for (int i = 0; i < blockInfoList.size(); i++) {
            // Keeps every block up to and including blockinfo; if its seq is not on the current
            // page, nothing is trimmed.
            int bref = blockInfoList.get(i);
            if (bref == blockinfo.seq) {
                blockInfoList.trimSize(i + 1);
                break; // end for
            }
        }
        // blockinfo becomes the last block of its line, so the re-flow restarts on the following
        // line.
        blockinfo.isEndOfLine = true;
        // 行数を再設定
        lineCount = blockinfo.line + 1;
        // 1ページの容量酔いない
        if (noMoreSpace()) {
            addPage();
        }
        // 次のblockinfo
        BlockInfo nextInfo = blockinfo.next();
        // このblockinfoのサイズ設定
        nextInfo.initSize(blockinfo);
        // 行数を設定
        nextInfo.line = lineCount;
        // 1行単位にループするため、改行せざる文字がなくなる
        if (nextInfo.isNoMoreSpace(lineHeight, textHeight)) {
            nextInfo.isEndOfLine = true;
        }
        // A next block at or beyond edinfo is only sized, not added; the loop below then stops at
        // once, because the block after it is further on.
        if (nextInfo.seq < edinfo.seq) {
            addBlockInfo(nextInfo);
            // 1ページの容量酔いない
            if (nextInfo.isEndOfLine && noMoreSpace() && needAddPage()) {
                // addBlockInfo may already have closed the page, and in that case needAddPage
                // keeps this second check from adding an empty page.
                addPage();
            }
        }
        // Walks forward until the chain ends or reaches edinfo. Each block is sized from its
        // predecessor and added, and the predecessor is recycled once its successor has been
        // placed.
        do {
            blockinfo = nextInfo;
            nextInfo = blockinfo.next();
            if (nextInfo == null) {
                break;
            } else if (nextInfo.seq >= edinfo.seq) {
                break;
            }
            // 次のblockinfoのサイズを設定
            nextInfo.initSize(blockinfo);
            // 行数を設定
            nextInfo.line = lineCount;
            // 1行単位にループするため、改行せざる文字がなくなる
            if (nextInfo.isNoMoreSpace(lineHeight, textHeight)) {
                nextInfo.isEndOfLine = true;
            }
            // blockinfoを追加
            addBlockInfo(nextInfo);
            // 1ページの容量酔いない
            if (nextInfo.isEndOfLine && noMoreSpace() && needAddPage()) {
                addPage();
            }
            // 使用済みblockinfoを回収する
            manager.recycle(blockinfo);
        } while (true);
        // The loop only recycles predecessors, so the last block it reached, and the block it
        // stopped on if any, are recycled here.
        manager.recycle(blockinfo);
        // nextInfo回収
        if (nextInfo != null) {
            manager.recycle(nextInfo);
        }
    }

    /**
     * PageInfoの最後の一つPageを確定する
     */
    void endEdit() {
        // Without this, the blocks of a final page that never filled stay only in blockInfoList
        // and getPageCount leaves them out.
        if (needAddPage()) {
            addPage();
        }
    }

    /**
     * Ends a line that no block closed, and applies the same capacity check as addBlockInfo.
     */
    void lineFeed() {
        // 行カウントプラス
        lineCount++;
        // 1ページの容量酔いない
        if (noMoreSpace()) {
            addPage();
        }
    }

    /**
     * Example: with pageWidth 100 and lineSpace 30, after a second line (2+1)*30 = 90 < 100 leaves
     * room, while after a third 120 >= 100 closes the page with three lines.
     */
    private boolean noMoreSpace() {
        return isImage || (lineCount + 1) * lineSpace >= pageWidth;
    }

    // Page
    int getPageCount() {
        return pageInfoList.size();
    }

    /**
     * Out-of-range pages yield a shared empty array instead of throwing, so callers only need to
     * test its length.
     */
    int[] getBlockInfoList(int page) {
        if (page >= 0 && page < pageInfoList.size()) {
            return pageInfoList.get(page);
        } else {
            return EMPTY_INT_ARRAY;
        }
    }

    int getFirstBlockSeq(final int page) {
        final int[] list = getBlockInfoList(page);
        // -1 marks an empty or out-of-range page.
        return list.length > 0 ? list[0] : -1;
    }

    @Nullable
    BlockInfo getFirstBlockForRead(final int page) {
        final int firstSeq = getFirstBlockSeq(page);
        if (-1 != firstSeq) {
            // Returns a read handle from the manager; getStartBlockIndex recycles it after
            // reading.
            return manager.getBlockInfoForRead(firstSeq);
        }
        return null;
    }

    boolean isImage(int page) {
        boolean ret = false;
        // addBlockInfo closes the current page before adding an image, so an image block is always
        // first on its page and checking blocklist[0] is enough.
        if (page >= 0 && pageInfoList.size() > page) {
            int[] blocklist = pageInfoList.get(page);
            if (blocklist.length > 0) {
                ret = manager.isImage(blocklist[0]);
            }
        }
        return ret;
    }

    private boolean needAddPage() {
        return blockInfoList.size() > 0;
    }

    /**
     * Snapshots the current block list as a finished page, then resets the line count and the list
     * for the next page; isImage is left unchanged.
     */
    private void addPage() {
        pageInfoList.add(blockInfoList.toArray());
        lineCount = 0;
        blockInfoList.clear();
    }

    /**
     * Gives the first block's textStartIndex, or -1 for an empty or missing page.
     */
    int getStartBlockIndex(int page) {
        final BlockInfo blockInfo = getFirstBlockForRead(page);
        int retval;
        if (blockInfo != null) {
            retval = blockInfo.textStartIndex;
            blockInfo.recycle();
        } else {
            retval = -1;
        }
        return retval;
    }

    /**
     * Linear scan for the last page whose first block starts at or before start; pages with no
     * blocks count as matching. Example: pages starting at 0, 120 and 250 with start 130 give 1. A
     * start below the first page's offset, or having no pages, gives 0.
     */
    int getPageByStartIndex(int start) {
        int pageCount = getPageCount();
        int retval = 0;
        for (int i = 0; i < pageCount; i++) {
            final int[] blockSeqList = getBlockInfoList(i);
            if (blockSeqList.length > 0) {
                int first = blockSeqList[0];
                int firstStart = manager.getTextStartIndex(first);
                if (start < firstStart) {
                    break;
                }
            }
            retval = i;
        }
        return retval;
    }

    /**
     * Starts from the first block of the page found for len and steps forward until startIndex <=
     * len < startIndex + length. It tests startIndex, not textStartIndex, and returns null if the
     * chain ends first.
     */
    BlockInfo getBlockByIndex(int len) {
        BlockInfo info = getFirstBlockForRead(getPageByStartIndex(len));
        if (info == null) {
            return null;
        }
        do {
            if (info.startIndex <= len && len < info.startIndex + info.length) {
                return info;
            }
            if (!info.moveToNext()) {
                return null;
            }
        } while (true);
    }

    /**
     * A new Point starts at 0,0, so a 0x0 size for an uncached block is not stored; an existing
     * Point is updated in place.
     */
    void cacheImageSize(int blockSeq, int width, int height) {
        Point size = mImageSizeCache.get(blockSeq);
        if (size == null) { size = new Point(); }
        if (size.x != width || size.y != height) {
            size.x = width;
            size.y = height;
            mImageSizeCache.put(blockSeq, size);
        }
    }

    @Nullable
    Point getCachedImageSize(int blockSeq) {
        return mImageSizeCache.get(blockSeq);
    }

}
