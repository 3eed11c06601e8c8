/*
 * Checked exception for a descriptor field that is missing, repeated, empty or not a valid number.
 */
package com.liferay.tools.patching;

public class PatchFormatException extends Exception {

	public PatchFormatException() {
	}

	public PatchFormatException(String message) {
		super(message);
	}

	public PatchFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatchFormatException(Throwable cause) {
		super(cause);
	}

}
