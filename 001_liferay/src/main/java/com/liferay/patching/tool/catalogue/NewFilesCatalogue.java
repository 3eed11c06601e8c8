/*
 * Splits a list of newly added paths into plain files, archive contents outside LPKGs and LPKG
 * contents through CatalogueParser. Each getter parses on first use and stores the result, so
 * repeat calls return the same object, and changes to the input list made after that first call
 * are not seen.
 */
package com.liferay.patching.tool.catalogue;

import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;
import com.liferay.patching.tool.catalogue.parser.CatalogueParser;

import java.util.List;

public class NewFilesCatalogue implements Catalogue {

	public NewFilesCatalogue(List<String> newFilePaths) {
		this._newFilePaths = newFilePaths;
	}

	public List<String> getFileOnlyPaths() {
		// Caching relies on the parser never returning null for a non-null path list.
		if (_newFileChanges == null) {
			_newFileChanges = _getNewFileChanges();
		}

		return _newFileChanges;
	}

	public List<CatalogueArchiveChange> getPathsInArchives() {
		if (_newJarChanges == null) {
			_newJarChanges = _getNewJarChanges();
		}

		return _newJarChanges;
	}

	public List<CatalogueLPKGChange> getPathsInLPKGs() {
		if (_newLPKGChanges == null) {
			_newLPKGChanges = _getNewLPKGChanges();
		}

		return _newLPKGChanges;
	}

	private List<String> _getNewFileChanges() {
		return _parser.parseFileChanges(this._newFilePaths);
	}

	private List<CatalogueArchiveChange> _getNewJarChanges() {
		return _parser.parseArchiveChanges(this._newFilePaths);
	}

	private List<CatalogueLPKGChange> _getNewLPKGChanges() {
		return _parser.getLPKGChanges(this._newFilePaths);
	}

	private List<String> _newFileChanges = null;

	private List<String> _newFilePaths;

	private List<CatalogueArchiveChange> _newJarChanges = null;

	private List<CatalogueLPKGChange> _newLPKGChanges = null;

	private CatalogueParser _parser = new CatalogueParser();
}
