package com.liferay.tools.patching;

/**
 * Unchecked exception raised when patches cannot be installed or reverted.
 */
public class PatchException extends RuntimeException {

	public PatchException(String message) {
		super(message);
	}

	public PatchException(Throwable cause) {
		super(cause);
	}

}
