/*
 * Unchecked base for patch creation failures. DocumentationFileParseException and
 * XMLParserException extend it, so one catch covers all three.
 */
package com.liferay.patching.tool.error.patches;

@SuppressWarnings("serial")
public class PatchCreationException extends RuntimeException {

	public PatchCreationException(final String message) {
		super(message);
	}

	public PatchCreationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public PatchCreationException(final Throwable cause) {
		super(cause);
	}

}
