package com.liferay.patching.tool.util;

/**
 * Joins strings in the order they are appended.
 */
public class StringBundler {

	public StringBundler() {
		_sb = new StringBuilder();
	}

	/**
	 * The capacity is the number of strings expected.
	 */
	public StringBundler(int capacity) {
		_sb = new StringBuilder(capacity * 16);
	}

	public StringBundler append(Object obj) {
		_sb.append(obj);

		return this;
	}

	@Override
	public String toString() {
		return _sb.toString();
	}

	private final StringBuilder _sb;

}
