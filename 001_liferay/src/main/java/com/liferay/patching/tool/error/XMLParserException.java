/*
 * Unchecked XML parse failure, caught wherever PatchCreationException is; message only.
 */
package com.liferay.patching.tool.error;

import com.liferay.patching.tool.error.patches.PatchCreationException;

@SuppressWarnings("serial")
public class XMLParserException extends PatchCreationException {

	public XMLParserException(String msg) {
		super(msg);
	}

}
