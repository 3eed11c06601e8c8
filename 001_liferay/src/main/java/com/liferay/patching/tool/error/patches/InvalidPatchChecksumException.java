/*
 * Checked exception offering all four Throwable constructor shapes: none, a message, a message
 * with a cause, or a cause alone. Callers must catch or declare it.
 */
package com.liferay.patching.tool.error.patches;

@SuppressWarnings("serial")
public class InvalidPatchChecksumException extends Exception {

	public InvalidPatchChecksumException() {
		super();
	}

	public InvalidPatchChecksumException(String message) {
		super(message);
	}

	public InvalidPatchChecksumException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidPatchChecksumException(Throwable cause) {
		super(cause);
	}

}
