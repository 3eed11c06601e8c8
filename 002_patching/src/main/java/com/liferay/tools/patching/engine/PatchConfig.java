package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.FixPack;

import java.io.IOException;

/**
 * The product being patched, as the commands see it.
 */
public interface PatchConfig {

	public void cleanUpPatchBackups() throws IOException;

	public void deletePatchLevelArchive();

	public ModuleInfo[] discoverPlugins();

	public String getBackupFilePath(String backupId, String fixedFile);

	public String getBuildNumber();

	/**
	 * The fixed issues of the portal manifest.
	 */
	public String[] getFixedIssues();

	public String getHistoryFilePath();

	public String[] getInstalledPatches();

	public String getPatchLevelBackupPath(String buildNumber);

	public String getPortalVersion();

	public String getSourceType();

	public String getType();

	public boolean hasTunnelWeb();

	public void installPatches(FixPack[] patches);

}
