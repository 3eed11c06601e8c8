/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.liferay.patching.tool.error.patches;

@SuppressWarnings("serial")
public class PatchingToolIsOutDatedException extends RuntimeException {

	public PatchingToolIsOutDatedException(final String message) {
		super(message);
	}

}
