/*
 * Gathers one displayed character: a base char set with set(), plus chars appended with combine(),
 * along with its code point and any variation selector. obtain takes an instance from a pool of up
 * to eight or creates one. close resets every field and returns the instance to the pool, so a
 * buffer must not be used after close; being Closeable, it fits try-with-resources.
 */
package com.ralvevo.verticaltextview;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.io.Closeable;

public class ReadBuffer implements Closeable {

    private static final Pools.SynchronizedPool sPool = new Pools.SynchronizedPool(8);

    static ReadBuffer obtain() {
        final ReadBuffer ret = (ReadBuffer) sPool.acquire();
        return ret != null ? ret : new ReadBuffer();
    }

    /**
     * Holds at most four chars; a fifth combine throws ArrayIndexOutOfBoundsException.
     */
    public final char[] buff = new char[4];

    private int length;
    private int codePoint;
    private int variationSelector;
    public boolean replaced;

    @Override
    public void close() {
        length = 0;
        codePoint = 0;
        variationSelector = 0;
        replaced = false;
        sPool.release(this);
    }

    /**
     * Starts a new character: resetting length to 1 discards earlier combined chars, and codePoint
     * stays c until codePoint(int) overrides it.
     */
    char set(char c) {
        buff[0] = c;
        length = 1;
        codePoint = c;
        return c;
    }

    void combine(char c) {
        buff[length++] = c;
    }

    boolean isCombined() {
        return 1 < length;
    }

    char first() {
        return buff[0];
    }

    void codePoint(int codePoint) {
        this.codePoint = codePoint;
    }

    int codePoint() {
        return codePoint;
    }

    void variationSelector(int vs) {
        variationSelector = vs;
    }

    int variationSelector() {
        return variationSelector;
    }

    boolean hasVariantSelector() { return 0 != variationSelector; }
    /**
     * Drops the last two counted chars from length when a selector is set, and clears it.
     */
    void clearVariantSelector() {
        if (hasVariantSelector()) {
            length -= 2;
            variationSelector = 0;
        }
    }

    /**
     * For U+3099 or U+309A, looks up a precomposed replacement for buff[0] in CharSetting's
     * dakutens or handakutens map. On a hit, buff[0] is overwritten and length still grows by one,
     * so the mark is counted but not stored; codePoint is not updated. Returns the replaced flag,
     * which stays true from an earlier replacement until close.
     */
    boolean replaceIfNeed(char c) {
        Character ret = null;
        final char top = buff[0];
        if (0x3099 == c) {
            ret = CharSetting.dakutens.get(top);
        } else if (0x309a == c) {
            ret = CharSetting.handakutens.get(top);
        }
        if (ret != null) {
            buff[0] = ret;
            length++;
            replaced = true;
        }
        return replaced;
    }

    /**
     * 部首を含めた、全体文字数を返す
     * @return int
     */
    public int length() {
        return length;
    }

    /**
     * バッファ上の文字数を返す（置換済みの場合は1）
     * @return int
     */
    public int buffLen() {
        // Example: a base char merged with a voiced mark gives length() 2 but buffLen() 1.
        return replaced ? 1 : length;
    }

    @NonNull
    @Override
    public String toString() {
        // Debug form: the character, its code point and selector in hex, then each buffered char
        // in hex.
        final StringBuilder sb = new StringBuilder();
        sb.append(new String(Character.toChars(codePoint)));
        sb.append("[");
        {
            sb.append("U+").append(Integer.toHexString(codePoint).toUpperCase());
            sb.append(" - ").append("U+").append(Integer.toHexString(variationSelector).toUpperCase());
        }
        sb.append("]");
        for (int i = 0; i < length; i++) {
            sb.append(" U+").append(Integer.toHexString(buff[i]).toUpperCase());
        }
        return sb.toString();
    }
}
