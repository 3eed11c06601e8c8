/*
 * Checked exception offering all four Throwable constructor shapes: none, a message, a message
 * with a cause, or a cause alone. Callers must catch or declare it.
 */
package com.liferay.patching.tool.error.patches;

@SuppressWarnings("serial")
public class InvalidPatchSignatureException extends Exception {

	public InvalidPatchSignatureException() {
		super();
	}

	public InvalidPatchSignatureException(String message) {
		super(message);
	}

	public InvalidPatchSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidPatchSignatureException(Throwable cause) {
		super(cause);
	}

}
