/*
 * Checked exception carrying only a message and optional cause, each passed unchanged to the
 * matching Exception constructor.
 */
package com.liferay.tools.patching.exceptions;

@SuppressWarnings("serial")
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
