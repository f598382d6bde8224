/*
 * Stores every block's fields column-wise in parallel lists and bitsets indexed by seq, and lends
 * pooled BlockInfo instances as temporary views of one record. newBlockInfo appends a record and
 * links it to the previous block. get and getBlockInfoForRead load a record into a pooled
 * instance, and recycle writes writable instances back before pooling them. The text and ruby
 * FontRenderers are built from DrawerConfig in the constructor, so that configuration must be
 * ready first; clear drops all records and restarts seq at 0.
 */
package com.ralvevo.verticaltextview;

import com.ralvevo.fontrenderer.FontRenderer;

import java.util.BitSet;

import ralvevo.util.FloatList;
import ralvevo.util.IntList;
import ralvevo.util.ObjectPool;
import ralvevo.util.ShortList;

class BlockInfoManager implements Cloneable {

	/**
	 * Instances are reused, so a BlockInfo must not be touched after it is recycled.
	 */
	private final ObjectPool blockInfoPool = new ObjectPool(BlockInfo.class);
	private final IntList startIndex = new IntList();
	private final ShortList length = new ShortList();
	private final FloatList y = new FloatList();
	private final FloatList textHeight = new FloatList();
	private final FloatList rubyHeight = new FloatList();
	private final BitSet hasRuby = new BitSet();
	private final FloatList usablePreviousRubySpace = new FloatList();
	/**
	 * Persists BlockInfo.previousRubySpaceCarryover.
	 */
	private final FloatList previousRubySpaceHangover = new FloatList();
	private final BitSet isEndOfLine = new BitSet();
	private final BitSet isLineFeed = new BitSet();
	private final BitSet isImage = new BitSet();
	private final BitSet isForceNormal = new BitSet();
	private final ShortList textLength = new ShortList();
	private final ShortList textActualLength = new ShortList();
	private final ShortList rubyLength = new ShortList();
	private final ShortList rubyActualLength = new ShortList();
	private final IntList textStartIndex = new IntList();
	private final IntList rubyStartIndex = new IntList();
	private final IntList line = new IntList();
	private final IntList punctuationMark = new IntList();
	private final IntList previousInfo = new IntList();
	private final IntList nextInfo = new IntList();
	final FontRenderer textRenderer;
	final FontRenderer rubyRenderer;

	/**
	 * Next seq to hand out; it counts the records created since the last clear.
	 */
	private int index;

	BlockInfoManager() {

		int textHeight = 0;
		float rubyHeight = 0;

		// Horizontal mode sizes the renderers by line heights and vertical mode by font sizes,
		// truncated to int.
		if(DrawerConfig.isHorizontal){
			textHeight = (int) DrawerConfig.textHeight;
			rubyHeight = DrawerConfig.rubyHeight;
		} else {
			textHeight = (int) DrawerConfig.textSize;
			rubyHeight = DrawerConfig.rubySize;
		}

		// The last argument is true only in vertical mode.
		textRenderer = new FontRenderer(DrawerConfig.fontPath, 0, textHeight, !DrawerConfig.isHorizontal);
		rubyRenderer = new FontRenderer(DrawerConfig.fontPath, 0, (int) rubyHeight, !DrawerConfig.isHorizontal);
	}

	/**
	 * Rejects indexes outside the stored records and leaves out unchanged; canDakuten, writable
	 * and the buffer are never restored.
	 */
	final boolean loadBlockInfo(int index, BlockInfo out) {
		if (index < 0 || startIndex.size() <= index) {
			return false;
		}

		out.seq = index;
		out.startIndex = startIndex.get(index);
		out.length = length.get(index);
		out.y = y.get(index);
		out.textHeight = textHeight.get(index);
		out.rubyHeight = rubyHeight.get(index);
		out.hasRuby = hasRuby.get(index);
		out.usablePreviousRubySpace = usablePreviousRubySpace.get(index);
		out.previousRubySpaceCarryover = previousRubySpaceHangover.get(index);
		out.isEndOfLine = isEndOfLine.get(index);
		out.isLineFeed = isLineFeed.get(index);
		out.isImage = isImage.get(index);
		out.isForceNormal = isForceNormal.get(index);
		out.textLength = textLength.get(index);
		out.textActualLength = textActualLength.get(index);
		out.rubyLength = rubyLength.get(index);
		out.rubyActualLength = rubyActualLength.get(index);
		out.textStartIndex = textStartIndex.get(index);
		out.rubyStartIndex = rubyStartIndex.get(index);
		out.line = line.get(index);
		out.punctuationMark = punctuationMark.get(index);
		out.previousInfo = previousInfo.get(index);
		out.nextInfo = nextInfo.get(index);
		return true;
	}

	/**
	 * Writes at position seq; lengths are narrowed to short, so they must stay at or below 32767
	 * to read back intact.
	 */
	private void saveBlockInfo(BlockInfo in) {
		startIndex.set(in.seq, in.startIndex);
		length.set(in.seq, (short) in.length);
		y.set(in.seq, in.y);
		textHeight.set(in.seq, in.textHeight);
		rubyHeight.set(in.seq, in.rubyHeight);
		hasRuby.set(in.seq, in.hasRuby);
		usablePreviousRubySpace.set(in.seq, in.usablePreviousRubySpace);
		previousRubySpaceHangover.set(in.seq, in.previousRubySpaceCarryover);
		isEndOfLine.set(in.seq, in.isEndOfLine);
		isLineFeed.set(in.seq, in.isLineFeed);
		isImage.set(in.seq, in.isImage);
		isForceNormal.set(in.seq, in.isForceNormal);
		textLength.set(in.seq, (short) in.textLength);
		textActualLength.set(in.seq, (short) in.textActualLength);
		rubyLength.set(in.seq, (short) in.rubyLength);
		rubyActualLength.set(in.seq, (short) in.rubyActualLength);
		textStartIndex.set(in.seq, in.textStartIndex);
		rubyStartIndex.set(in.seq, in.rubyStartIndex);
		line.set(in.seq, in.line);
		punctuationMark.set(in.seq, in.punctuationMark);
		previousInfo.set(in.seq, in.previousInfo);
		nextInfo.set(in.seq, in.nextInfo);
	}

