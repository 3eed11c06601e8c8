/*
 * Checked exception with no state of its own; every constructor delegates directly to the matching
 * Exception constructor.
 */
package com.liferay.tools.patching.exceptions;

@SuppressWarnings("serial")
public class PatchFileStructureException extends Exception {

	public PatchFileStructureException() {
		super();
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
