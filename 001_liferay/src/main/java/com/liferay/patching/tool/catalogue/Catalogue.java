/*
 * Three views of one set of changed paths: plain files, contents of archives, and contents of
 * LPKGs.
 */
package com.liferay.patching.tool.catalogue;

import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;

import java.util.List;

public interface Catalogue {

	public List<String> getFileOnlyPaths();

	public List<CatalogueArchiveChange> getPathsInArchives();

	public List<CatalogueLPKGChange> getPathsInLPKGs();
}
