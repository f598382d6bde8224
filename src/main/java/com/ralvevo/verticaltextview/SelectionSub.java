/*
 * Pairs a BlockInfo handle with an offset; getRawIndex turns it into a position in the whole text.
 */
package com.ralvevo.verticaltextview;

/**
 * Selection
 *
 * @hide
 **/
class SelectionSub {
    SelectionSub(BlockInfo blockInfo, int index) {
        BlockInfo = blockInfo;
        Index = index;
    }
    BlockInfo BlockInfo;
    int Index;

    int getRawIndex() {
        return BlockInfo.textStartIndex + Index;
    }
}
