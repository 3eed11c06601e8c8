/*
 * Manages named store folders under the configured store root: it builds their paths, creates the
 * root, checks names, and lists, displays and deletes stores, and it maps ext plugin paths to
 * source paths. deleteStore, displayStoreInformation and isValidStoreFolderName locate a store
 * through getStorePath, while listStores and initStorePath work on the configured root directly.
 * Missing stores or files are logged and then reported by throwing FileNotFoundException or
 * StoreFolderNotFoundException.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.StoreFolderNotFoundException;
import com.liferay.tools.patching.configuration.Configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class StoreUtil {

	/**
	 * The existence check runs first so that a missing store ends with a warning and an exception
	 * that has no message, rather than a recursive delete on a path that is not there.
	 */
	public static void deleteStore(String storeFolderName)
		throws FileNotFoundException {

		String storeFolderPath = getStorePath(storeFolderName);

		if (!FileUtil.folderExists(storeFolderPath)) {
			_log.warn(
				"The specified folder does not exist: " + storeFolderName);

			throw new FileNotFoundException();
		}

		FileUtil.deleteRecursively(storeFolderPath);

		_log.info("  * " + storeFolderName + " successfully deleted.");
	}

	public static void displayStoreInformation(String storeFolderName)
		throws IOException {

		String storeFolderPath = getStorePath(storeFolderName);

		// getStorePath ends the folder path with "/", so plain concatenation gives
		// "<root>/<store>/patch-names.txt".
		String storePatchNamesFile = storeFolderPath + "patch-names.txt";

		TFile storedPatchNames = new PTFile(storePatchNamesFile).getFile();

		if (storedPatchNames.exists()) {
			String patchNames = FileUtil.read(storedPatchNames);

			StringBuilder sb = new StringBuilder(9);

			sb.append("Stored patches in ");
			sb.append("'");
			sb.append(storeFolderName);
			sb.append("'");
			sb.append(":");
			sb.append(" ");
			// The CRLF places the trimmed patch names on their own indented line below the
			// heading.
			sb.append("\r\n");
			sb.append("  * ");
			sb.append(patchNames.trim());

			_log.info(sb.toString());
		}
		else {
			_log.info(
				"Could not find the specified store's documentation file in: " +
					StringUtil.replaceDoubleSlashesWithSlahes(storeFolderPath));

			throw new FileNotFoundException();
		}
	}

	public static String getStorePath(String storeName) {
		return getStorePath(storeName, null);
	}

	/**
	 * For example, root "/opt/store", storeName "a" and fileName "b.txt" build
	 * "/opt/store/a/b.txt". A root of exactly "/" is not prepended, so the path becomes relative
	 * ("a/"). Without a fileName, the string ends in "/" before it is normalized.
	 */
	public static String getStorePath(String storeName, String fileName) {
		StringBuilder sb = new StringBuilder(5);

		if (!Configuration.getStorePath().equals("/")) {
			sb.append(Configuration.getStorePath());
			sb.append("/");
		}

		sb.append(storeName);
		sb.append("/");

		if (fileName != null) {
			sb.append(fileName);
		}

		return StringUtil.pathNormalizeToUnix(sb.toString());
	}

	public static void initStorePath() throws SecurityException {
		initStorePath(null);
	}

	/**
	 * A null path falls back to the configured root. A failed mkdirs is only logged, so callers go
	 * on even when the folder could not be created.
	 */
	public static void initStorePath(String path) throws SecurityException {
		if (path == null) {
			path = Configuration.getStorePath();
		}

		TFile folder = new PTFile(
			StringUtil.pathNormalizeToUnix(path)).getFile();

		if (!folder.exists()) {
			_log.debug(
				"Specified store folder does not exist. \r\n" +
					"  * Creating: " + path);

			if (!folder.mkdirs()) {
				_log.error(
					"Not able to create the specified store folder: " + path);
			}
		}
	}

	/**
	 * The checks run in this order: general folder naming, then restricted keywords (skipped when
	 * ignoreRestrictions is set), then write permission (skipped by configuration). The first two
	 * log and return false, but the permission failure throws an IOException.
	 */
	public static boolean isValidStoreFolderName(
			String storeFolderName, boolean ignoreRestrictions)
		throws InterruptedException, IOException {

		if (!FileUtil.isValidFolderName(storeFolderName)) {
			_log.error(
				"The specified store name does not meet the general " +
					"directory naming conventions.");

			return false;
		}

		if (!ignoreRestrictions &&
			StringUtil.isRestrictedStoreFolderName(storeFolderName)) {

			_log.error(
				"'" + storeFolderName + "' is a restricted keyword.");

			return false;
		}

		String storeFolderPath = getStorePath(storeFolderName);

		TFile storeFolder = new PTFile(storeFolderPath).getFile();

		if (!FileUtil.canWrite(storeFolder) &&
			!Configuration.isSkipWritePermissionCheck()) {

			throw new IOException(
				"There is no write permission for the following directory: " +
					storeFolder.getCanonicalPath());
		}

		return true;
	}

	public static void listStores() throws StoreFolderNotFoundException {
		String baseStorePath = Configuration.getStorePath();

		// The root is created before it is listed, so a fresh install reports no stores instead of
		// failing on a missing folder.
		initStorePath(baseStorePath);

		String[] directories = FileUtil.getFolderList(baseStorePath);

		if (directories != null) {
			// The TreeSet sorts the names alphabetically for display. "_current" is then removed,
			// so a root that holds only that folder counts as empty and throws.
			Set<String> directoriesSet = new TreeSet<>(
				Arrays.asList(directories));

			directoriesSet.remove("_current");

			if (directoriesSet.size() > 0) {
				_log.info("Stored patch levels in: " + baseStorePath);

				Iterator<String> directoryIterator = directoriesSet.iterator();

				while (directoryIterator.hasNext()) {
					_log.info("  * " + directoryIterator.next());
				}
			}
			else {
				throw new StoreFolderNotFoundException();
			}
		}
		else {
			throw new StoreFolderNotFoundException();
		}
	}

	/**
	 * oldSubs and newSubs are paired by index, so the two arrays must stay the same length and in
	 * the same order. A trailing ".class" is then turned into ".java".
	 */
	public static String translateToStorePath(String extPath) {
		String[] oldSubs = {
			"WEB-INF/ext-impl/ext-impl.jar",
			"WEB-INF/ext-service/ext-service.jar",
			"WEB-INF/ext-util-bridges/ext-util-bridges.jar",
			"WEB-INF/ext-util-java/ext-util-java.jar",
			"WEB-INF/ext-util-taglib/ext-util-taglib.jar",
			"WEB-INF/ext-web/docroot"
		};
		String[] newSubs = {
			"portal-impl/src", "portal-service/src", "util-bridges/src",
			"util-java/src", "util-taglib/src", "portal-web/docroot"
		};

		String newExtPath = StringUtil.replaceFirst(
			extPath, oldSubs, newSubs);

		return StringUtil.replaceLast(newExtPath, ".class", ".java");
	}

	private static Logger _log = Logger.getLogger(
		StoreUtil.class);

}
