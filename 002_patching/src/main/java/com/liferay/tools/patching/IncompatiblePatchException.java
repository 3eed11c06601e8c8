package com.liferay.tools.patching;

/**
 * Simple exception class to represent the case when the Patching Tool's
 * version is lower than the version specified in the patch descriptor.
 */
public final class IncompatiblePatchException extends Exception {

	public IncompatiblePatchException() {
		super();
	}

	public IncompatiblePatchException(String message) {
		super(message);
	}

}
