/*
 * Float twin of DoubleList, used by the chart code to pass screen coordinates, as
 * SquareWaveLineChart does. Elements live in the first mLength slots of an array that doubles when
 * full, and tail shifts use System.arraycopy. Out-of-range reads return NaN. SquareWaveLineChart
 * reads pairs with get(i + 1), so an odd count gives NaN there rather than an exception. toArray
 * produces the exact-length array handed to native path building.
 */
package org.achartengine.util;

public class FloatList {
	public static final int DEFAULT_INITIAL_CAPACITY = 512;

	/**
	 * Slots at or above mLength keep stale values; nothing clears them.
	 */
	private float mFloats[];
	private int mLength;

	public FloatList() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	public FloatList(int capcacity) {
		mFloats = new float[capcacity];
	}

	/**
	 * Growth keeps the order of the live prefix, so 512 slots become 1024 with indices unchanged.
	 */
	private void increaseCapacity() {
		float tmp[] = new float[mFloats.length * 2];
		System.arraycopy(mFloats, 0, tmp, 0, mLength);
		mFloats = tmp;
	}

	public boolean add(float element) {
		if (mLength == mFloats.length) {
			increaseCapacity();
		}
		mFloats[mLength] = element;
		mLength++;
		return true;
	}

	/**
	 * Indices beyond mLength are ignored without signal; index equal to mLength appends.
	 */
	public void add(int index, float element) {
		if (index > mLength) {
			return;
		}
		if (index == mLength) {
			add(element);
		} else {
			if (mLength == mFloats.length) {
				increaseCapacity();
			}
			System.arraycopy(mFloats, index, mFloats, index + 1, mLength - index);
			mFloats[index] = element;
			mLength++;
		}
	}

	/**
	 * With length 10, capacity 16 and 30 new values, 40 are needed, so the loop doubles capacity
	 * to 32 and then 64.
	 */
	public boolean addAll(float[] c) {
		while (mLength + c.length > mFloats.length) {
			increaseCapacity();
		}
		System.arraycopy(c, 0, mFloats, mLength, c.length);
		mLength += c.length;
		return true;
	}

	public boolean addAll(int index, float[] c) {
		if (index > mLength) {
			return false;
		}
		while (mLength + c.length > mFloats.length) {
			increaseCapacity();
		}
		if (mLength != index) {
			System.arraycopy(mFloats, index, mFloats, index + c.length, mLength - index);
		}
		System.arraycopy(c, 0, mFloats, index, c.length);
		mLength += c.length;
		return true;
	}

	public void clear() {
		mLength = 0;
	}

	/**
	 * Float == never matches NaN and treats 0.0f and -0.0f as equal.
	 */
	public boolean contains(float object) {
		for (int i = 0; i < mLength; i++) {
			if (object == mFloats[i]) {
				return true;
			}
		}
		return false;
	}

	public boolean containsAll(float[] c) {
		for (float element : c) {
			if (!contains(element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns NaN for positions at or past the end; negative positions throw from the array.
	 */
	public float get(int index) {
		if (index < mLength) {
			return mFloats[index];
		}
		return Float.NaN;
	}

	public int indexOf(float object) {
		for (int i = 0; i < mLength; i++) {
			if (mFloats[i] == object) {
				return i;
			}
		}
		return -1;
	}

	public boolean isEmpty() {
		return mLength == 0;
	}

	public int lastIndexOf(float object) {
		for (int i = mLength - 1; i >= 0; i--) {
			if (mFloats[i] == object) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * After the length is decremented, mLength - index is exactly the number of trailing elements
	 * to shift down.
	 */
	public float remove(int index) {
		if (index >= mLength) {
			return Float.NaN;
		}
		float result = mFloats[index];
		mLength--;
		System.arraycopy(mFloats, index + 1, mFloats, index, mLength - index);
		return result;
	}

	public boolean remove(float object) {
		for (int i = 0; i < mLength; i++) {
			if (mFloats[i] == object) {
				remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes any slot inside the array without changing the size.
	 */
	public float set(int index, float element) {
		float result = mFloats[index];
		mFloats[index] = element;
		return result;
	}

	public int size() {
		return mLength;
	}

	/**
	 * The end index is inclusive and must be below mLength, or null comes back.
	 */
	public float[] subList(int start, int end) {
		if (start < 0 || end < 0 || start > end || end >= mLength) {
			return null;
		}
		float[] result = new float[end - start + 1];
		System.arraycopy(mFloats, start, result, 0, end - start + 1);
		return result;
	}

	public float[] toArray() {
		float[] tmp = new float[mLength];
		System.arraycopy(mFloats, 0, tmp, 0, mLength);
		return tmp;
	}

	/**
	 * Returns null after filling a large-enough dest, padding it with NaN. A too-small dest gets a
	 * new array instead.
	 */
	public float[] toArray(float[] dest) {
		if (dest.length < mLength) {
			return toArray();
		}
		for (int i = 0; i < mLength; i++) {
			dest[i] = mFloats[i];
		}
		for (int i = mLength; i < dest.length; i++) {
			dest[i] = Float.NaN;
		}
		return null;
	}

}
