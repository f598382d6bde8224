/*
 * Append-only growable long array whose toArray returns a copy of exactly size elements.
 */
package ralvevo.util;

import java.io.Serializable;
import java.util.Arrays;

public class LongList implements Serializable {
	private int mSize;
	private long[] mValue;

	public LongList() {
		this(16);
	}

	public LongList(final int capacity) {
		mValue = new long[capacity];
	}

	public void add(final long v) {
		ensureCapacity(mSize + 1);
		mValue[mSize++] = v;
	}

	private void ensureCapacity(final int minCapacity) {
		// Doubling keeps appends amortized constant time: 16 slots become 32 on the 17th add.
		if (minCapacity - mValue.length > 0) {
			mValue = Arrays.copyOf(mValue, mValue.length * 2);
		}
	}

	public int size() {
		return mSize;
	}

	public long[] toArray() {
		return Arrays.copyOf(mValue, mSize);
	}
}
