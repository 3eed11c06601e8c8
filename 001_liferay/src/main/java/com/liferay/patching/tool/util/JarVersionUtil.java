/*
 * Static regex checks on JAR path strings: whether a path has a -NEW.jar marker or a three-part
 * numeric version, and removal of that version.
 */
package com.liferay.patching.tool.util;

public class JarVersionUtil {
	
	public static boolean newJar(String filePath) {
		final String pattern = ".*-NEW.jar.*";
		return filePath.matches(pattern);
	}

	// Replaces the first "-x.y.z...jar" version suffix with ".jar"
	public static String removeVersion(String filePathAndNameToCheck) {
		// Example: lib/foo-1.2.3.jar becomes lib/foo.jar; the [^/]* branch stops the match from
		// crossing into a later path segment.
		final String pattern = "(-[0-9]+\\.[0-9]+\\.[0-9]+(jar|[^/]*jar))";
		
		return filePathAndNameToCheck.replaceFirst(pattern, ".jar");
	}

	public static boolean versionedJar(String filePath) {
		final String pattern = ".*-\\d+\\.\\d+\\.\\d+.*\\.jar.*";
		
		return filePath.matches(pattern);
	}
}
