package com.liferay.tools.patching.file;

/**
 * A utility class to provide checking the system platform.
 */
public final class OsUtil
{
	/**
	 * Read and lowercased once at class load. A missing property becomes "unknown", which never
	 * matches.
	 */
	private static final String osName = System.getProperty("os.name", "unknown").toLowerCase();

	/**
	 * Checks if the current platform is Windows.
	 * 
	 * @return true, if the current platform is a Windows family
	 */
	public static boolean isWindows()
	{
		return osName.contains("windows");
	}
}
