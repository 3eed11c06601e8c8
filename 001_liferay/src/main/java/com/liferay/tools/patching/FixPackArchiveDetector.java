/*
 * Chooses how TrueZIP treats a path: a path ending with any entry of the given full-files list is
 * read as a plain file, and every other path gets default archive detection.
 */
package com.liferay.tools.patching;

import de.schlichtherle.io.ArchiveDetector;

import java.util.Set;

import org.apache.log4j.Logger;

public class FixPackArchiveDetector extends PatchingToolArchiveDetector {

	public FixPackArchiveDetector(Set<String> fullFilesList) {
		_fullFilesList = fullFilesList;
	}

	public Set<String> getFullFilesList() {
		return _fullFilesList;
	}

	/**
	 * With a null list, every path gets ArchiveDetector.DEFAULT.
	 */
	@Override
	public ArchiveDetector getUnixParentArchiveDetector(String path) {
		if (_fullFilesList != null) {
			for (String fullFile : _fullFilesList) {
				if (path.endsWith(fullFile)) {
					_log.debug(path + " will be read as a file, not an archive");
					return ArchiveDetector.NULL;
				}
			}
		}

		return ArchiveDetector.DEFAULT;
	}

	private static Logger _log = Logger.getLogger(FixPackArchiveDetector.class);

	private Set<String> _fullFilesList = null;

}