	/**
	 * Clears leftovers from pooled use so nothing from an earlier block leaks, including
	 * canDakuten, which is not stored.
	 */
	private BlockInfo initBlockInfo(BlockInfo blockInfo) {
		blockInfo.seq = -1;
		blockInfo.startIndex = 0;
		blockInfo.length = 0;
		blockInfo.y = 0;
		blockInfo.textHeight = 0;
		blockInfo.rubyHeight = 0;
		blockInfo.hasRuby = false;
		blockInfo.usablePreviousRubySpace = 0;
		blockInfo.previousRubySpaceCarryover = 0;
		blockInfo.isEndOfLine = false;
		blockInfo.isLineFeed = false;
		blockInfo.isImage = false;
		blockInfo.isForceNormal = false;
		blockInfo.textLength = 0;
		blockInfo.textActualLength = 0;
		blockInfo.rubyLength = 0;
		blockInfo.rubyActualLength = 0;
		blockInfo.textStartIndex = 0;
		blockInfo.rubyStartIndex = 0;
		blockInfo.line = 0;
		blockInfo.punctuationMark = -1;
		blockInfo.previousInfo = -1;
		blockInfo.nextInfo = -1;
		blockInfo.canDakuten = false;
		return blockInfo;
	}

	final BlockInfo newBlockInfo(int startIndex, BlockInfo previousBlockInfo) {
		return newBlockInfo(startIndex, previousBlockInfo, false);
	}

	final BlockInfo newBlockInfo(int startIndex, BlockInfo previousBlockInfo, boolean withPunctuationMark) {

		// Order matters: reset, assign seq, then init, which also writes the link into
		// previousBlockInfo, and only then save. A plain successor recycles previousBlockInfo,
		// which persists its new nextInfo and returns it to the pool, so the caller must drop it.
		// With a punctuation mark, the previous instance stays open and its punctuationMark link
		// is stored only when the caller recycles it.
		BlockInfo newBlockInfo = initBlockInfo(ensureBlockInfo());
		newBlockInfo.seq = index++;
		newBlockInfo.init(startIndex, previousBlockInfo, withPunctuationMark);
		saveBlockInfo(newBlockInfo);

		if(!withPunctuationMark && null != previousBlockInfo) {
			recycle(previousBlockInfo);
		}
		return newBlockInfo;
	}

	final int getBlockInfoStartIndex(int index) {
		return startIndex.get(index);
	}

	/**
	 * Gives a read-only view that recycle never writes back; for an unknown index it pools the
	 * instance and returns null.
	 */
	final BlockInfo getBlockInfoForRead(int infoIndex) {
		BlockInfo blockInfo = ensureBlockInfo();
		blockInfo.writable = false;
		if (loadBlockInfo(infoIndex, blockInfo)) {
			return blockInfo;
		}

		blockInfo.recycle();
		return null;
	}

	private BlockInfo ensureBlockInfo() {
		BlockInfo blockInfo = (BlockInfo) blockInfoPool.obtain();
		blockInfo.writable = true;
		blockInfo.setManager(this);
		return blockInfo;
	}

	/**
	 * Unlike getBlockInfoForRead, the instance is writable, so recycling it saves its fields back.
	 */
	final BlockInfo get(int infoIndex) {
		if (-1 == infoIndex) {
			return null;
		}

		BlockInfo blockInfo = ensureBlockInfo();
		loadBlockInfo(infoIndex, blockInfo);
		return blockInfo;
	}

	/**
	 * Null is ignored; the manager is detached before the instance is pooled.
	 */
	final void recycle(BlockInfo blockInfo) {
		if (null == blockInfo) {
			return;
		}

		if (blockInfo.writable) {
			saveBlockInfo(blockInfo);
		}
		blockInfo.setManager(null);
		blockInfoPool.recycle(blockInfo);
	}

	final void clear() {
		// The pool and both renderers are kept.
		index = 0;
		startIndex.clear();
		length.clear();
		y.clear();
		textHeight.clear();
		rubyHeight.clear();
		hasRuby.clear();
		usablePreviousRubySpace.clear();
		previousRubySpaceHangover.clear();
		isEndOfLine.clear();
		isLineFeed.clear();
		isImage.clear();
		isForceNormal.clear();
		textLength.clear();
		textActualLength.clear();
		rubyLength.clear();
		rubyActualLength.clear();
		textStartIndex.clear();
		rubyStartIndex.clear();
		line.clear();
		punctuationMark.clear();
		previousInfo.clear();
		nextInfo.clear();
	}

	final boolean isImage(int index) {
		return isImage.get(index);
	}

	final int getTextStartIndex(int index) {
		return textStartIndex.get(index);
	}

	@Override
	protected BlockInfoManager clone() throws CloneNotSupportedException {
		return (BlockInfoManager) super.clone();
	}
}
