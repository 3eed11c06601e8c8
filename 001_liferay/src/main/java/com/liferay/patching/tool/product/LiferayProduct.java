/*
 * Holds a product's version, build number, fixed issues and installed patches, all set in the
 * constructor. The lists are kept and returned as the same instances, so changes made by callers
 * show here.
 */
package com.liferay.patching.tool.product;

import java.util.List;

public class LiferayProduct {

	public LiferayProduct(
		String version, String buildNumber, List<String> fixedIssues,
		List<String> installedPatches) {

		_version = version;

		_buildNumber = buildNumber;

		_fixedIssues = fixedIssues;

		_installedPatches = installedPatches;
	}

	public String getBuildNumber() {
		return _buildNumber;
	}

	public List<String> getFixedIssues() {
		return _fixedIssues;
	}

	public List<String> getInstalledPatches() {
		return _installedPatches;
	}

	public String getVersion() {
		return _version;
	}

	private String _buildNumber;
	private List<String> _fixedIssues;
	private List<String> _installedPatches;
	private String _version;

}
