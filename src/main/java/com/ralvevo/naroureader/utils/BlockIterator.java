/*
 * Splits a collection into consecutive lists of at most `blockSize` elements and converts each
 * element with `valueSupplier` as the block is filled. For example, 250 items with a block size of
 * 100 give blocks of 100, 100 and 50. The source is copied when the iterator is built.
 */
package com.ralvevo.naroureader.utils;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 指定された数のリストに変換するIterator
 * @param <T> 入力要素の型
 * @param <R> 出力要素の型
 */
public class BlockIterator<T, R> implements Iterator<List<R>> {
    private final List<R> buf;
    private final List<T> src;
    private final int blockSize;
    private final Function valueSupplier;
    private int pos = 0;

    public BlockIterator(int blockSize, @NonNull Collection<T> src, Function<T, R> valueSupplier) {
        this.buf = new ArrayList<>(blockSize);
        // Copying the source means later changes to the caller's collection do not affect the
        // iteration.
        this.src = new ArrayList<>(src);
        this.blockSize = blockSize;
        this.valueSupplier = valueSupplier;
    }

    @Override
    public boolean hasNext() {
        return pos < src.size();
    }

    @Override
    public List<R> next() {
        this.buf.clear();
        if (this.src.size() <= pos)
            throw new ArrayIndexOutOfBoundsException(this.pos);
        // Moves `pos` forward only inside this loop, so `blockSize` must be positive for `hasNext`
        // ever to become false.
        while(this.buf.size() < this.blockSize && this.pos < this.src.size()) {
            this.buf.add((R)this.valueSupplier.apply(this.src.get(pos++)));
        }
        // Returns the same list on every call, and the next call clears it, so callers must copy a
        // block before asking for the next one.
        return this.buf;
    }
}
