/*
 * Patches a portal source checkout rooted at Configuration.getSourcePath(). The constructor reads
 * the build number from ReleaseInfo.java, and that number also serves as the version.
 * installPatches resolves files through SourcePathTranslator, backs up the targets, then installs
 * them and records the new files and installed patches. On failure it calls revertPatches, which
 * restores from BACKUP_ARCHIVE and deletes the installed-patches list. Both operations unmount
 * TrueVFS at the end so that archive writes reach disk.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TVFS;

import org.apache.log4j.Logger;

public class SourceProduct extends BaseProduct {

	/**
	 * Resolved eagerly, so a missing or unrecognised source path makes construction fail with
	 * ConfigurationException.
	 */
	public SourceProduct() throws ConfigurationException {
		_getBuildNumber();
	}

	/**
	 * Addresses an entry inside a zip through a TrueVFS path. Patch id "p1" and target "a/b.jsp"
	 * give <source>/patching-backup-p1.zip/a/b.jsp. A blank id gives patching-backup.zip, the
	 * BACKUP_ARCHIVE name.
	 */
	public String getBackupFilename(String patchId, String targetFile) {

		StringBuffer fullPath = new StringBuffer(8);
		fullPath.append(Configuration.getSourcePath());
		fullPath.append("/");
		fullPath.append("patching-backup");

		if (!StringUtil.isNull(patchId)) {
			fullPath.append("-");
			fullPath.append(patchId);
		}

		fullPath.append(".zip");
		fullPath.append("/");
		fullPath.append(targetFile);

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

	/**
	 * A blank path returns the archive itself rather than an entry inside it.
	 */
	public String getPatchLevelBackupFilename(String path) {
		StringBuffer fullPath = new StringBuffer(5);
		fullPath.append(Configuration.getSourcePath());
		fullPath.append("/");
		fullPath.append(Product.PATCH_LEVEL_BACKUP_ARCHIVE);

		if (!StringUtil.isNull(path)) {
			fullPath.append("/");
			fullPath.append(path);
		}

		return fullPath.toString();
	}

	public String getProductType() {
		return "source";
	}

	public String getVersion() {
		return buildNumber;
	}

	public void installPatches(Patch[] patches)
		throws Exception {

		try {
			// Replacements are stored statically on PTFile before any PTFile path below is
			// resolved.
			PTFile.setFullFileReplacements(
					PatchUtil.getFullFileReplacements(patches, true));

			String patchId = null;

			Map<String, FileInfo> filesToInstall = getFixesToInstall(
					Configuration.getSourcePath(), patches,
					_sourcePathTranslator);

			// The total is twice the number of files, covering the backup pass and the install
			// pass that follow.
			OutputUtil.initPercentage("Installing patches: ",
				filesToInstall.size() * 2);

			// Originals are backed up before anything is overwritten, so a rollback can restore
			// them.
			backupFiles(patches, Configuration.getSourcePath(),
					filesToInstall, patchId);

			installFiles(Configuration.getSourcePath(), filesToInstall);

			if (firstModification) {
				OutputUtil.ready();
			}

			addBackupFile(PatchUtil.prepareNewFiles(filesToInstall), patchId,
					"new_files.list");

			setInstalledPatches(Configuration.getSourcePath(), patches);
		} catch (Exception e) {
			// After rolling back, the original exception is rethrown so the caller still sees the
			// cause.
			_log.error(
				"Problem occurred during installation. Rolling back...");
			revertPatches();
			throw e;
		} finally {
			// TVFS.umount commits pending archive writes and releases archive handles, and does so
			// on failure too.
			TVFS.umount();
		}
	}

	public boolean isTunnelWebConfigured() {
		return true;
	}

	public Plugin[] listPlugins() {
		return new Plugin[0];
	}

	public void revertPatches() throws Exception {
		try {
			PTFile.setFullFileReplacements(
					PatchUtil.getBackupFullFileReplacements(this));

			OutputUtil.initPercentage("Cleaning up: ", readBackupSize(null));

			// Uses the same translator as installation, so backup entries map back to the files
			// they came from.
			revertFilesInFolder(Configuration.getSourcePath(),
					Configuration.getSourcePath() + "/" +
					Product.BACKUP_ARCHIVE, _sourcePathTranslator);

			TFile installedPatchesFile = new PTFile(Configuration.
					getSourcePath() +
					"/patching-installed-patches.txt").getFile();

			// Deleting this list marks the tree as having no installed patches.
			if (installedPatchesFile.exists()) {
				FileUtil.delete(installedPatchesFile);
			}

			OutputUtil.ready();
		} finally {
			TVFS.umount();
		}
	}

	/**
	 * Tries the 6.0 ReleaseInfo.java location and then the 5.2 one, scanning each line for any
	 * known declaration prefix. The four characters after a prefix must parse to at least 6012;
	 * for example, static String build = "6100"; yields 6100. Lower or non-numeric values let the
	 * scan continue. A line too short for four characters ends in ConfigurationException, as does
	 * reaching the end without an accepted value.
	 */
	private String _getBuildNumber() throws ConfigurationException {

		// Once a value has been accepted, later calls return it without rereading the file.
		if (buildNumber != null) {
			return buildNumber;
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

		TFile releaseInfo = new PTFile(Configuration.getSourcePath() +
				RELEASE_INFO_60).getFile();

		if (!releaseInfo.exists()) {
			releaseInfo = new PTFile(Configuration.getSourcePath() +
					RELEASE_INFO_52).getFile();
			if (!releaseInfo.exists()) {
				throw new ConfigurationException(
						"Couldn't identify the installation folder: " +
							Configuration.getSourcePath());
			}
		}

		TFileInputStream fis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		try {
			fis = new TFileInputStream(releaseInfo);

			isr = new InputStreamReader(fis, "UTF-8");

			br = new BufferedReader(isr);

			String line = null;

			while ((line = br.readLine()) != null) {
				line = line.trim();

				for (String test : _BUILD_NUMBER_LINES) {

					if (!line.startsWith(test)) {
						continue;
					}

					// Assumes a four-digit build number directly after the prefix.
					buildNumber = line.substring(test.length(),
							test.length() + 4);
					try {
						int intVal = Integer.parseInt(buildNumber);
						if (intVal >= 6012) {
							return buildNumber;
						}
					}
					catch (NumberFormatException e) {
					}
				}
			}
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
		finally {
			try {
				if (br != null)
					br.close();
				if (isr != null)
					isr.close();
				if (fis != null)
					fis.close();
			}
			catch (Exception e) {
				throw new ConfigurationException(e);
			}
		}

		throw new ConfigurationException("Unknown release in folder " +
				Configuration.getSourcePath());
	}

	/**
	 * Every one of the three prefixes is tried against each trimmed line.
	 */
	private static final String[] _BUILD_NUMBER_LINES =
		{ "static String build = \"",
			"private static final int _PARENT_BUILD_NUMBER = ",
		  "private static final String _BUILD = \"" };

	private static Logger _log = Logger.getLogger(SourceProduct.class);

	private static PathTranslator _sourcePathTranslator =
			new SourcePathTranslator();

	public static final String RELEASE_INFO_52 =
		"/portal-kernel/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	public static final String RELEASE_INFO_60 =
		"/portal-service/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	public static final String SRC_FOLDER_IN_ARCHIVE = "src";
}
