package com.liferay.tools.patching.util;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provides utility methods for handling set objects and operations.
 *
 */
public class SetUtil {

	/**
	 * Returns the elements that exist only in the first of the two sets.
	 *
	 * @param  set1 first set
	 * @param  set2 second set
	 * @return the elements that exist only in the first of the two sets
	 */
	public static Set<String> getAsymmetricDifference(
			Set<String> set1, Set<String> set2) {

		// A null argument yields an empty set. The result is always a new set, so callers may
		// modify it without touching the inputs.
		if ((set1 == null) || (set2 == null)) {
			return new HashSet<String>();
		}

		Set<String> tempSet = new HashSet<String>();

		tempSet.addAll(set1);
		tempSet.removeAll(set2);

		return tempSet;
	}

	/**
	 * Returns the intersection of the two sets.
	 * @param  set1 first set
	 * @param  set2 second set
	 * @return the intersection of the two sets
	 */
	public static Set<String> getIntersection(Set<String> set1, Set<String> set2) {

		// A null argument yields an empty set. The result is always a new set, independent of both
		// inputs.
		if ((set1 == null) || (set2 == null)) {
			return new HashSet<String>();
		}

		Set<String> tempSet = new HashSet<String>();

		tempSet.addAll(set1);
		tempSet.retainAll(set2);

		return tempSet;
	}

}
