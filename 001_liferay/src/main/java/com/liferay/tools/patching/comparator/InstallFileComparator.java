/*
 * Orders install file names so each remove-prefixed name comes before each append-prefixed one,
 * and uses natural String order for every other pair.
 */
package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.util.Comparator;

public class InstallFileComparator implements Comparator<String> {

	public int compare(String file1, String file2) {
		if (file1.startsWith(PatcherConstants.REMOVE_PREFIX)) {
			if (file2.startsWith(PatcherConstants.REMOVE_PREFIX)) {
				return file1.compareTo(file2);
			}
			else if (file2.startsWith(PatcherConstants.APPEND_PREFIX)) {
				// Plain compareTo would put '~append#' first, because 'a' sorts before 'r'.
				return -1;
			}
		}
		else if (file1.startsWith(PatcherConstants.APPEND_PREFIX)) {
			if (file2.startsWith(PatcherConstants.REMOVE_PREFIX)) {
				return 1;
			}
		}
		return file1.compareTo(file2);
	}

}
