/*
 * Detects the OS by a substring match on the lowercased os.name property, which is read once when
 * the class loads.
 */
package com.liferay.tools.patching.util;

public class OSUtil {

	public static boolean isLinux() {
		return _OS.contains("linux");
	}

	public static boolean isWindows() {
		return _OS.contains("windows");
	}

	/**
	 * If os.name is absent, the value "unknown" makes both checks return false.
	 */
	private static final String _OS = System.getProperty("os.name", "unknown").toLowerCase();

}
