/*
 * Checked exception that holds only an optional message and cause, through the four constructors
 * Exception offers, and adds no behavior.
 */
package com.liferay.tools.patching;

public class PatchingToolIsOutDatedException extends Exception {

	public PatchingToolIsOutDatedException() {
		super();
	}

	public PatchingToolIsOutDatedException(String message) {
		super(message);
	}

	public PatchingToolIsOutDatedException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatchingToolIsOutDatedException(Throwable cause) {
		super(cause);
	}
}
