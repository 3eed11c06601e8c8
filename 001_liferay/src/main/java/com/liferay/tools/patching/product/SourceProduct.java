/*
 * Treats a source checkout at the configured source path as a patchable product. Construction
 * finds the build number in ReleaseInfo.java and fails with ConfigurationException when it cannot.
 * installPatches backs up every file it will touch into a zip inside the tree, then writes the
 * fixes, records new files in the backup, and records the installed patches. On any failure it
 * reverts from that same backup. revertPatches restores from the default, id-less archive. Both
 * paths pass the full-file names to FixPackArchiveDetector before touching files.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.FixPackArchiveDetector;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SourceProduct extends BaseProduct {

	public static final String RELEASE_INFO_52 =
		"/portal-kernel/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	public static final String RELEASE_INFO_60 =
		"/portal-service/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	public static final String SRC_FOLDER_IN_ARCHIVE = "src";

	public SourceProduct() throws ConfigurationException {
		_getBuildNumber();
	}

	public void forcedRevert() throws Exception {
		_log.info("Forced revert is not supported on source.");
	}

	public String getBackupFilename(String id, String file) {
		StringBuffer fullPath = new StringBuffer(8);

		fullPath.append(Configuration.getSourcePath());
		fullPath.append("/");

		fullPath.append(BACKUP_ARCHIVE.substring(
			0, BACKUP_ARCHIVE.length() - 4));

		if (!StringUtil.isNull(id)) {
			fullPath.append("-");
			fullPath.append(id);
		}

		fullPath.append(BACKUP_ARCHIVE.substring(BACKUP_ARCHIVE.length() - 4));

		fullPath.append("/");
		fullPath.append(file);

		return fullPath.toString();
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public String getInstallationFolderInPatch() {
		return SRC_FOLDER_IN_ARCHIVE;
	}

	public String[] getInstalledPatches() throws Exception {
		return getInstalledPatches(Configuration.getSourcePath());
	}

	public String getPatchHistoryFilePath() {
		return Configuration.getSourcePath() + "/" + "patching-history.txt";
	}

	public String getProductType() {
		return "source";
	}

	public String getVersion() {
		return buildNumber;
	}

	public void installPatches(Patch[] patches) throws Exception {
		String backupId = null;

		try {
			Set<String> fullFiles = _getSourceFullFiles(patches);

			FileUtil.changeArchiveDetector(
				new FixPackArchiveDetector(fullFiles));

			backupId = null;

			// Only a lone service-pack patch gets its own backup archive, named after the version
			// it updates to; any other set shares the default archive.
			if (patches.length == 1 && patches[0].isServicePack()) {
				backupId = patches[0].getUpdatedProductVersion();
			}

			Map<String, FileInfo> filesToInstall = getFixesToInstall(
				Configuration.getSourcePath(), patches, _sourcePathTranslator);

			// The total is twice the file count, matching the backup pass and the install pass
			// over filesToInstall that follow.
			OutputUtil.initPercentage(
				"Installing patches: ", filesToInstall.size() * 2);

			// Backup must run before installFiles so the catch below can restore the originals.
			backupFiles(Configuration.getSourcePath(), filesToInstall, backupId);

			installFiles(Configuration.getSourcePath(), filesToInstall);

			if (firstModification) {
				OutputUtil.ready();
			}

			Set<String> newFiles = PatchUtil.prepareNewFiles(filesToInstall);

			addBackupFile(newFiles, backupId, "new_files.list");

			setInstalledPatches(Configuration.getSourcePath(), patches);
		}
		catch (Exception e) {
			_log.error("Problem occurred during installation. Rolling back...");

			// Any failure rolls back from the backup archive used above and then rethrows the
			// original exception.
			_revertPatches(backupId);

			throw e;
		}
	}

	public boolean isTunnelWebConfigured() {
		return true;
	}

	public Plugin[] listPlugins() {
		return new Plugin[0];
	}

	public void revertPatches() throws Exception {
		_revertPatches(null);
	}

	private void _revertPatches(String backupId) throws Exception {
		// With an empty file name the path ends in "/", which the substring below strips to name
		// the archive itself.
		String backupArchive = getBackupFilename(backupId, "");

		Set<String> fullFiles =
			FileUtil.readIntoSet(
				new File(getBackupFilename(backupId, "full_files.list")));

		FileUtil.changeArchiveDetector(
			new FixPackArchiveDetector(fullFiles));

		OutputUtil.initPercentage("Cleaning up: ", readBackupSize(backupId));

		revertFilesInFolder(Configuration.getSourcePath(),
			backupArchive.substring(0, backupArchive.length() - 1),
				_sourcePathTranslator);

		// The installed-patches record is removed only after all files have been reverted.
		File installedPatchesFile = new File(
			Configuration.getSourcePath() +
				"/patching-installed-patches.txt");

		if (installedPatchesFile.exists()) {
			installedPatchesFile.delete();
		}

		OutputUtil.ready();
	}

	/**
	 * Tries the 6.0 location of ReleaseInfo.java, then the 5.2 one. It scans each trimmed line for
	 * any _BUILD_NUMBER_LINES prefix and takes the four characters after it. For example, the line
	 * private static final String _BUILD = "6120"; yields "6120", which is accepted because 6120
	 * >= 6012. Smaller or non-numeric values are skipped and the scan continues. If none
	 * qualifies, the method throws. Repeat calls return the cached value early.
	 */
	private String _getBuildNumber() throws ConfigurationException {
		if (this.buildNumber != null) {
			return this.buildNumber;
		}

		if (StringUtil.isNull(Configuration.getSourcePath())) {
			throw new ConfigurationException(
				"The source.path property is not set in the configuration " +
					"file.");
		}

		if (StringUtil.isNull(Configuration.getSourcePath())) {
			throw new ConfigurationException(
				"The source.path property is not set in the configuration " +
					"file.");
		}

		File releaseInfo = new File(
			Configuration.getSourcePath() + RELEASE_INFO_60);

		if (!releaseInfo.exists()) {
			releaseInfo =
				new File(Configuration.getSourcePath() + RELEASE_INFO_52);

			if (!releaseInfo.exists()) {
				throw new ConfigurationException(
					"Couldn't identify the installation folder: " +
						Configuration.getSourcePath());
			}
		}

		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			fis = new FileInputStream(releaseInfo);

			isr = new InputStreamReader(fis);

			br = new BufferedReader(isr);

			String line = null;

			while ((line = br.readLine()) != null) {
				line = line.trim();

				for (String test : _BUILD_NUMBER_LINES) {
					if (line.startsWith(test)) {
						// A matched line shorter than the prefix plus four characters throws
						// StringIndexOutOfBoundsException, which the outer catch wraps as
						// ConfigurationException.
						this.buildNumber = line.substring(
							test.length(), test.length() + 4);

						try {
							int intVal = Integer.valueOf(this.buildNumber);

							if (intVal >= 6012) {
								return this.buildNumber;
							}
						}
						catch (NumberFormatException nfe) {
						}
					}
				}
			}
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}

				if (isr != null) {
					isr.close();
				}

				if (fis != null) {
					fis.close();
				}
			}
			catch (Exception e) {
				throw new ConfigurationException(e);
			}
		}

		throw new ConfigurationException(
			"Unknown release in folder " + Configuration.getSourcePath());
	}

	/**
	 * Reduces each full-replacement path to its last segment, keeping the leading slash:
	 * "a/b/c.jar" becomes "/c.jar", while a name with no slash is kept whole.
	 */
	private Set<String> _getSourceFullFiles(Patch[] patches) {
		Set<String> fullFiles = PatchUtil.getFullFileReplacements(
				patches, true);

		Set<String> sourcefullFiles = new HashSet<String>();

		for (String file : fullFiles) {
			int pos = file.lastIndexOf("/");

			if (pos != -1) {
				sourcefullFiles.add(file.substring(pos));

			} else {
				sourcefullFiles.add(file);
			}
		}

		return sourcefullFiles;
	}

	private static final String[] _BUILD_NUMBER_LINES = {
		"static String build = \"", "private static final int _PARENT_BUILD_NUMBER = ",
		"private static final String _BUILD = \""
	};

	private static Logger _log = Logger.getLogger(SourceProduct.class);

	/**
	 * One translator serves all instances; it has no fields and reads the source path from
	 * Configuration on each call.
	 */
	private static PathTranslator _sourcePathTranslator =
		new SourcePathTranslator();

}
