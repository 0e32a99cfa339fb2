/*
 * Growable list of primitive doubles that avoids boxing. The first mLength slots of an array hold
 * the elements. The array doubles when it is full, and each insert or removal shifts the tail with
 * System.arraycopy. Reads and removals at or past the end return NaN instead of throwing. Insert
 * positions past the end are ignored or reported as false.
 */
package org.achartengine.util;

public class DoubleList {
	public static final int DEFAULT_INITIAL_CAPACITY = 512;

	/**
	 * Only indices below mLength are live; clear and remove lower the length without wiping the
	 * slots above it.
	 */
	private double mDoubles[];
	private int mLength;

	public DoubleList() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	public DoubleList(int capcacity) {
		mDoubles = new double[capcacity];
	}

	/**
	 * Copies just the live prefix into an array twice as long, so capacity 512 becomes 1024.
	 */
	private void increaseCapacity() {
		double tmp[] = new double[mDoubles.length * 2];
		System.arraycopy(mDoubles, 0, tmp, 0, mLength);
		mDoubles = tmp;
	}

	public boolean add(double element) {
		if (mLength == mDoubles.length) {
			increaseCapacity();
		}
		mDoubles[mLength] = element;
		mLength++;
		return true;
	}

	/**
	 * A position past the end is dropped silently. Inserting at the end delegates to add;
	 * otherwise the tail from index moves up one slot before the write.
	 */
	public void add(int index, double element) {
		if (index > mLength) {
			return;
		}
		if (index == mLength) {
			add(element);
		} else {
			if (mLength == mDoubles.length) {
				increaseCapacity();
			}
			System.arraycopy(mDoubles, index, mDoubles, index + 1, mLength - index);
			mDoubles[index] = element;
			mLength++;
		}
	}

	/**
	 * Capacity doubles until everything fits. With length 500, capacity 512 and 600 new values,
	 * 1100 are needed, so capacity goes to 1024 and then 2048.
	 */
	public boolean addAll(double[] c) {
		while (mLength + c.length > mDoubles.length) {
			increaseCapacity();
		}
		System.arraycopy(c, 0, mDoubles, mLength, c.length);
		mLength += c.length;
		return true;
	}

	public boolean addAll(int index, double[] c) {
		if (index > mLength) {
			return false;
		}
		while (mLength + c.length > mDoubles.length) {
			increaseCapacity();
		}
		// When appending at the end nothing has to move, so the shift is skipped.
		if (mLength != index) {
			System.arraycopy(mDoubles, index, mDoubles, index + c.length, mLength - index);
		}
		System.arraycopy(c, 0, mDoubles, index, c.length);
		mLength += c.length;
		return true;
	}

	public void clear() {
		mLength = 0;
	}

	/**
	 * Comparison uses ==, so NaN is never found while 0.0 and -0.0 match each other.
	 */
	public boolean contains(double object) {
		for (int i = 0; i < mLength; i++) {
			if (object == mDoubles[i]) {
				return true;
			}
		}
		return false;
	}

	public boolean containsAll(double[] c) {
		for (double element : c) {
			if (!contains(element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An index at or past the end gives NaN, but a negative index reaches the array and throws.
	 */
	public double get(int index) {
		if (index < mLength) {
			return mDoubles[index];
		}
		return Double.NaN;
	}

	public int indexOf(double object) {
		for (int i = 0; i < mLength; i++) {
			if (mDoubles[i] == object) {
				return i;
			}
		}
		return -1;
	}

	public boolean isEmpty() {
		return mLength == 0;
	}

	public int lastIndexOf(double object) {
		for (int i = mLength - 1; i >= 0; i--) {
			if (mDoubles[i] == object) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The length drops first so the arraycopy moves exactly the elements after index down by one.
	 */
	public double remove(int index) {
		if (index >= mLength) {
			return Double.NaN;
		}
		double result = mDoubles[index];
		mLength--;
		System.arraycopy(mDoubles, index + 1, mDoubles, index, mLength - index);
		return result;
	}

	public boolean remove(double object) {
		for (int i = 0; i < mLength; i++) {
			if (mDoubles[i] == object) {
				remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike get, the index is checked only against the array, not mLength, and the size never
	 * changes.
	 */
	public double set(int index, double element) {
		double result = mDoubles[index];
		mDoubles[index] = element;
		return result;
	}

	public int size() {
		return mLength;
	}

	/**
	 * Both bounds are inclusive, so start 2 and end 4 copy three elements; any invalid pair yields
	 * null.
	 */
	public double[] subList(int start, int end) {
		if (start < 0 || end < 0 || start > end || end >= mLength) {
			return null;
		}
		double[] result = new double[end - start + 1];
		System.arraycopy(mDoubles, start, result, 0, end - start + 1);
		return result;
	}

	public double[] toArray() {
		double[] tmp = new double[mLength];
		System.arraycopy(mDoubles, 0, tmp, 0, mLength);
		return tmp;
	}

	/**
	 * If dest is big enough it is filled, padded with NaN past the length, and null is returned.
	 * Otherwise a fresh copy is returned and dest is untouched.
	 */
	public double[] toArray(double[] dest) {
		if (dest.length < mLength) {
			return toArray();
		}
		for (int i = 0; i < mLength; i++) {
			dest[i] = mDoubles[i];
		}
		for (int i = mLength; i < dest.length; i++) {
			dest[i] = Double.NaN;
		}
		return null;
	}

}
