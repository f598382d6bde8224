/*
 * Tracks a text selection as two SelectionSub edges: Start is inclusive and End is exclusive. Each
 * edge is a BlockInfo read handle plus an offset from that block's textStartIndex. select builds a
 * one-character selection over a cloned manager, and the move methods step either edge by one
 * position across block boundaries. selectWord grows both edges over a run of chars from one
 * Unicode block, and toString copies the selected span out of res.text. cleanupReference recycles
 * both handles and must be the last call.
 */
package com.ralvevo.verticaltextview;

import android.text.TextUtils;

/**
 * Selectionの選択位置
 *
 */
class Selection {

    private BlockInfoManager manager;
    // 点線から右から選択開始の開始
    private SelectionSub Start;
    // 点線から左から選択開始の開始
    private SelectionSub End;
    private VerticalTextResource res;

    /**
     * Each edge moves on its own, so two handles are taken; End at index + 1 makes the initial
     * selection exactly the char at index. Returns null if either handle or the manager clone is
     * unavailable.
     */
    static Selection select(VerticalTextResource res, BlockInfoManager context, int firstBlockSeq, int index) {
        // select単語
        BlockInfo blockInfo1 = context.getBlockInfoForRead(firstBlockSeq);
        // select block
        BlockInfo blockInfo2 = context.getBlockInfoForRead(firstBlockSeq);
        if (blockInfo1 == null || blockInfo2 == null) {
            return null;
        }
        final Selection ret = new Selection();
        try {
            ret.manager = context.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        // select単語の頭
        ret.Start = new SelectionSub(blockInfo1, index);
        // select単語の尾
        ret.End = new SelectionSub(blockInfo2, index + 1);
        ret.res = res;
        return ret;
    }

    void cleanupReference() {
        if (Start != null) {
            Start.BlockInfo.recycle();
            Start.BlockInfo = null;
            Start = null;
        }
        if (End != null) {
            End.BlockInfo.recycle();
            End.BlockInfo = null;
            End = null;
        }
        res = null;
        manager = null;
    }

    boolean moveStartPrev() {
        if (Start.Index > 0) {
            Start.Index--;
            return true;
        }
        // Remembers the block so it can be restored if no earlier block has a usable position.
        int marker = Start.BlockInfo.seq;
        while (Start.BlockInfo.moveToPrevious()) {
            final BlockInfo blockInfo = Start.BlockInfo;
            // Last position of the previous block: textLength - 1, plus one for a punctuation mark
            // and one for a line feed. An empty block with neither gives -1 and is skipped.
            // Example: 5 chars plus a line feed gives 5.
            final int length = blockInfo.textLength + (blockInfo.hasPunctuationMark() ? 0 : -1) + (Start.BlockInfo.isLineFeed ? 1 : 0);
            if (length >= 0) {
                Start.Index = length;
                return true;
            }
        }
        Start.BlockInfo.moveTo(marker);
        return false;
    }

    boolean moveStartNext() {
        int nlf;
        // When both edges share a block, Start may only advance while at least one char stays
        // selected.
        if (Start.BlockInfo.seq == End.BlockInfo.seq) {
            if (Start.Index < End.Index - 1) {
                Start.Index++;
                return true;
            }
            return false;
        }
        {
            final BlockInfo blockInfo = Start.BlockInfo;
            // nlf counts the block's selectable positions: text, plus a punctuation mark, plus a
            // line feed.
            nlf = blockInfo.textLength + (blockInfo.hasPunctuationMark() ? 1 : 0) + (Start.BlockInfo.isLineFeed ? 1 : 0);
        }
        if (Start.Index + 1 < nlf) {
            Start.Index++;
            return true;
        }
        int managerstart = Start.BlockInfo.seq;
        // Moves to the next block that is End's block or has text or a line feed, at offset 0; if
        // there is none, the original block is restored.
        while (Start.BlockInfo.moveToNext()) {
            if (Start.BlockInfo.seq == End.BlockInfo.seq) {
                Start.Index = 0;
                return true;
            } else if (Start.BlockInfo.textLength > 0 || Start.BlockInfo.isLineFeed) {
                Start.Index = 0;
                return true;
            }
        }
        Start.BlockInfo.moveTo(managerstart);
        return false;
    }

    boolean moveEndPrev() {
        // In a shared block, End may only retreat while Start.Index < End.Index - 1, which leaves
        // at least one char selected.
        if (Start.BlockInfo.seq == End.BlockInfo.seq) {
            if (Start.Index < End.Index - 1) {
                End.Index--;
                return true;
            }
            return false;
        } else if (1 < End.Index) {
            End.Index--;
            return true;
        }
        while (End.BlockInfo.moveToPrevious()) {
            final BlockInfo blockInfo = End.BlockInfo;
            // End is exclusive, so it lands just past the previous block's last position; this
            // length is never negative, so the first earlier block is taken.
            final int length = blockInfo.textLength + (blockInfo.hasPunctuationMark() ? 1 : 0) + (End.BlockInfo.isLineFeed ? 1 : 0);
            if (length >= 0) {
                End.Index = length;
                return true;
            }

        }
        Start.BlockInfo.moveTo(Start.BlockInfo.seq);
        return false;
    }

    boolean moveEndNext() {
        final BlockInfo blockInfo = End.BlockInfo;
        final int nlf = blockInfo.textLength + (blockInfo.hasPunctuationMark() ? 1 : 0) + (End.BlockInfo.isLineFeed ? 1 : 0);
        // End.Index can reach nlf, the position just past the block's last selectable char.
        if (End.Index < nlf) {
            End.Index++;
            return true;
        }
        int managerstart = End.BlockInfo.seq;
        while (End.BlockInfo.moveToNext()) {
            if (End.BlockInfo.textLength > 0 || End.BlockInfo.isLineFeed) {
                // Offset 1 selects the first char of the new block.
                End.Index = 1;
                return true;
            }
        }
        End.BlockInfo.moveTo(managerstart);
        return false;
    }

    /**
     *  タッチした部分の文字を選択
     *  タッチした部分の文字は、日本語か、漢字か、英語かチックしてし選択する。
     */
    void selectWord() {
        CharSequence text = res.text;
        final Character.UnicodeBlock block =
                Character.UnicodeBlock.of(text.charAt(Start.getRawIndex()));
        // Extends Start backward while chars stay in the touched char's Unicode block and are not
        // control chars; the first mismatch is undone with moveStartNext. Example: in 漢字です touched
        // on 字, Start stops at 漢 because Hiragana is a different block.
        while (moveStartPrev()) {
            final char c = text.charAt(Start.getRawIndex());
            if (Character.UnicodeBlock.of(c) == block && !Character.isISOControl(c)) {
            } else {
                moveStartNext();
                break;
            }
        }
        // End is exclusive, so the char just inside it, at getRawIndex() - 1, is tested; a
        // mismatch is undone with moveEndPrev, leaving End before で in the example above.
        while (moveEndNext()) {
            final char c = text.charAt(End.getRawIndex() - 1);
            if (Character.UnicodeBlock.of(c) == block && !Character.isISOControl(c)) {
            } else {
                moveEndPrev();
                break;
            }
        }
    }

    @Override
    public String toString() {
        if (Start == null) { return ""; }
        if (Start.BlockInfo == null) { return ""; }
        if (End == null) { return ""; }
        if (End.BlockInfo == null) { return ""; }
        if (res == null || TextUtils.isEmpty(res.text)) { return ""; }
        StringBuilder sb = new StringBuilder(res.text.length());
        // With both edges in one block, a single substring from Start's raw index to End's raw
        // index is enough.
        if (Start.BlockInfo.seq == End.BlockInfo.seq) {
            sb.append(res.text, Start.getRawIndex(), End.getRawIndex());
        } else {
            // End of Start's block in res.text, with its punctuation mark and line feed included.
            int len = Start.BlockInfo.textStartIndex + Start.BlockInfo.textLength
                    + (Start.BlockInfo.hasPunctuationMark() ? 1 : 0)
                    + (Start.BlockInfo.isLineFeed ? 1 : 0);
            sb.append(res.text, Start.getRawIndex(), len);
            // A separate read handle from manager walks the middle blocks, and each one is copied
            // whole, including its punctuation mark and line feed.
            BlockInfo next = manager.getBlockInfoForRead(Start.BlockInfo.nextInfo);
            // If the lookup fails, only Start's part is returned.
            if (next != null) {
                while (next.seq != End.BlockInfo.seq) {
                    len = next.textStartIndex + next.textLength
                            + (next.hasPunctuationMark() ? 1 : 0)
                            + (next.isLineFeed ? 1 : 0);
                    sb.append(res.text, next.textStartIndex, len);
                    next.moveToNext();
                }
                sb.append(res.text, End.BlockInfo.textStartIndex, End.getRawIndex());
                next.recycle();
            }
        }
        return sb.toString();
    }

}
