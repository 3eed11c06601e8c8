/*
 * Checked exception with the four usual constructors, each one passing its message and cause
 * unchanged to Exception.
 */
package com.liferay.tools.patching.exceptions;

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
