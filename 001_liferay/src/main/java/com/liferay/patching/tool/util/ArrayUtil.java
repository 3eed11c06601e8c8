/*
 * Static array helpers: null-or-empty tests for every primitive array type and Object[], and a
 * membership test over a sorted array.
 */
package com.liferay.patching.tool.util;

import java.util.Arrays;

public class ArrayUtil {

	/**
	 * sortedArray must be sorted in the natural order of its elements, as Arrays.binarySearch
	 * requires, or results are undefined; an empty array gives true and a null one throws
	 * NullPointerException.
	 */
	public static boolean containsAll(Object[] sortedArray, Object[] array) {
		for (Object o : array) {
			if (Arrays.binarySearch(sortedArray, o) < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each isEmpty overload treats null the same as a zero-length array.
	 */
	public static boolean isEmpty(boolean[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(byte[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(char[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(double[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(float[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(int[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(long[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(Object[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

	public static boolean isEmpty(short[] array) {
		if ((array == null) || (array.length == 0)) {
			return true;
		}

		return false;
	}

}
