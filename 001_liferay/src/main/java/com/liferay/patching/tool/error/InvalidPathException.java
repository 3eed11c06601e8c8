/*
 * Checked exception whose message is the file text passed in.
 */
package com.liferay.patching.tool.error;

@SuppressWarnings("serial")
public class InvalidPathException extends Exception {

	public InvalidPathException(String file) {
		super(file);
	}

}
