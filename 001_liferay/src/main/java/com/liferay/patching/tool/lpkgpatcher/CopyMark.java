/*
 * Pairs a source path with a destination path for one file copy. Equality and hashing use only the
 * destination, so a set of marks holds at most one mark per destination, and two marks with
 * different sources but the same destination count as the same mark.
 */
package com.liferay.patching.tool.lpkgpatcher;

public class CopyMark {

	public CopyMark(String source, String destination) {
		this._source = source;
		this._destination = destination;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		CopyMark copyMark = (CopyMark)obj;
		return getDestination().equals(copyMark.getDestination());
	}

	public String getDestination() {
		return this._destination;
	}

	public String getSource() {
		return this._source;
	}

	public int hashCode() {
		return getDestination().hashCode();
	}

	public String toString() {
		return "copyMark{_source='" + this._source + '\'' +
			", _destination='" + this._destination + '\'' + '}';
	}

	private String _destination;
	private String _source;
}
