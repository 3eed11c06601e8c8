/*
 * Reports a Windows host from the os.name property, lowercased and read once.
 */
package com.liferay.tools.patching.util;

/**
 * OS Utils
 *
 */
public class OSUtil {

	public static boolean isWindows() {
		return _OS.contains("windows");
	}

	private static final String _OS = System.getProperty(
		"os.name", "unknown").toLowerCase();

}
