/*
 * Answers the three Catalogue queries for a fixed list of saved paths by passing that list to a
 * CatalogueParser. Each getter parses on its first call and caches the result, so later calls
 * return that same list object and do not see changes made to the path list afterwards.
 */
package com.liferay.patching.tool.catalogue;

import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;
import com.liferay.patching.tool.catalogue.parser.CatalogueParser;

import java.util.List;

public class BackupCatalogue implements Catalogue {

	public BackupCatalogue(List<String> savedFilePaths) {
		this._savedFilePaths = savedFilePaths;
	}

	public List<String> getFileOnlyPaths() {
		// The null check acts as a once-only flag because each parser method returns a list, even
		// an empty one, for a non-null path list.
		if (_savedFiles == null) {
			_savedFiles = _getSavedFiles();
		}

		return _savedFiles;
	}

	public List<CatalogueArchiveChange> getPathsInArchives() {
		if (_catalogueArchiveChanges == null) {
			_catalogueArchiveChanges = _getSavedJars();
		}

		return _catalogueArchiveChanges;
	}

	public List<CatalogueLPKGChange> getPathsInLPKGs() {
		if (_catalogueLPKGChanges == null) {
			_catalogueLPKGChanges = _getSavedLPKGs();
		}

		return _catalogueLPKGChanges;
	}

	private List<String> _getSavedFiles() {
		return _parser.parseFileChanges(this._savedFilePaths);
	}

	private List<CatalogueArchiveChange> _getSavedJars() {
		return _parser.parseArchiveChanges(this._savedFilePaths);
	}

	private List<CatalogueLPKGChange> _getSavedLPKGs() {
		return _parser.getLPKGChanges(this._savedFilePaths);
	}

	private List<CatalogueArchiveChange> _catalogueArchiveChanges = null;

	private List<CatalogueLPKGChange> _catalogueLPKGChanges = null;

	private CatalogueParser _parser = new CatalogueParser();

	private List<String> _savedFilePaths;

	private List<String> _savedFiles = null;
}
