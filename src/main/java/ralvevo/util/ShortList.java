/*
 * Growable short array whose sized constructor is private, so every instance starts with 16 slots
 * that double when full.
 */
package ralvevo.util;

import java.util.Arrays;

public class ShortList {
	private int mSize;
	private short[] mValue;

	public ShortList() {
		this(16);
	}

	private ShortList(final int capacity) {
		mValue = new short[capacity];
	}

	public void set(final int pos, final short v) {
		// Positions at or past the size append at index mSize.
		if (mSize - pos > 0)
			mValue[pos] = v;
		else
			add(v);
	}

	public void add(final short v) {
		ensureCapacity(mSize + 1);
		mValue[mSize++] = v;
	}

	private void ensureCapacity(final int minCapacity) {
		if (minCapacity - mValue.length > 0) {
			mValue = Arrays.copyOf(mValue, mValue.length * 2);
		}
	}

	public short get(final int pos) {
		return mValue[pos];
	}

	public void clear() {
		mSize = 0;
	}
}
