/*
 * Checked exception for a patch whose folder tree cannot be read while files are listed; it only
 * passes message and cause on.
 */
package com.liferay.tools.patching;

public class PatchFileStructureException extends Exception {

	public PatchFileStructureException() {
	}

	public PatchFileStructureException(String message) {
		super(message);
	}

	public PatchFileStructureException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatchFileStructureException(Throwable cause) {
		super(cause);
	}

}
