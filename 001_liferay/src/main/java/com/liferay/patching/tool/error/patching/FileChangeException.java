/*
 * Unchecked wrapper whose message defaults to the cause's toString().
 */
package com.liferay.patching.tool.error.patching;

@SuppressWarnings("serial")
public class FileChangeException extends RuntimeException {

	public FileChangeException(final Throwable t) {
		super(t);
	}

}
