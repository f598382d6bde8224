/*
 * Describes one layout block, a run of text with optional ruby, as a mutable cursor over a record
 * that BlockInfoManager stores by seq. addText and addRuby grow its heights one character at a
 * time through the shared CharBuffer, and initSize places it after the previous block and splits
 * the ruby overhang between them. Neighbours link by seq rather than by reference, so navigation
 * and recycle go through the manager, which must be set first.
 */
package com.ralvevo.verticaltextview;

import java.io.Closeable;
import java.util.Iterator;

public final class BlockInfo implements Iterator<BlockInfo>, Closeable {

	BlockInfoManager manager;

	/**
	 * Index of this block's record in the manager; -1 until one is assigned.
	 */
	int seq = -1;

	int startIndex;

	int length;

	float y;

	float textHeight;

	float rubyHeight;

	boolean hasRuby;

	/**
	 * Overhang this block's ruby may push into the previous block.
	 */
	float usablePreviousRubySpace;

	/**
	 * Ruby overflow inherited from the previous block, capped at DrawerConfig.rubyHeightHalf.
	 */
	float previousRubySpaceCarryover;

	boolean isEndOfLine;

	boolean isLineFeed;

	boolean isImage;

	boolean isForceNormal;

	int textLength;

	int textActualLength;

	int rubyLength;

	int rubyActualLength;

	int textStartIndex;

	int rubyStartIndex;

	int line;

	int punctuationMark = -1;

	int previousInfo = -1;

	int nextInfo = -1;

	final CharBuffer buffer = new CharBuffer();

	/**
	 * Inverse of buffer.isDakuten after the last added character; while true, a following flagged
	 * character adds no height.
	 */
	boolean canDakuten;

	/**
	 * When true, recycle saves the fields back to the manager.
	 */
	boolean writable;

	private StringBuilder debugText;

	private StringBuilder debugRuby;


	void recycle() {
		manager.recycle(this);
	}

	@Override
	public void close() {
		recycle();
	}

	BlockInfo createPunctuationMark(BlockInfo previousBlockInfo) {
		BlockInfo punctuationMark =
				manager.newBlockInfo(this.startIndex, previousBlockInfo, true);
		return punctuationMark;
	}

	void init(int startIndex, BlockInfo previousBlockInfo, boolean withPunctuationMark) {

		this.startIndex = this.textStartIndex = startIndex;

		if(null != previousBlockInfo){
			// With a punctuation mark, the new block hangs off the previous one instead of
			// following it in the nextInfo chain; previousInfo is set either way.
			if(withPunctuationMark) {
				previousBlockInfo.punctuationMark = seq;
			} else {
				previousBlockInfo.nextInfo = seq;
			}

			this.previousInfo = previousBlockInfo.seq;
		}

		initSize(previousBlockInfo);
	}

	void initSize(BlockInfo previousBlockInfo) {

		// A block continuing the same line inherits position and ruby space; otherwise it starts
		// at y 0 with leading spaces skipped.
		if (null != previousBlockInfo && !previousBlockInfo.isEndOfLine) {

			buffer.init(false);

			final float previousBlockHeight = previousBlockInfo.getHeight();

			if (previousBlockInfo.hasRuby) {
				// Example: previous rubyHeight 30, height 24 and carryover 2 leave 8, which is
				// capped to a rubyHeightHalf of 5.
				float inheritableRubySpace = previousBlockInfo.rubyHeight -
						previousBlockHeight + previousBlockInfo.previousRubySpaceCarryover;
				if (inheritableRubySpace < 0) {
					inheritableRubySpace = 0;
				}

				usablePreviousRubySpace = 0;
				previousRubySpaceCarryover = Math.min(DrawerConfig.rubyHeightHalf, inheritableRubySpace);
			} else {
				usablePreviousRubySpace = DrawerConfig.rubyHeightHalf;
				previousRubySpaceCarryover = 0;
			}

			y = previousBlockInfo.y + previousBlockInfo.getHeight();
		} else {
			y = 0;
			usablePreviousRubySpace = 0;
			previousRubySpaceCarryover = 0;

			buffer.init(true);
		}

	}

	public float getHeight() {
		// Example: carryover 2, textHeight 20, rubyHeight 30, usable 0 and half 5 give 2 + max(20,
		// 25) = 27.
		float height = (hasRuby ?
				previousRubySpaceCarryover : 0) + Math.max(textHeight,
						rubyHeight - usablePreviousRubySpace - DrawerConfig.rubyHeightHalf);
		return height;
	}

	float getTextExtraSpace() {
		float extraHeight = rubyHeight - textHeight - DrawerConfig.rubyHeight;
		return extraHeight <= 0 ? 0 : extraHeight / textActualLength;
	}

	/**
	 * Example: rubyHeight 40, textHeight 20, half 5, usable 0, no carryover and two characters:
	 * the offset of 10 exceeds 5, giving 5 + 2.5 = 7.5.
	 */
	float getTextOffset() {
		float carryover = hasRuby ? previousRubySpaceCarryover : 0;
		float offset = (rubyHeight - textHeight) * 0.5f;
		if (offset <= 0) {
			offset = carryover;
		} else if (offset <= DrawerConfig.rubyHeightHalf) {
			offset = carryover +
					Math.max(0, offset - usablePreviousRubySpace);
		} else {
			offset = carryover + DrawerConfig.rubyHeightHalf - usablePreviousRubySpace +
					((offset - DrawerConfig.rubyHeightHalf) / textActualLength);
		}
		return offset;
	}

