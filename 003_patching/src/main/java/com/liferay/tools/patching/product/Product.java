/*
 * Contract for one kind of patchable installation. It covers reporting the build, version and
 * installed patches, installing and reverting patches, and naming the backup and history files
 * those steps use.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;

public interface Product {

	public String getBackupFilename(String patchId, String targetFile);

	public String getBuildNumber();

	public String[] getFixedIssues() throws Exception;

	public String getInstallationFolderInPatch();

	public String[] getInstalledPatches() throws Exception;

	public String getPatchHistoryFilePath();

	public String getPatchLevelBackupFilename(String file);

	public String getProductType();

	public String getVersion();

	public void installPatches(Patch[] patch) throws Exception;

	public boolean isTunnelWebConfigured();

	public Plugin[] listPlugins();

	public void removePatchLevelBackupArchive() throws Exception;

	public void revertPatches() throws Exception;

	/**
	 * Archive names shared by implementations; SourceProduct places both directly under the source
	 * path.
	 */
	public static final String BACKUP_ARCHIVE = "patching-backup.zip";

	public static final String PATCH_LEVEL_BACKUP_ARCHIVE =
			"patch-level-backup.zip";

}
