/*
 * Holds what is needed to change one jar inside a package: its current and new names plus three
 * sets of marks for entries to delete, overwrite and create. LPKGPatcher builds one per jar and
 * reads it back in run, and its rebuild step may remove items from the create set.
 */
package com.liferay.patching.tool.lpkgpatcher;

import java.util.Set;

public class JarToInstall {

	public JarToInstall(
		String jarCurrentFilename, String jarNewFilename,
		Set<CopyMark> copyMarks, Set<DeleteMark> deleteMarks,
		Set<CopyMark> createMarks) {

		_jarCurrentFilename = jarCurrentFilename;
		_jarNewFilename = jarNewFilename;
		_deleteMarks = deleteMarks;
		_createMarks = createMarks;

		// The copyMarks argument is stored as the overwrite set, so callers must pass overwrite
		// marks in that slot and create marks last.
		_overwriteMarks = copyMarks;
	}

	public Set<CopyMark> getCreateMarks() {
		return _createMarks;
	}

	public Set<DeleteMark> getDeleteMarks() {
		return _deleteMarks;
	}

	public String getJarCurrentFilename() {
		return _jarCurrentFilename;
	}

	public String getJarNewFilename() {
		return _jarNewFilename;
	}

	public Set<CopyMark> getOverwriteMarks() {
		return _overwriteMarks;
	}

	public String toString() {
		return "JarToModify{_createMarks=" + _createMarks +
			", _deleteMarks=" + _deleteMarks + ", _jarCurrentFilename='" +
				_jarCurrentFilename + '\'' + ", _jarNewFilename='" +
					_jarNewFilename + '\'' + ", _overwriteMarks=" +
						_overwriteMarks + '}';
	}

	private Set<CopyMark> _createMarks;
	private Set<DeleteMark> _deleteMarks;
	private String _jarCurrentFilename;
	private final String _jarNewFilename;
	private Set<CopyMark> _overwriteMarks;
}
