/*
 * Growable int array: add doubles storage when full, set overwrites below the size or appends, and
 * toArray copies just the first size elements.
 */
package ralvevo.util;

import java.io.Serializable;
import java.util.Arrays;

public class IntList implements Serializable {
	private int mSize;
	private int[] mValue;

	public IntList() {
		this(16);
	}

	public IntList(final int capacity) {
		mValue = new int[capacity];
	}

	public void set(final int pos, final int v) {
		if (mSize - pos > 0)
			mValue[pos] = v;
		else
			add(v);
	}

	public void add(final int v) {
		ensureCapacity(mSize + 1);
		mValue[mSize++] = v;
	}

	private void ensureCapacity(final int minCapacity) {
		if (minCapacity - mValue.length > 0) {
			mValue = Arrays.copyOf(mValue, mValue.length * 2);
		}
	}

	public int size() {
		return mSize;
	}

	public int get(final int pos) {
		// Reads the backing array directly, with no check against the size.
		return mValue[pos];
	}

	public int[] toArray() {
		return Arrays.copyOf(mValue, mSize);
	}

	public void clear() {
		mSize = 0;
	}

	public void trimSize(final int newSize) {
		// Only shrinks; a larger newSize leaves the size unchanged.
		if (newSize < mSize)
			mSize = newSize;
	}
}
