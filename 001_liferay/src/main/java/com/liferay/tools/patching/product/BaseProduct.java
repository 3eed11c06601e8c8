/*
 * Shared install, backup and revert logic for patchable products. getFixesToInstall turns the
 * patches' file lists into a map of FileInfo entries keyed by path, or by an "~append#" or
 * "~remove#" key for content merges. backupFiles copies the current versions of non-new entries
 * into a backup area, and installFiles then copies, deletes, appends or removes content in the
 * product files. revertFilesInFolder walks a backup archive and copies each saved file back
 * through a PathTranslator, then deletes files recorded as new and finally deletes the archive.
 * The firstModification flag persists across calls, so the sync banner prints once per instance.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.comparator.InstallFileComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public abstract class BaseProduct implements Product {

	/**
	 * Default for products that report no fixed issues; returns an empty array, not null.
	 */
	public String[] getFixedIssues() throws Exception {
		return new String[0];
	}

	/**
	 * Runs three steps in order: restore the saved files, delete the files recorded as new, then
	 * delete the archive. If either of the first two steps throws, the archive stays in place
	 * because deleteAll is never reached. A missing archive makes the call do nothing.
	 */
	public void revertFilesInFolder(
		String basePath, String backupArchive, PathTranslator translator)
	throws Exception {

		try {
			File backupArchiveFile = new File(backupArchive);
			if (backupArchiveFile.exists()) {
				if (_log.isDebugEnabled()) {
					_log.debug(" Reverting folder: '" + basePath + "'");
				}

				// The archive's absolute path is passed as the prefix, so revertFiles can cut it
				// off each child to get the relative path used for translation.
				this.revertFiles(backupArchiveFile.getAbsolutePath(),
					backupArchiveFile, translator);
				this.removeNewFiles(basePath, translator);

				backupArchiveFile.deleteAll();
			}
		}
		catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Reads the space-separated patch IDs written by setInstalledPatches from path plus
	 * INSTALLED_PATCHES_FILE, which already begins with a slash. Null or empty content yields an
	 * empty array.
	 */
	protected static String[] getInstalledPatches(String path)
		throws Exception {

		String[] installedPatches = new String[0];

		File installedPatchesFile = new File(
			path + INSTALLED_PATCHES_FILE);
		String content =
			FileUtil.read(installedPatchesFile);

		if ((content != null) &&
				(content.length() > 0)) {
			installedPatches = content.split(" ");
		}

		return installedPatches;
	}

	/**
	 * Writes raw bytes to the backup location for fileName; the stream is closed in finally even
	 * when the write fails.
	 */
	protected void addBackupFile(
		byte[] data, String backupId, String fileName)
			throws Exception {
			
		File file = new File(getBackupFilename(backupId, fileName));

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);

			fos.write(data);
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	protected void addBackupFile(
		Set<String> lines, String backupId, String fileName)
			throws Exception {

		// Null lines mean there is nothing to record, so no file is created.
		if (lines == null) {
			return;
		}

		File file = new File(getBackupFilename(backupId, fileName));

		FileUtil.write(file, lines);
	}

	/**
	 * Copies portalFile only when no backup of that name exists yet, so the first saved copy is
	 * kept if the same file is backed up again. For source products the name is first mapped
	 * through the translator; translation errors are ignored and the untranslated name is used.
	 */
	protected void backupFile(
		String basePath, File portalFile, String filename, String backupId,
		PathTranslator translator)
			throws IOException {

		try {
			if (ProductUtil.isSourceProduct()) {
				filename = translator.patcherToPortal(filename);
			}
		}
		catch (ConfigurationException | InvalidPathException e) {
		}

		File backupFile = new File(getBackupFilename(backupId, filename));

		if (!backupFile.exists()) {
			FileUtil.copy(portalFile, backupFile);
		}
	}

	protected void backupFiles(
		String basePath, Map<String, FileInfo> filesToInstall, String backupId)
			throws Exception {

		PathTranslator translator = new BackupPathTranslator();

		// New files have nothing to back up, but every entry still calls OutputUtil.add.
		for (FileInfo file : filesToInstall.values()) {
			if (!file.isNewFile()) {
				backupFile(
					basePath, file.getOriginalFile(), file.getPatchPath(),
					backupId, translator);
			}
			OutputUtil.add();
		}

		// The recorded size counts all entries, new ones included; readBackupSize reads it back.
		File backupSizeFile = new File(
			getBackupFilename(backupId, BACKUP_SIZE_FILE));
		FileUtil.write(backupSizeFile,
			String.valueOf(filesToInstall.size()));

		addBackupFile(
			FileUtil.getActualFullFiles(), backupId, FULL_FILES_FILE);
	}

	/**
	 * Creates the list of files to install, keyed by the file path. Files
	 * whose content is appended or removed are keyed by the patch manifest ID
	 * and the file path.
	 */
	protected Map<String, FileInfo> getFixesToInstall(
			String basePath, Patch[] patches, PathTranslator pathTranslator)
		throws Exception {

		Map<String, FileInfo> filesToInstall = new HashMap<String, FileInfo>();

		File basePathFile = new File(basePath);
		String canonicalBasePath = basePathFile.getCanonicalPath();

		// Plain entries are keyed by filename alone, so a later patch in the array replaces an
		// earlier one's entry for the same file. Append and remove keys include the manifest ID
		// and stay separate per patch.
		for (Patch patch : patches) {
			for (String filename : patch.getFiles(this)) {
				File portalFile = null;
				File patchedFile = null;

				try {
					portalFile = new File(
						pathTranslator.patcherToPortal(filename));
				}
				catch(InvalidPathException ipe) {
					// Paths the translator rejects are skipped instead of failing the whole
					// install.
					_log.debug("Invalid path in patch: " + filename);
					continue;
				}

				if (patch.isOptionalFile(filename) &&
					!portalFile.exists()) {

					_log.debug(
						"Skipping to patch a non-existent optional file: " +
							portalFile.getName());
					continue;
				}

				// If a hook replaced this file and FileUtil.getPortalJspBackupFile names an
				// existing kept original, that original becomes the target and the hook's version
				// is left alone. hookedFilePath is trimmed to a base-relative form only for the
				// log message.
				if (isHookableFile(filename)) {
					File hookPortalFile =
						FileUtil.getPortalJspBackupFile(portalFile);

					if (hookPortalFile.exists()) {
						String hookedFilePath = portalFile.getCanonicalPath();

						if (hookedFilePath.startsWith(canonicalBasePath)) {
							hookedFilePath = hookedFilePath.substring(
								canonicalBasePath.length() + 1);
						}

						portalFile = hookPortalFile;

						_log.debug(
							"The file " + hookedFilePath + " was changed" +
							" by a hook. Only the original version of " +
							"the file will be overridden. Please " +
							"merge the changes to your custom " +
							"development. [" + patch.getId() + "]");
					}
				}

				// && binds tighter than ||, so "properties" and "indexes" paths always count as
				// modifying, while "jdk6" paths count only with a SourcePathTranslator.
				boolean modifying =
					filename.startsWith("properties") ||
					filename.startsWith("indexes") ||
					filename.startsWith("jdk6") &&
					(pathTranslator instanceof SourcePathTranslator);

				// A null patched file marks the entry for deletion in installFiles.
				if (patch.isMarkedForDeletion(filename)) {
					patchedFile = null;
				}
				else if (modifying) {
					patchedFile = patch.getFile(filename);
				}
				else {
					// Plain replacements are looked up under getInstallationFolderInPatch() inside
					// the patch; modifying entries are looked up by their own name.
					patchedFile = patch.getFile(getInstallationFolderInPatch() +
						"/" + filename);
				}

				boolean newFile = false;

				if (!portalFile.exists()) {
					newFile = true;
				}

				boolean appending = false;
				boolean removing = false;

				// A "/remove." path removes content and other modifying paths append, except jdk6
				// paths, which stay plain replacements keyed by filename.
				if (modifying) {
					if (filename.contains("/remove.")) {
						removing = true;
					}
					else if (!filename.startsWith("jdk6")) {
						appending = true;
					}
				}

				if (appending) {
					// Example: manifest ID "M1" and "properties/a.properties" give the key
					// "~append#M1#properties/a.properties"; installFiles cuts everything up to the
					// last '#' to get the path back.
					filesToInstall.put(
						"~append#" + patch.getManifestId() + "#" + filename,
						new FileInfo(
							patchedFile, portalFile, patch, filename, true,
							false, newFile));
				}
				else if (removing) {
					filesToInstall.put(
						"~remove#" + patch.getManifestId() + "#" + filename,
						new FileInfo(
							patchedFile, portalFile, patch, filename, false,
							true, newFile));
				}
				else {
					filesToInstall.put(
						filename,
						new FileInfo(
							patchedFile, portalFile, patch, filename, false,
							false, newFile));
				}
			}
		}

		return filesToInstall;
	}

	protected Set<String> getNewFiles(String backupId) throws Exception {
		File newFilesFile = new File(
			getBackupFilename(backupId, NEW_FILES_FILE));
		Set<String> newFiles = FileUtil.readIntoSet(newFilesFile);

		if (newFiles == null) {
			return new HashSet<String>();
		}

		return newFiles;
	}

	protected void installFiles(
		String basePath, Map<String, FileInfo> filesToInstall)
			throws Exception {

		boolean indexesModified = false;

		if (_log.isDebugEnabled()) {
			_log.debug(
				"Installing files in " + Configuration.getProperty("patching.mode") + 
				" mode.");

			_log.debug("Install folder: '" + basePath + "'.");
		}

		// Keys are handled in the order InstallFileComparator defines, not in HashMap order.
		Set<String> files = new TreeSet<>(
			new InstallFileComparator());
		files.addAll(filesToInstall.keySet());

		for (String filename : files) {
			boolean appending = false;
			boolean removing = false;

			FileInfo entry = filesToInstall.get(filename);

			// "~remove#M1#indexes/remove.x.sql" becomes "indexes/remove.x.sql"; index .sql changes
			// set a flag for the closing disclaimer.
			if (filename.contains("~append#")) {
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				appending = true;

				if (_isIndexesModified(filename)) {
					indexesModified = true;
				}
			}
			else if (filename.contains("~remove#")) {
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				removing = true;

				if (_isIndexesModified(filename)) {
					indexesModified = true;
				}
			}

			File patchedFile = entry.getPatchFile();
			File portalFile = entry.getOriginalFile();


			// A null patch file means the patch deletes this product file.
			if (patchedFile == null) {
				portalFile.delete();
				OutputUtil.add();
				_log.debug(filename + " has been deleted");
				continue;
			}

			if (!appending && !removing) {
				FileUtil.copy(patchedFile, portalFile);

				OutputUtil.add();
			}
			else {
				// firstModification is never reset here, so the banner prints only before the
				// first append or remove this object handles.
				if (firstModification) {
					firstModification = false;

					OutputUtil.ready();

					System.out.println("Syncing..." + StringPool.LINE_SEPARATOR);
				}

				if (appending) {
					FileUtil.appendFile(patchedFile, portalFile, filename);
				}
				else if (removing) {
					FileUtil.removeFileContent(patchedFile, portalFile);
				}
			}

			_log.debug(
				"  " + filename + " has been overridden.");
		}

		if (indexesModified) {
			OutputUtil.addDisclaimer(
					"The patches contain database index modification. Run the patching tool with the index-info parameter for more information.");
		}
	}

	/**
	 * Any path containing "/WEB-INF/" is not hookable; every other path is.
	 */
	protected boolean isHookableFile(String filePath) {
		if (filePath.contains("/WEB-INF/")) {
			return false;
		}

		return true;
	}

	protected boolean isRevertionIncluded(String fileRelativePath) {
		// binarySearch needs REVERSION_EXCLUDED_FILES in ascending order, which it is (b, f, n,
		// p). Only exact relative paths match, so just these bookkeeping files at the backup root
		// are excluded.
		return Arrays.binarySearch(REVERSION_EXCLUDED_FILES, fileRelativePath) < 0;
	}

	/**
	 * Returns the count stored by backupFiles, or -1 when the file is missing or any read or parse
	 * error occurs.
	 */
	protected int readBackupSize(String backupId) {
		try {
			File backupSizeFile = new File(
				getBackupFilename(backupId, BACKUP_SIZE_FILE));

			if (!backupSizeFile.exists()) {
				return -1;
			}

			String number = FileUtil.read(backupSizeFile);

			return Integer.valueOf(number);
		}
		catch (Exception e) {
			_log.debug(
				"Couldn't read the backup size file: " + e.getMessage());

			return -1;
		}
	}

	/**
	 * Deletes each path in the set from getNewFiles(null), translated into a product path; paths
	 * that no longer exist are skipped.
	 */
	protected void removeNewFiles(String basePath, PathTranslator translator) throws Exception {
		Set<String> newFiles = getNewFiles(null);

		for (String fileName : newFiles) {
			File portalFile = new File(translator.patcherToPortal(fileName));

			if (portalFile.exists()) {
				portalFile.delete();
				_log.debug("  " + portalFile.getAbsolutePath() + " has been deleted.");
			}
		}
	}

	/**
	 * Walks the backup folder recursively; folderPrefix stays the archive root through the
	 * recursion, so every relative path starts at that root.
	 */
	protected void revertFiles(
		String folderPrefix, File folder, PathTranslator translator)
			throws Exception {

		if (folder.listFiles() == null) {
			_log.debug(
				"There was a problem with the folder: " +
					folder.getCanonicalPath());
			
			return;
		}

		// A TUNNEL_WEB_PATH folder is skipped entirely when tunnel-web isn't configured.
		if (!isTunnelWebConfigured() &&
			folder.getName().equals("TUNNEL_WEB_PATH")) {
			
			_log.debug(
				"Tunnel-web is missing. Skip revert of tunnel-web files");
			
			return;
		}
		
		for (java.io.File child : folder.listFiles()) {
			File backupedFile = new File(child);

			if (backupedFile.isFile()) {
				String fileAbsolutePath = StringUtil.pathNormalizeToUnix(
					backupedFile.getAbsolutePath());

				String fileRelativePath = fileAbsolutePath.substring(
					folderPrefix.length() + 1);

				File portalFile = null;
				boolean hookedFile = false;

				if (this.isRevertionIncluded(fileRelativePath)) {

					// For a hookable file, ".portal" is placed before its extension. If that
					// renamed copy exists, it holds the original after a hook replaced the file,
					// so the backup is restored there; otherwise the normal path is used.
					if (!this.isHookableFile(fileRelativePath)) {

						portalFile = new File(
							translator.patcherToPortal(fileRelativePath));
					}
					else {

						String fileExtension =
							FileUtil.getExtension(fileRelativePath);
							String portalJspName = fileRelativePath.replaceFirst(
								fileExtension + "$", ".portal" + fileExtension);

						portalFile = new File(
							translator.patcherToPortal(portalJspName));
						if (portalFile.exists()) {
							hookedFile = true;
						}
						else {
							portalFile = new File(translator
								.patcherToPortal(fileRelativePath));
						}
	
					}
					
					try {
						// Without write access, and unless configuration disables the check,
						// revert stops with an IOException before copying; a missing portal file
						// is logged and rethrown.
						if (!FileUtil.canWrite(portalFile) &&
							!Configuration.isSkipWritePermissionCheck()) {
							throw new IOException(
								"\nThere's no write permission for the " +
									"following file: " +
									portalFile.getCanonicalPath());
						}
					}
					catch (FileNotFoundException fnfe) {
						_log.error(
							"\nMissing portal file: " +
								portalFile.getCanonicalPath());
						throw fnfe;
					}
					
					OutputUtil.add();

					FileUtil.copy(backupedFile, portalFile);

					if (!hookedFile) {
						_log.debug(
							"  " + fileRelativePath + " has been reverted.");
					}
					else {
						_log.debug(
							"  Only 'portal' file has been reverted for " +
								fileRelativePath + ", because it had been " +
								"replaced by a hook. To avoid this message, " +
								"please read the documentation.");
					}

				}
			}
			else {
				this.revertFiles(folderPrefix, backupedFile, translator);
			}
		}

	}

	/**
	 * Stores the patch IDs merged with a single space separator, the form getInstalledPatches
	 * splits.
	 */
	protected void setInstalledPatches(String path, Patch[] patches)
		throws Exception {

		String installedPatchesValue = StringUtil.merge(patches, " ");

		File installedPatchesFile = new File(
			path + INSTALLED_PATCHES_FILE);

		FileUtil.write(
			installedPatchesFile, installedPatchesValue, true, false);
	}

	public static final String BACKUP_SIZE_FILE = "backup-size.txt";

	public static final String FULL_FILES_FILE = "full_files.list";

	public static final String INSTALLED_PATCHES_FILE =
		"/patching-installed-patches.txt";

	public static final String NEW_FILES_FILE = "new_files.list";

	public static final String PLUGIN_DEPENDENCIES_FILE =
		"plugin_dependencies.xml";

	protected static final String[] REVERSION_EXCLUDED_FILES = {
			BACKUP_SIZE_FILE, FULL_FILES_FILE, NEW_FILES_FILE,
			PLUGIN_DEPENDENCIES_FILE
	};

	protected String buildNumber;

	/**
	 * Starts true and is cleared by the first append or remove in installFiles.
	 */
	protected boolean firstModification = true;

	protected String[] installedPatches;

	/**
	 * True for .sql files under indexes, which trigger the index disclaimer.
	 */
	private boolean _isIndexesModified(String filename) {
		return filename.startsWith("indexes") && filename.endsWith(".sql");
	}

	private static Logger _log = Logger.getLogger(BaseProduct.class);

}
