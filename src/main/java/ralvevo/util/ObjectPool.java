/*
 * Synchronized pool where obtain returns the most recently recycled object, or else a new instance
 * from the class's no-argument constructor, or null if that throws.
 */
package ralvevo.util;

import java.util.ArrayList;

public class ObjectPool {
	private final ArrayList pool = new ArrayList();
	private final Class initializer;

	public ObjectPool(final Class clazz) {
		initializer = clazz;
	}

	public synchronized void recycle(final Object o) {
		pool.add(o);
	}

	public synchronized Object obtain() {
		Object o = null;
		if (pool.size() > 0) {
			o = pool.remove(pool.size() - 1);
		} else {
			try {
				o = initializer.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
			}
		}
		return o;
	}
}