	/**
	 * Example: textHeight 100, rubyHeight 20, two ruby characters and DrawerConfig.rubyHeight 10
	 * give 40 each, which is wide, so the result is 60.
	 */
	float getRubyExtraSpace() {
		final float originalExtraSpace = textHeight - rubyHeight;
		if (originalExtraSpace <= 0) return 0;
		if (1 == rubyActualLength) return originalExtraSpace;

		float extraHeight = originalExtraSpace / rubyActualLength;
		if (!(extraHeight * 0.5f < DrawerConfig.rubyHeight)) {
			// wide gap: keep rubyHeight at both ends and spread the rest between the characters
			extraHeight = (originalExtraSpace - DrawerConfig.rubyHeight * 2) / (rubyActualLength - 1);
		}

		return extraHeight;
	}

	/**
	 * Ruby longer than the text is centred, but it may rise at most usablePreviousRubySpace above
	 * the block.
	 */
	float getRubyOffset() {
		float offset = (textHeight - rubyHeight) * 0.5f;
		if (offset <= 0) {
			offset = previousRubySpaceCarryover + Math.max(-usablePreviousRubySpace, offset);
		} else if (1 == rubyActualLength) {
			offset = previousRubySpaceCarryover + offset;
		} else {
			offset = previousRubySpaceCarryover + Math.min(offset / rubyActualLength, DrawerConfig.rubyHeight);
		}
		return offset;
	}

	/**
	 * True once a further drawingHeight would reach maxY; isOverFlow checks this block alone.
	 */
	boolean isNoMoreSpace(float maxY, float drawingHeight) {
		return y + getHeight() + drawingHeight >= maxY;
	}

	boolean isOverFlow(float maxY) {
		return maxY < y + getHeight();
	}

	boolean isEmpty() {
		return 0 == textLength && 0 == rubyLength;
	}

	void addText(ReadBuffer readBuffer) {
		if ('\n' == readBuffer.first()) {
			// \nは通常入れない
			return;
		}

		buffer.paint = DrawerConfig.textPaint;
		buffer.renderer = manager.textRenderer;
		buffer.set(readBuffer);

		// A flagged character after an unflagged one adds no height or actual count, only length.
		boolean isDakuCharacter = (DrawerConfig.isHorizontal && canDakuten
				&& CharSetting.isDakutenLigature(readBuffer.first())) ||
				(!DrawerConfig.isHorizontal && canDakuten
				&& CharSetting.isDakuten(readBuffer.first()));
		if (!isDakuCharacter) {
			if (DrawerConfig.isHorizontal && !canDakuten) {
				if (buffer.left() < 0) {
					textHeight -= buffer.left();
				} else if (buffer.offsetX < 0) {
					textHeight += buffer.width;
				}
			}
			textHeight += buffer.measureText(DrawerConfig.textHeight);
			textActualLength++;
		}

		canDakuten = !buffer.isDakuten;

		textLength += readBuffer.length();
		length += readBuffer.length();
	}

	void startRuby() {
		buffer.init(true);
	}

	void addRuby(ReadBuffer rubyData) {
		buffer.paint = DrawerConfig.rubyPaint;
		buffer.renderer = manager.rubyRenderer;
		buffer.set(rubyData);

		boolean dakuOverRuby = !DrawerConfig.isHorizontal && !rubyData.isCombined()
				&& buffer.isDakuten && canDakuten;
		if (!dakuOverRuby) {
			if (DrawerConfig.isHorizontal && !canDakuten) {
				if (buffer.left() < 0) {
					rubyHeight -= buffer.left();
				} else if (buffer.offsetX < 0) {
					rubyHeight += buffer.width;
				}
			}
			rubyHeight += buffer.measureText(DrawerConfig.rubyHeight);
			rubyActualLength++;
		}

		canDakuten = !buffer.isDakuten;

		rubyLength += rubyData.length();
		length += rubyData.length();
	}

	void setForceNormal() {
		// Drops all measured content so the block restarts from startIndex.
		isForceNormal = true;
		textHeight = rubyHeight = 0;
		length = textLength = textActualLength = rubyLength = rubyActualLength = 0;
		textStartIndex = startIndex;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Like next, this takes a new pooled instance that the caller must recycle; a -1 link gives
	 * null.
	 */
	BlockInfo previous() {
		return manager.get(previousInfo);
	}

	boolean hasPrevious() {
		return -1 != previousInfo;
	}

	@Override
	public boolean hasNext() {
		return -1 != nextInfo;
	}

	@Override
	public BlockInfo next() {
		return manager.get(nextInfo);
	}

	boolean moveTo(int infoId) {
		// Reloads this instance in place and overwrites unsaved fields; returns false for -1 or an
		// unknown id.
		return this.seq == infoId || manager.loadBlockInfo(infoId, this);
	}

	boolean moveToNext() {
		return moveTo(nextInfo);
	}

	boolean moveToPrevious() {
		return moveTo(previousInfo);
	}

	boolean hasPunctuationMark() {
		return -1 != punctuationMark;
	}

	BlockInfo getPunctuationMark() {
		return manager.get(punctuationMark);
	}

	public void setManager(BlockInfoManager manager) {
		this.manager = manager;
	}
}
