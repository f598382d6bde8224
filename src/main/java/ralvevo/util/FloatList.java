/*
 * Growable float array whose add doubles the backing array when full; clear only resets the size,
 * keeping the array for reuse.
 */
package ralvevo.util;

import java.io.Serializable;
import java.util.Arrays;

public class FloatList implements Serializable {
	private int mSize;
	private float[] mValue;

	public FloatList() {
		this(16);
	}

	public FloatList(final int capacity) {
		mValue = new float[capacity];
	}

	public void set(final int pos, final float v) {
		// A pos at or past the size appends instead: with size 3, set(7, v) stores at index 3.
		if (mSize - pos > 0)
			mValue[pos] = v;
		else
			add(v);
	}

	public void add(final float v) {
		ensureCapacity(mSize + 1);
		mValue[mSize++] = v;
	}

	private void ensureCapacity(final int minCapacity) {
		if (minCapacity - mValue.length > 0) {
			mValue = Arrays.copyOf(mValue, mValue.length * 2);
		}
	}

	public float get(final int pos) {
		return mValue[pos];
	}

	public void clear() {
		mSize = 0;
	}
}
