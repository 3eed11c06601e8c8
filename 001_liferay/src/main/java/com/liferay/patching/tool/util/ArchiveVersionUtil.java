package com.liferay.patching.tool.util;

import com.liferay.tools.patching.util.StringUtil;

public class ArchiveVersionUtil {

	/**
	 * Checks whether the file name follows the *-NEW.[jar, war]* naming
	 * convention.
	 * @param filePath path to the archive file
	 * @return true if the file name matches the naming convention
	 */
	public static boolean newArchive(String filePath) {
		// String.matches needs the whole path to match, hence the leading and trailing ".*".
		String pattern = ".*-NEW.(jar|war).*";

		return filePath.matches(pattern);
	}

	public static boolean notNewArchive(String filename) {
		return !newArchive(filename);
	}

	/**
	*
	* content.tar.gz
	*
	* -> content.tar
	*
	* @param path input path
	* @param extension extension to remove
	* @return path without extension
	*/
	public static String removeExtension(String path, String extension) {
		if (!path.endsWith(extension) || StringUtil.isNull(path) ||
			StringUtil.isNull(extension)) {

			return path;
		}

		// The character before the extension is dropped too, so "gz" on "content.tar.gz" yields
		// "content.tar".
		int extIdx = path.lastIndexOf(extension);

		return path.substring(0, (extIdx - 1));
	}

	/**
	*
	* portal-impl-7.2.10.8.6.jar
	*
	* -> portal-impl.jar
	*
	* This method removes a version of the form "-N.N.N" together with the
	* rest of the archive name up to its extension. If the path contains
	* ".war/", the version is removed from the WAR name instead.
	*
	* @param filePathAndNameToCheck path to check; if a path does not match
	* the archive format, the path will be unchanged
	*
	* @return filePathAndNameToCheck with version removed
	*/
	public static String removeVersion(String filePathAndNameToCheck) {
		// Only the first version is replaced, and "[^/]*" keeps the match within one path segment:
		// "liferay-7.1.0.war/WEB-INF/a.jar" becomes "liferay.war/WEB-INF/a.jar".
		if (filePathAndNameToCheck.contains(".war/")) {
			return filePathAndNameToCheck.replaceFirst(
				"(-[0-9]+\\.[0-9]+\\.[0-9]+(war|[^/]*war))", ".war");
		}

		return filePathAndNameToCheck.replaceFirst(
			"(-[0-9]+\\.[0-9]+\\.[0-9]+(jar|[^/]*jar))", ".jar");
	}

	public static boolean versionedArchive(String filePath) {
		// Needs a "-N.N.N" version followed later by ".jar" or ".war".
		String pattern = ".*-\\d+\\.\\d+\\.\\d+.*\\.(jar|war).*";

		return filePath.matches(pattern);
	}

}
