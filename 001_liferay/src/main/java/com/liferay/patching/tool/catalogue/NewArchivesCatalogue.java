/*
 * Describes newly added archives: jar and war paths outside any LPKG, plus LPKGs that are new as a
 * whole or gain archives. Nothing is cached, so each call reparses the stored paths and returns a
 * fresh list.
 */
package com.liferay.patching.tool.catalogue;

import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;
import com.liferay.patching.tool.catalogue.parser.CatalogueParser;

import java.util.List;

public class NewArchivesCatalogue implements Catalogue {

	public NewArchivesCatalogue(List<String> newArchivesPaths) {
		this._newArchivePaths = newArchivesPaths;
	}

	@Override
	public List<String> getFileOnlyPaths() {
		// No plain files are reported, and callers receive null rather than an empty list.
		return null;
	}

	@Override
	public List<CatalogueArchiveChange> getPathsInArchives() {
		return _parser.getNewArchivesChanges(this._newArchivePaths);
	}

	@Override
	public List<CatalogueLPKGChange> getPathsInLPKGs() {
		return _parser.getNewArchivesLPKGChanges(this._newArchivePaths);
	}

	private CatalogueParser _parser = new CatalogueParser();

	private List<String> _newArchivePaths;

}
