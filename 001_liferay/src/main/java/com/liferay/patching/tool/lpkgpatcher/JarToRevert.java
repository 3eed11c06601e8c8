/*
 * Holds the data for reverting one jar: its current and new names, the marks of entries to
 * restore, and the entries to delete. Restore marks are read through gerRestoreMarks, and toString
 * lists only the names and restore marks.
 */
package com.liferay.patching.tool.lpkgpatcher;

import java.util.Set;

public class JarToRevert {

	public JarToRevert(
		String jarCurrentFilename, String jarNewFilename,
		Set<CopyMark> restoreMarks, Set<DeleteMark> deleteMarks) {

		_jarCurrentFilename = jarCurrentFilename;
		_jarNewFilename = jarNewFilename;
		_restoreMarks = restoreMarks;
		_deleteMarks = deleteMarks;
	}

	public Set<CopyMark> gerRestoreMarks() {
		return _restoreMarks;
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

	public String toString() {
		return "JarToModify{_jarCurrentFilename='" + _jarCurrentFilename +
			'\'' + ", _jarNewFilename='" + _jarNewFilename + '\'' +
				", _restoreMarks=" + _restoreMarks + '}';
	}

	private final Set<DeleteMark> _deleteMarks;
	private String _jarCurrentFilename;
	private final String _jarNewFilename;
	private Set<CopyMark> _restoreMarks;
}
