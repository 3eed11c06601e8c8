package com.liferay.patching.tool.lpkgpatcher;

/**
 * Marks an entry path to delete. Equality and hash use the path, so a Set keeps one mark per path.
 */
public class DeleteMark {

	public DeleteMark(String filePath) {
		this._filePath = filePath;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		DeleteMark deleteMark = (DeleteMark)obj;
		return getFilePath().equals(deleteMark.getFilePath());
	}

	public String getFilePath() {
		return this._filePath;
	}

	public int hashCode() {
		return getFilePath().hashCode();
	}

	public String toString() {
		return "deleteMark{_filePath='" + this._filePath + '\'' + '}';
	}

	private String _filePath;
}
