/*
 * Compares dotted version strings one segment at a time as long numbers. When one version is a
 * prefix of the other, the longer one is greater, so 1.2.1 follows 1.2.
 */
package com.liferay.tools.patching.comparator;

import java.util.Comparator;

public final class VersionComparator implements Comparator<String>
{
	public static int compareVersions(String version1, String version2)
	{
		// A null on either side makes the two versions count as equal.
		if ((version1 == null) || (version2 == null)) {
			return 0;
		}
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		
		for (int i = 0; i < parts1.length; i++)
		{
			long number1 = Long.parseLong(parts1[i]);
			long number2 = Long.parseLong(parts2[i]);
			if (number1 < number2) {
				return -1;
			}
			if (number1 > number2) {
				return 1;
			}
			int otherLength = parts2.length;
			// Once every segment of a shorter second version has matched, the loop stops before
			// indexing past its end; e.g. 7.0.10 against 7.0 returns 1 at i = 1.
			if ((otherLength == i + 1) && (parts1.length > otherLength)) {
				return 1;
			}
		}
		if (parts1.length < parts2.length) {
			return -1;
		}
		return 0;
	}
	
	@Override
	public final int compare(String version1, String version2)
	{
		return compareVersions(version1, version2);
	}
}
