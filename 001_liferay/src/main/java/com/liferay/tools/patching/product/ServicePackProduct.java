/*
 * Wraps another Product under a different build number. Type, version, installation folder,
 * history path and plugins are read from the wrapped product. Every patch operation does nothing,
 * and the other queries return empty arrays, null backup names and false for tunnel web.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;

public class ServicePackProduct implements Product {

	/**
	 * Only the build number differs from the wrapped product; the wrapped product's own build
	 * number is never consulted.
	 */
	public ServicePackProduct(Product original, String buildNumber) {
		_buildNumber = buildNumber;
		_product = original;
	}

	public void forcedRevert() throws Exception {
	}

	public String getBackupFilename(String id, String file) {
		return null;
	}

	public String getBuildNumber() {
		return _buildNumber;
	}

	public String[] getFixedIssues() {
		return new String[0];
	}

	public String getInstallationFolderInPatch() {
		return _product.getInstallationFolderInPatch();
	}

	public String[] getInstalledPatches() throws Exception {
		return new String[0];
	}

	public String getPatchHistoryFilePath() {
		return _product.getPatchHistoryFilePath();
	}

	public String getPatchLevelBackupFilename(String file) {
		return null;
	}

	public String getProductType() {
		return _product.getProductType();
	}

	public String getVersion() {
		return _product.getVersion();
	}

	public void installPatches(Patch[] patches) throws Exception {
	}

	public boolean isTunnelWebConfigured() {
		return false;
	}

	public Plugin[] listPlugins() {
		return _product.listPlugins();
	}

	public void removePatchLevelBackupArchive() throws Exception {
	}

	public void revertPatches() throws Exception {
	}

	private String _buildNumber;
	private Product _product;

}
