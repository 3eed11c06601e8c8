/*
 * Pairs an archive name with the paths changed inside it; parser entries for whole new archives
 * carry an immutable empty list.
 */
package com.liferay.patching.tool.catalogue.model;

import java.util.List;

public class CatalogueArchiveChange {

	public CatalogueArchiveChange(String name, List<String> savedFiles) {
		this._name = name;
		this._savedFiles = savedFiles;
	}

	public List<String> getFiles() {
		return _savedFiles;
	}

	public String getName() {
		return _name;
	}

	private String _name;

	private List<String> _savedFiles;
}
