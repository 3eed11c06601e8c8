/*
 * Checked exception with Exception's four message and cause constructors, and no state or behavior
 * of its own.
 */
package com.liferay.tools.patching;

public class StoreFolderNotFoundException extends Exception {

	public StoreFolderNotFoundException() {
		super();
	}

	public StoreFolderNotFoundException(String message) {
		super(message);
	}

	public StoreFolderNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public StoreFolderNotFoundException(Throwable cause) {
		super(cause);
	}
}
