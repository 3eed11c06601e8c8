/*
 * Parse failure for a documentation file, built from a message, a cause or both. It extends
 * PatchCreationException, so it is unchecked and any handler for that type catches it.
 */
package com.liferay.patching.tool.error;

import com.liferay.patching.tool.error.patches.PatchCreationException;

@SuppressWarnings("serial")
public class DocumentationFileParseException extends PatchCreationException {

	public DocumentationFileParseException(final String message) {
		super(message);
	}

	public DocumentationFileParseException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public DocumentationFileParseException(final Throwable cause) {
		super(cause);
	}

}
