/*
 * Pairs a numeric tool version with its display name, both fixed at construction and read through
 * getters.
 */
package com.liferay.patching.tool.product;

public class PatchingToolProduct {

	public PatchingToolProduct(Integer version, String displayName) {
		_version = version;
		_displayName = displayName;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public Integer getVersion() {
		return _version;
	}

	private String _displayName;
	private Integer _version;

}
