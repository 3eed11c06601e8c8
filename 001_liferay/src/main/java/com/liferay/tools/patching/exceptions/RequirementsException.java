/*
 * Subtype of PatchFormatException, so a catch of PatchFormatException also receives it; its
 * constructors pass arguments to the parent.
 */
package com.liferay.tools.patching.exceptions;

@SuppressWarnings("serial")
public class RequirementsException extends PatchFormatException {

	public RequirementsException() {
		super();
	}

	public RequirementsException(String message) {
		super(message);
	}

	public RequirementsException(String message, Throwable cause) {
		super(message, cause);
	}

	public RequirementsException(Throwable cause) {
		super(cause);
	}

}
