/*
 * Declares what the patcher needs from a product: its type, version and build, patch install,
 * revert and forced revert, the installed patches and fixed issues, backup and history file
 * locations, and its plugins.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;

public interface Product {

	public static final String BACKUP_ARCHIVE = "patching-backup.zip";

	public void forcedRevert() throws Exception;

	public String getBackupFilename(String id, String file);

	public String getBuildNumber();

	public String[] getFixedIssues() throws Exception;

	public String getInstallationFolderInPatch();

	public String[] getInstalledPatches() throws Exception;

	public String getPatchHistoryFilePath();

	public String getProductType();

	public String getVersion();

	public void installPatches(Patch[] patches) throws Exception;

	public boolean isTunnelWebConfigured();

	public Plugin[] listPlugins();

	public void revertPatches() throws Exception;

}
