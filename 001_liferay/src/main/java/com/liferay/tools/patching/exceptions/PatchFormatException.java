/*
 * Checked exception that PluginFormatException and RequirementsException extend, so one catch of
 * this type also handles both of them.
 */
package com.liferay.tools.patching.exceptions;

@SuppressWarnings("serial")
public class PatchFormatException extends Exception {

	public PatchFormatException() {
		super();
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
