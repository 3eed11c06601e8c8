/*
 * Collects what changed in one LPKG: loose files and per-archive changes, added through addFile
 * and addArchive into lists that each constructor creates empty. Two flags tell callers how to
 * treat the LPKG as a whole.
 */
package com.liferay.patching.tool.catalogue.model;

import java.util.ArrayList;
import java.util.List;

public class CatalogueLPKGChange {

	public CatalogueLPKGChange(String name) {
		this._name = name;

		this._savedFiles = new ArrayList<>();
		this._catalogueArchiveChanges = new ArrayList<>();
	}

	public CatalogueLPKGChange(String name, boolean retoreItAsAFile) {
		this._name = name;

		this._restoreItAsAFile = retoreItAsAFile;

		this._savedFiles = new ArrayList<>();
		this._catalogueArchiveChanges = new ArrayList<>();
	}

	public void addArchive(CatalogueArchiveChange jar) {
		this._catalogueArchiveChanges.add(jar);
	}

	public void addFile(String file) {
		this._savedFiles.add(file);
	}

	public String getName() {
		return _name;
	}

	public List<String> getSavedFiles() {
		return _savedFiles;
	}

	public List<CatalogueArchiveChange> getSavedJars() {
		return _catalogueArchiveChanges;
	}

	public boolean removeitAsAWhole() {
		return _removeitAsAWhole;
	}

	public boolean restoreItAsAFile() {
		return _restoreItAsAFile;
	}

	public void setRemoveitAsAWhole(boolean removeitAsAWhole) {
		_removeitAsAWhole = removeitAsAWhole;
	}

	private List<CatalogueArchiveChange> _catalogueArchiveChanges;

	private String _name;

	/**
	 * Defaults to true; only getNewArchivesLPKGChanges clears it, for LPKGs where just some
	 * archives are new.
	 */
	private boolean _removeitAsAWhole = true;

	/**
	 * Set to true only by getLPKGChanges, for paths that are themselves an LPKG file.
	 */
	private boolean _restoreItAsAFile = false;

	private List<String> _savedFiles;

}
